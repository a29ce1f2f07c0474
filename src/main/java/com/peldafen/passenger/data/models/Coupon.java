/*
 * Describes a discount coupon whose amount is kept as text and divided by 100 for display, either
 * as a percentage or as a price. save posts it to the backend's coupons resource, or patches it
 * when an id is given.
 */
package com.peldafen.passenger.data.models;

import com.google.gson.annotations.SerializedName;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class Coupon extends Model
{
    private String amount;

    /**
     * Gson reads and writes this field under the key couponCode.
     */
    @SerializedName("couponCode")
    private String code;

    private String couponId;

    private String discountType;

    private String maxDiscount;

    private String type;

    public Coupon()
    {
    }

    public String getAmount()
    {
        return amount;
    }

    public String getCode()
    {
        return code;
    }

    public String getCouponId()
    {
        return couponId;
    }

    public String getDiscountType()
    {
        return discountType;
    }

    public String getFormattedAmount(String currency)
    {
        // Only the exact lowercase "percentage" takes the first branch. With amount "1550", that
        // branch gives "15%" because integer division drops the ".5"; the other branch passes 15.5
        // to Utils.priceFormat. A non-numeric or null amount throws.
        if ("percentage".equals(discountType))
            return String.format("%d%%", Long.valueOf(amount) / 100);
        else
            return Utils.priceFormat(Float.valueOf(amount) / 100, currency);
    }

    public String getMaxDiscount()
    {
        return maxDiscount;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public void save(Callback callback, String id)
    {
        if (id != null)
            Backend.getDefault().patch("coupons", this, id, callback);
        else
            Backend.getDefault().post("coupons", this, callback);
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setCouponId(String couponId)
    {
        this.couponId = couponId;
    }

    public void setDiscountType(String discountType)
    {
        this.discountType = discountType;
    }

    public void setMaxDiscount(String maxDiscount)
    {
        this.maxDiscount = maxDiscount;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
