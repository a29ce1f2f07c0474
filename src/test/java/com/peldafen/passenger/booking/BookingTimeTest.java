package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentOrder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Job 13: the pickup time is picked from the minimal request date on; a time before it is refused. */
public class BookingTimeTest extends BookingTest {
    private static final DateTimeZone AMSTERDAM = DateTimeZone.forID("Europe/Amsterdam");

    @Test
    public void aPickedTimeBeforeTheMinimumIsRefusedAndALaterOneLeadsToTheDestination() {
        MainActivity activity = homeAt("Dam", "1", "Amsterdam", 52.3731, 4.8926, "now");
        FragmentOrder order = (FragmentOrder) shown(activity);
        View view = order.requireView();
        click(order, R.id.pickup_time_text);
        run("the time pickers", () -> view.findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE
                && order.getMinimumOrderTime() != null);
        DateTime minimum = order.getMinimumOrderTime().withZone(AMSTERDAM);

        // a time ten minutes before the earliest one
        DateTime early = minimum.minusMinutes(10);
        click(order, R.id.pickup_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(early.getHourOfDay(), early.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(order, R.id.confirm_pickup_time);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(refusal).getMessage()),
                String.valueOf(shadowOf(refusal).getMessage()).startsWith(text("invalid_time")));
        refusal.dismiss();

        // tomorrow at 10:30
        DateTime tomorrow = minimum.plusDays(1);
        click(order, R.id.pickup_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        date.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(order, R.id.pickup_time);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(text(order, R.id.pickup_date), text(order, R.id.pickup_date).equals(
                DateTimeFormat.mediumDate().withZone(AMSTERDAM).withLocale(Locale.getDefault()).print(tomorrow)));
        click(order, R.id.confirm_pickup_time);

        FragmentAddressSelection addresses = awaitShown(activity, FragmentAddressSelection.class);
        DateTime chosen = tomorrow.withTime(10, 30, 1, 0);
        assertEquals(DateTimeFormat.mediumDateTime().withZone(AMSTERDAM).withLocale(Locale.getDefault()).print(chosen),
                text(addresses, R.id.pickup_time));
        assertTrue(addresses.requireView().findViewById(R.id.destination_address).hasFocus());
    }
}
