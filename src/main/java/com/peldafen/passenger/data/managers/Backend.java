/*
 * Sends JSON requests to the dispatch REST API through OkHttp and reports each result to a
 * caller's Callback. The public get, post, patch and delete overloads build a URL from mApiUrl
 * plus path segments and optional query pairs. They turn a Model, JsonObject or JsonArray into a
 * request body through getBody and pass everything to connectCall. connectCall adds the company,
 * key and optional access-token headers, then enqueues the call on the one shared client. It also
 * turns non-2xx replies into onFailure calls. Callers normally reach it through getDefault, which
 * returns one static instance.
 */
package com.peldafen.passenger.data.managers;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snappydb.DB;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class Backend {

    /**
     * Log tag for the getBody body dumps and encoding errors.
     */
    private static final String TAG = "BACKEND";

    private DB db;

    // api keys
    private final String apiKey;
    /**
     * Sent as X-Company-Id on every request, next to apiKey as X-Api-Key.
     */
    private final String companyId;

    // api host
    private String mApiUrl;

    /**
     * Writes NaN and Infinity as JSON literals instead of throwing, so Model bodies holding such
     * doubles still serialize.
     */
    private Gson mGson;

    /**
     * One client for all calls: createClient builds it once and hands back this same object
     * afterwards.
     */
    private OkHttpClient mClient;

    /**
     * Shared instance returned by getDefault, which OrderManager uses for all its calls. The
     * constructor is package-private, so code outside this package must come through here.
     */
    static Backend DEFAULT = new Backend(
            "YOUR_API_KEY",
            "YOUR_COMPANY_ID");

    private int mBindCount = 0;

    private OrderManager mOrderManager;
    private UserManager mUserManager;
    private CompanyManager mCompanyManager;
    private DriverManager mDriverManager;
    private VehicleManager mVehicleManager;
    private PaymentManager mPaymentManager;
    private CouponManager mCouponManager;
    private ETAManager mEtaManager;


    /**
     * @param apiKey API Key
     */
    Backend(String apiKey, String companyId) {

        // Credentials are fixed here. The base URL is read from the backend.url system property
        // once, so setting that property later has no effect on this instance; without it the
        // public v3 endpoint is used.
        this.apiKey = apiKey;
        this.companyId = companyId;
        mApiUrl = System.getProperty("backend.url", "https://passengerapp.dispatchapi.io/v3/api");

        mGson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

        // mClient is still null at this point, so createClient takes its build branch.
        mClient = createClient();

    }

    /**
     * @return OkHttpClient
     */
    public OkHttpClient createClient() {

        // When a client already exists it is returned unchanged, so only the constructor's call
        // ever builds one and all requests share its connection pool.
        OkHttpClient httpClient = mClient;
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // HEADERS level logs request and response lines and headers, not bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            // keep credentials out of the header log
            logging.redactHeader("X-Api-Key");
            logging.redactHeader("X-Access-Token");
            builder.addInterceptor(logging);
            // A connection failure goes straight to onFailure instead of being retried by OkHttp.
            builder.retryOnConnectionFailure(false);
            // Connect and read each give up after 30 seconds; the write timeout keeps OkHttp's
            // default.
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            httpClient = builder.build();
        }

        return httpClient;
    }

    /**
     * @param query    Query
     * @param jsonData Json data
     * @param callback Callback
     * @param method   HTTP Method
     */
    private void connectCall(HttpUrl query, RequestBody jsonData, final Callback callback, String method) {

        // The builder defaults to GET. A method string matching none of the branches below, such
        // as lower-case "post", therefore sends a GET and drops jsonData.
        Request.Builder requestBuilder = new Request.Builder()
                .url(query);

        // add method
        if (method.equals("GET")) {
            requestBuilder = requestBuilder.get();
        } else if (method.equals("POST")) {
            requestBuilder = requestBuilder.post(jsonData);
        } else if (method.equals("PUT")) {
            requestBuilder = requestBuilder.put(jsonData);
        } else if (method.equals("PATCH")) {
            requestBuilder = requestBuilder.patch(jsonData);
        } else if (method.equals("DELETE")) {
            requestBuilder = requestBuilder.delete();
        }

        // Company id and API key go on every request. The access token is added only once one is
        // stored in preferences.
        requestBuilder.addHeader("X-Company-Id", this.companyId);
        requestBuilder.addHeader("X-Api-Key", this.apiKey);

        if (Application.getPrefString(R.string.property_access_token, null) != null)
            requestBuilder.addHeader("X-Access-Token", Application.getPrefString(R.string.property_access_token, null));

        // Asks the server to close the socket after each reply, so connections are not reused
        // between calls.
        requestBuilder.addHeader("Connection", "close");
        // header replaces any existing User-Agent, unlike addHeader, and sends the app's package
        // name.
        requestBuilder.header("User-Agent", Application.getSharedInstance().getPackageName());

        Request request = requestBuilder.build();

        // enqueue runs the call asynchronously. Both methods below run on an OkHttp worker thread,
        // not the Android main thread.
        mClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {

                String msg = e.getMessage();
                APIError apiError = Utils.fromJson(call.request().toString(), msg, APIError.class);

                Bundle params = new Bundle();
                params.putString("type", "error");

                if (apiError != null) {
                    params.putString("title", apiError.getCode());
                }
                params.putString("message", msg);

                // A DNS failure, as seen with no network, is replaced by the localized
                // cant_connect_to_server message. Any other IOException reaches the caller
                // unchanged.
                if (msg != null && msg.toLowerCase().contains("unable to resolve host")) {//offline

                    callback.onFailure(call, new IOException(Application.getSharedInstance().getString("cant_connect_to_server")));

                } else {

                    callback.onFailure(call, e);

                }
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                // 2xx replies reach the caller untouched with the body still unread, so the caller
                // reads it. Both branches here do the same.
                if (response.isSuccessful()) {
                    if (response.message().toLowerCase().contains("unable to resolve host")) {//offline

                        callback.onResponse(call, response);

                    } else {

                        callback.onResponse(call, response);
                    }
                } else {

                    // Any other status, e.g. 404 or 500, becomes onFailure. The body is consumed
                    // here, so the caller only gets the message.
                    String responseBody = response.body().string();
                    JsonObject errorObject = Utils.fromJson(responseBody, JsonObject.class);
                    // A body {"error":"Not found"} gives the message "\"Not found\"", because
                    // toString on the JSON element keeps the quotes. Any other body, including
                    // non-JSON text, becomes the message as it is.
                    if (errorObject != null && errorObject.has("error")) {
                        callback.onFailure(call, new IOException(errorObject.get("error").toString()));
                    } else {
                        callback.onFailure(call, new IOException(responseBody));
                    }
                }
            }
        });
    }

    /**
     * @param model Json data
     * @return RequestBody Json
     */
    private RequestBody getBody(Model model) {

        // Serializes with mGson and wraps the text as UTF-8 JSON. If building the body throws, the
        // error is logged and null is returned.
        RequestBody body = null;
        String jsonString = mGson.toJson(model);

        Log.e(TAG, "getBody:\n" + jsonString);

        try {
            body = RequestBody.create(jsonString, MediaType.parse("application/json; charset=utf-8"));
        } catch (Throwable t) {
            Log.e(TAG, "Couldn't encode JSON params", t);
        }

        return body;
    }

    /**
     * @param json Json data
     * @return RequestBody Json
     */
    private RequestBody getBody(JsonObject json) {
        // toString yields compact JSON text. Otherwise this works like the Model overload,
        // returning null on failure.
        RequestBody body = null;
        String jsonString = json.toString();

        Log.e(TAG, "getBody:\n" + jsonString);

        try {
            body = RequestBody.create(jsonString, MediaType.parse("application/json; charset=utf-8"));
        } catch (Throwable t) {
            Log.e(TAG, "Couldn't encode JSON params", t);
        }

        return body;
    }

    /**
     * @param array Json data
     * @return RequestBody Json
     */
    private RequestBody getBody(JsonArray array) {
        RequestBody body = null;
        // String.valueOf turns a null array into the body text null instead of throwing.
        String jsonString = String.valueOf(array);

        Log.e(TAG, "getBody:\n" + jsonString);

        try {
            body = RequestBody.create(jsonString, MediaType.parse("application/json; charset=utf-8"));
        } catch (Throwable t) {
            Log.e(TAG, "Couldn't encode JSON params", t);
        }

        return body;
    }

    /**
     * @return Backend
     */
    public static Backend getDefault() {
        return DEFAULT;
    }

    /**
     * @param callback   Callback
     * @param collection Collection
     */
    public void get(String collection, Callback callback) {
        // String.format inserts segments without escaping: "orders" gives .../v3/api/orders, and a
        // slash inside a segment adds an extra path level.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s", mApiUrl, collection));
        connectCall(url, null, callback, "GET");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param callback   Callback
     */
    public void get(String collection, String id, Callback callback) {
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));
        connectCall(url, null, callback, "GET");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param query      Query
     * @param callback   Callback
     */
    public void get(String collection, String id, String query, Callback callback) {
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s/%s", mApiUrl, collection, id, query));
        connectCall(url, null, callback, "GET");
    }

    /**
     * @param collection Collection
     * @param params     Params key
     * @param args       Params Arguments
     * @param callback   Callback
     */
    public void get(String collection, ArrayList<String> params, ArrayList<String> args, Callback callback) {

        // params and args are paired by index, so params [status] with args [draft] adds
        // ?status=draft. args needs at least params.size() entries, and extra ones are ignored.
        // addQueryParameter percent-encodes names and values.
        HttpUrl.Builder urlBuild = HttpUrl.parse(String.format("%s/%s", mApiUrl, collection)).newBuilder();

        for (int i = 0; i < params.size(); i++) {

            urlBuild.addQueryParameter(params.get(i), args.get(i));

        }

        connectCall(urlBuild.build(), null, callback, "GET");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param params     Params key
     * @param args       Params Arguments
     * @param callback   Callback
     */
    public void get(String collection, String id, ArrayList<String> params, ArrayList<String> args, Callback callback) {

        // Same index pairing of params and args as above, under collection/id.
        HttpUrl.Builder urlBuild = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id)).newBuilder();

        for (int i = 0; i < params.size(); i++) {

            urlBuild.addQueryParameter(params.get(i), args.get(i));

        }

        connectCall(urlBuild.build(), null, callback, "GET");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param query      Query
     * @param params     Params key
     * @param args       Params Arguments
     * @param callback   Callback
     */
    public void get(String collection, String id, String query, ArrayList<String> params, ArrayList<String> args, Callback callback) {

        // Same pairing, under the four-segment collection/id/query path.
        HttpUrl.Builder urlBuild = HttpUrl.parse(String.format("%s/%s/%s/%s", mApiUrl, collection, id, query)).newBuilder();

        for (int i = 0; i < params.size(); i++) {

            urlBuild.addQueryParameter(params.get(i), args.get(i));

        }

        connectCall(urlBuild.build(), null, callback, "GET");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param callback   Callback
     */
    public void post(String collection, String id, Callback callback) {

        // A POST needs a body, so an empty object {} is sent.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));
        JsonObject json = new JsonObject();
        RequestBody body = getBody(json);

        connectCall(url, body, callback, "POST");
    }

    /**
     * @param collection Collection
     * @param body       Json Body
     * @param callback   Callback
     */
    public void post(String collection, Model body, Callback callback) {

        // This URL ends with a slash, e.g. .../v3/api/orders/, unlike the overloads taking an id.
        // OrderManager creates orders and rides through it.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/", mApiUrl, collection));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param body       Json body
     * @param callback   Callback
     */
    public void post(String collection, Model body, String id, Callback callback) {

        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param params     Params key
     * @param args       Params Arguments
     * @param callback   Callback
     */
    public void post(String collection, Model body, String id, ArrayList<String> params, ArrayList<String> args, Callback callback) {
        // The body goes in the request, and params paired with args go in the query string.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        HttpUrl.Builder urlBuild = url.newBuilder();

        for (int i = 0; i < params.size(); i++) {
            urlBuild.addQueryParameter(params.get(i), args.get(i));
        }

        connectCall(urlBuild.build(), getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param query      Query parameter name
     * @param value      Query parameter value
     * @param callback   Callback
     */
    public void post(String collection, Model body, String id, String query, String value, Callback callback) {

        // Adds exactly one query pair, so query "a" with value "b" gives collection/id?a=b.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));
        HttpUrl.Builder urlBuild = url.newBuilder();
        urlBuild.addQueryParameter(query, value);

        connectCall(urlBuild.build(), getBody(body), callback, "POST");
    }

    /**
     * @param collection   Collection
     * @param id           Id
     * @param subcollecion subcollection
     * @param body         Json body
     * @param callback     Callback
     */
    public void post(String collection, Model body, String id, String subcollecion, Callback callback) {

        // Four-segment path, e.g. orders/12/rides for collection orders, id 12 and subcollecion
        // rides.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s/%s", mApiUrl, collection, id, subcollecion));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection, id and subCollection
     * @param body        Json body
     * @param callback    Callback
     */
    public void post(String collection, JsonObject body, String id, String subcollecion, Callback callback) {

        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s/%s", mApiUrl, collection, id, subcollecion));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param body       Json body
     * @param callback   Callback
     */
    public void post(String collection, JsonObject body, Callback callback) {

        // Trailing slash as in the Model overload.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/", mApiUrl, collection));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param body       Json body
     * @param id         Id
     * @param callback   Callback
     */
    public void post(String collection, JsonObject body, String id, Callback callback) {

        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param callback   Callback
     */
    public void post(String collection, JsonArray body, String id, Callback callback) {

        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        connectCall(url, getBody(body), callback, "POST");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param callback   Callback
     */
    public void patch(String collection, JsonObject body, String id, Callback callback) {

        // Partial update: the JSON body goes to collection/id with PATCH.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        connectCall(url, getBody(body), callback, "PATCH");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param callback   Callback
     */
    public void patch(String collection, Model body, String id, Callback callback) {

        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        connectCall(url, getBody(body), callback, "PATCH");
    }

    /**
     * @param collection   Collection
     * @param id           Id
     * @param subcollecion subcollection
     * @param callback     Callback
     */
    public void patch(String collection, Model body, String id, String subcollecion, Callback callback) {

        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s/%s", mApiUrl, collection, id, subcollecion));

        connectCall(url, getBody(body), callback, "PATCH");
    }

    /**
     * @param collection Collection
     * @param id         Id
     * @param callback   Callback
     */
    public void delete(String collection, String id, Callback callback) {

        // DELETE carries no body.
        HttpUrl url = HttpUrl.parse(String.format("%s/%s/%s", mApiUrl, collection, id));

        connectCall(url, null, callback, "DELETE");
    }

    public UserManager getUserManager() {

        // Created on first request and reused for this Backend afterwards.
        if (mUserManager == null) {
            mUserManager = new UserManager();
        }
        return mUserManager;
    }

    public OrderManager getOrderManager() {

        // Created lazily per Backend, and a different object from the one
        // OrderManager.getInstance() returns.
        if (mOrderManager == null) {
            mOrderManager = new OrderManager();
        }
        return mOrderManager;
    }

}
