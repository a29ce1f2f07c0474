// Stand-in for 3DSView's eu.livotov.labs.android.d3s.D3SView (not served): a WebView that runs a 3-D Secure
// (v1) check. authorize(acsUrl, md, paReq, postbackUrl) posts MD, PaReq and TermUrl (= postback URL) as form data
// to the ACS URL; when a page load reaches the postback URL it stops there and reports
// onAuthorizationCompleted(md, paRes), taking MD and PaRes from the postback URL's query string, else from the
// MD/PaRes form fields of the last page the ACS showed (read by a small script when each page finishes loading),
// else MD as sent.
package eu.livotov.labs.android.d3s;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class D3SView extends WebView {
    private static final String JS_NAME = "D3SJS";
    private static final String READ_FORM_JS = "javascript:(function(){var f=function(n){var e=document.getElementsByName(n);"
            + "return e.length>0?e[0].value:null;};window." + JS_NAME + ".formFields(f('MD'),f('PaRes'));})()";

    private D3SViewAuthorizationListener authorizationListener;
    private String postbackUrl;
    private String sentMd;
    private volatile String formMd;
    private volatile String formPaRes;
    private boolean postbackHandled;

    public D3SView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new FormReader(), JS_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handlePostback(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!handlePostback(url)) super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!postbackHandled && !isPostback(url)) view.loadUrl(READ_FORM_JS);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (authorizationListener != null && request.isForMainFrame() && !isPostback(request.getUrl().toString())) {
                    authorizationListener.onAuthorizationWebPageLoadingError(error.getErrorCode(),
                            String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (authorizationListener != null) authorizationListener.onAuthorizationWebPageLoadingProgressChanged(newProgress);
            }
        });
    }

    public void setAuthorizationListener(D3SViewAuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
    }

    public void authorize(String acsUrl, String md, String paReq, String postbackUrl) {
        this.postbackUrl = postbackUrl;
        this.sentMd = md;
        this.formMd = null;
        this.formPaRes = null;
        this.postbackHandled = false;
        if (authorizationListener != null) authorizationListener.onAuthorizationStarted(this);
        String postData = "MD=" + encode(md) + "&TermUrl=" + encode(postbackUrl) + "&PaReq=" + encode(paReq);
        postUrl(acsUrl, postData.getBytes());
    }

    private boolean isPostback(String url) {
        return postbackUrl != null && url != null && url.toLowerCase().startsWith(postbackUrl.toLowerCase());
    }

    private boolean handlePostback(String url) {
        if (!isPostback(url)) return false;
        if (!postbackHandled) {
            postbackHandled = true;
            stopLoading();
            Uri uri = Uri.parse(url);
            String md = uri.getQueryParameter("MD");
            String paRes = uri.getQueryParameter("PaRes");
            if (paRes == null) {
                paRes = formPaRes;
                if (md == null) md = formMd;
            }
            if (md == null) md = sentMd;
            if (authorizationListener != null) authorizationListener.onAuthorizationCompleted(md, paRes);
        }
        return true;
    }

    /** Receives the MD/PaRes form fields of a loaded page from READ_FORM_JS. */
    public final class FormReader {
        @JavascriptInterface
        public void formFields(String md, String paRes) {
            if (paRes != null) {
                formMd = md;
                formPaRes = paRes;
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
