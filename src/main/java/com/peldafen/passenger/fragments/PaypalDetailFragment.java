/*
 * Shows one stored PayPal payment entry and lets the user edit its label, remove it, or make it
 * the default payment method. The entry arrives as a serializable fragment argument. The default
 * switch starts checked when the entry's id matches the id in the default-payment-method
 * preference. Saving sends a PaymentData holding only the new label, addressed by the entry's id,
 * and pops back when a response arrives. Removing first asks for confirmation, then deletes on the
 * backend. After that it drops the entry locally, clears the default preference if the switch is
 * on, and pops back.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * This view displays paypal account details
 */
public class PaypalDetailFragment extends BaseFragment
{
    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private TextView mPaypalAccount;
    private TextView mName;
    private ImageView mIcon;
    private AppCompatEditText mDescription;
    private Switch mDefaultSwitch;
    private Button mButton;
    private PaymentData mPaypalData;
    private ViewGroup mRemoveContainer;

    public static PaypalDetailFragment getInstance()
    {
        return new PaypalDetailFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setTitle(getString("title_paypal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (getArguments() != null)
        {
            // The entry is read from the arguments under the PayPal bundle key. Every later step
            // in this method uses mPaypalData.
            mPaypalData = (PaymentData)getArguments().getSerializable(getString(R.string.bundle_paypal));
        }

        // The "{}" fallback makes a missing preference parse to an empty object, so has() is false
        // and the switch stays off.
        JsonObject prefDefault = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);

        if(prefDefault.has(getString(R.string.bundle_paymentdata_id)) && prefDefault.get(getString(R.string.bundle_paymentdata_id)).getAsString().equals(mPaypalData.getId()))
        {
            // The switch is set before its listener is attached below, so this initial check does
            // not rewrite the preference.
            mDefaultSwitch.setChecked(true);
        }

        // The holder name goes into the account field and the type into the name field, using the
        // views of the shared details layout.
        mPaypalAccount.setText(mPaypalData.getHolderName());
        mName.setText(mPaypalData.getType());
        mDescription.setText(mPaypalData.getLabel());
        mIcon.setImageResource(R.drawable.paypal);

        mButton.setOnClickListener((v) ->
        {
            // A fresh PaymentData is used, so only the trimmed label is put into its data map and
            // sent.
            PaymentData paymentData = new PaymentData();
            paymentData.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");

            // The entry's id is passed with the callback, so the save targets the existing record.
            paymentData.save(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);

                    hideLoader("loading");

                    BackgroundExecutor.executeOnMainThread(() ->
                    {
                        if(error != null)
                        {
                            showError(error);
                        }
                        else
                        {
                            showError(e);
                        }

                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    hideLoader("loading");
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }, mPaypalData.getId());
        });

        mRemoveContainer.setOnClickListener((v) ->
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString("delete_paymentdata"))
                    .setPositiveButton(getString("yes"), (dialog, which) ->
                    {
                        Backend.getDefault().delete("paymentData", mPaypalData.getId(), new Callback()
                        {
                            @Override
                            public void onFailure(Call call, IOException e)
                            {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException
                            {
                                // The local copy is removed before the default check. The switch
                                // state stands as the record of whether this entry was the
                                // default.
                                Application.getSharedInstance().deletePaymentData(mPaypalData);

                                if (mDefaultSwitch.isChecked())
                                {
                                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                                }
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        });
                    })
                    .setNegativeButton(getString("no"), null).show();
        });

        mDefaultSwitch.setOnCheckedChangeListener((v, isChecked) ->
        {
            if(isChecked)
            {
                // Both the payment method id and the payment data id are stored. This replaces any
                // earlier default entry.
                JsonObject storeData = new JsonObject();
                storeData.addProperty(getString(R.string.bundle_paymentmethod_id), mPaypalData.getPaymentMethodId());
                storeData.addProperty(getString(R.string.bundle_paymentdata_id), mPaypalData.getId());
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, storeData.toString());
            }
            else
            {
                // Unchecking removes the whole default preference, so no payment method is marked
                // as default afterwards.
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_ideal_details, container, false);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mPaypalAccount = mRootView.findViewById(R.id.bank_number);
        mName = mRootView.findViewById(R.id.bank_description);
        mIcon = mRootView.findViewById(R.id.bank_icon);
        mDescription = mRootView.findViewById(R.id.description);
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mButton = mRootView.findViewById(R.id.button);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);
        ((TextView)mRootView.findViewById(R.id.remove)).setText(getString("paymentmethod_remove"));


        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
