/*
 * Starts the process-wide libraries when the app launches and keeps static, process-lifetime
 * caches for payment methods, saved payment data, the bundled bank list, the Places client and
 * preferences. onCreate stores the instance in sSharedInstance first, so every static helper that
 * reads resources or preferences needs onCreate to have run. Payment methods and payment data come
 * from Backend through callbacks; payment data is filtered against the cached methods, so loading
 * methods first drops unsupported cards, while loading data first keeps all of them. Preferences
 * are opened lazily in each helper, and their keys are the text of string resources.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.facebook.stetho.Stetho;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.stripe.android.PaymentConfiguration;
import com.peldafen.passenger.NetworkChangedReceiver;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.ManagerTranslations;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Translation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import net.danlew.android.joda.JodaTimeAndroid;

public class Application extends android.app.Application {

    public static final String IDEAL_BANK_FRAGMENT = "ideal select bank";
    public static FirebaseAnalytics sFirebaseAnalytics;
    /**
     * Null means "not fetched yet"; onCreate resets it, and checkPaymentData and getPaymentMethods
     * treat null differently from an empty list.
     */
    private static ArrayList<PaymentMethod> mAllPaymentMethods;
    /**
     * Cached saved payment data, replaced by each successful fetch and edited in place by
     * addPaymentData and deletePaymentData.
     */
    private static ArrayList<PaymentData> mAllPaymentData;
    public static DB snappyDB;
    public static boolean APP_ON_BACKGROUND = false;
    static Application sSharedInstance;
    public static String ADYEN_3DS = "ADYEN_3DS";
    public static int SIGN_2_PAY_SETUP = 6006;
    private static ArrayList<HashMap<String, String>> mBanks;
    /**
     * Opened on first use by whichever preference helper runs first, so every helper repeats the
     * same null check.
     */
    private static SharedPreferences sharedPref;
    private static PlacesClient mPlacesClient;
    private static AutocompleteSessionToken mSessionToken;

    /**
     * Puts the data in the cache, moving an equal entry to the end, and makes it the default
     * payment when no default has been stored yet.
     */
    public static void addPaymentData(PaymentData paymentData) {
        // contains and remove use PaymentData.equals, so an "equal" entry is replaced by the new
        // object rather than duplicated.
        if (mAllPaymentData != null && !mAllPaymentData.contains(paymentData)) {
            mAllPaymentData.add(paymentData);
        } else if (mAllPaymentData != null && mAllPaymentData.contains(paymentData)) {
            mAllPaymentData.remove(paymentData);
            mAllPaymentData.add(paymentData);
        } else {
            mAllPaymentData = new ArrayList<>();
            mAllPaymentData.add(paymentData);
        }
        // An empty stored string counts as "no default"; for example, the first card added after
        // clearPrefs becomes the default, and later cards leave the default unchanged.
        if (Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").isEmpty()) {
            JsonObject defaultPayment = new JsonObject();
            defaultPayment.addProperty(getSharedInstance().getString(R.string.bundle_paymentmethod_id), paymentData.getPaymentMethodId());
            defaultPayment.addProperty(getSharedInstance().getString(R.string.bundle_paymentdata_id), paymentData.getId());
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, defaultPayment.toString());
        }
    }

    /**
     * Maps card tags to the names of their icon resources; only "ady_card_mc" and
     * "ady_card_bijcard" change (both to "ady_card_mastercard"), and every other tag is returned
     * unchanged.
     */
    private String checkName(String paymentMethod) {
        String methodName = paymentMethod;
        if ("ady_card_mc".equals(methodName)) {
            methodName = "ady_card_mastercard";
        } else if ("ady_card_bijcard".equals(methodName)) {
            methodName = "ady_card_mastercard";
        } else if ("ady_card_jcb".equals(methodName)) {
            methodName = "ady_card_jcb";
        } else if ("ady_card_amex".equals(methodName)) {
            methodName = "ady_card_amex";
        } else if ("ady_card_diners".equals(methodName)) {
            methodName = "ady_card_diners";
        } else if ("ady_card_discover".equals(methodName)) {
            methodName = "ady_card_discover";
        }
        return methodName;
    }

    /**
     * Tells whether a payment method id matches the id of any fetched payment method.
     */
    public static boolean checkPaymentData(String paymentMethodId) {
        if (mAllPaymentMethods == null) {
            return true; // methods not fetched yet (first payment-data load): the lists filter by the fetched methods
        }
        if (mAllPaymentMethods != null) {
            for (PaymentMethod pm : mAllPaymentMethods) {
                if (pm.getId().equals(paymentMethodId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes every key in the preferences file; apply writes asynchronously, unlike the setters
     * below, which commit synchronously.
     */
    public static void clearPrefs() {
        if (sharedPref == null) {
            sharedPref = sSharedInstance.getSharedPreferences(sSharedInstance.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().clear().apply();
    }

    // Keeps the system methods listed in the bundled config; without a2sEstimated only those allowing estimated prices
    public static ArrayList<PaymentMethod> filterPaymentMethods(ArrayList<PaymentMethod> systemMethods, boolean a2sEstimated, boolean manual) {
        ArrayList<PaymentMethod> output = new ArrayList<>();
        InputStream inputStream = null;
        try {
            // Reads the whole raw JSON file into a string in 4096-char chunks before parsing,
            // because JSONTokener needs the full text.
            inputStream = sSharedInstance.getResources().openRawResource(R.raw.payment_methods);
            JSONObject root = null;
            char[] buffer = new char[0x1000];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
                out.append(buffer, 0, read);
            }
            String json = out.toString();
            Log.d("JSON", json);
            JSONTokener tokener = new JSONTokener(json);
            // The root must be a JSON object keyed by method tag; any other shape throws
            // ClassCastException, which ends the loop with the partial result.
            root = (JSONObject) tokener.nextValue();
            String name;
            JSONObject method;
            // The output follows the key order from names(), not the order of systemMethods.
            for (int i = 0; i < root.names().length(); i++) {
                name = root.names().getString(i);
                method = root.getJSONObject(name);
                boolean allow = method.optInt("allow_estimated") == 1;
                // Whichever branch runs, an entry is added only when a2sEstimated is true or
                // allow_estimated is 1; for example, with a2sEstimated false, an entry with
                // allow_estimated 0 is skipped.
                if (a2sEstimated || !allow) {
                    if (!a2sEstimated && !allow) {
                        continue;
                    }
                    // Takes only the first system method whose tag equals the key, and mutates
                    // that caller-owned object; optLong turns a missing cost or percentage into 0.
                    for (PaymentMethod pm : systemMethods) {
                        if (name.equals(pm.getTag())) {
                            pm.setTransactionCosts(method.optLong("transaction_costs"));
                            pm.setTransactionPercentage(method.optLong("transaction_percentage"));
                            output.add(pm);
                            break;
                        }
                    }

                } else {
                    for (PaymentMethod pm : systemMethods) {
                        if (name.equals(pm.getTag())) {
                            pm.setTransactionCosts(method.optLong("transaction_costs"));
                            pm.setTransactionPercentage(method.optLong("transaction_percentage"));
                            output.add(pm);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // the methods collected so far are returned
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    /**
     * Returns the cached list when it is usable; otherwise it starts a fetch and returns null, and
     * the caller must read the result later through the callback or a further call.
     */
    public static ArrayList<PaymentData> getAllPaymentData(Callback callback, boolean refresh) {

        if (mAllPaymentData == null || refresh) {
            Backend.getDefault().get("paymentData", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // peekBody leaves the response body unread, so the callback receives a
                    // response it can still read itself.
                    String json = response.peekBody(Long.MAX_VALUE).string();
                    Type listType = new TypeToken<ArrayList<PaymentData>>() {
                    }.getType();
                    ArrayList<PaymentData> paymentDatas = Utils.fromJson(json, listType);
                    // Remove unsupported cards
                    for (int i = paymentDatas.size() - 1; i >= 0; i--) {
                        if (!Application.checkPaymentData(paymentDatas.get(i).getPaymentMethodId())) {
                            paymentDatas.remove(i);
                        }
                    }
                    // The cache is replaced before the callback runs, so the callback can read the
                    // filtered list through getAllPaymentData or getPaymentData.
                    mAllPaymentData = paymentDatas;
                    callback.onResponse(call, response);
                }
            });
            return null;
        }
        return mAllPaymentData;
    }

    /**
     * Builds the bank list from a bundled JSON array of objects holding issuer_id and issuer_name;
     * with refresh true it clears and refills the same list instance.
     */
    public static ArrayList<HashMap<String, String>> getBanks(boolean refresh) {

        if (mBanks == null || refresh) {
            if (mBanks == null) {
                mBanks = new ArrayList<>();
            } else {
                mBanks.clear();
            }


            InputStream inputStream = null;
            try {
                inputStream = sSharedInstance.getResources().openRawResource(R.raw.banks);

                JSONArray arrayBanks = null;
                char[] buffer = new char[0x1000];
                StringBuilder out = new StringBuilder();
                Reader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                int read;
                while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
                    out.append(buffer, 0, read);
                }
                String json = out.toString();
                Log.d("JSON", json);
                JSONTokener tokener = new JSONTokener(json);
                // Any parse error or missing key reaches the catch, which makes this call return
                // null; mBanks keeps the entries added before the error, and the next non-refresh
                // call returns them.
                arrayBanks = (JSONArray) tokener.nextValue();

                for (int i = 0; i < arrayBanks.length(); i++) {
                    JSONObject jsonBank = arrayBanks.getJSONObject(i);
                    HashMap<String, String> bank = new HashMap<>();
                    bank.put("issuer_id", jsonBank.getString("issuer_id"));
                    bank.put("issuer_name", jsonBank.getString("issuer_name"));
                    mBanks.add(bank);
                }
                return mBanks;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        return mBanks;
    }

    /**
     * Linear search of the cache by id; returns null when the cache is unset or nothing matches.
     */
    public static PaymentData getPaymentData(String paymentDataId) {
        if (mAllPaymentData != null) {
            for (PaymentData pm : mAllPaymentData) {
                if (pm.getId().equals(paymentDataId)) {
                    return pm;
                }
            }
        }

        return null;
    }

    /**
     * Fetches methods only once per process, because there is no refresh flag; a null callback is
     * allowed, for example to prefetch.
     */
    public static ArrayList<PaymentMethod> getPaymentMethods(final Callback callback) {
        if (mAllPaymentMethods == null) {
            Backend.getDefault().get("paymentMethods", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(call, e);
                    }

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.peekBody(Long.MAX_VALUE).string();
                    Type listType = new TypeToken<ArrayList<PaymentMethod>>() {
                    }.getType();
                    mAllPaymentMethods = Utils.fromJson(json, listType);
                    if (callback != null) {
                        callback.onResponse(call, response);
                    }

                }
            });
            return null;
        }
        return mAllPaymentMethods;
    }

    /**
     * Preference values are stored under the text of the string resource id, so renaming that
     * resource text orphans the stored value.
     */
    public static boolean getPrefBool(int id, boolean defaultValue) {
        if (sharedPref == null) {
            sharedPref = sSharedInstance.getSharedPreferences(sSharedInstance.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        return sharedPref.getBoolean(sSharedInstance.getString(id), defaultValue);
    }

    public static String getPrefString(int id, String defaultValue) {
        if (sharedPref == null) {
            sharedPref = sSharedInstance.getSharedPreferences(sSharedInstance.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        return sharedPref.getString(sSharedInstance.getString(id), defaultValue);
    }


    /**
     * One token is created lazily and reused for the rest of the process, so every autocomplete
     * request shares the same session.
     */
    public static AutocompleteSessionToken getSessionToken() {
        if(mSessionToken == null)
        {
            mSessionToken = AutocompleteSessionToken.newInstance();
        }
        return mSessionToken;
    }

    public static Application getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * On failure the exception is only printed, and snappyDB keeps its previous value, which is
     * null at first launch.
     */
    public static void openSnappy(Context context) {
        try {
            snappyDB = DBFactory.open(context, "persistence");
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

    }

    public static void removePref(int id) {
        if (sharedPref == null) {
            sharedPref = sSharedInstance.getSharedPreferences(sSharedInstance.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        // commit writes synchronously on the calling thread, so the change is on disk when this
        // returns.
        sharedPref.edit().remove(sSharedInstance.getString(id)).commit();
    }

    public static void setPrefBoolean(int id, boolean value) {
        if (sharedPref == null) {
            sharedPref = sSharedInstance.getSharedPreferences(sSharedInstance.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().putBoolean(sSharedInstance.getString(id), value).commit();
    }

    public static void setPrefString(int id, String value) {
        if (sharedPref == null) {
            sharedPref = sSharedInstance.getSharedPreferences(sSharedInstance.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().putString(sSharedInstance.getString(id), value).commit();
    }

    /**
     * Needs mAllPaymentData to be loaded, since a null list throws NullPointerException; it
     * removes only the first match by id and leaves the stored default payment untouched.
     */
    public void deletePaymentData(PaymentData data) {
        for (int i = mAllPaymentData.size() - 1; i >= 0; i--) {
            if (mAllPaymentData.get(i).getId().equals(data.getId())) {
                mAllPaymentData.remove(i);
                break;
            }
        }
    }

    public PaymentMethod getCouponPaymentMethod() {
        return null;
    }

    /**
     * Maps a payment method id to its tag via the fetched methods; returns null before they are
     * fetched or when no id matches.
     */
    public String getPaymentMethodTag(String id) {
        if (mAllPaymentMethods != null) {
            for (PaymentMethod pm : mAllPaymentMethods) {
                if (pm.getId().equals(id)) {
                    return pm.getTag();
                }
            }
        }
        return null;
    }

    public PlacesClient getPlacesClient(){
        if(mPlacesClient == null){
            // Places is initialized once, with the API key taken from resources, on the first
            // request, and the client is then cached for the process.
            Places.initialize(this, getString(R.string.google_maps_api_key));
            mPlacesClient = Places.createClient(getSharedInstance().getApplicationContext());
        }
        return mPlacesClient;
    }

    /**
     * Lowercases the tag and, for mipmaps, applies the card aliases; for example, tag
     * "ADY_CARD_MC" with type "mipmap" looks up "ady_card_mastercard".
     */
    public int getResId(String tag, String type) {
        try {
            String resourceName = tag != null ? tag.toLowerCase() : null;
            if ("mipmap".equals(type)) {
                resourceName = checkName(resourceName);
            }
            // getIdentifier returns 0 rather than throwing when no resource matches, so callers
            // must handle 0 themselves; the fallbacks below cover only thrown exceptions.
            return getResources().getIdentifier(resourceName, type, getPackageName());
        } catch (Exception exception) {
            exception.printStackTrace();
            if ("drawable".equalsIgnoreCase(type)) {
                Log.d("APPLICATION", "getResId: default car");
                return R.drawable.car;
            } else if ("string".equalsIgnoreCase(type)) {
                Log.d("APPLICATION", "getResId: default error title");
                return R.string.error_title;
            } else if ("mipmap".equalsIgnoreCase(type)) {
                Log.d("APPLICATION", "getResId: default creditcard");
                return R.drawable.creditcard;
            }
            // For other types the exception is rethrown; only unchecked exceptions can reach here.
            throw exception;
        }
    }

    /**
     * Looks the id up in lowercase, first in the translation for the device language, then in the
     * "default" translation, and otherwise returns the id in uppercase; for example, "Cancel" with
     * no match gives "CANCEL", and a null id gives null.
     */
    public String getString(String id) {
        String locale = Locale.getDefault().getLanguage();
        Translation localTranslation = ManagerTranslations.getInstance().getTranslation(locale);
        Translation defaultTranslation = ManagerTranslations.getInstance().getTranslation("default");
        String text = id;
        if (id != null) {
            if (localTranslation != null && localTranslation.contains(id.toLowerCase())) {
                text = localTranslation.get(id.toLowerCase());
            } else if (defaultTranslation != null && defaultTranslation.contains(id.toLowerCase())) {
                text = defaultTranslation.get(id.toLowerCase());
            } else {
                text = id.toUpperCase();
            }
        }
        return text;
    }

    public void initFirebaseAnalytics() {
        if (sFirebaseAnalytics == null) {
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(Application.this);
        }
    }

    @Override
    public void onCreate() {
        // Set before anything else because openSnappy, getString and every static preference
        // helper depend on the shared instance.
        sSharedInstance = this;
        // Forces payment methods to be fetched again on a fresh process start.
        mAllPaymentMethods = null;
        openSnappy(getBaseContext());
        initFirebaseAnalytics();

        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
                switch (renderer) {
                    case LATEST:
                        Log.d("MapsDemo", "The latest version of the renderer is used.");
                        break;
                    case LEGACY:
                        Log.d("MapsDemo", "The legacy version of the renderer is used.");
                        break;
                }
            }
        });
        JodaTimeAndroid.init(getApplicationContext());

        String stripePublishKey = getString(R.string.stripe_live_key);
        Stetho.initializeWithDefaults(this);
        // connectivity changes reach NetworkChangedReceiver only through a run-time registration (API 24+)
        registerReceiver(new NetworkChangedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Stripe is configured only when the key resource is not empty according to Utils.isNull,
        // so without a key Stripe payments stay unconfigured.
        if (!Utils.isNull(stripePublishKey)) {
            PaymentConfiguration.init(getApplicationContext(), stripePublishKey);
        }

        super.onCreate();
    }
}
