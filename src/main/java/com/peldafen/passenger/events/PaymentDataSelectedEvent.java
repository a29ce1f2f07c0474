/*
 * Reports a selected payment method by id, optionally with the app's PaymentData or a Stripe
 * PaymentMethod; no constructor sets both, so at most one of those two is set.
 */
package com.peldafen.passenger.events;

import com.stripe.android.model.PaymentMethod;
import com.peldafen.passenger.data.models.PaymentData;

public class PaymentDataSelectedEvent {
    private PaymentData mPaymentData;
    private PaymentMethod mStripeMethod;
    private String mPaymentmethodId;

    public PaymentDataSelectedEvent(PaymentData paymentData, String paymentmethodId) {
        mPaymentData = paymentData;
        mPaymentmethodId = paymentmethodId;
    }

    /**
     * Id only; getPaymentData and getStripeMethod both return null.
     */
    public PaymentDataSelectedEvent(String paymentmethodId) {
        mPaymentmethodId = paymentmethodId;
    }

    public PaymentDataSelectedEvent(PaymentMethod paymentMethod, String paymentmethodId) {
        mStripeMethod = paymentMethod;
        mPaymentmethodId = paymentmethodId;
    }

    public PaymentData getPaymentData(){
        return mPaymentData;
    }

    public String getPaymentmethodId(){
        return mPaymentmethodId;
    }

    public PaymentMethod getStripeMethod() {
        return mStripeMethod;
    }
}
