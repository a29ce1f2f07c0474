package com.peldafen.passenger.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.LoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/** What the account tests share: open a screen, read what it shows, store a session as the app does. */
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

    static LoginActivity openLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitShown(activity, LoginFragment.class);
        return activity;
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** waits while the main looper's clock runs (the booking home's animations need frames, delayed steps the clock) */
    static void run(String what, java.util.function.BooleanSupplier condition) {
        AppTest.run(what, condition);
    }

    static <T extends Fragment> T awaitShown(FragmentActivity activity, Class<T> type) {
        run(type.getSimpleName(), () -> type.isInstance(shown(activity)) && shown(activity).isResumed());
        return type.cast(shown(activity));
    }

    /** the message of the dialog on screen, or "" */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }

    static String awaitDialog(String text) {
        AppTest.await("a dialog saying " + text, () -> dialog().contains(text));
        return dialog();
    }

    static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        AppTest.await("the dialog to close", () -> dialog().isEmpty());
    }

    /** presses a button (DialogInterface.BUTTON_*) of the dialog on screen */
    static void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        AppTest.await("the button to be handled", () -> true);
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

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppTest.await("the click to be handled", () -> true);
    }

    /** stores a session for the user as a login does: access token and user id in the prefs, the user in SnappyDB */
    static User storeSession(BackendServer server, JsonObject user) throws Exception {
        User model = Utils.fromJson(user.toString(), User.class);
        Application.setPrefString(R.string.property_access_token, server.issueToken(model.getId()));
        Application.setPrefString(R.string.shared_pref_current_user_id, model.getId());
        Application.snappyDB.put(model.getId(), model);
        return model;
    }

    static MainActivity openMain(BackendServer server, JsonObject user) throws Exception {
        storeSession(server, user);
        return startMain();
    }

    /** MainActivity as LoginActivity starts it; the booking home's pulsing views animate without end, so frames run only as the clock moves */
    static MainActivity startMain() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
