/*
 * Handles the reply to a ride request for the summary screen: the ride JSON replaces
 * summary.mRide, then the ride's vehicle types are requested through a nested OkHttp Callback.
 * Responses are parsed inside the callbacks, while view changes go through
 * BackgroundExecutor.executeOnMainThread and are applied only while the fragment still has a view
 * and its activity is not finishing. Each outcome hides the loader and clears gettingVehicles. It
 * then either shows the no-taxis state, or fills the vehicle adapter, settles mSelectedVehicleType
 * and refreshes the discount, book button, payment data and markers.
 */
package com.peldafen.passenger.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.data.models.VehicleType
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Holds the fragment so the nested callbacks, and the adapter listener built from
 * this@FragmentSummaryGetVehicleTypesClosure, can read and write its ride, adapter and selection
 * fields.
 */
class FragmentSummaryGetVehicleTypesClosure(internal val summary: FragmentSummary) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The exception message is parsed as an APIError and handed, with the exception, to a
        // separate runnable; on this path the vehicle request is never made.
        val error = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(FragmentSummaryGetVehicleTypesOnFailureClosure1x1(this, error, e))
    }

    override fun onResponse(call: Call, response: Response) {
        val rideStr = response.body?.string()
        // The ride must be stored before the next request, because that request reads
        // summary.mRide.id.
        summary.mRide = Utils.fromJson(rideStr, Ride::class.java) as Ride
        Backend.getDefault().get("rides", summary.mRide.id, "vehicleTypes", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(object : Runnable {
                    override fun run() {
                        // The guard skips all UI work once the view is gone or the activity is
                        // finishing, since the request can outlive the screen; a network failure
                        // then gets the no-vehicles state with no vehicle type for the book
                        // button.
                        if (summary.view != null && (summary.activity == null || !summary.activity!!.isFinishing)) {
                            summary.hideLoader("loading")
                            summary.gettingVehicles = false
                            summary.initNoTaxis()
                            summary.setupBookButton(null)
                        }
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                val json = Utils.fromJson(response.body?.string(), JsonObject::class.java) as JsonObject
                // Gson needs a TypeToken to keep the ArrayList<VehicleType> element type, which
                // erasure would otherwise drop.
                val listType = object : TypeToken<ArrayList<VehicleType>>() {}.type
                var vehicles: ArrayList<VehicleType> = ArrayList()
                // getAsJsonArray gives null when the reply has no vehicleTypes member; that case
                // goes to the else branch, which treats it like an empty list.
                if (json.getAsJsonArray("vehicleTypes") != null) {
                    vehicles = Utils.fromJson(json.getAsJsonArray("vehicleTypes").toString(), listType) as ArrayList<VehicleType>
                    BackgroundExecutor.executeOnMainThread(object : Runnable {
                        override fun run() {
                            if (summary.view != null && (summary.activity == null || !summary.activity!!.isFinishing)) {
                                summary.hideLoader("loading")
                                summary.gettingVehicles = false
                                // The promotion coupon is checked only if the fragment was opened
                                // with the coupon argument and no coupon is active yet.
                                if (summary.arguments != null && summary.arguments!!.containsKey(summary.getString(R.string.bundle_promotion_coupon)) && !summary.mCouponActive) summary.checkPromotionCoupon()
                                // For an empty list, an existing adapter is cleared and the
                                // selection and book button are reset; without an adapter there is
                                // nothing to clear.
                                if (vehicles.isEmpty()) {
                                    if (summary.vehicleAdapter != null) {
                                        summary.vehicleAdapter?.setData(vehicles)
                                        summary.setupBookButton(null)
                                        summary.mSelectedVehicleType = null
                                    }
                                    summary.initNoTaxis()
                                } else {
                                    // Some vehicles exist, so the empty-list view is hidden and
                                    // the ride info is shown.
                                    val listContainer = summary.requireView().findViewById<ConstraintLayout>(R.id.empty_vehicle_list)
                                    listContainer?.setVisibility(View.GONE)
                                    val infoContainer = summary.requireView().findViewById<ConstraintLayout>(R.id.ride_info_container)
                                    infoContainer?.setVisibility(View.VISIBLE)
                                    // On first load the adapter is created and the first vehicle
                                    // whose availability is "available", ignoring case, is
                                    // preselected. For example, availabilities busy, AVAILABLE,
                                    // available select index 1; if none is available, nothing is
                                    // selected.
                                    if (summary.vehicleAdapter == null) {
                                        summary.vehicleAdapter = AdapterVehicleNew(summary.requireContext(),
                                                vehicles,
                                                FragmentSummaryGetVehicleTypesOnResponseOnResponseClosure1x1x2x3(this@FragmentSummaryGetVehicleTypesClosure))
                                        for (vt in vehicles) {
                                            if ("available".equals(vt.getAvailability(), ignoreCase = true)) {
                                                summary.mSelectedVehicleType = vt
                                                summary.vehicleAdapter?.selectedItem = vehicles.indexOf(vt)
                                                break
                                            }
                                        }
                                        val vehicleList = summary.requireView().findViewById<RecyclerView>(R.id.vehicle_list)
                                        vehicleList?.setAdapter(summary.vehicleAdapter)
                                    } else {
                                        // Keep the previous selection only if it is still available
                                        try {
                                            // A later load reuses the saved position. With
                                            // mSelectedVehiclePosition 3 and only two vehicles,
                                            // the index throws and the selection is cleared, so
                                            // the scan below picks the first available vehicle
                                            // instead.
                                            summary.mSelectedVehicleType = vehicles[summary.mSelectedVehiclePosition]
                                            if (!"available".equals(summary.mSelectedVehicleType?.getAvailability(), ignoreCase = true)) {
                                                summary.mSelectedVehicleType = null
                                            }
                                        } catch (e: IndexOutOfBoundsException) {
                                            summary.mSelectedVehicleType = null
                                        }
                                        // The fallback scan also updates mSelectedVehiclePosition,
                                        // so the next load can reuse it.
                                        if (summary.mSelectedVehicleType == null) {
                                            for (vt in vehicles) {
                                                if ("available".equals(vt.getAvailability(), ignoreCase = true)) {
                                                    summary.mSelectedVehicleType = vt
                                                    summary.mSelectedVehiclePosition = vehicles.indexOf(vt)
                                                    summary.vehicleAdapter?.selectedItem = summary.mSelectedVehiclePosition
                                                    break
                                                }
                                            }
                                        }
                                        // On later loads the existing adapter gets the new list;
                                        // no new adapter is built.
                                        summary.vehicleAdapter?.setData(vehicles)
                                    }
                                    // These calls come after the selection is settled;
                                    // setupBookButton gets null when no vehicle is available.
                                    summary.calculateDiscount()
                                    summary.setupBookButton(summary.mSelectedVehicleType)
                                    summary.getDefaultPaymentData()
                                    summary.addMarkers()
                                }
                            }
                        }
                    })
                } else {
                    // A reply with no vehicleTypes member gets the same handling as an empty list,
                    // including the coupon check.
                    BackgroundExecutor.executeOnMainThread(object : Runnable {
                        override fun run() {
                            if (summary.view != null && (summary.activity == null || !summary.activity!!.isFinishing)) {
                                summary.hideLoader("loading")
                                summary.gettingVehicles = false
                                if (summary.arguments != null && summary.arguments!!.containsKey(summary.getString(R.string.bundle_promotion_coupon)) && !summary.mCouponActive) summary.checkPromotionCoupon()
                                if (summary.vehicleAdapter != null) {
                                    summary.vehicleAdapter?.setData(vehicles)
                                    summary.setupBookButton(null)
                                    summary.mSelectedVehicleType = null
                                }
                                summary.initNoTaxis()
                            }
                        }
                    })
                }
            }
        })
    }

}
