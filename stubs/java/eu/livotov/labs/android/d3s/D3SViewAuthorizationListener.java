// Stand-in for 3DSView's eu.livotov.labs.android.d3s.D3SViewAuthorizationListener (3DSView is not served).
package eu.livotov.labs.android.d3s;

public interface D3SViewAuthorizationListener {
    void onAuthorizationStarted(D3SView view);

    void onAuthorizationCompleted(String md, String paRes);

    void onAuthorizationCompletedInStackedMode(String finalizationUrl);

    void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl);

    void onAuthorizationWebPageLoadingProgressChanged(int progress);
}
