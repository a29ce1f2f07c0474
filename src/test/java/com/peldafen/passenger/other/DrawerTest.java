/*
 * Drives the navigation drawer of a logged-in main screen. drawn renders the window on each poll
 * so the drawer's slide advances, and loaded waits for the shown screen to be resumed and for the
 * backend calls to be answered. The first test opens and closes the drawer, visits each item's
 * screen, checks twice that menu choices leave no back stack, dials the company's number from the
 * toolbar, and answers the close dialog first with Cancel, then with OK. The second test reads the
 * About screen's texts.
 */
package com.peldafen.passenger.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;

import org.junit.Test;

/** Jobs 39 and 41: the drawer and its screens, the toolbar's call button, back and closing the app. */
public class DrawerTest extends AppTest {

    /** draws the screen, which moves the drawer's slide on as a device's frames do */
    static boolean drawn(MainActivity main, java.util.function.BooleanSupplier condition) {
        View decor = main.getWindow().getDecorView();
        // Drawing into a bitmap the size of the window gives the drawer a frame, so its slide
        // moves as it would on a device.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return condition.getAsBoolean();
    }

    /** the shown screen is resumed and the app's backend calls are answered, as a user waits for a screen to load */
    static boolean loaded(MainActivity main) {
        // Used with the expected screen class in run conditions, so the next tap does not race a
        // screen still loading.
        return shown(main).isResumed() && backendCallsAnswered();
    }

    @Test
    public void menuOpensEachItemsScreenCallDialsAndBackAsksToClose() throws Exception {
        MainActivity main = Session.openMain(true).get();
        awaitShown(main, FragmentOrder.class);
        DrawerLayout drawer = main.findViewById(R.id.rootview);
        NavigationView nav = main.findViewById(R.id.drawer_nav_view);

        main.findViewById(R.id.menu_button).performClick();
        run("the drawer to open", () -> drawn(main, () -> drawer.isDrawerOpen(nav)));
        assertEquals("About", nav.getMenu().findItem(R.id.nav_drawer_about).getTitle().toString());
        // Promotions and referral must be hidden in this menu.
        assertFalse(nav.getMenu().findItem(R.id.nav_promotions).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_drawer_referral).isVisible());
        main.onBackPressed();       // back with the drawer open only closes it
        run("the drawer to close", () -> drawn(main, () -> !drawer.isDrawerVisible(nav)));
        assertTrue(shown(main) instanceof FragmentOrder);

        // The two arrays are parallel: item i must show screen i, and the last one returns to the
        // order screen.
        int[] items = {R.id.nav_drawer_reservations, R.id.nav_drawer_profile, R.id.nav_drawer_payment, R.id.nav_drawer_about, R.id.nav_drawer_order};
        Class<?>[] screens = {OrdersOverviewFragment.class, ProfileFragment.class, PaymentSettingsFragment.class, AboutFragment.class, FragmentOrder.class};
        for (int i = 0; i < items.length; i++) {
            pick(main, items[i]);
            Class<?> screen = screens[i];
            run(screen.getSimpleName(), () -> screen.isInstance(shown(main)) && loaded(main));
        }

        // Each round stacks a screen, the add payment method screen, and then picks About from the
        // menu. Repeating it shows the back stack does not grow across choices.
        for (int round = 1; round <= 2; round++) {     // a menu choice clears the back stack every time
            pick(main, R.id.nav_drawer_payment);
            run("payment settings", () -> shown(main) instanceof PaymentSettingsFragment && loaded(main));
            click(shown(main), R.id.add_payment_method);
            run("add payment method", () -> shown(main) instanceof AddPaymentDataFragment && loaded(main));
            pick(main, R.id.nav_drawer_about);
            run("about", () -> shown(main) instanceof AboutFragment && loaded(main));
            assertFalse("round " + round, main.getLoaderView().isShowing("loader"));
            assertEquals("round " + round, 0, main.getSupportFragmentManager().getBackStackEntryCount());
            // Exactly one fragment may sit in the container, so earlier screens are removed, not
            // kept behind.
            assertEquals("round " + round, 1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.container).count());
        }
        assertEquals(View.VISIBLE, shown(main).requireView().findViewById(R.id.toolbar_call).getVisibility());
        click(shown(main), R.id.toolbar_call);
        Intent dial = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected number comes from the company record in the test backend.
        String phone = server.get("companies", "YOUR_COMPANY_ID").get("phoneNumber").getAsString();
        assertEquals("tel:" + phone, dial.getDataString());

        main.onBackPressed();       // nothing to go back to: the app asks before closing
        // The dialog text lists the message and then each button label, each followed by a
        // newline.
        assertEquals("Do you want to close the app?\nCancel\nOK\n", awaitDialog("Do you want to close the app?"));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        run("the close dialog to go", () -> dialogText().isEmpty());
        // Cancel keeps the activity running, and a second back brings the dialog up again.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        awaitDialog("Do you want to close the app?");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        run("the app to close", () -> main.isFinishing());
    }

    @Test
    public void aboutShowsItsTexts() throws Exception {
        MainActivity main = Session.openMain(true).get();
        awaitShown(main, FragmentOrder.class);
        pick(main, R.id.nav_drawer_about);
        String texts = texts(awaitShown(main, AboutFragment.class).requireView());
        // The "About\n" check expects the title as a text of its own, ended by a newline, in the
        // joined view texts.
        assertTrue(texts, texts.contains("About\n") && texts.contains("Book a taxi in a few taps")
                && texts.contains("Terms and conditions") && texts.contains("Privacy policy"));
    }
}
