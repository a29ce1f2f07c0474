package com.peldafen.passenger.account;

import static com.peldafen.passenger.AppTest.awaitShown;
import static com.peldafen.passenger.AppTest.click;
import static com.peldafen.passenger.AppTest.openLogin;
import static com.peldafen.passenger.AppTest.run;
import static com.peldafen.passenger.AppTest.shown;
import static com.peldafen.passenger.AppTest.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.LoginEmailFragment;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** What the account tests share: new numbers, the login screens, the activity a login starts. */
final class Flow {
    private static final AtomicInteger NUMBER = new AtomicInteger((int) (System.nanoTime() % 900000));

    private Flow() {
    }

    /** a mobile number nobody has yet, typed as a Dutch user would ("0612345678") */
    static String newPhone() {
        return String.format("0612%06d", NUMBER.incrementAndGet() % 1000000);
    }

    static String e164(String dutchNumber) {
        return "+31" + dutchNumber.substring(1);
    }

    /** the e-mail login with the address and password typed in */
    static LoginActivity openEmailLogin(String email, String password) {
        LoginActivity activity = openLogin();
        click(shown(activity), R.id.email_container);
        LoginEmailFragment login = awaitShown(activity, LoginEmailFragment.class);
        type(login, R.id.login_email, email);
        type(login, R.id.login_email_password, password);
        return activity;
    }

    /** the next activity started from the activity or the application, waiting for it */
    static Intent awaitStarted(Activity activity, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        run(type.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }
}
