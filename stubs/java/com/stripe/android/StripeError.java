// Stand-in for Stripe's com.stripe.android.StripeError (Stripe is a billing service: not rebuilt here).
package com.stripe.android;

public final class StripeError {
    private final String type;
    private final String message;
    private final String code;

    public StripeError(String type, String message, String code) {
        this.type = type;
        this.message = message;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
