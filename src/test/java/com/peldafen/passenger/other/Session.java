package com.peldafen.passenger.other;

import static org.robolectric.Shadows.shadowOf;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A fresh user's stored session, which LoginActivity picks up and opens MainActivity with. */
final class Session {

    private Session() {
    }

    /** starts the launcher with a new user's stored session and follows it to MainActivity; skipAd marks the ad as just shown */
    static ActivityController<MainActivity> openMain(boolean skipAd) throws Exception {
        AppTest.login(false);
        if (skipAd) {
            Application.setPrefString(R.string.shared_pref_last_ad, DateTime.now().toString());
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTest.run("LoginActivity to open MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = AppTest.openMain(shadowOf(login).getNextStartedActivity());
        shadowOf(login.getApplication()).clearNextStartedActivities();
        return main;
    }
}
