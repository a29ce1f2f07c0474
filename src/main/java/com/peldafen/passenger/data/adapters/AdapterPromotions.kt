/*
 * Shows a list of Promotion items in a RecyclerView, one inflated listitem_promotion row per item,
 * all sharing a single click listener. Binding hands each item to its Holder. The Holder fills in
 * the image, title and text, and for available coupons it also fills in the code and a book-now
 * label, which other rows clear.
 */
package com.peldafen.passenger.data.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Promotion

class AdapterPromotions(var mData: ArrayList<Promotion>? = null,
                        val context: Context,
                        val clickListener: View.OnClickListener?): RecyclerView.Adapter<AdapterPromotions.Holder>() {

    var mInflater: LayoutInflater= context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Returns null when no list is set, so onBindViewHolder then leaves that row unbound.
     */
    fun getItem(i: Int) = if (mData != null) mData!![i] else null
    /**
     * A null list counts as empty, so no rows appear until setData supplies one.
     */
    override fun getItemCount() = mData?.size ?: 0
    /**
     * Replaces the whole list and redraws every row; passing null empties the list.
     */
    fun setData(newData : ArrayList<Promotion>?) {
        mData = newData
        notifyDataSetChanged()
    }
    override fun onBindViewHolder(holder: Holder, position: Int){
        getItem(position)?.let { holder.setData(it) }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(mInflater.inflate(R.layout.listitem_promotion, parent, false))
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView = itemView.findViewById(R.id.promotion_img)
        var promoInfo: TextView = itemView.findViewById(R.id.promotion_info)
        var promoCode: TextView = itemView.findViewById(R.id.promotion_code)
        var bookNow: TextView = itemView.findViewById(R.id.promotion_book_now)
        var promoTitle: TextView = itemView.findViewById(R.id.promotion_title)

        init {
            // Storing the holder as the row's tag lets the shared clickListener, which only
            // receives the clicked View, read back which holder was tapped.
            itemView.tag = this
            itemView.setOnClickListener(clickListener)
        }
        fun setData(item: Promotion){
            // When Utils.isNull reports an image source, Picasso fetches it into img with no height
            // cap; otherwise img is cleared and capped at a maximum height of 20 pixels.
            if(!Utils.isNull(item.imageSrc)) { img.maxHeight = Int.MAX_VALUE; Picasso.with(context).load(Uri.parse(item.imageSrc ?: "")).into(img) }
            else { Picasso.with(context).cancelRequest(img); img.setImageDrawable(null); img.maxHeight = 20 }
            // Case-insensitive match, so "Available" or "AVAILABLE" also pass; a null couponStatus
            // does not.
            if("available".equals(item.couponStatus, true)){
                // The localised template's {{code}} placeholder is replaced by the coupon, or by
                // nothing when coupon is null; with coupon "X1", "use {{code}}" becomes "use X1"
                // before capitalising.
                promoCode.text = Utils.capitaliseString(Application.getSharedInstance().getString("promo_available_code").replace("{{code}}", item.coupon?:""))
                bookNow.text = Utils.capitaliseString(Application.getSharedInstance().getString("book_now"))
                bookNow.visibility = View.VISIBLE; itemView.isClickable = true
            } else {
                promoCode.text = ""; bookNow.visibility = View.GONE
            }
            promoTitle.text = Utils.capitaliseString(item.title)
            promoInfo.text = Utils.capitaliseString(item.text)
        }
    }
}
