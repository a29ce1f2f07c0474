/*
 * Shows saved Address entries, one listitem_saved_place row each, with one shared listener for
 * tapping a row and another for its options icon. Both views carry the holder as their tag, so
 * either listener can tell which row was used.
 */
package com.peldafen.passenger.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldafen.passenger.R
import com.peldafen.passenger.data.models.Address

class AdapterSavedPlaces(var mData : ArrayList<Address>, val mContext: Context, val mItemSelectListener: View.OnClickListener, val mOptionsClickListener: View.OnClickListener)
    : RecyclerView.Adapter<AdapterSavedPlaces.ViewHolder>(){

    var mInflater : LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    fun getItem(i : Int) = mData[i]
    override fun getItemCount() = mData.size
    /**
     * Swaps in the whole list and redraws every row.
     */
    fun setNewData(newData : ArrayList<Address>){mData = newData; notifyDataSetChanged()}
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.setData(getItem(position))
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(mInflater.inflate(R.layout.listitem_saved_place, parent, false))
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val title : TextView = itemView.findViewById(R.id.title)
        private val subTitle : TextView = itemView.findViewById(R.id.sub_title)
        private val options : ImageView = itemView.findViewById(R.id.options)
        // The row's tag is set before any click is possible, so mItemSelectListener can read the
        // holder from the clicked view.
        init{itemView.tag = this; itemView.setOnClickListener(mItemSelectListener)}
        fun setData(address: Address?){
            // A null address leaves both text views empty.
            title.text = address?.synonym; subTitle.text = address?.internationalAlias
            // The icon's tag is the holder, not the icon itself, so the options listener can get
            // from the icon back to its row.
            options.setOnClickListener(mOptionsClickListener); options.tag=this
        }
    }
}
