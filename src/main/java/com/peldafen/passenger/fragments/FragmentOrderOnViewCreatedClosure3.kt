/*
 * Handles a click by opening a time picker that starts at the order's edit time or three minutes
 * past the minimum order time, using the device's 12 or 24 hour setting. The chosen hour and
 * minute become the fragment's selected time and are shown in the pickup time field. They are
 * merged with the selected or fallback date into the button subtitle and the stored edit time.
 */
package com.peldafen.passenger.fragments

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import com.peldafen.passenger.R
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Description: Time picker click listener
 */

internal class FragmentOrderOnViewCreatedClosure3 (

    /** Order fragment */
    private val order: FragmentOrder

) : View.OnClickListener {

    /**
     * On view click
     * @param view       the clicked view
     */
    override fun onClick(view: View) {

        // –––––––––– LOCAL –––––––––– //

        val today = DateTime.now()

        val editTime = order.mEditTime

        // Three minutes are added, so a minimum order time of 14:58 makes the picker open at
        // 15:01. If both values are null, the dialog starts at the current hour and minute.
        val dateTime: DateTime? = if (order.mEditPickupTime && editTime != null && editTime.isAfter(order.minimumOrderTime)) {
            editTime
        } else order.minimumOrderTime?.plusMinutes(3)

        // –––––––––– LISTENERS –––––––––– //

        // On time set listener
        val onTimeSet = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {

                // Only the hour and minute are replaced, so the date, seconds and milliseconds of
                // this value remain those of the current moment in the Amsterdam zone.
                order.selectedTime = DateTime()
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        .withHourOfDay(hour)
                        .withMinuteOfHour(minute)

                // Pickup time
                val textView = order.view!!.findViewById<TextView>(R.id.pickup_time)!!
                val formatter = DateTimeFormat
                        .shortTime()
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        .withLocale(Locale.getDefault())
                textView.text = formatter.print(order.selectedTime)

                // Combine time and date; selected values first, then the minimum order time, then now
                val zoned = DateTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
                // Each part prefers the user's pick, then the minimum order time, then now. So a
                // time chosen before any date lands on the minimum order day.
                val pickupYear = order.selectedDate?.year ?: order.minimumOrderTime?.year ?: today.year
                val pickupMonth = order.selectedDate?.monthOfYear ?: order.minimumOrderTime?.monthOfYear ?: today.monthOfYear
                val pickupDay = order.selectedDate?.dayOfMonth ?: order.minimumOrderTime?.dayOfMonth ?: today.dayOfMonth
                val withDate = zoned.withDate(pickupYear, pickupMonth, pickupDay)
                val pickupHour = order.selectedTime?.hourOfDay ?: order.minimumOrderTime?.hourOfDay ?: today.hourOfDay
                val pickupMinute = order.selectedTime?.minuteOfHour ?: order.minimumOrderTime?.minuteOfHour ?: today.minuteOfHour
                val combined = withDate.withTime(pickupHour, pickupMinute, 1, 0)

                // Button sub title
                val subTitle = order.view!!.findViewById<TextView>(R.id.button_sub_title)!!
                // The combined value is then saved as the edit time. In edit mode, later clicks on
                // either picker take it as their starting point or lower bound while it is after
                // the minimum order time.
                subTitle.text = order.formatDateTime(combined)

                // Set selected time
                order.mEditTime = combined
            }
        }

        // –––––––––– LISTENERS –––––––––– //

        // –––––––––– INITIALIZATION –––––––––– //

        TimePickerDialog(order.requireContext(), onTimeSet, dateTime?.hourOfDay ?: today.hourOfDay, dateTime?.minuteOfHour ?: today.minuteOfHour, DateFormat.is24HourFormat(order.requireContext())).show()

        // –––––––––– INITIALIZATION –––––––––– //
    }

}
