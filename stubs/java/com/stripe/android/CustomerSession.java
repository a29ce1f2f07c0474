// Stand-in for Stripe's com.stripe.android.CustomerSession. Stripe is a billing service and is not rebuilt: the
// session asks the app's EphemeralKeyProvider for a key once (as the real one prefetches it), then answers as a
// customer with no saved cards: getPaymentMethods gives an empty list, detachPaymentMethod an error. Listeners are
// called on the main thread, like the real ones.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;

import java.util.Collections;
import java.util.List;

public class CustomerSession {
    /** Stripe API version the real SDK (16.x) asks ephemeral keys for. */
    private static final String API_VERSION = "2020-03-02";
    private static CustomerSession instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String ephemeralKeyJson;

    public interface RetrievalListener {
        void onError(int errorCode, String errorMessage, StripeError stripeError);
    }

    public interface PaymentMethodsRetrievalListener extends RetrievalListener {
        void onPaymentMethodsRetrieved(List<PaymentMethod> paymentMethods);
    }

    public interface PaymentMethodRetrievalListener extends RetrievalListener {
        void onPaymentMethodRetrieved(PaymentMethod paymentMethod);
    }

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stripeResponseJson) {
                ephemeralKeyJson = stripeResponseJson;
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                ephemeralKeyJson = null;
            }
        });
    }

    public static synchronized void initCustomerSession(Context context, EphemeralKeyProvider ephemeralKeyProvider) {
        instance = new CustomerSession(ephemeralKeyProvider);
    }

    public static synchronized CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Attempted to get instance of CustomerSession without initialization.");
        }
        return instance;
    }

    public static synchronized void endCustomerSession() {
        instance = null;
    }

    public void getPaymentMethods(PaymentMethod.Type paymentMethodType, PaymentMethodsRetrievalListener listener) {
        mainHandler.post(() -> listener.onPaymentMethodsRetrieved(Collections.emptyList()));
    }

    public void detachPaymentMethod(String paymentMethodId, PaymentMethodRetrievalListener listener) {
        final String message = "No such PaymentMethod: '" + paymentMethodId + "'";
        mainHandler.post(() -> listener.onError(404, message, new StripeError()));
    }
}
