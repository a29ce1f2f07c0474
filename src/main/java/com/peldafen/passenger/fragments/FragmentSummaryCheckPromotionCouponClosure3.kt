/*
 * Sends a GET to "coupon" with query names and values paired by index, passing itself to
 * CouponCallback so the reply can reach summary.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.managers.Backend
import java.util.ArrayList

class FragmentSummaryCheckPromotionCouponClosure3
(public val summary: FragmentSummary, private val queryParam: ArrayList<String>, private val queryValue: ArrayList<String?>) : Runnable
{
    override fun run()
    {
        Backend.getDefault().get("coupon", queryParam, queryValue, CouponCallback(this))
    }
}
