/*
 * Sets up a recurring PayPal contract on a hosted payment page shown in a WebView. onCreate fills
 * the form fields from fixed values, string resources, the current user and a UTC time one hour
 * ahead. onActivityCreated builds the WebView clients and calls loadURL, which signs the fields
 * with HMAC-SHA256 and POSTs them with the signature to mUrl. When the page returns to the
 * callback scheme, either through the WebView client or a sticky PaymentSetupCallbackEvent,
 * handleOverride fetches the payment data on an authorised result and deletes it otherwise. Both
 * paths then pop the back stack, and mPaymentDataId ties the merchant reference to those backend
 * calls.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.google.common.io.BaseEncoding;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;

public class PaypalSetupFragment extends BaseFragment {

    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;

    private ViewGroup mRootView;
    private String mUrl;

    private boolean needLoad;
    /**
     * Id of the payment data record from the arguments; it is the merchantReference in the signed
     * form and the record that handleOverride fetches or deletes.
     */
    private String mPaymentDataId;

    private ProgressBar mProgressBar;
    private String brandCode;
    private String currencyCode;
    private String merchantAccount;
    private String paymentAmount;
    private String recurringContract;
    private String sessionValidity;
    private String shipBeforeDate;
    private String shopperEmail;
    private String shopperLocale;
    private String shopperReference;
    private String skinCode;
    private String merchantReference;
    /**
     * Base64 HMAC of the form fields, computed in loadURL and sent as the last POST field.
     */
    private String merchantSig;

    public static PaypalSetupFragment getInstance() {
        return new PaypalSetupFragment();
    }

    /**
     * Always returns true, so the WebView never loads the callback URL itself; the result is read
     * only from the authResult query parameter.
     */
    private boolean handleOverride(Uri uri) {
        showLoader("loader");
        if ("AUTHORISED".equals(uri.getQueryParameter("authResult"))) {
            // On AUTHORISED the fetch is queued on the main thread with a 2000 ms argument, which
            // the other calls here leave out.
            BackgroundExecutor.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Backend.getDefault().get("paymentData", mPaymentDataId, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The exception message is tried as an APIError JSON body; if it
                            // doesn't parse, the raw exception is shown instead.
                            APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                            hideLoader("loader");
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
                            PaymentData paymentData = Utils.fromJson(response.body().string(), PaymentData.class);
                            hideLoader("loader");
                            // Only a record with non-empty data is kept in Application; either way
                            // the screen closes below.
                            if (!paymentData.getData().isEmpty()) {
                                Application.addPaymentData(paymentData);
                            }
                            BackgroundExecutor.executeOnMainThread(() -> {
                                // Pops inclusively to the entry two below the top, removing this
                                // screen and the one under it: with entries [A, B, C], index 1 (B)
                                // is popped inclusive and A remains. Needs at least two entries on
                                // the stack.
                                if (getActivity() != null)
                                    getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(),
                                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            });
                        }
                    });
                }
            }, 2000);
        } else {
            // Any other result, including a missing authResult, deletes the pending record.
            BackgroundExecutor.executeOnMainThread(() -> {
                Backend.getDefault().delete("paymentData", mPaymentDataId, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed delete closes the screen the same way as a successful one.
                        hideLoader("loader");
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (getActivity() != null)
                                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(),
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                        hideLoader("loader");
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (getActivity() != null)
                                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(),
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        });
                    }
                });
            });
        }
        return true;
    }

    public void loadURL() {
        // The signing string is the twelve key names joined by colons, then a colon, then the
        // values in the same order. Only sessionValidity can hold colons (its time part), so they
        // are escaped as "\:" to keep them from reading as separators.
        String payloadData = String.format(
                "%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
                "brandCode:currencyCode:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode",
                brandCode, currencyCode, merchantAccount, merchantReference, paymentAmount,
                recurringContract, sessionValidity.replace(":", "\\:"), shipBeforeDate,
                shopperEmail, shopperLocale, shopperReference, skinCode);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            String hmacKey = getResources().getString(R.string.adyen_ideal_hmac_live);
            // The key resource is hex text, decoded to raw bytes before use as the HMAC key.
            SecretKey secretKey = new SecretKeySpec(BaseEncoding.base16().decode(hmacKey), "HmacSHA256");
            mac.init(secretKey);
            // create HMAC signature
            byte[] rawHmac = mac.doFinal(payloadData.getBytes());
            // base64-encode the HMAC signature
            merchantSig = Base64.encodeToString(rawHmac, Base64.DEFAULT);
            // Base64.DEFAULT ends with a line break, which trim removes before the signature is
            // URL-encoded.
            merchantSig = merchantSig.trim();
            Log.d("merchsig", "loadURL: " + merchantSig);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String postData = "";
        try {
            // Unlike the signing string, which uses raw values, each field here is URL-encoded as
            // UTF-8 into an application/x-www-form-urlencoded body.
            postData = String.format("brandCode=%s&currencyCode=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&recurringContract=%s&sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s",
                    URLEncoder.encode(brandCode, "UTF-8"), URLEncoder.encode(currencyCode, "UTF-8"),
                    URLEncoder.encode(merchantAccount, "UTF-8"), URLEncoder.encode(merchantReference, "UTF-8"),
                    URLEncoder.encode(paymentAmount, "UTF-8"), URLEncoder.encode(recurringContract, "UTF-8"),
                    URLEncoder.encode(sessionValidity, "UTF-8"), URLEncoder.encode(shipBeforeDate, "UTF-8"),
                    URLEncoder.encode(shopperEmail, "UTF-8"), URLEncoder.encode(shopperLocale, "UTF-8"),
                    URLEncoder.encode(shopperReference, "UTF-8"), URLEncoder.encode(skinCode, "UTF-8"),
                    URLEncoder.encode(merchantSig, "UTF-8"));
            // postUrl sends this body as a POST to mUrl, which onCreate sets before
            // onActivityCreated reaches this call.
            mWebView.postUrl(mUrl, postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers here, and onResume registers only when not already registered, because
        // EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
        mWebViewClient = new WebViewClient() {

            // String overload for older API levels: it matches the callback scheme by prefix,
            // while the request overload compares the parsed scheme exactly.
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (url.startsWith(getString(R.string.adyen_callback_scheme))) {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);
                }
                else if (!url.startsWith("http")) {
                    // Non-http links are handed to another app through ACTION_VIEW; if no app
                    // handles them, true keeps the WebView from trying to load them.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        return true;
                    }
                }
                // false lets the WebView load ordinary http and https pages itself.
                return false;
            }

            // for API 24+
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())) {
                    return handleOverride(request.getUrl());
                }
                else if (!request.getUrl().toString().startsWith("http")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        return true;
                    }
                }
                return false;
            }
        };

        mChromeClient = new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Below 99 the bar shows the progress; at 99 or 100 it turns INVISIBLE, which
                // keeps its layout space.
                if (progress < 99) {
                    mProgressBar.setProgress(progress);
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, progress);
            }
        };
        // Loads only once the user's email is known; otherwise needLoad records that a load is
        // pending.
        if (!Utils.isNull(shopperEmail)) {
            loadURL();
        } else {
            needLoad = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mPaymentDataId stays null, and so does merchantReference below.
            mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
        }
        brandCode = "paypal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        // A zero amount with a RECURRING contract only registers the payment method, without
        // charging.
        paymentAmount = "0";
        recurringContract = "RECURRING";
        skinCode = getString(R.string.adyen_paypal_skincode);
        // Session validity is one hour from now in UTC, stored as the DateTime's ISO text. If now
        // is 23:30 UTC it becomes 00:30 the next day, and shipBeforeDate follows that next day
        // because both come from the same object.
        MutableDateTime sessionValidityDate = MutableDateTime.now(DateTimeZone.UTC);
        sessionValidityDate.add(DurationFieldType.hours(), 1);
        sessionValidity = sessionValidityDate.toString();
        // Month and day are not zero-padded, so March 5 gives "-3-5" after the year.
        shipBeforeDate = String.format("%s-%s-%s", sessionValidityDate.getYear(), sessionValidityDate.getMonthOfYear(), sessionValidityDate.getDayOfMonth());
        merchantReference = mPaymentDataId;
        showLoader("loader");
        User currentUser = Backend.getDefault().getUserManager().getCurrentUser();
        hideLoader("loader");
        shopperEmail = currentUser.getEmail();

        // Language code only, such as "en", with no country part.
        shopperLocale = Locale.getDefault().getLanguage();

        shopperReference = currentUser.getId();
        if (needLoad) {
            loadURL();
        }
        mUrl = "https://live.adyen.com/hpp/skipDetails.shtml";
    }

    /**
     * Keeps the WebView and progress bar that loadURL and the chrome client use later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = mRootView.findViewById(R.id.webview);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Carries the callback URI when it arrives as an event rather than through the WebView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(PaymentSetupCallbackEvent event) {
        // Removed before handling, so re-registering in onResume doesn't deliver the same sticky
        // event again and repeat the fetch or delete.
        EventBus.getDefault().removeStickyEvent(event);
        handleOverride(event.getUri());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events are received only while the fragment is resumed; a sticky event posted meanwhile
        // waits for the next registration.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

}
