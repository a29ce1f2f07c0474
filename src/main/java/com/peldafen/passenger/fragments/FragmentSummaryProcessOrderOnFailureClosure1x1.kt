/*
 * Shows the error from a failed order request on whatever thread runs it. The API error is shown
 * first, falling back to the IOException when there is none or showError returns null.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.models.APIError
import java.io.IOException

class FragmentSummaryProcessOrderOnFailureClosure1x1(private val outer: FragmentSummaryProcessOrderClosure, private val apiError: APIError?, private val ioException: IOException): Runnable {

    override fun run() {
        //Show the API error, or the IO error if there is none
        if (apiError == null || (outer.summary.showError(apiError) == null))
            outer.summary.showError(ioException)
    }
}
