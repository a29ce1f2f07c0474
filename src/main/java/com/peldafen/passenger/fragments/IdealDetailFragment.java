/*
 * Shows one stored iDEAL payment record and lets the user relabel it, delete it or make it the
 * default payment method. onCreateView inflates and captions the views. onActivityCreated reads
 * the PaymentData from the arguments, fills the views and compares the record with the default
 * stored in shared preferences. It then wires the update button, the remove container and the
 * default switch. Update and delete go to the backend through OkHttp callbacks and pop the
 * fragment on success. The switch only writes or removes the local preference.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

public class IdealDetailFragment extends BaseFragment {
    private ViewGroup mRootView;
    private TextView mBankNumber;
    private TextView mName;
    private ImageView mIcon;
    private AppCompatEditText mDescription;
    private Button mButton;
    private MenuToolbar mToolbar;
    private PaymentData mBankData;
    private TextView mDescriptionTitle;
    private ViewGroup mRemove;
    private Switch mDefaultSwitch;
    private TextView mDefaultText;

    public IdealDetailFragment() {
    }

    public static IdealDetailFragment getInstance() {
        return new IdealDetailFragment();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setTitle(getString("title_ideal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        if (getArguments() != null) {
            // Everything below reads mBankData, so the arguments must carry a PaymentData under
            // bundle_ideal_bank.
            mBankData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_ideal_bank));
        }
        // The default is kept as a JSON object string holding a payment method id and a payment
        // data id. The "{}" fallback parses to an empty object, so both has() checks below fail
        // when no default is saved.
        final JsonObject data = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
        final String defaultPaymentmethod;
        final String defaultPaymentdata;
        if (data.has(getString(R.string.bundle_paymentdata_id))) {
            defaultPaymentdata = data.get(getString(R.string.bundle_paymentdata_id)).getAsString();
        } else {
            defaultPaymentdata = "";
        }

        if (data.has(getString(R.string.bundle_paymentmethod_id))) {
            defaultPaymentmethod = data.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
        } else {
            defaultPaymentmethod = "";
        }

        // The switch starts checked only when the stored payment data id equals this record's id.
        // For example, a stored id "p1" checks it for record "p1" but not for "p2".
        if (defaultPaymentdata.equals(mBankData.getId())) {
            mDefaultSwitch.setChecked(true);
        }

        if (!Utils.isNull(mBankData.getCardNumber())) {
            mBankNumber.setText(mBankData.getCardNumber());
        }
        mName.setText(mBankData.getHolderName());
        mDescription.setText(mBankData.getLabel());

        // A brand that matches the web URL pattern is loaded as an image with Picasso. Any other
        // brand is looked up as a drawable by replacing spaces with underscores and lowercasing,
        // so "ING Bank" becomes "ing_bank". A null brand uses the generic ideal drawable.
        if (!Utils.isNull(mBankData.getBrand()) && Patterns.WEB_URL.matcher(mBankData.getBrand()).matches()) {
            Picasso.with(getActivity())
                    .load(mBankData.getBrand())
                    .into(mIcon);
        } else {
            int resID;
            if (!Utils.isNull(mBankData.getBrand())) {
                resID = Application.getSharedInstance().getResId(mBankData.getBrand().replace(" ", "_").toLowerCase(), "drawable");
            } else {
                resID = R.drawable.ideal;
            }
            mIcon.setImageResource(resID);
        }

        mButton.setOnClickListener(v -> {
            final PaymentData paymentData = new PaymentData();
            // The new PaymentData carries only the trimmed label in its data map. The shown
            // record's id is handed to save separately as its second argument.
            paymentData.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");
            paymentData.save(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Same error handling as the delete below: the APIError parse falls back to
                    // the raw exception when it yields null.
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(()-> {
                        if (error != null) {
                            showError(error);
                        } else {
                            showError(e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(()-> {
                        // The pop is skipped when the fragment has already detached.
                        if (getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                }
            }, mBankData.getId());
        });

        mRemove.setOnClickListener(view -> {
            // Deletion needs confirmation; the negative button has no listener and only closes the
            // dialog.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString("delete_paymentdata"))
                    .setPositiveButton(
                            getString("yes"),
                            (dialog, which) -> Backend.getDefault().delete("paymentData", mBankData.getId(), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                    BackgroundExecutor.executeOnMainThread(()-> {
                                        if (error != null) {
                                            showError(error);
                                        } else {
                                            showError(e);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response){
                                    BackgroundExecutor.executeOnMainThread(()-> {
                                        // After the backend confirms, the record is also removed
                                        // from the application's local payment data. If it was the
                                        // default, the stored default is cleared so it no longer
                                        // names a deleted record.
                                        Application.getSharedInstance().deletePaymentData(mBankData);
                                        // The switch state stands for "this record is the
                                        // default", because it was initialised from the preference
                                        // and every toggle rewrites the preference.
                                        if(mDefaultSwitch.isChecked()){
                                            Application.removePref(R.string.shared_pref_default_paymentmethod);
                                        }
                                        if (getActivity() != null) {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    });
                                }
                            }))
                    .setNegativeButton(android.R.string.no, null).show();
        });
        // The listener is attached after the initial setChecked, so restoring the checked state
        // does not fire it and rewrite the preference.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                //set current pay data as default payment method
                JsonObject storeData = new JsonObject();
                // Writing a new object replaces any earlier default, so at most one record is the
                // default. Unchecking removes the preference entirely rather than storing an empty
                // object.
                storeData.addProperty(getString(R.string.bundle_paymentmethod_id), mBankData.getPaymentMethodId());
                storeData.addProperty(getString(R.string.bundle_paymentdata_id), mBankData.getId());
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, storeData.toString());
            } else {
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details, container, false);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mBankNumber = mRootView.findViewById(R.id.bank_number);
        mName = mRootView.findViewById(R.id.bank_description);
        // This caption is replaced with the holder name once onActivityCreated fills the views.
        mName.setText(getString("direct_debit"));
        mIcon = mRootView.findViewById(R.id.bank_icon);
        mDescription = mRootView.findViewById(R.id.description);
        // The label field shows this hint only while empty; onActivityCreated fills it with the
        // record's current label.
        mDescription.setHint(getString("description_hint"));
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mButton = mRootView.findViewById(R.id.button);
        mButton.setText(getString("update_paymentmethod"));
        mRemove = mRootView.findViewById(R.id.remove_container);
        mDescriptionTitle = mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));
        mDefaultText = mRootView.findViewById(R.id.set_default_text);
        mDefaultText.setText(getString("set_as_default"));

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
