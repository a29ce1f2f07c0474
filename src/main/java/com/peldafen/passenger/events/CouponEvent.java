package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Coupon;

/**
 * Describes a coupon either by discount, id and code or as a whole Coupon object; which getters
 * return data depends on the constructor used.
 */
public class CouponEvent {
    private float mDiscount;
    private String mCouponId;
    private String mCouponCode;
    private boolean mUseCoupon;
    private Coupon mCoupon;

    /**
     * Only this constructor sets mUseCoupon, so isUseCoupon is true only for events built here.
     */
    public CouponEvent(float discount, String couponId, String couponCode) {
        mDiscount = discount;
        mCouponId = couponId;
        mCouponCode = couponCode;
        mUseCoupon = true;
    }

    public String getCouponCode() {
        return mCouponCode;
    }

    public String getCouponId() {
        return mCouponId;
    }

    public float getDiscount() {
        return mDiscount;
    }

    public boolean isUseCoupon() {
        return mUseCoupon;
    }


    public Coupon getmCoupon() {
        return mCoupon;
    }

    /**
     * Leaves the discount at 0 and the id and code null.
     */
    public CouponEvent(Coupon coupon){
        mCoupon = coupon;
    }
}
