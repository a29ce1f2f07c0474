/*
 * Shows and edits one on-account payment entry passed in the fragment arguments. onCreateView only
 * inflates and labels the views; onActivityCreated, which runs after it, fills them from the
 * arguments, checks the switch when this entry is the stored default, and wires three actions.
 * Save patches the entry's label on the backend and pops back; remove asks for confirmation,
 * deletes the entry on the backend and locally, then pops back. The switch writes or clears the
 * default-payment preference, a JSON object holding a payment method id and a payment data id.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.JsonObject;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OnAccountDetailsFragment extends BaseFragment {
    private ViewGroup mRootView;
    private TextView mDebtorName;
    private TextView mStatus;
    private AppCompatEditText mDescription;
    private Switch mDefaultSwitch;
    private Button mSave;
    private ViewGroup mRemoveContainer;
    private MenuToolbar mToolbar;
    /**
     * Entry on screen; set from the arguments in onActivityCreated and replaced by the server's
     * copy after save or delete.
     */
    private PaymentData mDebtorData;

    public static OnAccountDetailsFragment getInstance() {
        return new OnAccountDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on the views found in onCreateView, which the lifecycle runs before this method.
        mToolbar.setTitle(getString("title_on_account_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        // The entry must be passed as a Serializable under bundle_paypal; every step below reads
        // mDebtorData.
        if (getArguments() != null) {
            mDebtorData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }

        // A missing preference defaults to "{}", so both has() checks are false and paymentDataId
        // stays "", which leaves the switch unchecked.
        JsonObject defPayment = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
        String paymentDataId = "";

        if (defPayment.has(getString(R.string.bundle_paymentdata_id))) {
            paymentDataId = defPayment.get(getString(R.string.bundle_paymentdata_id)).getAsString();
        }

        if (defPayment.has(getString(R.string.bundle_paymentmethod_id))) {
            defPayment.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
        }

        // Set before the switch listener is attached further down, so this initial check does not
        // rewrite the preference.
        if (paymentDataId.equals(mDebtorData.getId())) {
                mDefaultSwitch.setChecked(true);
        }

        mDebtorName.setText(mDebtorData.getHolderName());
        mStatus.setText(mDebtorData.getOnAccountStatus());

        // The description field is filled only when Utils.isNull rejects the label; otherwise the
        // hint stays visible.
        if (!Utils.isNull(mDebtorData.getLabel())) {
            mDescription.setText(mDebtorData.getLabel());
        }

        // The new PaymentData carries only the data map, so the patch sends just that. The label
        // is written into mDebtorData's own map first, so the local copy already holds it before
        // the request returns.
        mSave.setOnClickListener(view -> {
            PaymentData paymentData = new PaymentData();

            mDebtorData.getData().put("label", mDescription.getText().toString().trim());
            paymentData.setData(mDebtorData.getData());

            showLoader("loading");

            Backend.getDefault().patch("paymentData",paymentData, mDebtorData.getId(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // As in the login screen, the exception message is parsed as an APIError; when
                    // it doesn't parse, the raw exception is shown.
                    final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (error != null) {
                            showError(error);
                        } else {
                            showError(e);
                        }
                    });
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    final String data = response.body().string();
                    // Save paymentData
                    mDebtorData = Utils.fromJson(data, PaymentData.class);
                    hideLoader("loading");
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        });

        // Deletion happens only after the user confirms in the dialog; "no" just closes it.
        mRemoveContainer.setOnClickListener((view) -> {
            new AlertDialog.Builder(getActivity()).setMessage(getString("delete_paymentdata"))
                    .setPositiveButton(getString("yes"), (dialog,which) -> {
                        Backend.getDefault().delete("paymentData", mDebtorData.getId(), new Callback(){
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {

                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                final String data = response.body().string();
                                // The delete response body is parsed as the removed entry and
                                // handed to Application.deletePaymentData to drop it locally.
                                mDebtorData = Utils.fromJson(data, PaymentData.class);

                                Application.getSharedInstance().deletePaymentData(mDebtorData);

                                // The default-payment preference is cleared only when the switch
                                // shows this entry as the default.
                                if (mDefaultSwitch.isChecked()) {
                                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                                }
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        });
                    })
                    .setNegativeButton(getString("no"), null)
                    .show();
        });

        // Reacts only to later toggles. Turning it on overwrites any earlier default with this
        // entry's method id and data id; turning it off removes the preference.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    JsonObject defaultMethod = new JsonObject();
                    defaultMethod.addProperty(getString(R.string.bundle_paymentmethod_id), mDebtorData.getPaymentMethodId());
                    defaultMethod.addProperty(getString(R.string.bundle_paymentdata_id), mDebtorData.getId());

                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, defaultMethod.toString());
                } else {
                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                }
        });
    }

    // Inflate the fragment view and return it
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up and labels views here; the data is bound in onActivityCreated.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_details, container, false);

        mDebtorName = mRootView.findViewById(R.id.debtor_name);
        mStatus = mRootView.findViewById(R.id.status);
        mDescription = mRootView.findViewById(R.id.description);
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mSave = mRootView.findViewById(R.id.button);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);
        // The toolbar id comes from the com.peldafen.passenger.vanTeeffelen R class, as in the
        // login screen.
        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);

        // Labels and text
        ((TextView) mRootView.findViewById(R.id.debtor_description)).setText(getString("debtor_name"));
        ((TextView) mRootView.findViewById(R.id.status_title)).setText(getString("on_account_status"));
        ((TextView) mRootView.findViewById(R.id.description_title)).setText(getString("description"));
        mDescription.setHint(getString("description_hint"));
        ((TextView) mRootView.findViewById(R.id.set_default_text)).setText(getString("set_as_default"));
        mSave.setText(getString("update_paymentmethod"));
        ((TextView) mRootView.findViewById(R.id.remove)).setText(getString("paymentmethod_remove"));

        return mRootView;
    }

    /**
     * Pass-through overrides that only call the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
