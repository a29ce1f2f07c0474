/*
 * Lists recent Address entries in a RecyclerView, one listitem_autocomplete_new row each. The init
 * block stores the context, click listener, inflater and list. onCreateViewHolder builds a Holder
 * that registers the listener. onBindViewHolder tells that Holder to fill itself from the item at
 * its own layout position, choosing a title, a subtitle and a type-based icon.
 */
package com.peldafen.passenger.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.peldafen.passenger.R
import com.peldafen.passenger.data.models.Address

class AdapterRecentAddresses(context: Context, data: ArrayList<Address?>, clickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigned in the init block below; mData has no setter, so the list given to the constructor
     * is the one shown.
     */
    private var mContext: Context; private var mListener: View.OnClickListener; private var mInflater: LayoutInflater
    private var mData: ArrayList<Address?>
    fun getItem(i: Int) = mData[i]
    override fun getItemCount() = mData.size
    /**
     * The cast holds because onCreateViewHolder only creates Holder instances; position is unused
     * because the holder finds its item itself.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Holder).setViews()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = mInflater.inflate(R.layout.listitem_autocomplete_new, parent, false)
        return Holder(v)
    }
    init {
        mContext = context; mListener = clickListener; mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mData = data
    }
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val title: TextView = itemView.findViewById(R.id.title)
        private val subTitle: TextView = itemView.findViewById(R.id.sub_title)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        init{
            itemView.setOnClickListener(mListener)
            itemView.tag = this
        }
        fun setViews(){
            // layoutPosition is the position in the latest layout pass, which can briefly differ
            // from the adapter position while updates are pending.
            val item = getItem(layoutPosition)
            // The title prefers synonym, then alias, then addressLine. The first two show street,
            // house number and city below, as in "Main St 5, Springfield"; the fallback shows city
            // and country code.
            if(item?.synonym != null) {
                title.text = item.synonym
                subTitle.text = item.streetName + ' ' + item.houseNumber + ", " + item.city
            } else if(item?.alias != null) {
                title.text = item.alias
                subTitle.text = item.streetName + ' ' + item.houseNumber + ", " + item.city
            } else {
                title.text = item?.addressLine
                subTitle.text = item?.city + ' ' + item?.countryCode
            }
            // A null type becomes empty, so the comparisons below need no null checks.
            val type = item?.type?:""
            // Exact, case-sensitive matches pick a bundled drawable; bar, cafe and night_club
            // share one icon, and any other value, including empty, gets the generic marker.
            if("favorite"==type) Picasso.with(mContext).load(R.drawable.ic_saved_place).into(icon)
            else if("hospital"==type) Picasso.with(mContext).load(R.drawable.hospital).into(icon)
            else if("airport"==type) Picasso.with(mContext).load(R.drawable.plane_search).into(icon)
            else if("restaurant"==type) Picasso.with(mContext).load(R.drawable.restaurants).into(icon)
            else if("bar"==type||"cafe"==type||"night_club"==type) Picasso.with(mContext).load(R.drawable.bar).into(icon)
            else Picasso.with(mContext).load(R.drawable.marker_search).into(icon)
            // This row layout's divider is hidden for every recent address.
            itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }
}
