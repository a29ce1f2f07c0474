/*
 * Shows an advertisement page for one company in a WebView. `onCreate` reads the company id from
 * the arguments. `onActivityCreated` records the display time, wires a progress bar to page
 * loading and loads the company's advertising page from the backend. The close button pops the
 * back stack, and destroying the fragment posts a sticky EventAdClosed.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.events.EventAdClosed;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class AdvertisementFragment extends BaseFragment {

    private ImageButton mClose;
    private String mCompanyId;
    private ProgressBar mProgressBar;
    private ViewGroup mRootView;
    private WebChromeClient mChromeClient;
    private WebView mWebView;


    public static AdvertisementFragment getInstance(){ return new AdvertisementFragment(); }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stores the current time as the DateTime string, marking when an ad was last shown.
        Application.setPrefString(R.string.shared_pref_last_ad, DateTime.now().toString());//remember last timestamp of last display


        mChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress below 99 shows the bar at that value, and 99 or more hides it. For
                // example, 45 shows the bar at 45, while 100 hides it.
                if(newProgress < 99){
                    mProgressBar.setProgress(newProgress);
                    if(mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                }else{
                    mProgressBar.setVisibility(View.GONE);

                }
                super.onProgressChanged(view, newProgress);
            }
        };
        mWebView.setWebChromeClient(mChromeClient);
        // The "backend.url" system property overrides the default base. With a base B and company
        // id 42, the loaded address is B/companies/42/advertising.
        String domain = System.getProperty("backend.url", "https://passengerapp.dispatchapi.io/v3/api");
        String url = String.format("%s/companies/%s/advertising", domain, mCompanyId);
        mWebView.loadUrl(url);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle holding the company id, because
        // `getArguments()` is used without a null check.
        this.mCompanyId = getArguments().getString(getString(R.string.bundle_company_id));
  
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_advertisement, container, false);
        mWebView = mRootView.findViewById(R.id.webview);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mClose = mRootView.findViewById(R.id.close);
        mClose.setOnClickListener(v->{
            getActivity().getSupportFragmentManager().popBackStack();
        });
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted as sticky, so subscribers that register after this fragment is gone still receive
        // the latest EventAdClosed.
        EventBus.getDefault().postSticky(new EventAdClosed());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
