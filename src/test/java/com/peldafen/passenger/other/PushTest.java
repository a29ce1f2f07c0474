/*
 * Drives push messages through MyGcmListenerService. push packs alternating key and value strings,
 * plus a from topic, into a RemoteMessage and hands it to a newly created service, as Firebase
 * would. With MainActivity showing, a status_update push must show a dialog and a toast, and its
 * To ride choice must open the ride screen with nothing beneath it. When the ride screen is
 * already shown, the dialog drops that choice, and OK makes the app refresh the ride's activeData.
 * With the activity destroyed, the push must post one notification whose intent reopens
 * MainActivity on the ride and is consumed once handled.
 */
package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.MyGcmListenerService;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 42: push messages through MyGcmListenerService, with the app open and in the background. */
public class PushTest extends AppTest {

    /** a push as Firebase hands it to the app's listener service */
    static void push(String... pairs) {
        Bundle data = new Bundle();
        data.putString("from", "/topics/global");
        // Arguments are read in pairs: push("title", "A", "type", "t") yields title=A and type=t.
        // An odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // Each push builds a new service through Robolectric, so onCreate has run before
        // onMessageReceived.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void withTheAppOpenAPushShowsItsDialogAndRefreshesTheRide() throws Exception {
        MainActivity main = Session.openMain(true).get();
        String rideId = bookRide(0, "accepted");
        awaitShown(main, FragmentOrder.class);

        push("title", "Driver on the way", "message", "Your taxi arrives in 5 minutes", "type", "status_update", "rideId", rideId);
        // The dialog text is the title, the message, then the labels To ride and OK.
        assertEquals("Driver on the way\nYour taxi arrives in 5 minutes\nTo ride\nOK\n", awaitDialog("Driver on the way"));
        assertEquals("Driver on the way", ShadowToast.getTextOfLatestToast());
        // The negative button is the one that leads to the ride screen, which the next step waits
        // for.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        awaitShown(main, ActiveRideFragment.class);
        // The ride screen must not be stacked over the order screen, so back leaves nothing under
        // it.
        assertEquals("no screens left under the ride", 0, main.getSupportFragmentManager().getBackStackEntryCount());

        // Requests are cleared so that the refresh check below can only match a request made after
        // the second push.
        server.clearRequests();
        push("title", "Driver arrived", "message", "Your taxi is waiting", "type", "status_update", "rideId", rideId);
        assertEquals("already on the ride: no To ride", "Driver arrived\nYour taxi is waiting\nOK\n", awaitDialog("Driver arrived"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button, OK, must cause a fresh GET of the ride's activeData.
        run("the ride refresh", () -> server.lastRequest("GET", "rides/" + rideId + "/activeData") != null);
    }

    @Test
    public void inTheBackgroundAPushPostsANotificationThatOpensTheRide() throws Exception {
        ActivityController<MainActivity> controller = Session.openMain(true);
        String rideId = bookRide(0, "active");
        // Destroying the activity puts the app in the background, so the push takes the
        // notification path instead of showing a dialog.
        controller.pause().stop().destroy();

        push("title", "Ride started", "message", "Enjoy your ride", "type", "status_update", "rideId", rideId);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ride started", shadowOf(notification).getContentTitle().toString());
        assertEquals("Enjoy your ride", shadowOf(notification).getContentText().toString());

        // The notification's PendingIntent is unwrapped to the Intent it would fire when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity is started with exactly the intent the tap would deliver.
        MainActivity main = openMain(tap).get();
        awaitShown(main, ActiveRideFragment.class);
        assertEquals("no screens left under the ride", 0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(server.lastRequest("GET", "rides/" + rideId));
        assertTrue(shown(main).requireArguments().containsKey(main.getString(R.string.bundle_ride)));
        // The notification extra must be removed once handled; otherwise recreating the activity
        // with the same intent would open the ride again.
        assertFalse("handled: a recreation with the same intent does not handle it again", main.getIntent().hasExtra("notification"));
    }
}
