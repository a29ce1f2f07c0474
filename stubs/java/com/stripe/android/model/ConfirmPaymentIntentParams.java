// Stand-in for Stripe's com.stripe.android.model.ConfirmPaymentIntentParams.
package com.stripe.android.model;

/**
 * Both factories ignore their arguments, while Stripe's keep them.
 */
public final class ConfirmPaymentIntentParams {

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        return new ConfirmPaymentIntentParams();
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams();
    }
}
