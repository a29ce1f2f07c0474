package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 44: losing the connection shows the no-network message on the screen the app is on. */
public class NetworkTest extends AppTest {

    static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void losingTheConnectionShowsTheNoNetworkMessage() throws Exception {
        Session.openMain(server, true);
        connectivityChanged();      // still connected: nothing to tell
        assertNull(ShadowToast.getLatestToast());
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        connectivityChanged();
        assertEquals("No network available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onTheLoginScreenLosingTheConnectionShowsADialog() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Session.run("the login screen", () -> login.getSupportFragmentManager().findFragmentById(com.peldafen.passenger.R.id.container) != null
                && login.getSupportFragmentManager().findFragmentById(com.peldafen.passenger.R.id.container).isResumed());
        ConnectivityManager manager = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        connectivityChanged();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Failed to connect to the server.", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
