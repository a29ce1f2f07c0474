/*
 * Hosts a WebView for setting up a payment method and turns the server's callback redirect into an
 * activity result. onCreate builds the setup address from the paymentMethod extra and the stored
 * access token, or finishes at once when the intent gives no setup action. The WebViewClient
 * checks each navigation. When the page reaches the API's callback address, it stops the WebView
 * from loading it and fetches that address through Backend. It then reports the outcome both as
 * the activity result and as a sticky FinishSetupEvent before finishing. The WebChromeClient
 * mirrors page load progress in a KProgressHUD and in the window's progress bar.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.FinishSetupEvent;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import org.greenrobot.eventbus.EventBus;

public class PaymentWebviewActivity extends BaseActivity
{
    private WebView mWebView;
    private WebViewClient mWebviewClient;
    private WebChromeClient mChromeClient;
    private KProgressHUD mHud;
    /**
     * Prefix that a navigation must start with to count as the payment callback.
     */
    private String mAPIURL;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before setContentView, so this runs ahead of
        // super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_bankacc);
        mWebView = findViewById(R.id.webview);
        mAPIURL = "https://api.backend.example/v3/api";

        String url = null;

        Intent intent = getIntent();
        if(intent != null) {
            if (getIntent().getExtras().getString("url") != null){
                mWebView.loadUrl("http://www.google.com");
            }else if(getIntent().getExtras().getString("action") != null){
                String paymentId = getIntent().getExtras().getString("paymentId");
                String paymentMethod = getIntent().getExtras().getString("paymentMethod");
                // Only action setup yields an address. The url branch and any other action leave
                // url null, so the activity finishes below before any client is attached.
                if("setup".equals(getIntent().getExtras().getString("action"))) {
                    url = "https://api.backend.example/v3/api/paymentMethods/" + paymentMethod + "/setup?access_token=" + Application.getPrefString(R.string.property_access_token, null) + "&company_id=YOUR_COMPANY_ID&api_key=YOUR_API_KEY";
                }
            }
        }

        if(url == null) {
            finish();
            return;
        }

        // The String overload is used by older WebView versions and the WebResourceRequest
        // overload by API 24 and later; both apply the same callback check and the same result
        // handling.
        mWebviewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl)
            {
                final Uri parsedURL = Uri.parse(pageUrl);

                // A link counts as the callback when it starts with the API prefix and its last
                // path segment is callback in any case, for example
                // .../v3/api/paymentMethods/x/callback?code=1. Returning true keeps the WebView
                // from loading it itself.
                if(pageUrl.startsWith(mAPIURL) && "callback".equalsIgnoreCase(parsedURL.getLastPathSegment()))
                {
                    final Intent resultData = new Intent();
                    resultData.putExtra("callback", pageUrl);
                    getLoaderView().show("callback", null);
                    // The callback address is requested again through Backend so the app gets the
                    // server's reply. Failure ends with RESULT_FIRST_USER and an event carrying
                    // the exception; success ends with RESULT_OK, the body under json, and an
                    // event carrying the body.
                    Backend.getDefault().get(pageUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            PaymentWebviewActivity.this.setResult(RESULT_FIRST_USER, resultData);
                            EventBus.getDefault().postSticky(new FinishSetupEvent(false,e));
                            getLoaderView().hide("callback");
                            finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The whole body is read at once, and the same text goes both into the
                            // result intent and into the sticky event, so a listener that
                            // registers after finish still sees it.
                            String body = response.body().string();
                            resultData.putExtra("json",body);
                            PaymentWebviewActivity.this.setResult(RESULT_OK, resultData);
                            EventBus.getDefault().postSticky(new FinishSetupEvent(true,body));
                            getLoaderView().hide("callback");
                            finish();
                        }
                    });

                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri parsedURL = request.getUrl();

                if(parsedURL.toString().startsWith(mAPIURL) && "callback".equalsIgnoreCase(parsedURL.getLastPathSegment()))
                {
                    final Intent resultData = new Intent();
                    resultData.putExtra("callback", parsedURL.toString());
                    getLoaderView().show("callback", null);
                    Backend.getDefault().get(parsedURL.toString(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            PaymentWebviewActivity.this.setResult(RESULT_FIRST_USER, resultData);
                            EventBus.getDefault().postSticky(new FinishSetupEvent(false,e));
                            getLoaderView().hide("callback");
                            finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String body = response.body().string();
                            resultData.putExtra("json", body);
                            PaymentWebviewActivity.this.setResult(RESULT_OK, resultData);
                            EventBus.getDefault().postSticky(new FinishSetupEvent(true,body));
                            getLoaderView().hide("callback");
                            finish();
                        }
                    });
                    return true;
                }

                return false;
            }
        };

        mChromeClient = new WebChromeClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // A HUD is created only when none exists and progress is below 98, so a page that
                // jumps straight to 98 or more never gets one; once one exists, every update goes
                // to it.
                if(mHud != null) {
                    mHud.setProgress(newProgress);
                }else{
                    if(newProgress < 98) {
                        mHud = KProgressHUD.create(PaymentWebviewActivity.this, KProgressHUD.Style.ANNULAR_DETERMINATE)
                                .setWindowColor(((LoaderViewManager) getLoaderView()).getWindowColor())
                                .setMaxProgress(100)
                                .show();
                    }
                }

                // At 100 the reference is cleared, so the next page load can create a fresh HUD.
                if(newProgress >= 100 && mHud != null){
                    if(mHud.isShowing())mHud.dismiss();
                    mHud = null;
                }
                // The window progress bar runs from 0 to 10000, so WebView's 0 to 100 is scaled by
                // 100; 57 percent becomes 5700.
                PaymentWebviewActivity.this.setProgress(newProgress * 100);
                super.onProgressChanged(view,newProgress);
            }
        };

        mWebView.setWebViewClient(mWebviewClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Loading starts only after both clients are attached, so even the first navigation passes
        // through the callback check.
        mWebView.loadUrl(url);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
