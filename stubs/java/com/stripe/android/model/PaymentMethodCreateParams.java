// Stand-in for Stripe's com.stripe.android.model.PaymentMethodCreateParams (the iDEAL form used).
package com.stripe.android.model;

public final class PaymentMethodCreateParams {
    private final PaymentMethod.Type type;
    private final Ideal ideal;
    private final PaymentMethod.BillingDetails billingDetails;

    private PaymentMethodCreateParams(PaymentMethod.Type type, Ideal ideal, PaymentMethod.BillingDetails billingDetails) {
        this.type = type;
        this.ideal = ideal;
        this.billingDetails = billingDetails;
    }

    public static PaymentMethodCreateParams create(Ideal ideal, PaymentMethod.BillingDetails billingDetails) {
        return new PaymentMethodCreateParams(PaymentMethod.Type.Ideal, ideal, billingDetails);
    }

    public static final class Ideal {
        private final String bank;

        public Ideal(String bank) {
            this.bank = bank;
        }
    }
}
