/*
 * Opens the main screen for a session and expects the advertising fragment first. Its WebView must
 * load the company's advertising page under the backend URL, and the last-ad preference must have
 * been written within the past minute. Closing it reveals the order screen. A pause and resume on
 * the same day must leave the order screen in place.
 */
package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.AdvertisementFragment;
import com.peldafen.passenger.fragments.FragmentOrder;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 40: the company's advertising page shows once a day over the booking screen and closes. */
public class AdvertisementTest extends AppTest {

    @Test
    public void theCompanysAdShowsOnceADayAndCloses() throws Exception {
        ActivityController<MainActivity> controller = Session.openMain(false);
        MainActivity main = controller.get();
        awaitShown(main, AdvertisementFragment.class);
        WebView web = shown(main).requireView().findViewById(R.id.webview);
        assertEquals(System.getProperty("backend.url") + "/companies/YOUR_COMPANY_ID/advertising", shadowOf(web).getLastLoadedUrl());
        // The preference holds a parseable date. Adding one minute and landing after now means it
        // was written in the last minute.
        assertTrue(DateTime.parse(Application.getPrefString(R.string.shared_pref_last_ad, null)).plusMinutes(1).isAfterNow());

        click(shown(main), R.id.close);
        awaitShown(main, FragmentOrder.class);
        controller.pause().resume();    // shown today: not again
        // Idling runs the work the resume posted before the shown screen is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof FragmentOrder);
    }
}
