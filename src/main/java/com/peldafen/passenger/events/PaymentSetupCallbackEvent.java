package com.peldafen.passenger.events;

import android.net.Uri;

public class PaymentSetupCallbackEvent {

    private Uri uri;

    public PaymentSetupCallbackEvent(Uri intent) {
        this.uri = intent;
    }

    public Uri getUri() {
        return uri;
    }
}
