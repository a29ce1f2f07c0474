package com.peldafen.passenger.data.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;

/**
 * This device's push installation record (collection installations). The id the backend answered
 * with is kept in the app's preferences, so a started app PATCHes its installation instead of
 * posting a new one; the device token is the one MyGcmListenerService keeps under pushtoken.
 */
public class LocalInstallation extends Model {

    private static final String PREF_INSTALLATION_ID = "installationId";

    private String appId;
    private String userId;
    private String deviceToken;

    public LocalInstallation() {
    }

    /**
     * @param context loads the installation id stored by {@link #store(Context, String)} and the
     *                device token saved by MyGcmListenerService (null when there is none yet)
     */
    public LocalInstallation(Context context) {
        setId(getPreferences(context).getString(PREF_INSTALLATION_ID, null));
        deviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pushtoken), null);
    }

    /**
     * Keeps the id of the installation JSON the backend answered with.
     */
    public static void store(Context context, String json) {
        LocalInstallation installation = Utils.fromJson(json, LocalInstallation.class);
        if (installation != null && !Utils.isNull(installation.getId())) {
            getPreferences(context).edit().putString(PREF_INSTALLATION_ID, installation.getId()).commit();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
