// Stand-in for Stripe's com.stripe.android.EphemeralKeyUpdateListener.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
