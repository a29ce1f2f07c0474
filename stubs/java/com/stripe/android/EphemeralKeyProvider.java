// Stand-in for Stripe's com.stripe.android.EphemeralKeyProvider (implemented by the app's MyEphemeralKeyProvider).
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
