/*
 * Runs a 3-D Secure challenge inside a D3SView. onCreate reads the action URL, MD and PaReq from
 * the arguments, and onCreateView inflates the view. onActivityCreated, which the lifecycle runs
 * after both, installs a listener and starts authorization. On completion the MD and PaRes are
 * posted as a sticky Event3DSAuth, and the back stack is popped through the ADYEN_3DS entry.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.events.Event3DSAuth;

import eu.livotov.labs.android.d3s.D3SView;

import eu.livotov.labs.android.d3s.D3SViewAuthorizationListener;

import org.greenrobot.eventbus.EventBus;

public class Fragment3DSWebview extends BaseFragment {

    private View mRoot;
    private D3SView mWebView;
    private String mMD;
    private String mPaReq;
    private String mAction;

    public Fragment3DSWebview() {
    }

    public static Fragment3DSWebview getInstance(){
        return new Fragment3DSWebview();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.setAuthorizationListener(new D3SViewAuthorizationListener() {
            // Only completion is acted on; start, stacked-mode completion, page loading errors and
            // progress callbacks do nothing.
            @Override
            public void onAuthorizationStarted(D3SView d3SView) {
            }

            @Override
            public void onAuthorizationCompleted(String md, String paRes) {
                // A sticky post keeps the latest Event3DSAuth on the bus, so a subscriber that
                // registers after this call still receives it.
                EventBus.getDefault().postSticky(new Event3DSAuth(md, paRes));
                // POP_BACK_STACK_INCLUSIVE removes the entry named ADYEN_3DS together with
                // everything above it, closing the whole challenge in one step.
                getActivity().getSupportFragmentManager().popBackStack(Application.ADYEN_3DS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onAuthorizationCompletedInStackedMode(String finalizationUrl) {

            }

            @Override
            public void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onAuthorizationWebPageLoadingProgressChanged(int progress) {

            }
        });

        // Start the 3DS authorization with the action URL, MD and PaReq
        mWebView.authorize(mAction, mMD, mPaReq, "https://postback.example");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null and are handed to authorize as null.
        if(getArguments() != null){
            mMD = getArguments().getString(getString(R.string.bundle_md));
            mPaReq = getArguments().getString(getString(R.string.bundle_pa_req));
            mAction = getArguments().getString(getString(R.string.bundle_action_url));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_3ds_challenge, container, false);
        mWebView = mRoot.findViewById(R.id.webview);
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
