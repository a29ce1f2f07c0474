// Stand-in for Stripe's com.stripe.android.StripeError (Stripe is a billing service: not rebuilt here).
package com.stripe.android;

public final class StripeError {
}
