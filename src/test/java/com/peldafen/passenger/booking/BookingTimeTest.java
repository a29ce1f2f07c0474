/*
 * Drives the booking home's time picker through a refused and an accepted pickup time, then tests
 * the time dialog on its own. The first test starts from homeAt, whose pickup time text is "now",
 * opens the pickers and waits for the order's minimum time. A time ten minutes before that minimum
 * must bring up a dialog starting with the invalid_time text. Tomorrow at 10:30 must pass and open
 * the address selection with the destination focused. The second test shows the dialog on a bare
 * activity with the system clock set to 12 hours, checks its summary text, and checks that its
 * toolbar is on the default EventBus only while the dialog is open.
 */
package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.views.PickTimeDialog;

import org.greenrobot.eventbus.EventBus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Job 13: the pickup time is picked from the minimal request date on; a time before it is refused. */
public class BookingTimeTest extends BookingTest {
    /**
     * Every DateTime field and formatter below is read in this zone, so the hour, minute and date
     * fed into the pickers agree with the texts expected back.
     */
    private static final DateTimeZone AMSTERDAM = DateTimeZone.forID("Europe/Amsterdam");

    @Test
    public void aPickedTimeBeforeTheMinimumIsRefusedAndALaterOneLeadsToTheDestination() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentOrder order = (FragmentOrder) shown(activity);
        View view = order.requireView();
        click(order, R.id.pickup_time_text);
        // The container can turn visible before the minimum time is known, so the wait covers both
        // before the minimum is read.
        run("the time pickers", () -> view.findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE
                && order.getMinimumOrderTime() != null);
        // For example, a minimum of 14:05 gives an early time of 13:55 on the same date.
        DateTime minimum = order.getMinimumOrderTime().withZone(AMSTERDAM);

        // a time ten minutes before the earliest one
        DateTime early = minimum.minusMinutes(10);
        click(order, R.id.pickup_time);
        // The click just opened this dialog, so the latest dialog is the time picker.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(early.getHourOfDay(), early.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked time is applied by work on the main looper, and idling it makes that work
        // finish before the confirm tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(order, R.id.confirm_pickup_time);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // The whole message is passed as the assertion text, so a failure shows what the dialog
        // said.
        assertTrue(String.valueOf(shadowOf(refusal).getMessage()),
                String.valueOf(shadowOf(refusal).getMessage()).startsWith(text("invalid_time")));
        refusal.dismiss();

        // tomorrow at 10:30
        DateTime tomorrow = minimum.plusDays(1);
        click(order, R.id.pickup_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from zero and Joda from one, so December (12) is passed as 11.
        date.getDatePicker().updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        // Calling onClick directly delivers the date but skips the dialog's own button handling,
        // so the test then dismisses the dialog itself.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        date.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(order, R.id.pickup_time);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The date field must show tomorrow in the medium date pattern of the default locale.
        assertTrue(text(order, R.id.pickup_date), text(order, R.id.pickup_date).equals(
                DateTimeFormat.mediumDate().withZone(AMSTERDAM).withLocale(Locale.getDefault()).print(tomorrow)));
        click(order, R.id.confirm_pickup_time);

        FragmentAddressSelection addresses = awaitShown(activity, FragmentAddressSelection.class);
        // The expected time has one second past 10:30, and the medium date-time pattern prints
        // that second in the expected text.
        DateTime chosen = tomorrow.withTime(10, 30, 1, 0);
        assertEquals(DateTimeFormat.mediumDateTime().withZone(AMSTERDAM).withLocale(Locale.getDefault()).print(chosen),
                text(addresses, R.id.pickup_time));
        // After confirming, input moves to the destination field, ready for typing.
        assertTrue(addresses.requireView().findViewById(R.id.destination_address).hasFocus());
    }

    @Test
    public void theTimeDialogShowsNoonAsTwelveTakes29FebruaryOfALeapYearAndLeavesTheBusClosed() {
        // A plain Activity without the app's main screen, so the dialog is tested alone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 12-hour setting is what makes the summary end in "p.m".
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        PickTimeDialog dialog = new PickTimeDialog(activity);
        // The dialog starts at this minimum, so the summary shows 12:30. The expected "12:30 p.m"
        // means noon counts as 12, not 0. The year 2031 is not divisible by 4, so it has no 29
        // February.
        dialog.setmMinimalDate(new DateTime(2031, 3, 10, 12, 30, AMSTERDAM)); // in a common year
        dialog.show();
        View toolbar = dialog.findViewById(R.id.menu_toolbar);
        run("the dialog on screen", toolbar::isAttachedToWindow);
        TextView summary = dialog.findViewById(R.id.time_selected_date_time);
        assertTrue(summary.getText().toString(), summary.getText().toString().endsWith(" 12:30 p.m"));

        // The month argument counts from zero, so 1 is February. 2032 is divisible by 4, so day 29
        // exists and the summary must start with it.
        dialog.onSelectedDayChange(null, 2032, 1, 29);
        assertTrue(summary.getText().toString(), summary.getText().toString().startsWith("29 Feb 2032 "));

        // While the dialog is open, its toolbar is subscribed on the default bus.
        assertTrue(EventBus.getDefault().isRegistered(toolbar));
        dialog.dismiss();
        // Dismissal work runs on the main looper, so it is idled before the toolbar's registration
        // is checked again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("a closed dialog's toolbar leaves the event bus", EventBus.getDefault().isRegistered(toolbar));
    }
}
