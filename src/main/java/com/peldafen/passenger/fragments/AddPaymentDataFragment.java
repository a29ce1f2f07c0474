/*
 * Shows the screen for adding a payment method: it gets the available payment methods, filters
 * them, and reveals and wires one row for each supported method. The shared `methods` list stays
 * null until a cached copy or the network response fills it. `setButtons` does nothing until then,
 * so both `onActivityCreated` and the response handler call it. A Stripe row opens the Stripe
 * picker, and `onActivityResult` stores the choice. An iDEAL row confirms in a dialog, then opens
 * bank selection. An on-account row opens the request screen. A PayPal row first saves a backend
 * record, then opens PayPal setup with that record's id.
 */
package com.peldafen.passenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.view.PaymentMethodsActivityStarter;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Model;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.views.DialogAddPayment;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AddPaymentDataFragment extends BaseFragment {

    public static final int PAYPAL_REQUEST_CODE = 8008;

    private MenuToolbar mToolbar;
    /**
     * Rows for payment options. `setButtons` only ever makes rows visible and never hides one.
     */
    private ViewGroup mAdyenCreditCard, mStripeCreditCard, mBraintreeCreditCard, mOnAccount, mPaypalAdyen, mPaypalBraintree, mIdeal;
    private DialogAddPayment mDialog;
    private ViewGroup mRootView;
    /**
     * Null until the first load, cached or network, finishes. Both load paths keep only the
     * filtered methods that are not "simple-payment".
     */
    private ArrayList<PaymentMethod> methods;

    public static AddPaymentDataFragment getInstance() {
        return new AddPaymentDataFragment();
    }

    private void setButtons() {
        // The work touches views, so it is posted to the main thread whatever thread the caller is
        // on.
        BackgroundExecutor.executeOnMainThread(() -> {//ensure original callback is on the MainThread
            // methods are still loading; the response handler calls setButtons again
            if (methods == null) {
                return;
            }
            // Branches are checked in order: label "Stripe direct", label "ideal", library
            // "on-account", then label "paypal". A method takes only the first branch it matches.
            // For example, label "paypal" with library "on-account" shows the on-account row.
            // iDEAL and PayPal rows appear only when the library is "adyen".
            for (PaymentMethod paymentMethod : methods) {
                if ("Stripe direct".equalsIgnoreCase(paymentMethod.getLabel())) {
                    mStripeCreditCard.setVisibility(View.VISIBLE);
                    // `setOnClickListener` replaces any earlier listener, so calling `setButtons`
                    // again with a fresh list rebinds the row to the latest method.
                    mStripeCreditCard.setOnClickListener(v -> {
                        PaymentMethodsActivityStarter.Args args =
                                new PaymentMethodsActivityStarter.Args.Builder()
                                .setShouldShowGooglePay(false)
                                .setIsPaymentSessionActive(true)
                                .setInitialPaymentMethodId(Application.getPrefString(R.string.shared_pref_stripe_default, null))
                                .build();
                        // The picker's result comes back through `onActivityResult`.
                        new PaymentMethodsActivityStarter(this).startForResult(args);
                    });

                } else if ("ideal".equalsIgnoreCase(paymentMethod.getLabel())) {
                    if ("adyen".equalsIgnoreCase(paymentMethod.getLibrary())) {
                        mIdeal.setVisibility(View.VISIBLE);
                        mIdeal.setOnClickListener(view -> {
                            // The dialog is kept in `mDialog` so its confirm callback can dismiss
                            // it after starting navigation.
                            mDialog = new DialogAddPayment(getActivity(), getString("direct_debit"), false, view1 -> {
                                Fragment fragment = IdealBankSelectFragment.getInstance();
                                Bundle bundle = new Bundle();
                                // Passes the backend id of this payment method so the next screen
                                // knows which method to set up.
                                bundle.putString(getString(R.string.bundle_paymentmethod_id), paymentMethod.getId());
                                fragment.setArguments(bundle);

                                // Replaces the container and adds to the back stack, so Back
                                // returns to this list.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                        .replace(R.id.container, fragment)
                                        .addToBackStack(null)
                                        .commit();

                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });
                    }


                } else if ("on-account".equalsIgnoreCase(paymentMethod.getLibrary())) {
                    mOnAccount.setVisibility(View.VISIBLE);
                    mOnAccount.setOnClickListener(view -> {
                        Fragment fragment = OnAccountRequestFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.bundle_paymentmethod_id), paymentMethod.getId());
                        fragment.setArguments(bundle);

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                .replace(R.id.container, fragment)
                                .addToBackStack(null)
                                .commit();
                    });

                } else if ("paypal".equalsIgnoreCase(paymentMethod.getLabel())) {
                    if ("adyen".equalsIgnoreCase(paymentMethod.getLibrary())) {
                        mPaypalAdyen.setVisibility(View.VISIBLE);
                        mPaypalAdyen.setOnClickListener(v -> {
                            // A PaymentData record for this method and the current user must exist
                            // on the backend first. Its id, not the method id, is passed to the
                            // PayPal setup screen.
                            PaymentData data = new PaymentData();
                            data.setPaymentMethodId(paymentMethod.getId());
                            data.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

                            data.save(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // The failure message may hold an APIError as JSON. When
                                    // parsing yields null, the raw exception is shown instead.
                                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        if (error != null) {
                                            showError(error);
                                        } else {
                                            showError(e);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The body is read on the callback thread before switching
                                    // threads, so only the string crosses to the main thread.
                                    String jsonResponse = response.body().string();

                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        // The fragment may have been detached while the request
                                        // ran. In that case there is no activity to navigate in,
                                        // so nothing happens.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // The response is parsed as the saved PaymentData, and its
                                        // id becomes the argument for PayPal setup.
                                        Model model = Utils.fromJson(jsonResponse, PaymentData.class);

                                        Fragment fragment = PaypalSetupFragment.getInstance();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_paymentdata_id), model.getId());//paymentdata id
                                        fragment.setArguments(bundle);

                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                                .replace(R.id.container, fragment)
                                                .addToBackStack(null)
                                                .commit();
                                    });
                                }
                            }, null);
                        });
                    }
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setTitle(getString("title_add_payment"));
        // The field survives while the fragment sits on the back stack, so the list is fetched
        // only the first time.
        if (this.methods == null) {
            showLoader("loader");
            // Returns a list right away when one is available, null otherwise, while the callback
            // receives the network result. Both paths filter the same way, so a later network
            // result replaces the cached list.
            ArrayList<PaymentMethod> cachedMethods = Application.getPaymentMethods(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> {
                        // The alert appears only for a parseable API error while still attached.
                        // The loader is hidden in every case.
                        if (error != null && getActivity() != null) {
                            new AlertDialog.Builder(AddPaymentDataFragment.this.getActivity())
                                    .setNeutralButton(android.R.string.ok, null)
                                    .setMessage(error.getMessage())
                                    .show();
                        }
                        hideLoader("loader");
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonResponse = response.body().string();
                    BackgroundExecutor.executeOnMainThread(() -> {
                        ArrayList<PaymentMethod> paymentMethods = Utils.fromJson(jsonResponse, new TypeToken<ArrayList<PaymentMethod>>() {
                        }.getType());
                        // After Application's filtering, methods whose library is exactly
                        // "simple-payment" are dropped. This check is case-sensitive, unlike the
                        // checks in `setButtons`.
                        ArrayList<PaymentMethod> filteredMethods = Application.filterPaymentMethods(paymentMethods, true, false);
                        methods = new ArrayList<>();
                        for (PaymentMethod paymentMethod : filteredMethods) {
                            if(!"simple-payment".equals(paymentMethod.getLibrary())){
                                methods.add(paymentMethod);
                            }
                        }
                        // Rebuilds the rows from the fresh list, then removes the loader.
                        setButtons();
                        hideLoader("loader");
                    });
                }
            });

            // With a cached list the loader is hidden at once. The rows are built by the
            // `setButtons` call below.
            if (cachedMethods != null) {
                ArrayList<PaymentMethod> filteredMethods = Application.filterPaymentMethods(cachedMethods, true, false);
                methods = new ArrayList<>();
                for (PaymentMethod paymentMethod : filteredMethods) {
                    if(!"simple-payment".equals(paymentMethod.getLibrary())){
                        methods.add(paymentMethod);
                    }
                }
                hideLoader("loader");
            }
        }
        // If `methods` is still null here, `setButtons` returns early and the network response
        // calls it again.
        setButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this request code are handled. Other codes pass through to the
        // superclass alone.
        if (requestCode == 6000) {
            PaymentMethodsActivityStarter.Result result = PaymentMethodsActivityStarter.Result.fromIntent(data);
            com.stripe.android.model.PaymentMethod selectedPaymentMethod = null;
            // `fromIntent` can give null, for example when the picker is cancelled. With no
            // selected method the screen stays open.
            if (result != null) {
                selectedPaymentMethod = result.paymentMethod;
            }

            if (selectedPaymentMethod != null) {
                // Remembered so the next Stripe picker opens with this method preselected.
                Application.setPrefString(R.string.shared_pref_stripe_default, selectedPaymentMethod.id);
                // The backend id that stands for Stripe, taken from resources.
                String paymentMethodId = getString(R.string.stripe_db_id);
                String defaultPaymentMethod = Application.getPrefString(R.string.shared_pref_default_paymentmethod, null);
                // Stripe becomes the default only when no default has been stored yet. The default
                // is stored as a JSON object keyed by the two bundle key strings, for example
                // {paymentmethod key: Stripe backend id, paymentdata key: picked Stripe method
                // id}.
                if (Utils.isNull(defaultPaymentMethod)) {
                    //automatically set this new paymentmethod to be the default
                    JsonObject settings = new JsonObject();
                    settings.addProperty(this.getString(R.string.bundle_paymentmethod_id), paymentMethodId);
                    settings.addProperty(this.getString(R.string.bundle_paymentdata_id), selectedPaymentMethod.id);
                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, settings.toString());
                }

                // Leaves this screen once a method is picked.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The row and toolbar references below must be set here, since `onActivityCreated` and
        // `setButtons` use them later.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_paymentdata, container, false);
        mAdyenCreditCard = mRootView.findViewById(R.id.creditcard_container_adyen);
        mStripeCreditCard = mRootView.findViewById(R.id.creditcard_container_stripe);
        mBraintreeCreditCard = mRootView.findViewById(R.id.creditcard_container_braintree);
        mOnAccount = mRootView.findViewById(R.id.on_account_container);
        mPaypalAdyen = mRootView.findViewById(R.id.paypal_adyen_container);
        mPaypalBraintree = mRootView.findViewById(R.id.paypal_braintree_container);
        mIdeal = mRootView.findViewById(R.id.ideal_container);

        mToolbar = mRootView.findViewById(R.id.menu_toolbar);

        ((TextView) mRootView.findViewById(R.id.add_cc_adyen_stripe)).setText(getString(R.string.creditcard));
        ((TextView) mRootView.findViewById(R.id.add_cc_adyen_text)).setText(getString(R.string.creditcard));
        ((TextView) mRootView.findViewById(R.id.add_cc_braintree_text)).setText(getString(R.string.creditcard));
        ((TextView) mRootView.findViewById(R.id.add_on_account_text)).setText(getString("rekening"));
        ((TextView) mRootView.findViewById(R.id.add_paypal_adyen_text)).setText(getString(R.string.paypal));
        ((TextView) mRootView.findViewById(R.id.add_paypal_braintree_text)).setText(getString(R.string.paypal));
        ((TextView) mRootView.findViewById(R.id.add_ideal_text)).setText(getString(R.string.ideal));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
