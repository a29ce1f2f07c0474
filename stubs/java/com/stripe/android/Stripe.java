// Stand-in for Stripe's com.stripe.android.Stripe. Stripe is a billing service and is not rebuilt: confirmPayment
// shows no payment page; it hands the fragment its activity result at once (request code 50000, as the real SDK
// uses), and onPaymentResult then reports the PaymentIntent as unpaid (status RequiresPaymentMethod).
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

public class Stripe {
    private static final int PAYMENT_REQUEST_CODE = 50000;

    public Stripe(Context context, String publishableKey) {
    }

    public void confirmPayment(Fragment fragment, ConfirmPaymentIntentParams confirmPaymentIntentParams) {
        final Intent result = new Intent();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, result);
        });
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false;
        PaymentIntent intent = new PaymentIntent(StripeIntent.Status.RequiresPaymentMethod,
                new PaymentIntent.Error("The payment was not completed: card payments are not available here."));
        callback.onSuccess(new PaymentIntentResult(intent));
        return true;
    }
}
