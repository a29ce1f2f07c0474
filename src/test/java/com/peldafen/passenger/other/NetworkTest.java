/*
 * Checks that losing connectivity surfaces a no-network message on whichever screen is open.
 * loseConnection marks both Wi-Fi and mobile as disconnected in Robolectric's ConnectivityManager
 * shadow, then calls connectivityChanged. connectivityChanged broadcasts CONNECTIVITY_ACTION and
 * idles the main looper so the app's receivers have run before anything is asserted. On the main
 * screen the message must be a toast, and a broadcast while still connected must show none. On the
 * login screen it must be a dialog.
 */
package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldafen.passenger.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 44: losing the connection shows the no-network message on the screen the app is on. */
public class NetworkTest extends AppTest {

    /** Wi-Fi and mobile both drop */
    static void loseConnection() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Arguments are detailed state, type, subtype 0, available flag and state. Both types
            // are replaced so that neither Wi-Fi nor mobile still reports a connection.
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        connectivityChanged();
    }

    static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Without idling, the broadcast would sit queued on the main looper and the assertions
        // would run before any receiver reacted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void losingTheConnectionShowsTheNoNetworkMessage() throws Exception {
        Session.openMain(true);
        connectivityChanged();      // still connected: nothing to tell
        assertNull(ShadowToast.getLatestToast());
        loseConnection();
        run("the no-network message", () -> "No network available.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onTheLoginScreenLosingTheConnectionShowsADialog() throws Exception {
        openLogin();
        loseConnection();
        // The dialog text is its message followed by its one button label, each ending in a
        // newline.
        assertEquals("Failed to connect to the server.\nOK\n", dialogText());
    }
}
