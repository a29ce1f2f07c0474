/*
 * Stand-in for the app's REST backend (https://passengerapp.dispatchapi.io/v3/api, reached through
 * data/managers/Backend) and for the Directions-style route service that data.GetDirection asks for.
 * A small working replacement: a JDK HttpServer with Gson that keeps its data in memory and does the work
 * behind every call the app makes (see Api for the resources, Geo for the route and price maths, Texts for
 * the translations). Base path /v3/api; the route is at /directions/json.
 *
 * Seeded at start: company YOUR_COMPANY_ID ("Peldafen Taxi", phone 020-555-0123); the demo user
 * demo@peldafen.example / demo1234 (phone +31612345678, verified); the payment methods (tags cash_in_cab,
 * creditcard_in_cab, debitcard_in_cab, on_account, on_account_free, adyen_ideal_direct, stripe_direct,
 * stripe_ideal, moneta (card with 3-D Secure), sign2pay, adyen_paypal); vehicle types taxi (metered), taxi_xl (fixed price,
 * 60 minutes ahead), bike_taxi (fixed price, up to 5 km); six vehicles with drivers around Amsterdam and
 * Rotterdam; four POIs; coupons WELCOME10 (10 %, once per customer) and FIVEOFF (5 EUR, three times); one
 * promotion; debtor codes PELDA01 (accepted) and WAIT01 (pending).
 *
 * There is no SMS gateway: smsCode(phoneNumber) hands out the last code sent (main() prints it).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** one call the server received */
    public static final class Request {
        public final String method;
        /** path below /v3/api without the leading slash ("users/login"), or below / for the route ("directions/json") */
        public final String path;
        public final String query;
        public final String body;
        public final String token;
        public final long time = System.currentTimeMillis();

        Request(String method, String path, String query, String body, String token) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final String BASE = "/v3/api";
    private static BackendServer shared;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Api api = new Api();
    private final List<Request> log = new ArrayList<>();
    private final List<String[]> faults = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        synchronized (api) {
            api.baseUrl = url();
            api.seed();
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** starts a server on the port (0 = a free port) */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in on port " + port, e);
        }
    }

    /** the server of this JVM, started once on the port of -Dbackend.url (else a free port) */
    public static synchronized BackendServer ensureStarted() {
        if (shared == null) {
            String url = System.getProperty("backend.url");
            int port = url == null ? 0 : Math.max(0, URI.create(url).getPort());
            try {
                shared = start(port);
            } catch (IllegalStateException busy) {
                // another Robolectric sandbox of this JVM (e.g. a test with another @GraphicsMode) holds the port
                // with its own copy of this class: this sandbox gets its own server, and the settings point at it
                shared = start(0);
                url = null;
                System.clearProperty("directions.url");
            }
            if (url == null) System.setProperty("backend.url", shared.url());
            if (System.getProperty("directions.url") == null)
                System.setProperty("directions.url", "http://127.0.0.1:" + shared.port() + "/directions/json");
        }
        return shared;
    }

    /** same as ensureStarted() */
    public static BackendServer instance() {
        return ensureStarted();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:&lt;port&gt;/v3/api */
    public String url() {
        return "http://127.0.0.1:" + port() + BASE;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        synchronized (BackendServer.class) {
            if (shared == this) shared = null;
        }
    }

    /** back to the seeded data (users, orders, rides... and the request log are dropped) */
    public void reset() {
        synchronized (api) {
            api.seed();
            log.clear();
            faults.clear();
        }
    }

    public static void main(String[] args) {
        int port = 8080;
        if (args.length > 0) port = Integer.parseInt(args[0]);
        else if (System.getProperty("backend.url") != null) port = URI.create(System.getProperty("backend.url")).getPort();
        BackendServer s = start(port);
        System.out.println("backend stand-in at " + s.url() + " (route at http://127.0.0.1:" + s.port() + "/directions/json)");
        System.out.println("demo user: demo@peldafen.example / demo1234");
    }

    // ---------------------------------------------------------------- test helpers

    /** the last SMS code sent to the number (null if none) */
    public String smsCode(String phoneNumber) {
        synchronized (api) {
            return api.lastSms.get(Api.phone(phoneNumber));
        }
    }

    /** adds a user (type "password"); returns the stored user (live object, password not included) */
    public JsonObject addUser(String email, String password, String phoneNumber, boolean phoneVerified, boolean blocked) {
        synchronized (api) {
            JsonObject u = new JsonObject();
            u.addProperty("email", email);
            u.addProperty("fname", email == null ? "Test" : email.replaceAll("@.*", ""));
            u.addProperty("lname", "User");
            if (phoneNumber != null) u.addProperty("phoneNumber", Api.phone(phoneNumber));
            u.addProperty("phoneVerified", phoneVerified);
            u.addProperty("blocked", blocked);
            u.addProperty("type", "password");
            return api.storeUser(u, password, Api.COMPANY_ID);
        }
    }

    /** a valid access token for the user, as a login would give */
    public String issueToken(String userId) {
        synchronized (api) {
            return api.issueToken(userId);
        }
    }

    /** the user with this e-mail address (live object) or null */
    public JsonObject userByEmail(String email) {
        synchronized (api) {
            return api.userBy("email", email);
        }
    }

    /** numbers that register, phone login and PATCH refuse with "Blocked phonenumber" */
    public void blockPhoneNumber(String phoneNumber) {
        synchronized (api) {
            api.blockedPhones.add(Api.phone(phoneNumber));
        }
    }

    /**
     * adds a coupon; the returned live object takes further optional fields: maxDiscount (cents string), startDate,
     * endDate (checked against the ride's requestedDate), expiresAt (against now), usageLimit, customerUsageLimit
     * (default 1), validated (false = not validated), balance
     */
    public JsonObject addCoupon(String code, String discountType, long amount) {
        synchronized (api) {
            return api.coupon(code, discountType, amount);
        }
    }

    public JsonObject addPromotion(String title, String text, String couponCode) {
        synchronized (api) {
            return api.promotion(title, text, couponCode);
        }
    }

    /** a debtor code for on-account payment; accepted = usable at once, else pending */
    public void addDebtor(String code, String name, boolean accepted) {
        synchronized (api) {
            api.debtor(code, name, accepted);
        }
    }

    /** adds a payment method; returns the live object */
    public JsonObject addPaymentMethod(String id, String tag, String label, String library) {
        synchronized (api) {
            return api.method(id, tag, label, library);
        }
    }

    /** the payment methods as GET paymentMethods lists them (live map by id: remove entries to hide them) */
    public Map<String, JsonObject> paymentMethods() {
        return api.col("paymentMethods");
    }

    /**
     * adds payment data for a user; data e.g. {"card":{"brand":"visa","last4":"1111","holderName":..,
     * "expiryMonth":"12","expiryYear":"30"},"label":..} (cards get 3-D Secure unless card.threeDSecure=false),
     * {"bank":{"bankName":..,"iban":..,"holderName":..},"label":..}, {"debtor":{"code":..,"name":..},"status":"accepted"}
     */
    public JsonObject addPaymentData(String userId, String paymentMethodId, JsonObject data) {
        synchronized (api) {
            return api.addPaymentData(userId, paymentMethodId, data);
        }
    }

    /** adds an online vehicle (type "taxi", "van" or "bike") with a driver */
    public JsonObject addVehicle(String type, double latitude, double longitude) {
        synchronized (api) {
            return api.vehicle(type, "Test", "Car", "TT-" + api.col("vehicles").size() + "-ST", "4", latitude, longitude,
                    "Test", "Driver", "+31600000000");
        }
    }

    /** takes every vehicle off line (eta answers NO_CARS_ONLINE) */
    public void clearVehicles() {
        synchronized (api) {
            api.col("vehicles").clear();
            api.col("drivers").clear();
        }
    }

    /** time between two ride statuses (default 20 s) */
    public void setStepMillis(long millis) {
        synchronized (api) {
            api.stepMillis = millis;
        }
    }

    /** moves a dispatched ride on to its next status now (requested -> accepted -> active -> started -> completed) */
    public void advanceRide(String rideId) {
        synchronized (api) {
            api.advance(rideId);
        }
    }

    public void setRideStatus(String rideId, String status) {
        synchronized (api) {
            api.setStatus(rideId, status);
        }
    }

    /** the PaRes the issuer's 3-D Secure page gives for this MD (what authorize3d accepts) */
    public String threeDSecurePaRes(String md) {
        return Api.paRes(md);
    }

    /**
     * what a payment provider's callback would do: success -> status "completed" and adyenCallback
     * {eventCode:"AUTHORISATION", success:"true"}; failure -> "refused" with success "false"
     */
    public void completePayment(String paymentId, boolean success) {
        synchronized (api) {
            JsonObject p = api.col("payments").get(paymentId);
            if (p == null) throw new IllegalArgumentException("unknown payment " + paymentId);
            p.addProperty("status", success ? "completed" : "refused");
            JsonObject cb = new JsonObject();
            cb.addProperty("eventCode", "AUTHORISATION");
            cb.addProperty("success", String.valueOf(success));
            p.add("adyenCallback", cb);
        }
    }

    /** a stored object (live): collections users, orders, rides, payments, paymentData, paymentMethods, coupons, ... */
    public JsonObject get(String collection, String id) {
        synchronized (api) {
            return api.col(collection).get(id);
        }
    }

    public List<JsonObject> all(String collection) {
        synchronized (api) {
            return new ArrayList<>(api.col(collection).values());
        }
    }

    // ---------------------------------------------------------------- request log

    public List<Request> requests() {
        synchronized (api) {
            return new ArrayList<>(log);
        }
    }

    /** the last request with this method whose path starts with the prefix ("rides/", "users/login"), or null */
    public Request lastRequest(String method, String pathPrefix) {
        String prefix = pathPrefix.startsWith("/") ? pathPrefix.substring(1) : pathPrefix;
        synchronized (api) {
            for (int i = log.size() - 1; i >= 0; i--) {
                Request r = log.get(i);
                if (r.method.equalsIgnoreCase(method) && r.path.startsWith(prefix)) return r;
            }
        }
        return null;
    }

    /** the JSON body of lastRequest(method, pathPrefix), or null */
    public JsonElement lastBody(String method, String pathPrefix) {
        Request r = lastRequest(method, pathPrefix);
        if (r == null || r.body.isEmpty()) return null;
        try {
            return JsonParser.parseString(r.body);
        } catch (Exception e) {
            return null;
        }
    }

    /** the next request with this method whose path starts with the prefix fails with this HTTP status and an error
     *  body; status 0 closes the connection before any answer (a network error) for every such request, as OkHttp
     *  tries a failed pooled connection again, until clearFaults() */
    public void failNext(String method, String pathPrefix, int status) {
        synchronized (api) {
            faults.add(new String[]{method.toUpperCase(), pathPrefix.startsWith("/") ? pathPrefix.substring(1) : pathPrefix, String.valueOf(status)});
        }
    }

    public void clearFaults() {
        synchronized (api) {
            faults.clear();
        }
    }

    public void clearRequests() {
        synchronized (api) {
            log.clear();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = new LinkedHashMap<>();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            String token = ex.getRequestHeaders().getFirst("X-Access-Token");
            boolean inApi = path.equals(BASE) || path.startsWith(BASE + "/");
            String rel = inApi ? path.substring(BASE.length()) : path;
            rel = rel.startsWith("/") ? rel.substring(1) : rel;
            Object answer;
            synchronized (api) {
                log.add(new Request(method, rel, rawQuery == null ? null : URLDecoder.decode(rawQuery, StandardCharsets.UTF_8), body, token));
                for (String[] f : faults) {
                    if (!f[0].equals(method) || !rel.startsWith(f[1])) continue;
                    if (f[2].equals("0")) {
                        ex.close();
                        return;
                    }
                    faults.remove(f);
                    throw Api.err(Integer.parseInt(f[2]), "FAILED", "The request failed");
                }
                if (!inApi && rel.equals("directions/json")) {
                    answer = directions(query);
                } else if (!inApi) {
                    throw Api.err(404, "NOT_FOUND", "Unknown path " + path);
                } else {
                    Api.Req r = new Api.Req();
                    r.method = method;
                    r.seg = new ArrayList<>();
                    for (String s : rel.split("/")) if (!s.isEmpty()) r.seg.add(s);
                    r.query = query;
                    r.rawBody = body;
                    r.body = parseBody(body, ex.getRequestHeaders().getFirst("Content-Type"));
                    r.token = token;
                    r.companyId = ex.getRequestHeaders().getFirst("X-Company-Id");
                    answer = api.handle(r);
                }
            }
            if (answer instanceof Api.Raw) {
                type = ((Api.Raw) answer).contentType;
                out = ((Api.Raw) answer).bytes;
            } else {
                out = gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Api.ApiError e) {
            status = e.status;
            out = errorBody(e.status, e.code, e.getMessage(), e.extra);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = errorBody(500, "INTERNAL_ERROR", String.valueOf(e), new JsonObject());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject parseBody(String body, String contentType) {
        if (body.isBlank() || (contentType != null && contentType.contains("form-urlencoded"))) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw Api.err(400, "INVALID_JSON", "The body is not valid JSON");
        }
    }

    private byte[] errorBody(int status, String code, String message, JsonObject extra) {
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", status);
        error.addProperty("name", "Error");
        error.addProperty("code", code);
        error.addProperty("message", message);
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) error.add(e.getKey(), e.getValue());
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return gson.toJson(wrapper).getBytes(StandardCharsets.UTF_8);
    }

    /** GET /directions/json?origin=lat,lng&destination=lat,lng&key=K */
    private JsonObject directions(Map<String, String> query) {
        double[] from = latLng(query.get("origin")), to = latLng(query.get("destination"));
        if (from == null || to == null) {
            JsonObject bad = new JsonObject();
            bad.addProperty("status", "INVALID_REQUEST");
            bad.add("routes", new com.google.gson.JsonArray());
            bad.addProperty("error_message", "origin and destination must be lat,lng");
            return bad;
        }
        return Geo.directions(from[0], from[1], to[0], to[1], 5);
    }

    private static double[] latLng(String v) {
        if (v == null) return null;
        String[] p = v.split(",");
        if (p.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
