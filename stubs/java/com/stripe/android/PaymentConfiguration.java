// Stand-in for Stripe's com.stripe.android.PaymentConfiguration: keeps the publishable key.
package com.stripe.android;

import android.content.Context;

public final class PaymentConfiguration {
    private static PaymentConfiguration instance;
    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /**
     * Ignores the context, whereas Stripe's init also persists the key.
     */
    public static void init(Context context, String publishableKey) {
        instance = new PaymentConfiguration(publishableKey);
    }

    public String getPublishableKey() {
        return publishableKey;
    }
}
