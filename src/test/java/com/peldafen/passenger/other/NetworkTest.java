package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 44: losing the connection shows the no-network message on the screen the app is on. */
public class NetworkTest extends AppTest {

    /** Wi-Fi and mobile both drop */
    static void loseConnection() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        connectivityChanged();
    }

    static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void losingTheConnectionShowsTheNoNetworkMessage() throws Exception {
        Session.openMain(server, true);
        connectivityChanged();      // still connected: nothing to tell
        assertNull(ShadowToast.getLatestToast());
        loseConnection();
        Session.run("the no-network message", () -> "No network available.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onTheLoginScreenLosingTheConnectionShowsADialog() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Session.run("the login screen", () -> login.getSupportFragmentManager().findFragmentById(com.peldafen.passenger.R.id.container) != null
                && login.getSupportFragmentManager().findFragmentById(com.peldafen.passenger.R.id.container).isResumed());
        loseConnection();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failed to connect to the server.", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
