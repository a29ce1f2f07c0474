// Stand-in for Stripe's com.stripe.android.model.PaymentIntent (status and last payment error).
package com.stripe.android.model;

public final class PaymentIntent implements StripeIntent {
    private final Status status;
    private final Error lastPaymentError;

    /**
     * Keeps only the status and error, while Stripe's also holds the id, amount and secret.
     */
    public PaymentIntent(Status status, Error lastPaymentError) {
        this.status = status;
        this.lastPaymentError = lastPaymentError;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Error getLastPaymentError() {
        return lastPaymentError;
    }

    public static final class Error {
        private final String message;

        public Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
