// Stand-in for Stripe's com.stripe.android.view.PaymentMethodsActivityStarter (+Args, Result). Stripe is a billing
// service and is not rebuilt: there is no card list screen; startForResult hands the fragment a cancelled result
// at once (request code 6000, as the real starter uses), as when the customer leaves an empty card list.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.PaymentMethod;

public final class PaymentMethodsActivityStarter {
    private static final int REQUEST_CODE = 6000;
    private static final String EXTRA_RESULT = "extra_activity_result";

    private final Fragment fragment;

    public PaymentMethodsActivityStarter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Ignores args and opens no screen, whereas Stripe's starts PaymentMethodsActivity; the cancel
     * is also skipped if the fragment is no longer added.
     */
    public void startForResult(Args args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        });
    }

    public static final class Args {
        private final String initialPaymentMethodId;
        private final boolean canDeletePaymentMethods;
        private final boolean shouldShowGooglePay;
        private final boolean isPaymentSessionActive;

        private Args(Builder builder) {
            this.initialPaymentMethodId = builder.initialPaymentMethodId;
            this.canDeletePaymentMethods = builder.canDeletePaymentMethods;
            this.shouldShowGooglePay = builder.shouldShowGooglePay;
            this.isPaymentSessionActive = builder.isPaymentSessionActive;
        }

        public static final class Builder {
            private String initialPaymentMethodId;
            private boolean canDeletePaymentMethods = true;
            private boolean shouldShowGooglePay;
            private boolean isPaymentSessionActive;

            public Builder() {
            }

            public Builder setInitialPaymentMethodId(String initialPaymentMethodId) {
                this.initialPaymentMethodId = initialPaymentMethodId;
                return this;
            }

            public Builder setCanDeletePaymentMethods(boolean canDeletePaymentMethods) {
                this.canDeletePaymentMethods = canDeletePaymentMethods;
                return this;
            }

            public Builder setShouldShowGooglePay(boolean shouldShowGooglePay) {
                this.shouldShowGooglePay = shouldShowGooglePay;
                return this;
            }

            public Builder setIsPaymentSessionActive(boolean isPaymentSessionActive) {
                this.isPaymentSessionActive = isPaymentSessionActive;
                return this;
            }

            public Args build() {
                return new Args(this);
            }
        }
    }

    public static final class Result {
        public final PaymentMethod paymentMethod;

        public Result(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        /** The chosen payment method from the Serializable extra "extra_activity_result", or null. */
        public static Result fromIntent(Intent intent) {
            // Reads a Serializable extra, whereas Stripe's Result reads a Parcelable one.
            Object extra = intent == null ? null : intent.getSerializableExtra(EXTRA_RESULT);
            return extra instanceof PaymentMethod ? new Result((PaymentMethod) extra) : null;
        }
    }
}
