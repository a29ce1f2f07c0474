/*
 * Reacts to a failed vehicle types request. It first clears the loading state and stops if the
 * fragment has lost its view or activity. It then empties the vehicle list, drops the selection
 * and shows the no-taxis state, with the book button set up for no vehicle type. A 409
 * REQUESTED_DATE_NOT_ALLOWED error opens a dialog naming the next allowed date, which leads to the
 * order screen. Any other error goes to showError.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.models.APIError
import java.io.IOException
import java.util.ArrayList
import org.joda.time.DateTime

class FragmentSummaryGetVehicleTypesOnFailureClosure1x1
/**
 * @param callback server call's callback
 * @param apiError returned error
 * @param exception if no `apiError`, contains exception thrown during server call
 */
constructor(
    private val callback: FragmentSummaryGetVehicleTypesClosure, private val apiError: APIError?, private val exception: IOException
) : Runnable
{
    override fun run()
    {
        // The loader and gettingVehicles are reset before the attachment check, so they are
        // cleared even when the rest is skipped.
        callback.summary.hideLoader("loading")
        callback.summary.gettingVehicles = false
        // Later steps touch views and open a dialog, which need a live view and an activity that
        // is not finishing.
        if (callback.summary.view == null || callback.summary.activity == null || callback.summary.activity!!.isFinishing) return
        if (callback.summary.vehicleAdapter != null)
        {
            // The selection is reset to position 0 with no type, matching the now empty list.
            callback.summary.vehicleAdapter?.setData(ArrayList())
            callback.summary.mSelectedVehiclePosition = 0
            callback.summary.mSelectedVehicleType = null
        }
        callback.summary.initNoTaxis()
        callback.summary.setupBookButton(null)
        if (apiError != null)
        {
            // All three conditions must hold, e.g. status 409 with code
            // "requested_date_not_allowed". A 409 with another code, or a null status, falls to
            // showError(apiError).
            if (apiError.statusCode != null && apiError.statusCode == 409 && apiError.code.equals("REQUESTED_DATE_NOT_ALLOWED", ignoreCase = true))
            {
                // nextPossibility is read with sReadFormat and shown with sDateFormat; text that
                // does not match sReadFormat makes parse throw.
                val date: DateTime = DateTime.parse(apiError.nextPossibility, BaseFragment.sReadFormat)
                // The dialog is not cancelable, so OK is the only way to close it.
                AlertDialog.Builder(callback.summary.getActivity())
                    .setMessage(callback.summary.getString("error_next_possibility") + " " + date.toString(BaseFragment.sDateFormat))
                    .setPositiveButton(
                        callback.summary.getString("ok"),
                        object :
                            DialogInterface.OnClickListener
                        {
                            override fun onClick(dialog: DialogInterface, which: Int)
                            {
                                // OK swaps the container to a map in set-location mode and adds
                                // the order screen on top. The order screen gets flags to edit the
                                // pickup time, plus the suggested date and the current ride.
                                val orderFragment: Fragment = FragmentOrder.getInstance()
                                val mapFragment: Fragment = MapFragment.getInstance()
                                val data: Bundle = Bundle()
                                data.putBoolean("functionalMap", false)
                                data.putBoolean("setLocation", true)
                                mapFragment.arguments = data
                                val bundle: Bundle = Bundle()
                                bundle.putBoolean(callback.summary.getString(R.string.bundle_edit_pickup_time), true)
                                bundle.putBoolean(callback.summary.getString(R.string.bundle_select_time), true)
                                bundle.putSerializable(callback.summary.getString(R.string.bundle_time), date)
                                bundle.putSerializable(callback.summary.getString(R.string.bundle_ride), callback.summary.mRide)
                                orderFragment.arguments = bundle
                                // The replace and the add share one back-stack entry, so one back
                                // press undoes both.
                                callback.summary.getActivity()!!.supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                        R.anim.fragment_enter,
                                        R.anim.fragment_exit,
                                        R.anim.fragment_enter_backstack,
                                        R.anim.fragment_exit_backstack
                                    )
                                    .replace(R.id.container, mapFragment)
                                    .add(R.id.container, orderFragment)
                                    .addToBackStack(callback.summary.getString(R.string.backstack_edit_address))
                                    .commit()
                            }
                        })
                    .setCancelable(false)
                    .show()
            }
            else
            {
                callback.summary.showError(apiError)
            }
        }
        else
        {
            callback.summary.showError(exception)
        }
    }
}
