/*
 * Wraps a single Uri for a payment setup callback, fixed at construction.
 */
package com.peldafen.passenger.events;

import android.net.Uri;

public class PaymentSetupCallbackEvent {

    private Uri uri;

    public PaymentSetupCallbackEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
