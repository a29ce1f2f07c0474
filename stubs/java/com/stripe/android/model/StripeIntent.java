// Stand-in for Stripe's com.stripe.android.model.StripeIntent (with its Status).
package com.stripe.android.model;

public interface StripeIntent {
    enum Status {
        RequiresPaymentMethod, Succeeded, RequiresCapture
    }

    Status getStatus();
}
