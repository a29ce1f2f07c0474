/*
 * Builds one list row per vehicle type, showing its name, passenger and luggage counts,
 * availability and price, and dims and disables rows that are not available. Every row shares the
 * click listener given to the constructor, and each row view carries its holder as its tag. The
 * public selectedItem and coupon values are read each time a row is bound, so the caller must
 * notify the adapter after changing them for rows to redraw. Fixed prices have the coupon discount
 * taken off, while metered prices are shown as a rounded range.
 */
package com.peldafen.passenger.data.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Coupon
import com.peldafen.passenger.data.models.VehicleType
import org.joda.time.DateTime

class AdapterVehicleNew(context: Context, data: ArrayList<VehicleType>, onClickListener: View.OnClickListener) :
    RecyclerView.Adapter<AdapterVehicleNew.Holder>() {

    private var mData: ArrayList<VehicleType> = data
    private val mInflater: LayoutInflater
    private val mContext: Context
    private val mOnclickListener: View.OnClickListener
    /**
     * A value of -1 matches no row, so no check mark is shown; it is compared with the holder's
     * layout position on each bind.
     */
    var selectedItem: Int = -1
    /**
     * Only fixed-amount prices are reduced by this coupon; when it is null the discount is zero.
     */
    var coupon : Coupon? = null

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mContext = context
        mOnclickListener = onClickListener
    }

    /**
     * Keeps the given list reference rather than a copy, then rebinds every row.
     */
    fun setData(data: ArrayList<VehicleType>) {
        mData = data
        notifyDataSetChanged()
    }

    fun getItem(i: Int) : VehicleType {
        return mData[i]
    }

    override fun onBindViewHolder(holder: Holder, i: Int) {
        holder.setData(getItem(i))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = mInflater.inflate(R.layout.listitem_vehicle_new, parent, false)
        return Holder(view)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mName: TextView
        private val mPassengers: TextView
        private val mLuggage: TextView
        private val mPriceType: TextView
        private val mPrice: TextView
        private val mAvailability: TextView
        private val mVehicleETP: TextView
        private val mVehicleInfoContainer: ConstraintLayout
        val mCheckMark: ImageView
        private val mVehicleImg: ImageView


        init {
            mName = itemView.findViewById(R.id.vehicle_name)
            mPassengers = itemView.findViewById(R.id.passenger_count)
            mLuggage = itemView.findViewById(R.id.luggage)
            mPriceType = itemView.findViewById(R.id.price_type)
            mPrice = itemView.findViewById(R.id.price)
            mAvailability = itemView.findViewById(R.id.vehicle_availability)
            mVehicleETP = itemView.findViewById(R.id.estimated_time_to_pickup)
            mVehicleInfoContainer = itemView.findViewById(R.id.vehicle_info_container)
            mCheckMark = itemView.findViewById(R.id.check_mark)
            mVehicleImg = itemView.findViewById(R.id.vehicle_img)
            // The holder is stored as the tag so the shared listener can recover which row was
            // tapped from the clicked view.
            itemView.setOnClickListener(mOnclickListener)
            itemView.tag = this
        }

        @SuppressLint("DefaultLocale", "StringFormatInvalid")
        fun setData(item: VehicleType) {

            // The "min" tag is looked up with "v" appended, as the key "minv"; any other tag is
            // used directly as the string key.
            if (item.tag.equals("min"))
                mName.text = Application.getSharedInstance().getString(item.tag + "v")
            else
                mName.text = Application.getSharedInstance().getString(item.tag)

            // The comparison ignores case, and a null availability falls through to the
            // unavailable branch.
            if ("available".equals(item.availability, true)) {
                mVehicleETP.visibility = View.GONE
                mPassengers.setText(item.maxPeople)
                mLuggage.text = item.maxSuitcases
                mAvailability.visibility = View.GONE
                mVehicleInfoContainer.visibility = View.VISIBLE
                itemView.isEnabled = true
                itemView.alpha = 1f
            } else {
                mVehicleInfoContainer.visibility = View.GONE

                if ("unavailable_time".equals(item.availability, true)) {
                    // These bounds are 1 ms after midnight today and tomorrow; an etp strictly
                    // between them is labelled as today, otherwise its formatted date is shown.
                    val today = DateTime.now().withMillisOfDay(1)
                    val tomorrow = DateTime.now().withMillisOfDay(1).plusDays(1)
                    var date: String = if (item.etp != null && item.etp!!.isAfter(today) && item.etp!!.isBefore(tomorrow)) {
                        Application.getSharedInstance().getString("today")
                    } else {
                        item.etp?.toString(Application.getSharedInstance().getString("date_format")) ?: ""
                    }

                    val time = item.etp?.toString("HH:mm") ?: ""

                    // The format takes the date first and the time second, and either may be empty
                    // when etp is null.
                    date = String.format(Application.getSharedInstance().getString("unavailable_time"), date, time)
                    mAvailability.text = date

                } else {
                    mAvailability.text = Application.getSharedInstance().getString("vehicletype_unavailable")
                }

                mAvailability.visibility = View.VISIBLE
                // A disabled row does not trigger the click listener, and its reduced alpha marks
                // it as unavailable.
                itemView.isEnabled = false
                itemView.alpha = 0.4f
            }

            mPriceType.text = if (item.isFixedAmount) Application.getSharedInstance().getString("fixed_price") else Application.getSharedInstance().getString("on_meter")
            mPrice.text = getAmount(item)

            // The icon name is resolved to a drawable id, and a missing drawable leaves whatever
            // image the recycled view last showed.
            val id = Application.getSharedInstance().getResId(item.icon, "drawable")
            if (id > 0)
                mVehicleImg.setImageResource(id)

            // This is set on every bind because recycled holders would otherwise keep the previous
            // row's check state.
            mCheckMark.isSelected = layoutPosition == selectedItem
        }

        /**
         * Amounts are in hundredths of the currency unit, and a null amount yields an empty
         * string. For a fixed 2500 with a 500 discount, the result is 20 formatted. For a metered
         * 2500, floor(25) and ceil(27.5) give "25 - 28", and a maximum of zero shows the on-meter
         * label instead.
         */
        fun getAmount(item: VehicleType): String {
            var amount = ""
            var minAmount = item.amount
            if (minAmount != null) {

                if (item.isFixedAmount) {
                    amount = Utils.priceFormat((minAmount.toFloat() - calculateDiscount(minAmount)) / 100f, item.currency)
                } else {
                    val amountMin = (Math.floor((minAmount.toFloat() * 1f / 100f).toDouble())).toFloat()
                    val amountMax = (Math.ceil((minAmount.toFloat() * 1.1f / 100f).toDouble())).toFloat()
                    amount = if (0f != amountMax) String.format("%s - %s", Utils.priceFormat(amountMin, item.currency), Utils.priceFormat(amountMax, item.currency)) else Application.getSharedInstance().getString("on_meter")
                }
            }
            return amount
        }

        /**
         * Returns the discount in the same units as amount, or 0 when there is no coupon, no
         * discount type or an unknown type.
         */
        private fun calculateDiscount(amount: Long): Float {
            var discount = 0f
            coupon?.discountType?.let { discountType ->
                when (discountType) {
                    "fixed" -> {
                        // With no cap, the cap is set to the coupon amount plus 1 so the full
                        // amount applies. With amount 500 and cap 300, 300 wins; with a cap of
                        // 800, 500 is used.
                        val maxDicount: Float = if (coupon?.maxDiscount != null) coupon!!.maxDiscount!!.toFloat() else (coupon?.amount?.toFloat() ?: 1f) + 1
                        discount = if (maxDicount <= (coupon?.amount?.toFloat() ?: 0f)) coupon!!.maxDiscount!!.toFloat() else coupon?.amount?.toFloat() ?: 0f
                    }

                    "percentage" -> {
                        // The coupon amount is a percentage given in hundredths
                        discount = (amount.toFloat()) * ((coupon?.amount?.toFloat() ?: 0f) / (100 * 100))
                        // For example, an amount of 2500 with a coupon of 1000 gives 250, which a
                        // cap of 200 lowers to 200.
                        val maxDicount: Float = if (coupon?.maxDiscount != null) coupon!!.maxDiscount!!.toFloat() else 1 + discount
                        if (maxDicount <= discount) {
                            discount = coupon!!.maxDiscount!!.toFloat()
                        }
                    }
                }
            }

            return discount
        }
    }
}
