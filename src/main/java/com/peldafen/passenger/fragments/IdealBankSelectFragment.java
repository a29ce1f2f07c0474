/*
 * Lists iDEAL banks and forwards the chosen issuer to IdealSetupFragment. onCreate copies the
 * payment-method and booking arguments into fields and builds a BankAdapter from
 * Application.getBanks(false). onCreateView sets up the toolbar and list, and onActivityCreated
 * attaches the adapter and the click handler. In the booking flow the issuer and order details go
 * straight to setup. Otherwise a PaymentData record is saved first, and the id from the response
 * is forwarded with the issuer.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.BankAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

public class IdealBankSelectFragment extends BaseFragment {
    private ViewGroup mRootView;
    private ListView mList;
    /**
     * Built in onCreate, before the list view exists, and attached to the list in
     * onActivityCreated.
     */
    private BankAdapter mAdapter;
    private MenuToolbar mToolbar;
    private String mPaymentMethodId;
    private boolean mBookRide;
    private String mOrderId;
    private String mPaymentAmount;
    private String mPaymentId;

    public IdealBankSelectFragment() {
    }

    public static IdealBankSelectFragment getInstance(){
        return new IdealBankSelectFragment();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener((parent, view, position, id)-> {
            // Each adapter item is a string map; only its "issuer_id" entry is used below.
            final HashMap<String, String> item = mAdapter.getItem(position);
            // Outside a ride booking, a PaymentData for mPaymentMethodId and the current user is
            // saved before moving on. Setup then receives the saved record's id.
            if(!mBookRide) {
                final PaymentData data = new PaymentData();
                data.setPaymentMethodId(mPaymentMethodId);
                data.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                data.save(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The failure message is parsed as APIError JSON, falling back to the raw
                        // exception when parsing yields null. No loader was shown on this path, so
                        // none is hidden.
                        APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(()-> {
                            if (apiError != null) {
                                showError(apiError);
                            } else {
                                showError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read to a string on the callback thread and parsed on the
                        // main thread. Its id is forwarded under bundle_paymentdata_id.
                        final String responseString = response.body().string();
                        BackgroundExecutor.executeOnMainThread(()-> {
                            // If the fragment detached while the save ran, navigation is
                            // abandoned, because getString and the transaction need the activity.
                            if (getActivity() == null) {
                                return;
                            }
                            PaymentData paymentData = Utils.fromJson(responseString, PaymentData.class);
                            IdealSetupFragment fragment = IdealSetupFragment.getInstance();
                            Bundle bundle = new Bundle();
                            bundle.putString(getString(R.string.bundle_issuer_id), item.get("issuer_id"));
                            bundle.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
                            fragment.setArguments(bundle);
                            // Replacing the container with a back-stack entry lets Back return to
                            // this list. The four animlist entries are passed in
                            // setCustomAnimations order: enter, exit, pop enter, pop exit.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                    .addToBackStack(null)
                                    .replace(R.id.container, fragment).commit();
                        });
                    }
                }, data.getId());
            } else {
                // In the booking flow nothing is saved. The order id, amount and payment id read
                // in onCreate travel on with the issuer, and the booking flag is passed as true.
                IdealSetupFragment fragment = IdealSetupFragment.getInstance();
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.bundle_issuer_id), item.get("issuer_id"));
                bundle.putBoolean(getString(R.string.bundle_booking_ride), mBookRide);
                bundle.putString(getString(R.string.bundle_orderid), mOrderId);
                bundle.putString(getString(R.string.bundle_payment_amount), mPaymentAmount);
                bundle.putString(getString(R.string.bundle_payment_id), mPaymentId);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                        .addToBackStack(null)
                        .replace(R.id.container, fragment).commit();
            }
        });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            // Missing keys fall back to false or null. Without arguments mBookRide also stays
            // false, so the fragment takes the save-then-setup path with a null payment method id.
            mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride), false);
            mOrderId = getArguments().getString(getString(R.string.bundle_orderid), null);
            mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount), null);
            mPaymentId = getArguments().getString(getString(R.string.bundle_payment_id), null);
        }
        // The adapter is created even when there are no arguments; onCreate runs while attached,
        // so getActivity() gives the host context here.
        mAdapter = new BankAdapter(getActivity(), Application.getBanks(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_ideal_banks, container, false);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mList = mRootView.findViewById(R.id.ideal_banks_list);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("title_ideal"));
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
