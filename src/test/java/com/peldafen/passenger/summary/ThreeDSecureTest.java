/*
 * Books the van with a saved card that asks for 3-D Secure, then plays the issuer's answer into
 * the app's 3-D Secure web view. issuerAnswers reads the pending MD from the stored payment. It
 * hands the app a postback URL carrying either the matching PaRes or a forged one. One test fails
 * the verification request on the network and expects an error dialog. The other first expects a
 * refusal with the loader gone, then checks that detaching and reattaching the summary sends
 * nothing. Finally it books again and succeeds.
 */
package com.peldafen.passenger.summary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.Fragment3DSWebview;
import com.peldafen.passenger.fragments.FragmentSummary;

import org.junit.Test;

import eu.livotov.labs.android.d3s.D3SView;

/** Job 20: a card payment that asks for 3-D Secure, refused once, then verified. */
public class ThreeDSecureTest extends SummaryTestBase {

    /** the issuer's page sends the shopper back to the postback URL with MD and PaRes */
    private void issuerAnswers(boolean verified) {
        D3SView web = awaitShown(activity, Fragment3DSWebview.class).requireView().findViewById(R.id.webview);
        // The last payments request path has the form "payments/<id>/...", so element 1 of the
        // split is the payment id.
        String payment = server.lastRequest("POST", "payments/").path.split("/")[1];
        String md = server.get("payments", payment).get("_md").getAsString();
        // A forged PaRes cannot match the one expected for the MD, so the verification is refused.
        String paRes = verified ? server.threeDSecurePaRes(md) : "forged";
        // Calling the web view client's onPageStarted with the postback URL imitates the issuer's
        // page redirecting the view there; both values are URI-encoded because they go into a
        // query string.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://postback.example?MD=" + android.net.Uri.encode(md)
                + "&PaRes=" + android.net.Uri.encode(paRes), null);
    }

    @Test
    public void aNetworkErrorOnTheCheckShowsTheError() throws Exception {
        Ride ride = preBooked();
        addData(CARD, "{\"card\":{\"brand\":\"visa\",\"last4\":\"1111\",\"holderName\":\"T User\","
                + "\"expiryMonth\":\"12\",\"expiryYear\":\"30\"},\"label\":\"visa\"}");
        bookVan(openSummary(activity, ride, null), CARD);
        awaitShown(activity, Fragment3DSWebview.class);
        // Armed only after the web view shows, so just the verification post fails; status 0 acts
        // as a network failure.
        server.failNext("POST", "payments/", 0);
        issuerAnswers(true);
        run("the error", () -> !dialogText().isEmpty());
    }

    @Test
    public void refusedCheckShowsTheErrorAndDropsTheLoaderThenAVerifiedCardBooks() throws Exception {
        Ride ride = preBooked();
        addData(CARD, "{\"card\":{\"brand\":\"visa\",\"last4\":\"1111\",\"holderName\":\"T User\","
                + "\"expiryMonth\":\"12\",\"expiryYear\":\"30\"},\"label\":\"visa\"}");
        FragmentSummary summary = openSummary(activity, ride, null);
        bookVan(summary, CARD); // "moneta", a card with 3-D Secure

        issuerAnswers(false);
        run("the refusal", () -> dialogText().contains(text("3ds_auth_error")));
        assertFalse(summary.isLoaderShowing("loading"));
        // The refusal came from the 3-D Secure verification call, not from the first
        // authorisation.
        assertTrue(server.lastRequest("POST", "payments/").path.endsWith("/authorize3d"));

        // leaving and coming back must not send the old answer again
        server.clearRequests();
        activity.getSupportFragmentManager().beginTransaction().detach(summary).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(summary).commitNow();
        run("the summary again", summary::isResumed);
        // Two seconds of main-looper time give any delayed resend the chance to fire before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(server.requests().toString(), server.lastRequest("POST", "payments/") == null);

        click(summary, R.id.book_button);
        // The second booking starts a new authorisation, so a new MD is read and answered with its
        // matching PaRes.
        issuerAnswers(true);
        awaitShown(activity, ActiveRideFragment.class);
        assertTrue(server.lastRequest("POST", "orders/").path.endsWith("/process"));
    }
}
