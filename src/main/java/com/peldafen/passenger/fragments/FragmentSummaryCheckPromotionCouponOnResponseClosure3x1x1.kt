/*
 * Runs after a coupon check succeeds. It swaps the dialog's loader for an accepted icon and green
 * text, then on a delayed main-thread task closes the dialog, stores the coupon on the ride,
 * recalculates the discount and refreshes the vehicle list.
 */
package com.peldafen.passenger.fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor

internal class FragmentSummaryCheckPromotionCouponOnResponseClosure3x1x1(private val callback: CouponCallback) : Runnable {

    override fun run() {
        // The summary is reached through the callback's runnable, which holds the fragment the
        // dialog belongs to.
        val summary = callback.runnable.summary
        val couponLoader = summary.promoCouponAlert.findViewById<ProgressBar>(R.id.coupon_loader)
        // findViewById may return null, so each view update is skipped if its view is absent.
        couponLoader?.visibility = View.GONE
        val couponResultImage = summary.promoCouponAlert.findViewById<ImageView>(R.id.coupon_result_img)
        couponResultImage?.visibility = View.VISIBLE
        couponResultImage?.setImageResource(R.drawable.ic_coupon_accepted)
        val couponResultText = summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)
        couponResultText?.text = summary.getString("coupon_applied")
        couponResultText?.setTextColor(ContextCompat.getColor(summary.requireContext(), R.color.green))
        // Close the dialog after a short delay and apply the coupon
        BackgroundExecutor.executeOnMainThread(Runnable {
            summary.promoCouponAlert.dismiss()
            // The coupon id is stored on the ride before calculateDiscount runs. A null mCoupon
            // clears couponId.
            summary.mRide.couponId = summary.mCoupon?.couponId
            summary.calculateDiscount()
            // Both adapter steps are skipped when vehicleAdapter is null.
            if (null != summary.vehicleAdapter)
                summary.vehicleAdapter!!.coupon = summary.mCoupon
            if (null != summary.vehicleAdapter)
                summary.vehicleAdapter!!.notifyDataSetChanged()
        }, 1250L)
    }
}
