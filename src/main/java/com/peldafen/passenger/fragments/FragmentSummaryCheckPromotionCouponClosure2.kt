/*
 * Handles the coupon dialog's dismiss button. It drops the coupon from the summary's arguments,
 * then closes the dialog, on the main thread.
 */
package com.peldafen.passenger.fragments

import android.view.View
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor

internal class FragmentSummaryCheckPromotionCouponClosure2(private val summary: FragmentSummary) : View.OnClickListener {

    override fun onClick(v: View?) {
        BackgroundExecutor.executeOnMainThread(Runnable {
            // Removing the argument means later reads of the arguments no longer find this coupon.
            summary.arguments?.remove(summary.getString(R.string.bundle_promotion_coupon))
            summary.promoCouponAlert.dismiss()
        })
    }
}
