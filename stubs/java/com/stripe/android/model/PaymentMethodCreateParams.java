// Stand-in for Stripe's com.stripe.android.model.PaymentMethodCreateParams (the iDEAL form used).
package com.stripe.android.model;

public final class PaymentMethodCreateParams {

    public static PaymentMethodCreateParams create(Ideal ideal, PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams();
    }

    public static final class Ideal {

        public Ideal(String bank) {
        }
    }
}
