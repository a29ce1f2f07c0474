/*
 * Called by the Stripe SDK when it needs a customer key. It sends the requested API version to the
 * backend for the current user and reports the answer or an error back through the listener, from
 * the asynchronous OkHttp callback.
 */
package com.peldafen.passenger.data;

import com.google.gson.JsonObject;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Asks the backend for a Stripe ephemeral key of the current user: POST users/{id}/ephemeralKey {"apiVersion":..}
 */
public class MyEphemeralKeyProvider implements EphemeralKeyProvider {

    public MyEphemeralKeyProvider() {
    }

    @Override
    public void createEphemeralKey(String apiVersion, final EphemeralKeyUpdateListener keyUpdateListener) {
        JsonObject body = new JsonObject();
        body.addProperty("apiVersion", apiVersion);
        Backend.getDefault().post("users", body, Backend.getDefault().getUserManager().getCurrentUserId(), "ephemeralKey", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure message may hold APIError JSON; its status code and message go to
                // Stripe, else 500 with the raw message (String.valueOf turns a null message into
                // "null").
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                if (error != null && error.getStatusCode() != null) {
                    keyUpdateListener.onKeyUpdateFailure(error.getStatusCode(), String.valueOf(error.getMessage()));
                } else {
                    keyUpdateListener.onKeyUpdateFailure(500, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body text is passed as is; the Stripe SDK parses it as the key JSON.
                keyUpdateListener.onKeyUpdate(response.body().string());
            }
        });
    }
}
