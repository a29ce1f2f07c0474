// Stand-in for Stripe's com.stripe.android.model.ConfirmPaymentIntentParams.
package com.stripe.android.model;

public final class ConfirmPaymentIntentParams {
    private final String paymentMethodId;
    private final PaymentMethodCreateParams paymentMethodCreateParams;

    private ConfirmPaymentIntentParams(String paymentMethodId, PaymentMethodCreateParams createParams) {
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodCreateParams = createParams;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        return new ConfirmPaymentIntentParams(null, paymentMethodCreateParams);
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethodId, null);
    }
}
