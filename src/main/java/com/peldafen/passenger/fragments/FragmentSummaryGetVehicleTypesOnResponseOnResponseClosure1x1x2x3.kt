package com.peldafen.passenger.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.data.adapters.AdapterVehicleNew

class FragmentSummaryGetVehicleTypesOnResponseOnResponseClosure1x1x2x3(private val owner: VehicleListSetup) : View.OnClickListener {
    override fun onClick(view: View) {
        val `object` = view.tag
        val holder = if ((`object` is AdapterVehicleNew.Holder)) `object` else null
        if (holder != null && holder.layoutPosition != owner.response.callback.summary.mSelectedVehiclePosition) {
            val rv = owner.response.callback.summary.view!!
                .findViewById<RecyclerView>(R.id.vehicle_list)
            val lm = rv.layoutManager
            val o = if ((lm?.findViewByPosition(
                    owner.response.callback.summary.mSelectedVehiclePosition
                ) != null)
            ) lm.findViewByPosition(
                owner.response.callback.summary.mSelectedVehiclePosition
            )!!.getTag() else null
            val oldSelectedVeiwHolder = if ((o is AdapterVehicleNew.Holder)) o else null
            oldSelectedVeiwHolder?.mCheckMark?.setSelected(false)
            holder.mCheckMark!!.setSelected(true)
            owner.response.callback.summary.mSelectedVehiclePosition =  holder.layoutPosition
            owner.response.callback.summary.vehicleAdapter!!.setSelectedItem(owner.response.callback.summary.mSelectedVehiclePosition)
            owner.response.callback.summary.mSelectedVehicleType = owner.response.callback.summary.vehicleAdapter!!.getItem(holder.layoutPosition)
            owner.response.callback.summary.calculateDiscount()
            owner.response.callback.summary.setupBookButton(owner.response.callback.summary.mSelectedVehicleType)
            owner.response.callback.summary.addMarkers()
        }
    }
}
