/*
 * Reads translation entries stored as JSON strings in the private "translations" SharedPreferences
 * file, through one lazily created shared instance.
 */
package com.peldafen.passenger.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Translation;

public class ManagerTranslations {
    static private ManagerTranslations sManagerTranslation;

    public static ManagerTranslations getInstance() {
        if (sManagerTranslation == null)
            sManagerTranslation = new ManagerTranslations();

        return sManagerTranslation;
    }

    public Translation getTranslation(String key) {
        // A missing key yields a fresh default Translation, never null. A present key is parsed
        // from its JSON string, with a new Gson on each call.
        Translation translation = new Translation();
        SharedPreferences translationPref = Application.getSharedInstance().getSharedPreferences("translations", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        if (translationPref.contains(key)) {
            translation = gson.fromJson(translationPref.getString(key, ""), Translation.class);
        }
        return translation;
    }
}
