/*
 * Mutable property reference bound to one FragmentSummary that reads and writes its
 * promoCouponAlert field.
 */
package com.peldafen.passenger.fragments

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

class FragmentSummaryOnPauseClosure(receiver: FragmentSummary) : MutablePropertyReference0Impl(receiver, FragmentSummary::class.java, "promoCouponAlert", "getPromoCouponAlert()Landroidx/appcompat/app/AlertDialog;", 0) {

    override fun get(): Any? {
        return (receiver as FragmentSummary).promoCouponAlert
    }

    /**
     * The cast to a non-null AlertDialog means setting null throws.
     */
    override fun set(value: Any?) {
        (receiver as FragmentSummary).promoCouponAlert = value as AlertDialog
    }
}
