/*
 * Builds a signed request for a hosted iDEAL payment page, opens it in an external browser, and
 * acts on the callback URI that comes back, either through the WebView client or as a sticky
 * PaymentSetupCallbackEvent. The fragment runs in one of two modes. In setup mode (mBookRide
 * false) it registers a recurring method for a fixed amount, and on return it fetches or deletes
 * the matching paymentData record. In booking mode it signs the ride amount, then polls the
 * payments endpoint every 15 seconds until the server reports an authorisation, and posts
 * EventPaymentSuccessful. onCreate fills the signing fields and builds the poller;
 * onActivityCreated builds the clients and starts the load; onResume and onPause start and stop
 * polling and the ring animation.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.common.io.BaseEncoding;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventPaymentSuccessful;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class IdealSetupFragment extends BaseFragment
{
    /**
     * Base address of the hosted page, assigned at the end of onCreate; loadURL appends the signed
     * query string to it.
     */
    private String mUrl;
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;
    private ProgressBar mProgressBar;
    /**
     * Bank chosen by the user, read from the arguments; it is both signed and sent as a query
     * parameter.
     */
    private String issuerId;
    /**
     * Self-rescheduling status check used in booking mode; it is built in onCreate, so it is null
     * before that.
     */
    private Runnable mPoller;
    /**
     * Request parameters for the hosted page. onCreate sets all of them except merchantSig, which
     * loadURL computes; each one is passed to URLEncoder.encode there, so none may be null by
     * then.
     */
    private String brandCode, currencyCode, paymentAmount, recurringContract, skinCode,
        merchantAccount, merchantReference, sessionValidity, shipBeforeDate, merchantSig, shopperEmail, shopperLocale, shopperReference;
    /**
     * Set when onActivityCreated finds no shopper email yet, so that a later onCreate pass
     * performs the load instead.
     */
    private boolean needLoad;
    private ViewGroup mRootView;
    /**
     * Id of the paymentData record being set up; it is used only in setup mode, to fetch or delete
     * that record after the redirect.
     */
    private String mPaymentDataId;
    /**
     * Chooses booking mode (poll for a ride payment) over setup mode (register a payment method);
     * the value comes from the arguments.
     */
    private boolean mBookRide;
    private ImageView mPollerIconRing;
    private Button mCancel;
    private TextView mPollerText;
    private String mOrderId;
    private String mPaymentId;
    private Runnable animationRunnable;
    private String mPaymentAmount;
    /**
     * Set only in onDestroy in booking mode; once true, the animation stops rescheduling itself
     * and the poller stops calling the backend.
     */
    private boolean mStopPolling = false;

    public IdealSetupFragment()
    {

    }

    public static IdealSetupFragment getInstance()
    {
        return new IdealSetupFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflates a layout that holds both the WebView with its progress bar and the poller views
        // (ring icon, text and cancel button).
        this.mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);

        this.mWebView = this.mRootView.findViewById(R.id.webview);
        this.mProgressBar = this.mRootView.findViewById(R.id.progress_bar);

        this.mPollerIconRing = this.mRootView.findViewById(R.id.payment_poller_icon_ring);
        this.mPollerText = this.mRootView.findViewById(R.id.payment_poller_text);
        this.mCancel = this.mRootView.findViewById(R.id.poller_cancel);

        this.mCancel.setText(getString("user_cancelled_payment"));
        this.mPollerText.setText(getString("payment_in_progress"));

        this.mCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stops any queued status poll and animation frame, so that no late success can be
                // posted after the user has cancelled.
                BackgroundExecutor.cancel(mPoller);
                BackgroundExecutor.cancel(animationRunnable);

                //cancelled payment, so not successful
                EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
                hideLoader("loader");

                // Pops back to the IDEAL_BANK_FRAGMENT entry and removes that entry too, which
                // leaves the bank selection screen as well.
                getActivity().getSupportFragmentManager().popBackStack(Application.IDEAL_BANK_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        return this.mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registering here lets a sticky PaymentSetupCallbackEvent that is already waiting be
        // delivered at once; onResume registers again only if onPause has unregistered.
        EventBus.getDefault().register(this);

        // Both overloads are kept because older platforms call the String version and newer ones
        // pass a WebResourceRequest; the two apply the same three-way decision.
        this.mWebViewClient = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // URLs in the app's callback scheme carry the payment result; handleOverride
                // always returns true, so the WebView never tries to load them.
                if(url.startsWith(getString(R.string.adyen_callback_scheme)))
                {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);
                }
                else if (!url.startsWith("http"))
                {
                    // Non-http schemes, such as a bank app link, are handed to whichever activity
                    // can open them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // With no app able to handle the scheme, returning true makes the WebView
                        // drop the URL instead of failing to load it.
                        return true;
                    }
                }
                // Ordinary http and https pages return false, so the WebView loads them itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Here the scheme of the parsed URI is compared exactly, whereas the String
                // overload uses a prefix match on the whole URL.
                if(getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme()))
                {
                    return handleOverride(request.getUrl());
                }
                else if (!request.getUrl().toString().startsWith("http"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        return true;
                    }
                }
                return false;
            }
        };

        // Shows load progress in the bar and hides the bar near completion; for example, 98 sets
        // the bar and shows it, while 99 or 100 hides it.
        this.mChromeClient = new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (newProgress < 99)
                {
                    mProgressBar.setProgress(newProgress);
                    if (mProgressBar.getVisibility() != View.VISIBLE)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        };

        // The load is started here rather than in onCreate because it needs mWebView from
        // onCreateView and mUrl, which onCreate sets last.
        if (!Utils.isNull(this.shopperEmail))
        {
            this.loadURL();
        }
        else
            this.needLoad = true;

        // Only booking mode shows the spinning ring. The null check keeps a second pass through
        // this method from starting a second animation chain.
        if (this.animationRunnable == null && this.mBookRide)
        {
            final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            this.animationRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Each frame turns the ring one full turn in 750 ms, and the next frame is
                    // queued 1500 ms later, which gives a pause of about 750 ms between turns.
                    mPollerIconRing.animate().rotationBy(360f).setDuration(750).setInterpolator(interpolator).start();

                    if (!mStopPolling)
                    {
                        BackgroundExecutor.executeOnMainThread(animationRunnable, 1500);
                    }
                }
            };

            BackgroundExecutor.executeOnMainThread(this.animationRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments, every id stays null, mBookRide stays false and the fragment behaves
        // as setup mode.
        if (getArguments() != null)
        {
            issuerId = getArguments().getString(getString(R.string.bundle_issuer_id));

            // When the paymentData id is present, the fragment is in setup mode and the booking
            // keys are never read, even if they are present too.
            if (getArguments().containsKey(getString(R.string.bundle_paymentdata_id)))
            {
                mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
            }
            else if (getArguments().containsKey(getString(R.string.bundle_booking_ride)))
            {
                mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride));
                mOrderId = getArguments().getString(getString(R.string.bundle_orderid));
                mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount));
                mPaymentId = getArguments().getString(getString(R.string.bundle_payment_id));
            }
        }

        // Brand, currency, merchant account and skin code identify the page variant, and all of
        // them are included in the signature.
        brandCode = "ideal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);

        // Setup mode signs a fixed amount of "1", while booking mode signs the amount string
        // passed in the arguments unchanged.
        if (this.mBookRide)
            this.paymentAmount = mPaymentAmount;
        else
            this.paymentAmount = "1";

        // Booking stores the method for one-click reuse; setup stores it as a recurring contract.
        if (this.mBookRide)
            recurringContract = "ONECLICK";
        else
            recurringContract = "RECURRING";

        skinCode = getString(R.string.adyen_ideal_skincode);

        // The session stays valid for two hours from now in UTC; toString gives an ISO-8601
        // timestamp, and the colons in it are escaped later during signing.
        MutableDateTime sessionValidityDate = MutableDateTime.now(DateTimeZone.UTC);
        sessionValidityDate.addHours(2);
        sessionValidity = sessionValidityDate.toString();

        // Year, month and day are joined with dashes without zero-padding, so month 3 and day 5
        // appear as "3" and "5".
        shipBeforeDate = String.format("%s-%s-%s", sessionValidityDate.getYear(), sessionValidityDate.getMonthOfYear(), sessionValidityDate.getDayOfMonth());

        if (this.mBookRide)
            merchantReference = mOrderId;
        else
            merchantReference = mPaymentDataId;

        // The current user is fetched synchronously, so the loader is shown and hidden around a
        // single call on the calling thread.
        showLoader("loader");
        User user = Backend.getDefault().getUserManager().getCurrentUser();
        hideLoader("loader");

        // If the user has no email, onActivityCreated defers the load through needLoad instead of
        // calling loadURL.
        shopperEmail = user.getEmail();
        shopperLocale = Locale.getDefault().getLanguage();
        shopperReference = user.getId();

        // This branch runs only when an earlier onActivityCreated pass on this instance found no
        // email.
        if (this.needLoad)
        {
            this.loadURL();
        }

        mUrl = "https://live.adyen.com/hpp/skipDetails.shtml";

        mPoller = new Runnable()
        {
            @Override
            public void run()
            {
                // one chain of polls: a poll that runs now replaces those still waiting
                BackgroundExecutor.cancel(this);
                // Without a payment id there is nothing to query, so the chain simply ends.
                if (mPaymentId != null)
                {
                    if (!mStopPolling)
                    {
                        // The GET response is handled on the callback thread, and the result is
                        // then applied on the main thread.
                        Backend.getDefault().get("payments", mPaymentId, new Callback()
                        {
                            @Override
                            public void onFailure(Call call, final IOException e)
                            {
                                // A network failure leaves the status unknown, so the poll is
                                // retried after 15 seconds.
                                BackgroundExecutor.executeOnMainThread(mPoller, 15000);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException
                            {
                                // The body is read here, off the main thread, because reading it
                                // performs the network I/O.
                                final String body = response.body().string();

                                BackgroundExecutor.executeOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // When the fragment is not resumed, the result is dropped
                                        // and the chain ends here; onResume starts a fresh poll.
                                        if (!isResumed())
                                            return;
                                        Payment payment = Utils.fromJson(body, Payment.class);
                                        if (payment.getAdyenCallback() != null)
                                        {
                                            // Success needs both an AUTHORISATION event code and a
                                            // success value of exactly the string "true"; any
                                            // other callback, such as a failed or different event,
                                            // leads to another poll in 15 seconds.
                                            if ("AUTHORISATION".equals(payment.getAdyenCallback().get("eventCode")) && "true".equals(payment.getAdyenCallback().get("success")))
                                            {
                                                EventBus.getDefault().postSticky(new EventPaymentSuccessful(true));

                                                hideLoader("loader");
                                                getActivity().getSupportFragmentManager().popBackStack(Application.IDEAL_BANK_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            }
                                            else
                                            {
                                                BackgroundExecutor.executeOnMainThread(mPoller, 15000);
                                            }
                                        }
                                        else
                                        {
                                            BackgroundExecutor.executeOnMainThread(mPoller, 15000);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }

            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checking first matters because EventBus throws if the same subscriber is registered
        // twice, and onActivityCreated may already have registered it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Polling resumes only in booking mode, and not after onDestroy has set mStopPolling.
        if (mBookRide && !mStopPolling)
        {
            if (mPoller != null)
            {
                // Polls immediately instead of waiting 15 seconds; the poller cancels any copy
                // that is still queued, so only one chain runs.
                BackgroundExecutor.executeOnMainThread(mPoller);
                BackgroundExecutor.executeOnMainThread(animationRunnable);

                mStopPolling = false;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering while paused keeps sticky callback events waiting until onResume registers
        // again and they are delivered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // onResume starts both again
        BackgroundExecutor.cancel(mPoller);
        BackgroundExecutor.cancel(animationRunnable);
    }

    @Override
    public void onDestroy()
    {
        if (mBookRide)
        {
            // The flag is set before cancelling so that an animation frame or poll already running
            // does not queue another one.
            mStopPolling = true;

            BackgroundExecutor.cancel(animationRunnable);
            BackgroundExecutor.cancel(mPoller);
        }

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PaymentSetupCallbackEvent event)
    {
        // The event is removed first because it is sticky: without this, it would be delivered
        // again on each registration in onResume and handled twice.
        EventBus.getDefault().removeStickyEvent(event);

        // The callback URI carries the authResult query parameter that handleOverride acts on.
        this.handleOverride(event.getUri());
        Toast.makeText(getActivity(), "handleOverride", Toast.LENGTH_SHORT).show();
    }

    public void loadURL()
    {
        // Builds the signing string: the 13 parameter names in alphabetical order joined by
        // colons, then their values in the same order, so 26 fields joined by colons in all.
        // Colons inside sessionValidity are escaped as backslash-colon so that they cannot be read
        // as separators.
        String contents = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
            "brandCode:currencyCode:issuerId:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode",
            this.brandCode,
            this.currencyCode,
            this.issuerId,
            this.merchantAccount,
            this.merchantReference,
            this.paymentAmount,
            this.recurringContract,
            this.sessionValidity.replace(":","\\:"),
            this.shipBeforeDate,
            this.shopperEmail,
            this.shopperLocale,
            this.shopperReference,
            this.skinCode);

        try
        {
            // The HMAC key is stored as a hexadecimal string resource and decoded to raw bytes
            // before use; the string is signed as bytes in the default charset, which is UTF-8 on
            // Android.
            Mac mac = Mac.getInstance("HmacSHA256");
            String hmacKey = getString(R.string.adyen_ideal_hmac_live);
            BaseEncoding baseEncoding = BaseEncoding.base16();
            SecretKeySpec secretKey = new SecretKeySpec(
                baseEncoding.decode(hmacKey), "HmacSHA256");
            mac.init(secretKey);
            byte[] signatureBytes = mac.doFinal(contents.getBytes());
            // A SHA-256 HMAC is 32 bytes, which Base64 turns into 44 characters; DEFAULT mode
            // appends a newline, and trim removes it.
            this.merchantSig = Base64.encodeToString(signatureBytes, Base64.DEFAULT).trim();

            Log.e("merchsig","loadURL: \n" + contents);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }

        // The clients are attached here, but the signed page itself opens in an external browser
        // activity, not in this WebView.
        this.mWebView.setWebViewClient(this.mWebViewClient);
        this.mWebView.setWebChromeClient(this.mChromeClient);

        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        try
        {
            // Reuses contents for the query string: the same 13 parameters plus merchantSig, each
            // URL-encoded so that characters such as the colons in the timestamp and the plus
            // signs in the signature survive transport.
            contents = String.format("%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s",
                "brandCode",URLEncoder.encode(brandCode, "UTF-8"),
                "currencyCode",URLEncoder.encode(currencyCode, "UTF-8"),
                "issuerId",URLEncoder.encode(issuerId, "UTF-8"),
                "merchantAccount",URLEncoder.encode(merchantAccount, "UTF-8"),
                "merchantReference",URLEncoder.encode(merchantReference, "UTF-8"),
                "paymentAmount",URLEncoder.encode(paymentAmount, "UTF-8"),
                "recurringContract",URLEncoder.encode(recurringContract, "UTF-8"),
                "sessionValidity",URLEncoder.encode(sessionValidity, "UTF-8"),
                "shipBeforeDate",URLEncoder.encode(shipBeforeDate, "UTF-8"),
                "shopperEmail",URLEncoder.encode(shopperEmail, "UTF-8"),
                "shopperLocale",URLEncoder.encode(shopperLocale, "UTF-8"),
                "shopperReference",URLEncoder.encode(shopperReference, "UTF-8"),
                "skinCode",URLEncoder.encode(skinCode, "UTF-8"),
                "merchantSig",URLEncoder.encode(this.merchantSig, "UTF-8"));

            Log.d("test","loadURL: \n" + contents);

            try
            {
                // Tries to open the page directly in the Chrome browser component named below; if
                // that component cannot be started, the catch below falls back to a chooser.
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setData(Uri.parse(this.mUrl + "?" + contents));
                startActivity(intent);
            }
            catch(ActivityNotFoundException ex)
            {

                // Chrome browser presumably not installed so allow user to choose instead
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mUrl + "?" + contents));
                startActivity(intent);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public void backPressed()
    {
        // The back button is handled only in setup mode, so during a booking payment back presses
        // are ignored and the user must use cancel.
        if (!this.mBookRide)
        {
            // With entries on the stack, only the top entry is popped; with none, the whole app is
            // asked to close.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            else
            {
                EventBus.getDefault().post(new CloseAppEvent());
            }
        }
    }

    private boolean handleOverride(Uri uri)
    {
        // The loader stays visible until one of the branches below hides it, after the backend
        // call in setup mode.
        this.showLoader("loader");

        // Any value other than exactly "AUTHORISED", including a missing parameter, takes the
        // failure branch.
        String authResult = uri.getQueryParameter("authResult");
        if ("AUTHORISED".equals(authResult))
        {
            // Stops the pending poll; in booking mode it is restarted immediately below.
            BackgroundExecutor.cancel(mPoller);

            if (!this.mBookRide)
            {
                // The paymentData fetch starts 2 seconds after the redirect.
                BackgroundExecutor.executeOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Backend.getDefault().get("paymentData", mPaymentDataId, new Callback()
                        {
                            @Override
                            public void onFailure(Call call, final IOException e)
                            {
                                hideLoader("loader");
                                // The exception message is parsed as an APIError; when that yields
                                // null, the raw exception is shown instead.
                                final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (error != null)
                                        {
                                            showError(error);
                                        } else
                                        {
                                            showError(e);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException
                            {
                                final String body = response.body().string();

                                BackgroundExecutor.executeOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        PaymentData paymentData = Utils.fromJson(body, PaymentData.class);

                                        hideLoader("loader");

                                        // The record is cached in Application only when its data
                                        // list is not empty.
                                        if (!paymentData.getData().isEmpty())
                                        {
                                            Application.addPaymentData(paymentData);
                                        }

                                        // Pops the entry three below the top together with
                                        // everything above it. For example, with 5 entries, index
                                        // 2 is the target and entries 2 to 4 are removed; this
                                        // needs at least three entries on the stack.
                                        if (getActivity() != null)
                                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                });
                            }
                        });
                    }
                }, 2000);
            }
            else
            {
                // the link proves nothing: the poller posts the success once the server holds the authorisation
                this.hideLoader("loader");
                BackgroundExecutor.executeOnMainThread(mPoller);
            }
        }
        else
        {
            // In setup mode an unsuccessful redirect deletes the half-created paymentData record.
            // Whether the delete fails or succeeds, the same three entries are popped.
            if (!this.mBookRide)
            {
                BackgroundExecutor.executeOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Backend.getDefault().delete("paymentData", mPaymentDataId, new Callback()
                        {
                            @Override
                            public void onFailure(Call call, final IOException e)
                            {
                                BackgroundExecutor.executeOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        hideLoader("loader");

                                        if (getActivity() != null)
                                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                            {
                                Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                                BackgroundExecutor.executeOnMainThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        hideLoader("loader");

                                        if (getActivity() != null)
                                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                });
                            }
                        });
                    }
                });
            }
            else
            {
                // Booking failures post a sticky false result, so a listener registered later
                // still receives it.
                EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
                this.hideLoader("loader");
                getActivity().getSupportFragmentManager().popBackStack(Application.IDEAL_BANK_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        // The result is always true, because every callback URI is consumed here whatever its
        // outcome.
        return true;
    }
}
