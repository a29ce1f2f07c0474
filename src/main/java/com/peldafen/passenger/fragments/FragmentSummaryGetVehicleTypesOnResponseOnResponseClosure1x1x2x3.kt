/*
 * Click listener for vehicle rows that moves the selection to the tapped row. It reads the row
 * holder from the view's tag and clears the old row's check mark when that row is on screen. It
 * then marks the new row and stores the position on both the fragment and the adapter. Finally it
 * refreshes the selected type, discount, book button and markers.
 */
package com.peldafen.passenger.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.data.adapters.AdapterVehicleNew

class FragmentSummaryGetVehicleTypesOnResponseOnResponseClosure1x1x2x3(private val owner: FragmentSummaryGetVehicleTypesClosure) : View.OnClickListener {
    override fun onClick(view: View) {
        val tag = view.tag
        val holder = if (tag is AdapterVehicleNew.Holder) tag else null
        // Taps on the already selected row, or on views without a holder tag, do nothing.
        if (holder != null && holder.layoutPosition != owner.summary.mSelectedVehiclePosition) {
            val vehicleList = owner.summary.view!!
                .findViewById<RecyclerView>(R.id.vehicle_list)
            val layoutManager = vehicleList.layoutManager
            // An old row scrolled off screen has no view, so no check mark is cleared for it here.
            val oldSelectedTag = if ((layoutManager?.findViewByPosition(
                    owner.summary.mSelectedVehiclePosition
                ) != null)
            ) layoutManager.findViewByPosition(
                owner.summary.mSelectedVehiclePosition
            )!!.getTag() else null
            val oldSelectedViewHolder = if (oldSelectedTag is AdapterVehicleNew.Holder) oldSelectedTag else null
            oldSelectedViewHolder?.mCheckMark?.setSelected(false)
            holder.mCheckMark!!.setSelected(true)
            owner.summary.mSelectedVehiclePosition =  holder.layoutPosition
            owner.summary.vehicleAdapter!!.selectedItem = owner.summary.mSelectedVehiclePosition
            owner.summary.mSelectedVehicleType = owner.summary.vehicleAdapter!!.getItem(holder.layoutPosition)
            owner.summary.calculateDiscount()
            owner.summary.setupBookButton(owner.summary.mSelectedVehicleType)
            owner.summary.addMarkers()
        }
    }
}
