package com.peldafen.passenger.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Translation;
import com.peldafen.passenger.events.EventGotTranslations;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Utils {

    private static final String TAG = "UTILS";

    private static final String DEFAULT_CURRENCY = "EUR";

    /**
     * Reads the backend's JSON. A JSON body never carries the fields of java.lang.Throwable (APIError is an
     * IOException) nor a live okhttp object, so they are left out: Gson need not reach into the JDK's classes.
     */
    private static final Gson sGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == Throwable.class || f.getDeclaredClass().getName().startsWith("okhttp3.");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private Utils() {
    }

    /**
     * @return the object read from the JSON, or null when the JSON is null, blank or no JSON of that type
     */
    public static <T> T fromJson(String json, Class<T> c) {
        return fromJson(json, (Type) c);
    }

    /**
     * @return the object read from the JSON, or null when the JSON is null, blank or no JSON of that type
     */
    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return sGson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param requestInfo the request the JSON answered, logged when the JSON can't be read
     */
    public static <T> T fromJson(String requestInfo, String json, Class<T> c) {
        T result = fromJson(json, c);
        if (result == null && json != null) {
            Log.d(TAG, String.format("%s: no %s in %s", requestInfo, c.getSimpleName(), json));
        }
        return result;
    }

    /**
     * @return true for null and for an empty String
     */
    public static boolean isNull(Object object) {
        return object == null || object instanceof CharSequence && ((CharSequence) object).length() == 0;
    }

    /**
     * @return true for 0 (e.g. a resource id that was not found)
     */
    public static boolean isNull(int value) {
        return value == 0;
    }

    public static boolean isNull(float value) {
        return value == 0f;
    }

    public static boolean isNull(double value) {
        return value == 0d;
    }

    /**
     * @param amount       the amount in the currency's units (cents already divided by 100)
     * @param currencyCode ISO 4217 code; euro when null or unknown
     */
    public static String priceFormat(float amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency;
        try {
            currency = Currency.getInstance(currencyCode != null ? currencyCode.toUpperCase(Locale.ROOT) : DEFAULT_CURRENCY);
        } catch (IllegalArgumentException e) {
            currency = Currency.getInstance(DEFAULT_CURRENCY);
        }
        format.setCurrency(currency);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(amount);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * @return the text with an upper-case first letter (null stays null)
     */
    public static String capitaliseString(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static void logFireBaseEvent(String name, Bundle params) {
        if (Application.sFirebaseAnalytics != null) {
            Application.sFirebaseAnalytics.logEvent(name, params);
        }
    }

    /**
     * Fetches the translations of the device language (GET translations/&lt;LANG&gt;) and the default ones
     * (GET translations/default), stores each in the SharedPreferences "translations" under the language code
     * and "default", where ManagerTranslations reads them, then posts a sticky EventGotTranslations, successful
     * when at least one of them was stored.
     */
    public static void getTranslation(Context context, OkHttpClient client) {
        final SharedPreferences translations = context.getApplicationContext().getSharedPreferences("translations", Context.MODE_PRIVATE);
        final String language = Locale.getDefault().getLanguage();
        fetchTranslation(client, translations, language.toUpperCase(Locale.ROOT), language, stored ->
                fetchTranslation(client, translations, "default", "default", storedDefault ->
                        EventBus.getDefault().postSticky(new EventGotTranslations(stored || storedDefault))));
    }

    private interface TranslationResult {
        void done(boolean stored);
    }

    private static void fetchTranslation(OkHttpClient client, final SharedPreferences translations, String path,
                                         final String key, final TranslationResult result) {
        String url = String.format("%s/translations/%s",
                System.getProperty("backend.url", "https://passengerapp.dispatchapi.io/v3/api"), path);
        // the headers Backend sends with every call
        Request.Builder requestBuilder = new Request.Builder().url(url).get()
                .addHeader("X-Company-Id", "YOUR_COMPANY_ID")
                .addHeader("X-Api-Key", "YOUR_API_KEY");
        String accessToken = Application.getPrefString(R.string.property_access_token, null);
        if (accessToken != null) {
            requestBuilder.addHeader("X-Access-Token", accessToken);
        }
        requestBuilder.addHeader("Connection", "close");
        requestBuilder.header("User-Agent", Application.getSharedInstance().getPackageName());

        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getTranslation " + key, e);
                result.done(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Translation translation = response.code() == 200 ? fromJson(body, Translation.class) : null;
                if (translation == null || translation.getTags() == null) {
                    result.done(false);
                    return;
                }
                // Application.getString looks the tags up in lower case
                HashMap<String, String> tags = new HashMap<>();
                for (Map.Entry<String, String> tag : translation.getTags().entrySet()) {
                    tags.put(tag.getKey().toLowerCase(Locale.ROOT), tag.getValue());
                }
                translation.setTags(tags);
                translations.edit().putString(key, sGson.toJson(translation)).commit();
                result.done(true);
            }
        });
    }

    /**
     * @return the saved places (never null), kept in the app's preferences as JSON under the bundle_saved_place key
     */
    public static ArrayList<Address> getSavedPlaces() {
        ArrayList<Address> places = fromJson(Application.getPrefString(R.string.bundle_saved_place, ""),
                new TypeToken<ArrayList<Address>>() {
                }.getType());
        return places != null ? places : new ArrayList<>();
    }

    /**
     * @param position the place to replace, or null to add the place at the end
     */
    public static void savePlace(Address address, Integer position) {
        ArrayList<Address> places = getSavedPlaces();
        if (position != null && position >= 0 && position < places.size()) {
            places.set(position, address);
        } else {
            places.add(address);
        }
        Application.setPrefString(R.string.bundle_saved_place, sGson.toJson(places));
    }

    public static void removeSavedPlace(int position) {
        ArrayList<Address> places = getSavedPlaces();
        if (position >= 0 && position < places.size()) {
            places.remove(position);
            Application.setPrefString(R.string.bundle_saved_place, sGson.toJson(places));
        }
    }

    /**
     * @return the ISO date time, or null when there is none
     */
    public static DateTime getReadableTime(String iso) {
        if (isNull(iso)) {
            return null;
        }
        try {
            return DateTime.parse(iso);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static DateTime getNow() {
        return DateTime.now();
    }

    public static FusedLocationProviderClient getLocationService() {
        return LocationServices.getFusedLocationProviderClient(Application.getSharedInstance().getApplicationContext());
    }
}
