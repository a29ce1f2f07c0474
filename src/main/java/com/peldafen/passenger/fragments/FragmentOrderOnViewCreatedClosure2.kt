/*
 * Handles a click by opening a date picker whose earliest selectable day comes from the order's
 * edit time or minimum order time. The chosen day is stored on the order fragment and shown in the
 * pickup date field. It is then merged with the fragment's selected time, falling back to the
 * minimum order time and then the current moment, to fill the button subtitle.
 */
package com.peldafen.passenger.fragments

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.peldafen.passenger.R
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Description: Date picker click listener
 */

internal class FragmentOrderOnViewCreatedClosure2 (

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

        // An edit time is used only when the pickup time is being edited and that time is later
        // than the minimum order time. Otherwise the minimum order time, which may be null, bounds
        // the picker.
        val dateTime: DateTime? = if (order.mEditPickupTime && editTime != null && editTime.isAfter(order.minimumOrderTime)) {
            editTime
        } else order.minimumOrderTime

        // –––––––––– LISTENERS –––––––––– //

        // On date set listener
        val onDateSet = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                // DatePicker months start at 0 and Joda months start at 1, so a picked January
                // arrives as 0 and is stored as 1. The hour, minute and second of this value stay
                // those of the current moment in the Amsterdam zone.
                order.selectedDate = DateTime()
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        .withYear(year)
                        .withMonthOfYear(monthOfYear + 1)
                        .withDayOfMonth(dayOfMonth)

                // Pickup date
                val textView = order.view!!.findViewById<TextView>(R.id.pickup_date)!!
                val formatter = DateTimeFormat
                        .mediumDate()
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        .withLocale(Locale.getDefault())
                textView.text = formatter.print(order.selectedDate)

                // Combine time and date; selected values first, then the minimum order time, then now
                val zoned = DateTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
                val pickupYear = order.selectedDate?.year ?: order.minimumOrderTime?.year ?: today.year
                val pickupMonth = order.selectedDate?.monthOfYear ?: order.minimumOrderTime?.monthOfYear ?: today.monthOfYear
                val pickupDay = order.selectedDate?.dayOfMonth ?: order.minimumOrderTime?.dayOfMonth ?: today.dayOfMonth
                val withDate = zoned.withDate(pickupYear, pickupMonth, pickupDay)
                val pickupHour = order.selectedTime?.hourOfDay ?: order.minimumOrderTime?.hourOfDay ?: today.hourOfDay
                val pickupMinute = order.selectedTime?.minuteOfHour ?: order.minimumOrderTime?.minuteOfHour ?: today.minuteOfHour
                // Seconds are fixed at 1 and milliseconds at 0. For example, a picked date of 12
                // March, with no selected time and a minimum order time of 14:30, gives 12 March
                // 14:30:01.
                val combined = withDate.withTime(pickupHour, pickupMinute, 1, 0)

                // Button sub title
                val subTitle = order.view!!.findViewById<TextView>(R.id.button_sub_title)!!
                subTitle.text = order.formatDateTime(combined)
            }
        }

        // –––––––––– LISTENERS –––––––––– //

        // –––––––––– CONFIGURATION –––––––––– //

        DatePickerDialog(order.requireContext(), onDateSet, today.year, today.monthOfYear-1, today.dayOfMonth)
            .apply {
                // The dialog opens on today, but days before the bound are blocked. With no bound,
                // today's millis are used, so past days cannot be picked.
                datePicker.minDate = if (dateTime != null) dateTime.millis else today.millis
            }.show()

        // –––––––––– CONFIGURATION –––––––––– //
    }

}
