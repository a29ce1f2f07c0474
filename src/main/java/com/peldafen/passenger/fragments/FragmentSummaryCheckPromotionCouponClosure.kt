/*
 * Handles the coupon dialog's button that opens the promotion overview. It dismisses the dialog,
 * clears the back stack and shows FragmentPromotionOverview in the container, all on the main
 * thread.
 */
package com.peldafen.passenger.fragments

import android.view.View
import androidx.fragment.app.FragmentManager
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor

internal class FragmentSummaryCheckPromotionCouponClosure(private val summary: FragmentSummary) : View.OnClickListener {

    override fun onClick(v: View?) {
        BackgroundExecutor.executeOnMainThread(Runnable {
            summary.promoCouponAlert.dismiss()
            val frag = FragmentPromotionOverview.getInstance()
            val activity = summary.activity
            // Pops every back-stack state down to and including the entry with id 0, before the
            // overview is added.
            activity?.supportFragmentManager?.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            // With a null activity, the safe calls skip the transaction entirely.
            summary.activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(
                R.anim.dialog_enter,
                R.anim.dialog_exit,
                R.anim.dialog_enter,
                R.anim.dialog_exit
            )?.replace(R.id.container, frag)?.addToBackStack(null)?.commit()
        })
    }
}
