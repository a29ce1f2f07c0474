/*
 * Runnable that fills the pickup date and time fields after
 * FragmentOrderInitDateSelectCallBackClosure has stored minimumOrderTime on the fragment. It
 * reveals pickup_time_container and hides ride_info_container. It then picks one instant to show:
 * mEditTime if it is later than the minimum, otherwise selectedDate, which is first reset to the
 * minimum plus three minutes when it is missing or too close. The chosen instant goes to three
 * views, pickup_date, pickup_time and button_sub_title. When the fragment has no view, nothing
 * runs, and that includes hiding the loader.
 */
package com.peldafen.passenger.fragments

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.peldafen.passenger.R
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

internal class DateSelectCallBackResponseTask(
  private val callback: FragmentOrderInitDateSelectCallBackClosure,
) : Runnable {
  override fun run() {
    if (callback.order.view != null) {
      callback.order.hideLoader("loading")
      callback.order.view!!.findViewById<ConstraintLayout>(R.id.pickup_time_container)?.visibility = View.VISIBLE
      callback.order.view!!.findViewById<ConstraintLayout>(R.id.ride_info_container)?.visibility = View.GONE
      // An edit time is shown only when it is strictly after minimumOrderTime; an edit time equal
      // to the minimum falls through to the selectedDate logic below.
      if (callback.order.mEditTime != null && callback.order.mEditTime!!.isAfter(callback.order.minimumOrderTime)) {
        // The date and time are always printed in the Europe/Amsterdam zone, whatever the device's
        // zone; only the wording follows the device locale.
        callback.order.view!!.findViewById<TextView>(R.id.pickup_date)
          ?.text = DateTimeFormat.mediumDate().withZone(DateTimeZone.forID("Europe/Amsterdam"))
          .withLocale(Locale.getDefault()).print(callback.order.mEditTime)
        callback.order.view!!.findViewById<TextView>(R.id.pickup_time)
          ?.text = DateTimeFormat.shortTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
          .withLocale(Locale.getDefault()).print(callback.order.mEditTime)
        // The button subtitle uses the fragment's own formatDateTime rather than the Joda
        // formatters used for the two fields above.
        callback.order.view!!.findViewById<TextView>(R.id.button_sub_title)
          ?.text = callback.order.formatDateTime(callback.order.mEditTime ?: DateTime.now())
      } else {
        // A selectedDate must be more than two minutes past the minimum to be kept. Example: with
        // a minimum of 14:00, 14:02 is not after 14:02 and is replaced by 14:03, while 14:05 is
        // kept.
        if (callback.order.selectedDate == null || !callback.order.selectedDate!!.isAfter(callback.order.minimumOrderTime?.plusMinutes(2))) {
          // Time and date are both reset to the same instant, three minutes past the minimum,
          // which leaves one minute of margin over the two-minute check above.
          callback.order.selectedTime = callback.order.minimumOrderTime?.plusMinutes(3)
          callback.order.selectedDate = callback.order.minimumOrderTime?.plusMinutes(3)
          callback.order.view!!.findViewById<TextView>(R.id.pickup_date)
            ?.text = DateTimeFormat.mediumDate().withZone(DateTimeZone.forID("Europe/Amsterdam"))
            .withLocale(Locale.getDefault()).print(callback.order.selectedDate)
          callback.order.view!!.findViewById<TextView>(R.id.pickup_time)
            ?.text = DateTimeFormat.shortTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
            .withLocale(Locale.getDefault()).print(callback.order.selectedDate)
          callback.order.view!!.findViewById<TextView>(R.id.button_sub_title)
            ?.text = callback.order.formatDateTime(callback.order.selectedDate ?: DateTime.now())
        } else {
          // The stored selectedDate already clears the minimum, so it is displayed unchanged.
          callback.order.view!!.findViewById<TextView>(R.id.pickup_date)
            ?.text = DateTimeFormat.mediumDate().withZone(DateTimeZone.forID("Europe/Amsterdam"))
            .withLocale(Locale.getDefault()).print(callback.order.selectedDate)
          callback.order.view!!.findViewById<TextView>(R.id.pickup_time)
            ?.text = DateTimeFormat.shortTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
            .withLocale(Locale.getDefault()).print(callback.order.selectedDate)
          callback.order.view!!.findViewById<TextView>(R.id.button_sub_title)
            ?.text = callback.order.formatDateTime(callback.order.selectedDate ?: DateTime.now())
        }
      }
    }
  }
}
