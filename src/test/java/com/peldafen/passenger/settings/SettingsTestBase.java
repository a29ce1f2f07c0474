package com.peldafen.passenger.settings;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.User;

import org.robolectric.android.controller.ActivityController;

/** A fresh user logged in the way the e-mail login stores the session, and MainActivity opened on a drawer item. */
abstract class SettingsTestBase extends AppTest {
    String userId, email;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void login() throws Exception {
        User user = login(true);
        userId = user.getId();
        email = user.getEmail();
    }

    /** logs a fresh user in (unless one is), opens MainActivity and picks the drawer item (0: none) */
    MainActivity open(int drawerItem) throws Exception {
        if (userId == null) login();
        controller = openMain(null);
        activity = controller.get();
        if (drawerItem != 0) pick(activity, drawerItem);
        return activity;
    }

    /** the payment settings list, once loaded */
    ListView paymentList() {
        run("the payment list", () -> shown(activity) != null && shown(activity).getView() != null
                && ((ListView) shown(activity).getView().findViewById(R.id.payment_mothodlist)).getAdapter() != null);
        ListView list = shown(activity).getView().findViewById(R.id.payment_mothodlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** taps the first row whose texts contain the text */
    void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)).replace('\n', '|')).append('\n');
        }
        return out.toString();
    }

    /** the id of the user's newest payment data on the server */
    String lastDataId() {
        return server.all("paymentData").stream().filter(p -> userId.equals(p.get("userId").getAsString()))
                .reduce((a, b) -> b).get().get("id").getAsString();
    }
}
