/*
 * Registers this device's push token with the backend as an installation record and reports when
 * that attempt ends. onHandleIntent runs on the IntentService worker thread and builds a
 * LocalInstallation for the current user. It then either patches an existing record or posts a new
 * one, using the token the installation already holds or the one MyGcmListenerService saved in
 * preferences. Every request callback records success or failure under SENT_TOKEN_TO_SERVER in
 * default shared preferences and then calls done. done sends REGISTRATION_COMPLETE as a local
 * broadcast, so a waiting screen can read that flag.
 */
package com.peldafen.passenger;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.LocalInstallation;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RegistrationIntentService extends IntentService
{

    private static final String TAG = "RegIntentService";
    /**
     * Topic names without the /topics/ prefix, which subscribeTopics adds.
     */
    private static final String[] TOPICS = {"global"};

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Preference key for a boolean that is true after the latest registration request succeeded
     * and false after it failed.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public RegistrationIntentService()
    {
        super(TAG);
    }

    /**
     * Called only after the flag has been written, at the end of a request callback or in the
     * catch block, so receivers read the final value.
     */
    private void done()
    {
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token)
    {
        // Both branches pass each topic the same way; for the single topic global the argument is
        // /topics/global.
        boolean isOnUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();

        if (isOnUIThread) {
            for (String topic : TOPICS)
            {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
            }
        } else {
            for (String topic : TOPICS)
            {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
            }
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        Log.i(TAG, "Register time!: ");

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        LocalInstallation installation = new LocalInstallation(getApplicationContext());
        installation.setAppId("YOUR_API_KEY.prod");
        installation.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

        // Four cases follow. A held token with a record id patches only the token, and a held
        // token without an id posts the whole installation. Without a held token, the token saved
        // in preferences is used in the same two ways.
        if(installation.getDeviceToken() != null)
        {
            if (!Utils.isNull(installation.getId())) {
                // The patch body is a fresh installation carrying only the device token, so only
                // that field is sent for the existing record id.
                LocalInstallation localInstallation = new LocalInstallation();
                localInstallation.setDeviceToken(installation.getDeviceToken());
                Backend.getDefault().patch("installations", localInstallation, installation.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        done();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read in full even though its text is not used, which
                        // consumes the response.
                        response.body().string();
                        LocalInstallation local = new LocalInstallation();
                        // An exception from topic handling is printed and ignored, so the flag is
                        // still set to true once the server has accepted the record.
                        try {
                            subscribeTopics(local.getDeviceToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        done();
                    }
                });
            } else {
                Backend.getDefault().post("installations", installation, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        done();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        LocalInstallation.store(getApplicationContext(), response.body().string());
                        LocalInstallation local = new LocalInstallation();
                        try {
                            subscribeTopics(local.getDeviceToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        done();
                    }
                });
            }
        }
        else
        {
            try
            {
                // BESTAAT NIET is the sentinel default meaning no token has been saved yet; the
                // comparisons below ignore case.
                token = sharedPreferences.getString(getString(R.string.pushtoken), "BESTAAT NIET");

                // A saved token plus an existing record id patches just the token, in the same way
                // as the first branch.
                if (!token.equalsIgnoreCase("BESTAAT NIET") && !Utils.isNull(installation.getId())) {
                    LocalInstallation localInstallation = new LocalInstallation();
                    localInstallation.setDeviceToken(token);
                    Backend.getDefault().patch("installations", localInstallation, installation.getId(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                            done();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            response.body().string();
                            LocalInstallation local = new LocalInstallation();
                            try {
                                subscribeTopics(local.getDeviceToken());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                            done();
                        }
                    });
                } else if (!token.equalsIgnoreCase("BESTAAT NIET")) {
                    // Without a record id, the installation itself carries the saved token and is
                    // posted as a new record. When no token has been saved, no request is made and
                    // done is never called, so nothing is broadcast for this intent.
                    installation.setDeviceToken(token);
                    Backend.getDefault().post("installations", installation, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                            done();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            LocalInstallation.store(getApplicationContext(), response.body().string());
                            LocalInstallation local = new LocalInstallation();
                            try {
                                subscribeTopics(local.getDeviceToken());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                            done();
                        }
                    });
                }

            } catch (Exception e) {
                // Only exceptions thrown while reading the preference or starting a request land
                // here; failures of the request itself arrive in onFailure.
                Log.d(TAG, "Failed to complete token refresh", e);
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                done();
            }
        }
    }
}
