/*
 * Reports a failed request on the parent's summary: hides the loader, shows the exception message
 * and clears paymentInProgress.
 */
package com.peldafen.passenger.fragments

import java.io.IOException

class FragmentSummaryStartStripeOnFailureClosure1x1(private val parent: FragmentSummaryStartStripeClosure, private val e: IOException) : Runnable{
    override fun run() {
        parent.summary.hideLoader("loading")
        parent.summary.showMessage(e.message)
        parent.summary.paymentInProgress = false
    }
}
