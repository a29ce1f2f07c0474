/*
 * Handles the reply to a coupon lookup. On failure it tries to read the exception message as an
 * APIError. It then, on the main thread, moves the promo coupon alert from its spinner to a
 * declined icon, red text, visible cancel and continue buttons, and a message picked by error
 * code. On success it parses the body into a Coupon, stores it on the summary fragment with
 * mCouponActive set, and posts a follow-up runnable to the main thread. The fragment is reached
 * through the runnable that started the request.
 */
package com.peldafen.passenger.fragments

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Coupon
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import androidx.core.content.ContextCompat
import java.io.IOException

/**
 * runnable gives access to the summary fragment whose coupon alert and coupon fields this callback
 * updates.
 */
class CouponCallback constructor(internal val runnable: FragmentSummaryCheckPromotionCouponClosure3) : Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        // A parsed APIError selects a specific message below; anything else makes the raw
        // exception go to showError instead.
        val apiError = Utils.fromJson(e.message, APIError::class.java)
        // View changes are posted to the main thread rather than made on the callback's own
        // thread.
        BackgroundExecutor.executeOnMainThread(object :
            Runnable
        {
            override fun run()
            {
                runnable.summary.promoCouponAlert.findViewById<ProgressBar>(R.id.coupon_loader)?.visibility = View.GONE
                runnable.summary.promoCouponAlert.findViewById<ImageView>(R.id.coupon_result_img)?.visibility = View.VISIBLE
                runnable.summary.promoCouponAlert.findViewById<ImageView>(R.id.coupon_result_img)?.setImageResource(R.drawable.ic_coupon_declined)
                runnable.summary.promoCouponAlert.findViewById<Button>(R.id.cancel)?.visibility = View.VISIBLE
                runnable.summary.promoCouponAlert.findViewById<Button>(R.id.continue_booking)?.visibility = View.VISIBLE
                runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setTextColor(ContextCompat.getColor(runnable.summary.requireContext(), R.color.red))
                // The type check also rejects a null parse result.
                if (apiError is APIError)
                {
                    // Codes match ignoring case, so "coupon_used" selects coupon_already_used; any
                    // unlisted code shows coupon_failed.
                    when
                    {
                        "COUPON_EXPIRED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_expired"))
                        "COUPON_USED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_already_used"))
                        "USAGE_LIMIT_REACHED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_limit_reached"))
                        "CUSTOMER_USAGE_LIMIT_REACHED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_customer_limit_reached"))
                        "COUPON_CODE_NOT_STARTED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_not_started"))
                        "CUSTOMER_BALANCE_EMPTY".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_customer_balance_empty"))
                        "COUPON_CODE_ENDED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_ended"))
                        "COUPON_CODE_NOT_VALIDATED".equals(apiError.code, ignoreCase = true) ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_not_validated"))
                        else ->  runnable.summary.promoCouponAlert.findViewById<TextView>(R.id.coupon_result_text)?.setText(runnable.summary.getString("coupon_failed"))
                    }
                }
                else
                {
                    runnable.summary.showError(e)
                }
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is parsed and both fields are set before posting, so they are already in place
        // when the posted runnable runs.
        runnable.summary.mCoupon = Utils.fromJson(response.body?.string(), Coupon::class.java)
        runnable.summary.mCouponActive = true
        BackgroundExecutor.executeOnMainThread(FragmentSummaryCheckPromotionCouponOnResponseClosure3x1x1(this))
    }
}
