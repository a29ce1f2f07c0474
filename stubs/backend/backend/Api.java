/*
 * Part of the stand-in for the app's REST backend (https://passengerapp.dispatchapi.io/v3/api): the resources,
 * kept in memory as JSON objects, and the work behind each call (log-in, orders, rides, pricing, dispatch,
 * payments, coupons...). Fields whose name starts with "_" are the server's own and never leave it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

final class Api {

    static final String COMPANY_ID = "YOUR_COMPANY_ID";
    static final String ON_ACCOUNT_ID = "5e1000000000000000000004";
    static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");
    private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter COMPACT_ZONE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z");
    private static final List<String> FLOW = Arrays.asList("requested", "accepted", "active", "started", "completed");
    private static final List<String> CANCELABLE = Arrays.asList("draft", "requested", "matching", "processing", "accepted", "active");
    /** minutes between now and the first possible pre-booked pickup */
    static final int LEAD_MINUTES = 15;

    /** an error answer: HTTP status + {"error":{statusCode, code, message, ...extra}} */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final JsonObject extra = new JsonObject();

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        ApiError with(String key, String value) {
            extra.addProperty(key, value);
            return this;
        }
    }

    /** a non-JSON answer */
    static final class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** one call as the routes see it */
    static final class Req {
        String method;
        List<String> seg;
        Map<String, String> query;
        JsonObject body;
        String rawBody;
        String token;
        String companyId;
    }

    final Map<String, Map<String, JsonObject>> db = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, JsonObject> smsRequests = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();
    final Set<String> blockedPhones = new HashSet<>();
    final Map<String, JsonObject> debtors = new LinkedHashMap<>();
    long stepMillis = 20000;
    String baseUrl = "";
    private long counter;
    private long foreignSeq = 100000;
    private final Random random = new Random();
    private final String updated = iso(System.currentTimeMillis());

    // ---------------------------------------------------------------- helpers

    Map<String, JsonObject> col(String name) {
        return db.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    String newId() {
        return String.format("%08x%016x", (int) (System.currentTimeMillis() / 1000), ++counter);
    }

    private String randomHex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String iso(long ms) {
        return MILLIS.format(Instant.ofEpochMilli(ms).atZone(ZONE));
    }

    static String isoSeconds(long ms) {
        return SECONDS.format(Instant.ofEpochMilli(ms).atZone(ZONE));
    }

    static Long millis(String s) {
        if (s == null || s.isBlank() || "null".equals(s)) return null;
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(s, COMPACT_ZONE).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return LocalDateTime.parse(s).atZone(ZONE).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        return null;
    }

    /** the first possible pre-booked pickup: now + lead time, rounded up to 5 minutes */
    static long minimalDate() {
        long t = now() + LEAD_MINUTES * 60000L;
        long five = 5 * 60000L;
        return (t + five - 1) / five * five;
    }

    static String s(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Double d(JsonObject o, String k) {
        try {
            String v = s(o, k);
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long l(JsonObject o, String k, long def) {
        Double v = d(o, k);
        return v == null ? def : v.longValue();
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return "true".equalsIgnoreCase(v);
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    /** a copy without the server's own "_" fields */
    static JsonObject pub(JsonObject o) {
        JsonObject c = o.deepCopy();
        for (String k : new ArrayList<>(c.keySet())) if (k.startsWith("_")) c.remove(k);
        return c;
    }

    /** copies the body's fields into the target, except the ignored ones; JSON null removes a field */
    static void merge(JsonObject target, JsonObject body, String... ignored) {
        List<String> skip = Arrays.asList(ignored);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (skip.contains(e.getKey()) || e.getKey().startsWith("_")) continue;
            if (e.getValue().isJsonNull()) target.remove(e.getKey());
            else target.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    static ApiError err(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    static ApiError notFound(String what) {
        return err(404, "MODEL_NOT_FOUND", "Unknown " + what);
    }

    static String phone(String p) {
        return p == null ? null : p.replaceAll("[\\s\\-().]", "");
    }

    // ---------------------------------------------------------------- auth

    JsonObject company(String id) {
        JsonObject c = col("companies").get(id);
        return c != null ? c : col("companies").get(COMPANY_ID);
    }

    ApiError blocked(JsonObject user) {
        String tel = s(company(s(user, "companyId")), "phoneNumber");
        return err(403, "USER_BLOCKED", "This account has been blocked. Please call " + tel + " for more information.");
    }

    JsonObject meOrNull(Req r) {
        String uid = r.token == null ? null : tokens.get(r.token);
        return uid == null ? null : col("users").get(uid);
    }

    JsonObject me(Req r) {
        JsonObject u = meOrNull(r);
        if (u == null) throw err(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        if (b(u, "blocked")) throw blocked(u);
        return u;
    }

    /** a stored object of the caller; someone else's counts as unknown */
    JsonObject owned(String collection, String id, JsonObject me) {
        JsonObject o = col(collection).get(id);
        if (o == null || (o.has("userId") && !me.get("id").getAsString().equals(s(o, "userId"))))
            throw notFound(collection + " " + id);
        return o;
    }

    String issueToken(String userId) {
        String token = randomHex(32);
        tokens.put(token, userId);
        return token;
    }

    JsonObject userBy(String field, String value) {
        if (value == null) return null;
        for (JsonObject u : col("users").values()) {
            String v = s(u, field);
            if (v != null && ("email".equals(field) ? v.equalsIgnoreCase(value) : v.equals(value))) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- routing

    Object handle(Req r) {
        List<String> g = r.seg;
        if (g.isEmpty()) throw err(404, "NOT_FOUND", "No resource given");
        String id = g.size() > 1 ? g.get(1) : null;
        String sub = g.size() > 2 ? g.get(2) : null;
        String m = r.method;
        int n = g.size();
        switch (g.get(0)) {
            case "users":
                if (m.equals("POST") && n == 1) return register(r);
                if (m.equals("POST") && n == 2 && id.equals("login")) return login(r);
                if (m.equals("POST") && n == 2 && id.equals("phoneLogin")) return phoneLogin(r);
                if (m.equals("POST") && n == 2 && id.equals("reset")) return reset(r);
                if (m.equals("POST") && n == 2 && id.equals("logout")) return logout(r);
                if (m.equals("GET") && n == 2) return pub(self(r, id));
                if (m.equals("GET") && n == 3 && sub.equals("company")) return companyOut(company(s(caller(r, id), "companyId")));
                if (m.equals("PATCH") && n == 2) return patchUser(r, self(r, id));
                if (m.equals("POST") && n == 4 && sub.equals("verifyPhone")) return verifyPhone(self(r, id), g.get(3));
                if (m.equals("POST") && n == 3 && sub.equals("ephemeralKey")) return ephemeralKey(self(r, id), r);
                break;
            case "companies":
                if (m.equals("GET") && n == 3 && sub.equals("advertising") && col("companies").containsKey(id))
                    return advertising(col("companies").get(id));
                break;
            case "orders":
                return orders(r, m, n, id, sub);
            case "rides":
                return rides(r, m, n, id, sub);
            case "payments":
                return payments(r, m, n, id, sub);
            case "paymentMethods":
                if (m.equals("GET") && n == 1) return list(col("paymentMethods").values());
                if (m.equals("POST") && n == 3 && id.equals("on_account") && sub.equals("setup")) return onAccountSetup(r);
                break;
            case "paymentData":
                return paymentData(r, m, n, id);
            case "coupon":
                if (m.equals("GET") && n == 1) return checkCoupon(r);
                break;
            case "promotions":
                if (m.equals("GET") && n == 1) return promotions(r);
                if (m.equals("GET") && n == 3 && sub.equals("image") && col("promotions").containsKey(id)) return image(id);
                break;
            case "addresses":
                return addresses(r, m, n, id);
            case "poi":
                if (m.equals("GET") && n == 1) return list(col("poi").values());
                break;
            case "installations":
                return installations(r, m, n, id);
            case "translations":
                if (m.equals("GET") && n == 2) return translations(id);
                break;
            case "ratings":
                return ratings(r, m, n, id);
            case "eta":
                if (m.equals("GET") && n == 1) return etaFrom(r);
                if (m.equals("GET") && n == 2) return etaOfRide(owned("rides", id, me(r)));
                break;
            default:
        }
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " /" + String.join("/", g));
    }

    static JsonArray list(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(pub(o));
        return a;
    }

    // ---------------------------------------------------------------- users

    /** the caller, who may only read and change himself */
    JsonObject self(Req r, String id) {
        JsonObject me = caller(r, id);
        if (b(me, "blocked")) throw blocked(me);
        return me;
    }

    /** the caller named by the path, blocked or not (a blocked user still reads the company it is told to call) */
    JsonObject caller(Req r, String id) {
        JsonObject me = meOrNull(r);
        if (me == null || !id.equals(s(me, "id"))) throw err(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        return me;
    }

    private Object register(Req r) {
        JsonObject u = new JsonObject();
        merge(u, r.body, "id", "blocked", "phoneVerified", "password", "companyId", "referralCode", "createdAt");
        String email = s(u, "email");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(422, "INVALID_EMAIL", "The e-mail address is not valid");
            if (userBy("email", email) != null) throw err(422, "EMAIL_EXISTS", "Email already exists");
        }
        String tel = phone(s(u, "phoneNumber"));
        if (tel != null) {
            if (blockedPhones.contains(tel)) throw err(422, "PHONE_BLOCKED", "Blocked phonenumber " + tel);
            if (userBy("phoneNumber", tel) != null) throw err(422, "PHONE_EXISTS", "Phone number already exists");
            u.addProperty("phoneNumber", tel);
        }
        if (s(u, "googleId") != null && userBy("googleId", s(u, "googleId")) != null)
            throw err(422, "ACCOUNT_EXISTS", "An account for this Google id already exists");
        if (s(u, "facebookId") != null && userBy("facebookId", s(u, "facebookId")) != null)
            throw err(422, "ACCOUNT_EXISTS", "An account for this Facebook id already exists");
        String type = s(u, "type");
        if (type == null) {
            type = s(u, "googleId") != null ? "google" : s(u, "facebookId") != null ? "facebook"
                    : s(r.body, "password") != null ? "password" : "phoneNumber";
            u.addProperty("type", type);
        }
        if (email == null && tel == null && s(u, "googleId") == null && s(u, "facebookId") == null)
            throw err(422, "INVALID_USER", "A user needs an e-mail address, phone number or social id");
        String referrer = s(u, "referrerCode");
        if (referrer != null && !referrer.isEmpty() && userBy("referralCode", referrer.toUpperCase(Locale.ROOT)) == null)
            throw err(422, "REFERRER_NOT_FOUND", "Unknown referral code " + referrer);
        return pub(storeUser(u, s(r.body, "password"), r.companyId));
    }

    JsonObject storeUser(JsonObject u, String password, String companyId) {
        String id = newId();
        u.addProperty("id", id);
        u.addProperty("companyId", companyId != null && col("companies").containsKey(companyId) ? companyId : COMPANY_ID);
        if (!u.has("blocked")) u.addProperty("blocked", false);
        if (!u.has("phoneVerified")) u.addProperty("phoneVerified", false);
        if (!u.has("language")) u.addProperty("language", "EN");
        String code;
        do {
            code = Long.toString(36L * 36 * 36 * 36 * 36 + random.nextInt(60000000), 36).toUpperCase(Locale.ROOT);
        } while (userBy("referralCode", code) != null);
        u.addProperty("referralCode", code);
        u.addProperty("createdAt", iso(now()));
        if (password != null) u.addProperty("_password", password);
        col("users").put(id, u);
        return u;
    }

    private Object login(Req r) {
        JsonObject body = r.body;
        JsonObject u;
        if (obj(body, "password") != null) {
            JsonObject p = obj(body, "password");
            u = userBy("email", s(p, "email"));
            if (u == null || s(p, "password") == null || !s(p, "password").equals(s(u, "_password")))
                throw err(401, "LOGIN_FAILED", "login failed");
        } else if (obj(body, "google") != null || obj(body, "facebook") != null) {
            String provider = obj(body, "google") != null ? "google" : "facebook";
            JsonObject p = obj(body, provider);
            if (s(p, "id") == null || s(p, "token") == null || s(p, "token").isEmpty())
                throw err(401, "LOGIN_FAILED", "No " + provider + " id or token given");
            u = userBy(provider + "Id", s(p, "id"));
            // 401 makes the app offer to register this account
            if (u == null) throw err(401, "USER_NOT_FOUND", "There is no user for this " + provider + " account");
            u.addProperty(provider + "Token", s(p, "token"));
        } else if (obj(body, "mobile") != null) {
            JsonObject p = obj(body, "mobile");
            JsonObject req = smsRequests.get(String.valueOf(s(p, "verifyRequestId")));
            String tel = phone(s(p, "phoneNumber"));
            if (req == null || !s(req, "phoneNumber").equals(tel) || !s(req, "code").equals(s(p, "pin")))
                throw err(401, "VERIFICATION_ERROR", "The verification code is not correct");
            u = userBy("phoneNumber", tel);
            if (u == null) throw err(404, "USER_NOT_FOUND", "There is no user with phone number " + tel);
            u.addProperty("phoneVerified", true);
            smsRequests.remove(s(p, "verifyRequestId"));
        } else {
            throw err(400, "INVALID_LOGIN", "No credentials given");
        }
        // a blocked account still logs in: the app reads user.blocked from the answer and shows its blocked dialog
        // (403 at login means "phone number not verified" to LoginEmailFragment); its other calls but the company answer USER_BLOCKED
        JsonObject answer = new JsonObject();
        answer.addProperty("id", issueToken(s(u, "id")));
        answer.addProperty("ttl", 1209600);
        answer.addProperty("created", iso(now()));
        answer.addProperty("userId", s(u, "id"));
        if (String.valueOf(r.query.get("include")).contains("user")) answer.add("user", pub(u));
        return answer;
    }

    private Object phoneLogin(Req r) {
        String tel = phone(s(r.body, "phoneNumber"));
        if (tel == null || !tel.matches("\\+?\\d{6,15}")) throw err(422, "INVALID_PHONENUMBER", "The phone number is not valid");
        if (blockedPhones.contains(tel)) throw err(422, "PHONE_BLOCKED", "Blocked phonenumber " + tel);
        String code = String.valueOf(1000 + random.nextInt(9000));
        String requestId = newId();
        JsonObject req = new JsonObject();
        req.addProperty("phoneNumber", tel);
        req.addProperty("code", code);
        smsRequests.put(requestId, req);
        lastSms.put(tel, code);
        // The code is only printed and kept in lastSms, unlike the real backend, which must
        // deliver it to the phone for a user to log in with it.
        System.out.println("[backend] SMS to " + tel + ": your code is " + code);
        JsonObject answer = new JsonObject();
        answer.addProperty("verifyRequestId", requestId);
        return answer;
    }

    private Object reset(Req r) {
        JsonObject u = userBy("email", s(r.body, "email"));
        if (u == null) throw err(404, "USER_NOT_FOUND", "Email not found");
        u.addProperty("_resetRequested", iso(now()));
        // No mail is sent here; the request is only marked on the user and printed, whereas the
        // real backend mails the reset link.
        System.out.println("[backend] password reset mail to " + s(u, "email"));
        return new JsonObject();
    }

    private Object logout(Req r) {
        if (r.token == null || tokens.remove(r.token) == null)
            throw err(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        return new JsonObject();
    }

    private Object patchUser(Req r, JsonObject u) {
        JsonObject body = r.body;
        String email = s(body, "email");
        if (email != null && !email.equalsIgnoreCase(s(u, "email"))) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(422, "INVALID_EMAIL", "The e-mail address is not valid");
            if (userBy("email", email) != null) throw err(422, "EMAIL_EXISTS", "Email already exists");
        }
        String tel = phone(s(body, "phoneNumber"));
        if (tel != null && blockedPhones.contains(tel)) throw err(422, "PHONE_BLOCKED", "Blocked phonenumber " + tel);
        boolean phoneChanged = tel != null && !tel.equals(s(u, "phoneNumber"));
        if (phoneChanged && userBy("phoneNumber", tel) != null) throw err(422, "PHONE_EXISTS", "Phone number already exists");
        merge(u, body, "id", "blocked", "phoneVerified", "password", "companyId", "referralCode", "type", "createdAt");
        if (tel != null) u.addProperty("phoneNumber", tel);
        if (phoneChanged) u.addProperty("phoneVerified", false);
        String password = s(body, "password");
        if (password != null && !password.isEmpty()) u.addProperty("_password", password);
        return pub(u);
    }

    private Object verifyPhone(JsonObject u, String code) {
        String sent = lastSms.get(s(u, "phoneNumber"));
        if (sent == null) throw err(400, "VERIFICATION_ERROR", "No code was sent to " + s(u, "phoneNumber"));
        if (!sent.equals(code)) throw err(400, "VERIFICATION_ERROR", "The verification code is not correct");
        u.addProperty("phoneVerified", true);
        return pub(u);
    }

    private Object ephemeralKey(JsonObject u, Req r) {
        if (!u.has("_stripeCustomer")) u.addProperty("_stripeCustomer", "cus_" + randomHex(14));
        long sec = now() / 1000;
        JsonObject key = new JsonObject();
        key.addProperty("id", "ephkey_" + randomHex(24));
        key.addProperty("object", "ephemeral_key");
        JsonArray objects = new JsonArray();
        JsonObject customer = new JsonObject();
        customer.addProperty("id", s(u, "_stripeCustomer"));
        customer.addProperty("type", "customer");
        objects.add(customer);
        key.add("associated_objects", objects);
        key.addProperty("created", sec);
        key.addProperty("expires", sec + 3600);
        key.addProperty("livemode", false);
        key.addProperty("secret", "ek_test_" + randomHex(32));
        key.addProperty("apiVersion", s(r.body, "apiVersion"));
        return key;
    }

    JsonObject companyOut(JsonObject c) {
        JsonObject o = pub(c);
        o.addProperty("adUrl", baseUrl + "/companies/" + s(c, "id") + "/advertising");
        return o;
    }

    private Raw advertising(JsonObject c) {
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + s(c, "name") + "</title></head><body style=\"font-family:sans-serif;text-align:center\"><h1>"
                + s(c, "name") + "</h1><p>" + s(c, "statusText") + "</p><p>Book your next ride in the app or call <a href=\"tel:"
                + s(c, "phoneNumber") + "\">" + s(c, "phoneNumber") + "</a>.</p></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- orders

    private Object orders(Req r, String m, int n, String id, String sub) {
        JsonObject me = me(r);
        if (m.equals("POST") && n == 1) {
            JsonObject o = new JsonObject();
            o.addProperty("id", newId());
            o.addProperty("userId", s(me, "id"));
            o.addProperty("companyId", r.companyId != null ? r.companyId : COMPANY_ID);
            o.addProperty("status", "draft");
            o.addProperty("createdAt", iso(now()));
            col("orders").put(s(o, "id"), o);
            return pub(o);
        }
        if (n < 2) throw err(404, "NOT_FOUND", "No order id given");
        JsonObject order = owned("orders", id, me);
        if (m.equals("GET") && n == 2) return pub(order);
        if (m.equals("PATCH") && n == 2) {
            merge(order, r.body, "id", "userId", "rides", "payments", "status", "createdAt");
            return pub(order);
        }
        if (m.equals("GET") && "payments".equals(sub)) {
            JsonObject p = latestPayment(id);
            if (p == null) throw err(404, "MODEL_NOT_FOUND", "The order has no payment");
            return pub(p);
        }
        if (m.equals("GET") && "minimalRequestdate".equals(sub)) {
            JsonObject t = new JsonObject();
            t.addProperty("time", isoSeconds(minimalDate()));
            return t;
        }
        if (m.equals("POST") && ("process".equals(sub) || "processRequest".equals(sub)))
            return processOrder(me, order, "processRequest".equals(sub));
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " orders/" + id + "/" + sub);
    }

    JsonObject latestPayment(String orderId) {
        JsonObject last = null;
        for (JsonObject p : col("payments").values()) if (orderId.equals(s(p, "orderId"))) last = p;
        return last;
    }

    List<JsonObject> ridesOf(String orderId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject r : col("rides").values()) if (orderId.equals(s(r, "orderId"))) l.add(r);
        return l;
    }

    private Object processOrder(JsonObject me, JsonObject order, boolean request) {
        List<JsonObject> rides = new ArrayList<>();
        for (JsonObject r : ridesOf(s(order, "id"))) if ("draft".equals(s(r, "status"))) rides.add(r);
        if (rides.isEmpty()) throw err(422, "ORDER_HAS_NO_RIDES", "The order has no ride to process");
        JsonObject payment = latestPayment(s(order, "id"));
        if (payment == null) throw err(402, "PAYMENT_REQUIRED", "The order has no payment");
        if (!Arrays.asList("authorised", "captured", "completed").contains(s(payment, "status")))
            throw err(402, "PAYMENT_NOT_AUTHORISED", "The payment of the order is " + s(payment, "status"));
        for (JsonObject ride : rides) {
            double[] from = point(obj(ride, "departure")), to = point(obj(ride, "destination"));
            if (from == null || to == null) throw err(422, "INVALID_ADDRESS", "The ride needs a pickup and a destination");
            JsonObject type = null;
            for (JsonElement t : vehicleTypes(ride).getAsJsonArray("vehicleTypes"))
                if (s(t.getAsJsonObject(), "tag").equals(s(ride, "vehicleType"))) type = t.getAsJsonObject();
            if (type == null) throw err(422, "NO_VEHICLE_TYPE", "The ride has no known vehicle type");
            if (!"available".equals(s(type, "availability")))
                throw err(409, "VEHICLE_TYPE_UNAVAILABLE", "Vehicle type " + s(type, "tag") + " is " + s(type, "availability")
                        + (s(type, "etp") != null ? " until " + s(type, "etp") : ""));
            if (request) {
                if (nearestVehicle(null, from[0], from[1], 50000) == null)
                    throw err(409, "NO_CARS_ONLINE", "There are no cars online near the pickup");
            } else {
                Long at = millis(s(ride, "requestedDate"));
                if (at == null || at < now() + (LEAD_MINUTES - 5) * 60000L)
                    throw err(409, "REQUESTED_DATE_NOT_ALLOWED", "The requested date is too early")
                            .with("nextPossibility", isoSeconds(minimalDate()));
            }
            if (s(ride, "couponId") != null && !s(ride, "couponId").isEmpty()) {
                JsonObject coupon = col("coupons").get(s(ride, "couponId"));
                validateCoupon(coupon, me, millis(s(ride, "requestedDate")));
            }
        }
        JsonObject method = col("paymentMethods").get(s(payment, "paymentMethodId"));
        for (JsonObject ride : rides) {
            if (request) {
                ride.addProperty("onDemand", true);
                if (s(ride, "requestedDate") == null) ride.addProperty("requestedDate", iso(now()));
            }
            JsonObject coupon = s(ride, "couponId") == null ? null : col("coupons").get(s(ride, "couponId"));
            if (coupon != null) {
                if (!coupon.has("_uses")) coupon.add("_uses", new JsonArray());
                coupon.getAsJsonArray("_uses").add(s(me, "id"));
                if (coupon.has("balance"))
                    coupon.addProperty("balance", l(coupon, "balance", 0) - l(ride, "couponDiscount", 0));
            }
            ride.addProperty("status", "requested");
            ride.addProperty("foreignId", String.valueOf(++foreignSeq));
            ride.addProperty("companyId", s(order, "companyId"));
            if (method != null) ride.addProperty("paymentMethod", s(method, "tag"));
            ride.addProperty("_since", now());
        }
        order.addProperty("status", "processed");
        return orderOut(order, JsonParser.parseString("{\"rides\":true,\"payments\":\"paymentMethod\"}"));
    }

    /** include: LoopBack style (a name or {name: deeper include}) */
    static JsonElement included(JsonElement include, String name) {
        if (include == null || include.isJsonNull()) return null;
        if (include.isJsonPrimitive()) return name.equals(include.getAsString()) ? JsonNull.INSTANCE : null;
        JsonObject o = include.getAsJsonObject();
        return o.has(name) ? o.get(name) : null;
    }

    JsonObject orderOut(JsonObject order, JsonElement include) {
        JsonObject o = pub(order);
        JsonElement payments = included(include, "payments");
        if (payments != null) {
            JsonObject p = latestPayment(s(order, "id"));
            if (p != null) o.add("payments", paymentOut(p, payments));
        }
        if (included(include, "rides") != null) {
            JsonArray rides = new JsonArray();
            for (JsonObject r : ridesOf(s(order, "id"))) rides.add(rideOut(r, null));
            o.add("rides", rides);
        }
        return o;
    }

    JsonObject paymentOut(JsonObject p, JsonElement include) {
        JsonObject o = pub(p);
        JsonObject method = col("paymentMethods").get(s(p, "paymentMethodId"));
        if (included(include, "paymentMethod") != null && method != null) o.add("paymentMethod", pub(method));
        return o;
    }

    // ---------------------------------------------------------------- rides

    static double[] point(JsonObject address) {
        Double lat = d(address, "latitude"), lng = d(address, "longitude");
        return lat == null || lng == null ? null : new double[]{lat, lng};
    }

    private Object rides(Req r, String m, int n, String id, String sub) {
        JsonObject me = me(r);
        JsonObject filter = parseFilter(r.query.get("filter"));
        if (m.equals("POST") && n == 1) {
            JsonObject order = owned("orders", String.valueOf(s(r.body, "orderId")), me);
            JsonObject ride = new JsonObject();
            merge(ride, r.body, "id", "userId", "driver", "vehicle", "order", "foreignId", "foreignDispatchId", "status", "createdAt");
            ride.addProperty("id", newId());
            ride.addProperty("userId", s(me, "id"));
            ride.addProperty("companyId", s(order, "companyId"));
            ride.addProperty("status", "draft");
            ride.addProperty("createdAt", iso(now()));
            normaliseDate(ride);
            col("rides").put(s(ride, "id"), ride);
            return rideOut(ride, null);
        }
        if (m.equals("GET") && n == 1) return rideList(me, filter);
        if (n < 2) throw err(404, "NOT_FOUND", "No ride id given");
        JsonObject ride = owned("rides", id, me);
        tick(ride);
        if (m.equals("GET") && n == 2) return rideOut(ride, filter.get("include"));
        if (m.equals("PATCH") && n == 2) return patchRide(ride, r.body);
        if (m.equals("GET") && "vehicleTypes".equals(sub)) return vehicleTypes(ride);
        if (m.equals("GET") && "activeData".equals(sub)) return rideOut(ride, filter.get("include"));
        if (m.equals("GET") && "rating".equals(sub)) {
            for (JsonObject rating : col("ratings").values()) if (id.equals(s(rating, "rideId"))) return pub(rating);
            throw err(404, "MODEL_NOT_FOUND", "The ride has no rating");
        }
        if (m.equals("POST") && "cancel".equals(sub)) return cancel(ride);
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " rides/" + id + "/" + sub);
    }

    static JsonObject parseFilter(String filter) {
        if (filter == null || filter.isBlank()) return new JsonObject();
        try {
            JsonElement f = JsonParser.parseString(filter);
            return f.isJsonObject() ? f.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw err(400, "INVALID_FILTER", "The filter is not valid JSON");
        }
    }

    /** requestedDate as the app reads it: ISO with milliseconds and offset */
    static void normaliseDate(JsonObject ride) {
        Long at = millis(s(ride, "requestedDate"));
        if (at != null) ride.addProperty("requestedDate", iso(at));
    }

    private Object patchRide(JsonObject ride, JsonObject body) {
        JsonObject next = ride.deepCopy();
        merge(next, body, "id", "userId", "orderId", "driver", "vehicle", "order", "foreignId", "foreignDispatchId",
                "status", "createdAt");
        normaliseDate(next);
        double[] from = point(obj(next, "departure")), to = point(obj(next, "destination"));
        if (from != null && to != null && Geo.distance(from[0], from[1], to[0], to[1]) < 30)
            throw err(409, "NOT_ALLOWED_SENDER_RECEIVER_SAME", "Pickup and destination are the same place");
        Long at = millis(s(next, "requestedDate"));
        if (body.has("requestedDate") && !b(next, "onDemand") && "draft".equals(s(next, "status"))
                && at != null && at < now() + (LEAD_MINUTES - 5) * 60000L)
            throw err(409, "REQUESTED_DATE_NOT_ALLOWED", "The requested date is too early")
                    .with("nextPossibility", isoSeconds(minimalDate()));
        for (String k : new ArrayList<>(ride.keySet())) if (!next.has(k)) ride.remove(k);
        for (Map.Entry<String, JsonElement> e : next.entrySet()) ride.add(e.getKey(), e.getValue());
        return rideOut(ride, null);
    }

    private Object rideList(JsonObject me, JsonObject filter) {
        List<JsonObject> found = new ArrayList<>();
        JsonObject where = obj(filter, "where");
        for (JsonObject ride : col("rides").values()) {
            if (!s(me, "id").equals(s(ride, "userId"))) continue;
            tick(ride);
            if (matches(ride, where)) found.add(ride);
        }
        String order = s(filter, "order");
        if (order != null) {
            String[] parts = order.trim().split("\\s+");
            String field = parts[0];
            Comparator<JsonObject> c = Comparator.comparing((JsonObject o) -> sortKey(o, field),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC"))
                c = Comparator.comparing((JsonObject o) -> sortKey(o, field), Comparator.nullsLast(Comparator.reverseOrder()));
            found.sort(c);
        }
        int skip = (int) l(filter, "skip", 0);
        int limit = (int) l(filter, "limit", Integer.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (int i = skip; i < found.size() && out.size() < limit; i++) out.add(rideOut(found.get(i), filter.get("include")));
        return out;
    }

    /** a sortable text: dates as zero-padded milliseconds */
    private static String sortKey(JsonObject o, String field) {
        String v = s(o, field);
        Long t = field.toLowerCase(Locale.ROOT).contains("date") || field.endsWith("At") ? millis(v) : null;
        return t != null ? String.format("%020d", t) : v;
    }

    private static boolean matches(JsonObject o, JsonObject where) {
        if (where == null) return true;
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {
            String v = s(o, e.getKey());
            JsonElement cond = e.getValue();
            if (cond.isJsonObject() && cond.getAsJsonObject().has("inq")) {
                boolean in = false;
                for (JsonElement x : cond.getAsJsonObject().getAsJsonArray("inq")) in |= x.getAsString().equals(v);
                if (!in) return false;
            } else if (cond.isJsonNull() ? v != null : !cond.getAsString().equals(v)) {
                return false;
            }
        }
        return true;
    }

    JsonObject rideOut(JsonObject ride, JsonElement include) {
        JsonObject o = pub(ride);
        JsonObject driver = col("drivers").get(s(ride, "_driverId"));
        JsonObject vehicle = col("vehicles").get(s(ride, "_vehicleId"));
        if (driver != null) {
            JsonObject dj = pub(driver);
            if (vehicle != null) dj.add("activeVehicle", pub(vehicle));
            o.add("driver", dj);
        }
        if (vehicle != null) o.add("vehicle", pub(vehicle));
        JsonElement orderInclude = included(include, "order");
        JsonObject order = col("orders").get(s(ride, "orderId"));
        if (orderInclude != null && order != null) o.add("order", orderOut(order, orderInclude));
        return o;
    }

    private Object cancel(JsonObject ride) {
        if (!CANCELABLE.contains(s(ride, "status")))
            throw err(409, "RIDE_NOT_CANCELABLE", "A ride with status " + s(ride, "status") + " cannot be canceled");
        JsonObject payment = latestPayment(s(ride, "orderId"));
        if (payment != null && Arrays.asList("captured", "completed").contains(s(payment, "status")) && l(payment, "amount", 0) > 0)
            throw err(409, "PAYMENT_ALREADY_PROCESSED", "The payment of this ride has already been processed");
        release(ride);
        ride.addProperty("status", "canceled");
        ride.addProperty("_since", now());
        if (payment != null && Arrays.asList("pending", "authorised").contains(s(payment, "status")))
            payment.addProperty("status", "canceled");
        return rideOut(ride, null);
    }

    // ---------------------------------------------------------------- vehicle types and prices

    JsonObject nearestVehicle(String type, double lat, double lng, double maxMetres) {
        JsonObject best = null;
        double bestD = maxMetres;
        for (JsonObject v : col("vehicles").values()) {
            if (b(v, "_busy") || (type != null && !type.equals(s(v, "type")))) continue;
            double[] p = point(obj(v, "gps"));
            double dd = Geo.distance(lat, lng, p[0], p[1]);
            if (dd <= bestD) {
                best = v;
                bestD = dd;
            }
        }
        return best;
    }

    private boolean fleetHas(String type) {
        for (JsonObject v : col("vehicles").values()) if (type.equals(s(v, "type"))) return true;
        return false;
    }

    private JsonObject vehicleTypes(JsonObject ride) {
        double[] from = point(obj(ride, "departure")), to = point(obj(ride, "destination"));
        if (from == null || to == null) throw err(422, "INVALID_ADDRESS", "The ride needs a pickup and a destination");
        double metres = Geo.distance(from[0], from[1], to[0], to[1]);
        boolean onDemand = b(ride, "onDemand");
        long now = now();
        Long requested = millis(s(ride, "requestedDate"));
        long pickupAt = onDemand || requested == null ? now : requested;
        JsonArray types = new JsonArray();
        for (JsonObject t : col("vehicleTypes").values()) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "tag", "icon", "maxPeople", "maxSuitcases", "minPeople", "fixedAmount", "alternative", "companyId"})
                if (t.has(k)) o.add(k, t.get(k));
            long fare = Geo.fare(t, metres);
            o.addProperty("amount", fare);
            o.addProperty("defaultAmount", fare);
            o.addProperty("currency", "EUR");
            String vehicleClass = s(t, "_vehicleClass");
            long lead = l(t, "_leadMinutes", 0);
            long maxKm = l(t, "_maxDistanceKm", 0);
            long earliest = lead > 0 ? (now + lead * 60000 + 299999) / 300000 * 300000 : now;
            String availability;
            long etp = pickupAt;
            if ((maxKm > 0 && metres > maxKm * 1000) || !fleetHas(vehicleClass)) {
                availability = "unavailable";
            } else if (pickupAt < earliest) {
                availability = "unavailable_time";
                etp = earliest;
            } else if (onDemand) {
                JsonObject v = nearestVehicle(vehicleClass, from[0], from[1], 30000);
                if (v == null) {
                    availability = "unavailable_time";
                    etp = (now + 30 * 60000L + 299999) / 300000 * 300000;
                } else {
                    double[] p = point(obj(v, "gps"));
                    long seconds = Geo.duration(Geo.distance(p[0], p[1], from[0], from[1])) + 60;
                    availability = "available";
                    etp = now + seconds * 1000;
                    o.addProperty("eta", String.valueOf(seconds / 60 + 1));
                }
            } else {
                availability = "available";
            }
            o.addProperty("availability", availability);
            if (!"unavailable".equals(availability)) o.addProperty("etp", iso(etp));
            types.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("vehicleTypes", types);
        answer.addProperty("distance", Math.round(metres));
        return answer;
    }

    // ---------------------------------------------------------------- dispatch simulation

    /** moves a dispatched ride on through its statuses, one step per stepMillis */
    void tick(JsonObject ride) {
        long now = now();
        while (FLOW.contains(s(ride, "status")) && !"completed".equals(s(ride, "status"))) {
            long ready = l(ride, "_since", now) + stepMillis;
            Long requested = millis(s(ride, "requestedDate"));
            if ("accepted".equals(s(ride, "status")) && !b(ride, "onDemand") && requested != null)
                ready = Math.max(ready, requested - LEAD_MINUTES * 60000L);
            if (now < ready) break;
            step(ride, ready);
        }
        moveVehicle(ride, now);
    }

    /** the next status, effective at the given time */
    void step(JsonObject ride, long at) {
        String status = s(ride, "status");
        JsonObject vehicle = col("vehicles").get(s(ride, "_vehicleId"));
        double[] from = point(obj(ride, "departure")), to = point(obj(ride, "destination"));
        switch (status) {
            case "requested":
                if (!assign(ride)) {
                    ride.addProperty("status", "failed");
                    ride.addProperty("_since", at);
                    return;
                }
                ride.addProperty("status", "accepted");
                break;
            case "accepted":
                if (vehicle == null && !assign(ride)) {
                    ride.addProperty("status", "failed");
                    ride.addProperty("_since", at);
                    return;
                }
                vehicle = col("vehicles").get(s(ride, "_vehicleId"));
                double[] p = point(obj(vehicle, "gps"));
                ride.addProperty("_fromLat", p[0]);
                ride.addProperty("_fromLng", p[1]);
                ride.addProperty("status", "active");
                break;
            case "active":
                if (from != null) placeVehicle(vehicle, from[0], from[1], null);
                ride.addProperty("pickupDate", iso(at));
                ride.addProperty("status", "started");
                break;
            case "started":
                if (to != null) placeVehicle(vehicle, to[0], to[1], null);
                finish(ride);
                ride.addProperty("status", "completed");
                break;
            default:
                return;
        }
        ride.addProperty("_since", at);
    }

    /** a driver and vehicle for the ride: the nearest free one of its class, else any free one */
    boolean assign(JsonObject ride) {
        if (col("vehicles").containsKey(s(ride, "_vehicleId"))) return true;
        double[] from = point(obj(ride, "departure"));
        if (from == null) return false;
        JsonObject type = null;
        for (JsonObject t : col("vehicleTypes").values()) if (s(t, "tag").equals(s(ride, "vehicleType"))) type = t;
        JsonObject v = nearestVehicle(type == null ? null : s(type, "_vehicleClass"), from[0], from[1], Double.MAX_VALUE);
        if (v == null) v = nearestVehicle(null, from[0], from[1], Double.MAX_VALUE);
        if (v == null) return false;
        double[] p = point(obj(v, "gps"));
        // a vehicle far away is first sent to the area: it starts 2 km south of the pickup
        if (Geo.distance(p[0], p[1], from[0], from[1]) > 15000) placeVehicle(v, from[0] - 0.018, from[1], null);
        v.addProperty("_busy", true);
        ride.addProperty("_vehicleId", s(v, "id"));
        for (JsonObject dr : col("drivers").values())
            if (s(v, "id").equals(s(dr, "activeVehicleId"))) ride.addProperty("_driverId", s(dr, "id"));
        ride.addProperty("foreignDispatchId", "D" + (++foreignSeq));
        return true;
    }

    void release(JsonObject ride) {
        JsonObject v = col("vehicles").get(s(ride, "_vehicleId"));
        if (v != null) v.addProperty("_busy", false);
    }

    private void finish(JsonObject ride) {
        release(ride);
        double[] from = point(obj(ride, "departure")), to = point(obj(ride, "destination"));
        JsonObject type = null;
        for (JsonObject t : col("vehicleTypes").values()) if (s(t, "tag").equals(s(ride, "vehicleType"))) type = t;
        if (type != null && from != null && to != null && !b(type, "fixedAmount")) {
            long fare = Geo.fare(type, Geo.distance(from[0], from[1], to[0], to[1]));
            ride.addProperty("calculatedAmount", String.valueOf(fare));
            ride.addProperty("amount", String.valueOf(Math.max(0, fare - l(ride, "couponDiscount", 0))));
            ride.addProperty("currency", "EUR");
        }
        JsonObject payment = latestPayment(s(ride, "orderId"));
        if (payment != null && "authorised".equals(s(payment, "status"))) payment.addProperty("status", "captured");
    }

    private void placeVehicle(JsonObject v, double lat, double lng, Double bearing) {
        if (v == null) return;
        v.add("gps", Geo.latLng("latitude", "longitude", lat, lng));
        if (bearing != null) v.addProperty("bearing", Math.round(bearing));
    }

    /** the vehicle's position: on its way to the pickup (active) or to the destination (started) */
    private void moveVehicle(JsonObject ride, long now) {
        JsonObject v = col("vehicles").get(s(ride, "_vehicleId"));
        String status = s(ride, "status");
        if (v == null || !("active".equals(status) || "started".equals(status))) return;
        double[] from = point(obj(ride, "departure")), to = point(obj(ride, "destination"));
        double[] a = "active".equals(status) ? new double[]{d(ride, "_fromLat"), d(ride, "_fromLng")} : from;
        double[] z = "active".equals(status) ? from : to;
        if (a == null || z == null) return;
        double f = (now - l(ride, "_since", now)) / (double) stepMillis;
        placeVehicle(v, Geo.lerp(a[0], z[0], f), Geo.lerp(a[1], z[1], f), Geo.bearing(a[0], a[1], z[0], z[1]));
    }

    /** for tests: the next status now */
    void advance(String rideId) {
        JsonObject ride = col("rides").get(rideId);
        if (ride == null) throw notFound("ride " + rideId);
        tick(ride);
        if (FLOW.contains(s(ride, "status")) && !"completed".equals(s(ride, "status"))) step(ride, now());
        moveVehicle(ride, now());
    }

    /** for tests: a status set directly (a driver is assigned for accepted/active/started) */
    void setStatus(String rideId, String status) {
        JsonObject ride = col("rides").get(rideId);
        if (ride == null) throw notFound("ride " + rideId);
        if (Arrays.asList("accepted", "active", "started").contains(status)) {
            assign(ride);
            JsonObject v = col("vehicles").get(s(ride, "_vehicleId"));
            if (v != null && !ride.has("_fromLat")) {
                ride.addProperty("_fromLat", point(obj(v, "gps"))[0]);
                ride.addProperty("_fromLng", point(obj(v, "gps"))[1]);
            }
        } else if (!"requested".equals(status)) {
            if ("completed".equals(status)) finish(ride);
            else release(ride);
        }
        ride.addProperty("status", status);
        ride.addProperty("_since", now());
    }

    // ---------------------------------------------------------------- eta

    private Object etaFrom(Req r) {
        Double lat = number(r.query.get("departureLat")), lng = number(r.query.get("departureLng"));
        if (lat == null || lng == null) throw err(400, "INVALID_LOCATION", "departureLat and departureLng are required");
        JsonObject v = nearestVehicle(null, lat, lng, 50000);
        if (v == null) throw err(404, "NO_CARS_ONLINE", "There are no cars online near this location");
        double[] p = point(obj(v, "gps"));
        return Geo.eta(Geo.distance(p[0], p[1], lat, lng));
    }

    private Object etaOfRide(JsonObject ride) {
        tick(ride);
        double[] from = point(obj(ride, "departure")), to = point(obj(ride, "destination"));
        JsonObject v = col("vehicles").get(s(ride, "_vehicleId"));
        String status = s(ride, "status");
        if (from == null) throw err(422, "INVALID_ADDRESS", "The ride has no pickup");
        if (v == null && Arrays.asList("requested", "draft").contains(status)) v = nearestVehicle(null, from[0], from[1], 50000);
        if (v == null || !Arrays.asList("draft", "requested", "accepted", "active", "started").contains(status))
            throw err(409, "NO_ETA", "There is no arrival time for a ride with status " + status);
        double[] p = point(obj(v, "gps"));
        double[] target = "started".equals(status) && to != null ? to : from;
        return Geo.eta(Geo.distance(p[0], p[1], target[0], target[1]));
    }

    static Double number(String v) {
        try {
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- payments

    private Object payments(Req r, String m, int n, String id, String sub) {
        if (n == 3 && "threeds".equals(sub)) return acsPage(r, id);
        JsonObject me = me(r);
        if (m.equals("POST") && n == 1) {
            JsonObject p = new JsonObject();
            p.addProperty("id", newId());
            p.addProperty("userId", s(me, "id"));
            p.addProperty("amount", "0");
            p.addProperty("currency", "EUR");
            p.addProperty("status", "pending");
            p.addProperty("createdAt", iso(now()));
            applyPayment(p, r.body, me);
            if (s(p, "orderId") == null) throw err(422, "INVALID_ORDER", "A payment needs an order");
            col("payments").put(s(p, "id"), p);
            return pub(p);
        }
        if (n < 2) throw err(404, "NOT_FOUND", "No payment id given");
        JsonObject p = owned("payments", id, me);
        boolean done = Arrays.asList("captured", "completed").contains(s(p, "status"));
        if (m.equals("GET") && n == 2) return paymentOut(p, JsonParser.parseString("\"paymentMethod\""));
        if (m.equals("PATCH") && n == 2) {
            String status = s(r.body, "status");
            if (status != null && !Arrays.asList("captured", "canceled").contains(status))
                throw err(422, "INVALID_STATUS", "A payment cannot be set to " + status);
            if (done && (r.body.has("amount") || r.body.has("paymentMethodId")))
                throw err(409, "PAYMENT_ALREADY_PROCESSED", "The payment has already been processed");
            applyPayment(p, r.body, me);
            if (status != null) p.addProperty("status", status);
            return pub(p);
        }
        if (!m.equals("POST") || sub == null) throw err(404, "NOT_FOUND", "There is no method to handle " + m + " payments/" + id);
        JsonObject method = col("paymentMethods").get(s(p, "paymentMethodId"));
        switch (sub) {
            case "authorize": {
                if (done) throw err(409, "PAYMENT_ALREADY_PROCESSED", "The payment has already been processed");
                if (needs3ds(p, method)) {
                    String md = Base64.getEncoder().encodeToString(("md:" + s(p, "id") + ":" + randomHex(8)).getBytes(StandardCharsets.UTF_8));
                    p.addProperty("_md", md);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("resultCode", "RedirectShopper");
                    answer.addProperty("issuerUrl", baseUrl + "/payments/" + s(p, "id") + "/threeds");
                    answer.addProperty("md", md);
                    answer.addProperty("paRequest", Base64.getEncoder().encodeToString(
                            ("{\"payment\":\"" + s(p, "id") + "\",\"amount\":\"" + s(p, "amount") + "\"}").getBytes(StandardCharsets.UTF_8)));
                    return answer;
                }
                p.addProperty("status", "authorised");
                return pub(p);
            }
            case "authorize3d": {
                if (s(p, "_md") == null) throw err(409, "NO_3DS_PENDING", "There is no 3-D Secure authorisation pending");
                JsonObject answer = new JsonObject();
                boolean ok = s(p, "_md").equals(s(r.body, "md")) && paRes(s(p, "_md")).equals(s(r.body, "paResponse"));
                p.addProperty("status", ok ? "authorised" : "refused");
                p.remove("_md");
                answer.addProperty("resultCode", ok ? "authorised" : "refused");
                answer.addProperty("pspReference", randomHex(16).toUpperCase(Locale.ROOT));
                if (!ok) answer.addProperty("refusalReason", "3D Not Authenticated");
                return answer;
            }
            case "process": {
                if (!done) {
                    boolean free = l(p, "amount", 0) == 0;
                    String library = s(method, "library");
                    if ("authorised".equals(s(p, "status"))) p.addProperty("status", "captured");
                    else if (free || "simple-payment".equals(library)) p.addProperty("status", "completed");
                    else if ("on-account".equals(library) && accepted(col("paymentData").get(s(p, "paymentDataId"))))
                        p.addProperty("status", "captured");
                    else throw err(402, "PAYMENT_NOT_AUTHORISED", "The payment is " + s(p, "status") + ", not authorised");
                }
                return pub(p);
            }
            case "createPaymentIntent": {
                if (method == null || !String.valueOf(s(method, "library")).startsWith("stripe"))
                    throw err(422, "INVALID_PAYMENT_METHOD", "The payment method does not use payment intents");
                if (l(p, "amount", 0) <= 0) throw err(422, "INVALID_AMOUNT", "A payment intent needs an amount");
                String pi = "pi_" + randomHex(24);
                p.addProperty("_paymentIntent", pi);
                JsonObject answer = new JsonObject();
                answer.addProperty("id", pi);
                answer.addProperty("object", "payment_intent");
                answer.addProperty("amount", l(p, "amount", 0));
                answer.addProperty("currency", "eur");
                answer.addProperty("status", "requires_payment_method");
                answer.addProperty("client_secret", pi + "_secret_" + randomHex(24));
                return answer;
            }
            default:
                throw err(404, "NOT_FOUND", "There is no method to handle POST payments/" + id + "/" + sub);
        }
    }

    private void applyPayment(JsonObject p, JsonObject body, JsonObject me) {
        String methodId = s(body, "paymentMethodId");
        if (methodId != null) {
            JsonObject method = col("paymentMethods").get(methodId);
            if (method == null) throw err(422, "INVALID_PAYMENT_METHOD", "Unknown payment method " + methodId);
            if (b(method, "_demo")) throw err(422, "DEMO_PAYMENT", "This payment method is for demonstration only");
            p.addProperty("paymentMethodId", methodId);
        }
        if (body.has("paymentDataId")) {
            String pd = s(body, "paymentDataId");
            if (pd == null) p.remove("paymentDataId");
            else p.addProperty("paymentDataId", s(owned("paymentData", pd, me), "id"));
        }
        if (s(body, "orderId") != null) p.addProperty("orderId", s(owned("orders", s(body, "orderId"), me), "id"));
        if (s(body, "amount") != null) {
            if (!s(body, "amount").matches("\\d+")) throw err(422, "INVALID_AMOUNT", "The amount must be in cents");
            p.addProperty("amount", s(body, "amount"));
        }
    }

    private boolean needs3ds(JsonObject p, JsonObject method) {
        JsonObject pd = col("paymentData").get(s(p, "paymentDataId"));
        JsonObject card = obj(obj(pd, "data"), "card");
        return b(method, "_threeDSecure") || (card != null && !"false".equals(s(card, "threeDSecure")));
    }

    /** the PaRes the issuer's page gives for an MD */
    static String paRes(String md) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("acs:" + md).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the card issuer's 3-D Secure page: answers the posted MD with a PaRes, sent on to TermUrl */
    private Raw acsPage(Req r, String id) {
        Map<String, String> form = new HashMap<>(r.query);
        if (r.rawBody != null && !r.rawBody.startsWith("{")) {
            for (String pair : r.rawBody.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        JsonObject p = col("payments").get(id);
        String md = form.getOrDefault("MD", p == null ? null : s(p, "_md"));
        String term = form.getOrDefault("TermUrl", "");
        // This page posts the MD and a PaRes as soon as it loads and asks the cardholder nothing,
        // unlike a real card issuer's 3-D Secure page, which authenticates the cardholder before
        // answering.
        String html = md == null ? "<html><body><p>No authentication pending.</p></body></html>"
                : "<html><body onload=\"document.forms[0].submit()\"><p>Authenticating your card...</p><form method=\"POST\" action=\""
                + term + "\"><input type=\"hidden\" name=\"MD\" value=\"" + md + "\"/><input type=\"hidden\" name=\"PaRes\" value=\""
                + paRes(md) + "\"/><input type=\"submit\" value=\"Continue\"/></form></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- payment data

    private static boolean accepted(JsonObject pd) {
        return pd != null && "accepted".equals(s(obj(pd, "data"), "status"));
    }

    JsonObject paymentDataOut(JsonObject pd) {
        JsonObject o = pub(pd);
        JsonObject data = obj(pd, "data");
        if (data == null) return o;
        o.addProperty("label", s(data, "label"));
        JsonObject card = obj(data, "card"), bank = obj(data, "bank"), debtor = obj(data, "debtor"), paypal = obj(data, "paypal");
        if (card != null) {
            o.addProperty("type", "card");
            o.addProperty("brand", s(card, "brand"));
            o.addProperty("cardNumber", "**** **** **** " + s(card, "last4"));
            o.addProperty("holderName", s(card, "holderName"));
            o.addProperty("expireDate", s(card, "expiryMonth") + "/" + s(card, "expiryYear"));
        } else if (bank != null) {
            o.addProperty("type", "bank");
            o.addProperty("brand", s(bank, "bankName"));
            o.addProperty("cardNumber", s(bank, "iban"));
            o.addProperty("holderName", s(bank, "holderName"));
        } else if (debtor != null) {
            o.addProperty("type", "account");
            o.addProperty("holderName", s(debtor, "name"));
            o.addProperty("onAccountStatus", s(data, "status"));
        } else if (paypal != null) {
            o.addProperty("type", "paypal");
            o.addProperty("holderName", s(paypal, "email"));
        }
        return o;
    }

    private Object paymentData(Req r, String m, int n, String id) {
        JsonObject me = me(r);
        if (m.equals("GET") && n == 1) {
            JsonArray a = new JsonArray();
            for (JsonObject pd : col("paymentData").values()) if (s(me, "id").equals(s(pd, "userId"))) a.add(paymentDataOut(pd));
            return a;
        }
        if (m.equals("POST") && n == 1) {
            String methodId = s(r.body, "paymentMethodId");
            if (!col("paymentMethods").containsKey(methodId)) throw err(422, "INVALID_PAYMENT_METHOD", "Unknown payment method " + methodId);
            return paymentDataOut(addPaymentData(s(me, "id"), methodId, obj(r.body, "data")));
        }
        if (n != 2) throw err(404, "NOT_FOUND", "There is no method to handle " + m + " paymentData");
        JsonObject pd = owned("paymentData", id, me);
        if (m.equals("GET")) return paymentDataOut(pd);
        if (m.equals("PATCH")) {
            JsonObject data = obj(r.body, "data");
            if (data != null) merge(pd.getAsJsonObject("data"), data, "status", "debtor");
            return paymentDataOut(pd);
        }
        if (m.equals("DELETE")) {
            col("paymentData").remove(id);
            return paymentDataOut(pd);
        }
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " paymentData/" + id);
    }

    JsonObject addPaymentData(String userId, String methodId, JsonObject data) {
        JsonObject pd = new JsonObject();
        pd.addProperty("id", newId());
        pd.addProperty("paymentMethodId", methodId);
        pd.addProperty("userId", userId);
        pd.add("data", data == null ? new JsonObject() : data.deepCopy());
        pd.addProperty("createdAt", iso(now()));
        col("paymentData").put(s(pd, "id"), pd);
        return pd;
    }

    private Object onAccountSetup(Req r) {
        JsonObject me = me(r);
        String code = s(r.body, "debtorCode");
        if (code == null || code.isBlank()) throw err(422, "NO_DEBTOR_CODE", "A debtor code is required");
        JsonObject debtor = null;
        for (JsonObject dd : debtors.values()) if (s(dd, "code").equalsIgnoreCase(code.trim())) debtor = dd;
        if (debtor == null) throw err(404, "DEBTOR_NOT_FOUND", "There is no debtor with code " + code);
        for (JsonObject pd : col("paymentData").values()) {
            JsonObject existing = obj(obj(pd, "data"), "debtor");
            if (s(me, "id").equals(s(pd, "userId")) && existing != null && s(debtor, "code").equals(s(existing, "code")))
                throw err(409, "DUPLICATE_ONACCOUNT_PAYMENTDATA", "This debtor has already been added");
        }
        JsonObject data = new JsonObject();
        JsonObject dj = new JsonObject();
        dj.addProperty("code", s(debtor, "code"));
        dj.addProperty("name", s(debtor, "name"));
        data.add("debtor", dj);
        data.addProperty("status", b(debtor, "accepted") ? "accepted" : "pending");
        data.addProperty("label", s(debtor, "name"));
        return paymentDataOut(addPaymentData(s(me, "id"), ON_ACCOUNT_ID, data));
    }

    // ---------------------------------------------------------------- coupons and promotions

    JsonObject couponByCode(String code) {
        if (code == null) return null;
        for (JsonObject c : col("coupons").values()) if (s(c, "couponCode").equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    void validateCoupon(JsonObject c, JsonObject user, Long when) {
        if (c == null) throw err(404, "COUPON_NOT_FOUND", "Unknown coupon code");
        long at = when == null ? now() : when;
        String code = s(c, "couponCode");
        if (c.has("validated") && !b(c, "validated")) throw err(409, "COUPON_CODE_NOT_VALIDATED", "Coupon " + code + " is not validated");
        Long expires = millis(s(c, "expiresAt"));
        if (expires != null && now() > expires) throw err(409, "COUPON_EXPIRED", "Coupon " + code + " has expired");
        Long start = millis(s(c, "startDate")), end = millis(s(c, "endDate"));
        if (start != null && at < start) throw err(409, "COUPON_CODE_NOT_STARTED", "Coupon " + code + " is not valid yet");
        if (end != null && at > end) throw err(409, "COUPON_CODE_ENDED", "Coupon " + code + " is no longer valid");
        JsonArray uses = c.has("_uses") ? c.getAsJsonArray("_uses") : new JsonArray();
        if (c.has("usageLimit") && uses.size() >= l(c, "usageLimit", 0))
            throw err(409, "USAGE_LIMIT_REACHED", "Coupon " + code + " has reached its usage limit");
        int mine = 0;
        for (JsonElement u : uses) if (u.getAsString().equals(s(user, "id"))) mine++;
        long perCustomer = l(c, "customerUsageLimit", 1);
        if (mine >= perCustomer)
            throw perCustomer == 1 ? err(409, "COUPON_USED", "Coupon " + code + " has already been used")
                    : err(409, "CUSTOMER_USAGE_LIMIT_REACHED", "Coupon " + code + " has been used " + mine + " times");
        if (c.has("balance") && l(c, "balance", 0) <= 0) throw err(409, "CUSTOMER_BALANCE_EMPTY", "The balance of coupon " + code + " is empty");
    }

    private Object checkCoupon(Req r) {
        JsonObject me = me(r);
        JsonObject c = couponByCode(r.query.get("couponCode"));
        validateCoupon(c, me, millis(r.query.get("requestedDate")));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "couponCode", "amount", "discountType", "maxDiscount", "type"}) if (c.has(k)) o.add(k, c.get(k));
        o.addProperty("couponId", s(c, "id"));
        return o;
    }

    private Object promotions(Req r) {
        JsonObject me = meOrNull(r);
        JsonArray a = new JsonArray();
        for (JsonObject p : col("promotions").values()) {
            JsonObject o = pub(p);
            o.addProperty("imageSrc", baseUrl + "/promotions/" + s(p, "id") + "/image");
            String status = "available";
            try {
                if (me != null) validateCoupon(couponByCode(s(p, "coupon")), me, null);
            } catch (ApiError e) {
                status = e.code.toLowerCase(Locale.ROOT);
            }
            o.addProperty("couponStatus", status);
            a.add(o);
        }
        return a;
    }

    private Raw image(String id) {
        JsonObject p = col("promotions").get(id);
        BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFFC107));
        g.fillRect(0, 0, 320, 160);
        // a banner without text (fonts may be missing on a headless host): a colour stripe per promotion
        g.setColor(new Color(Math.abs(String.valueOf(s(p, "title")).hashCode()) & 0xFFFFFF));
        g.fillRect(0, 110, 320, 50);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Raw("image/png", out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- addresses, installations, ratings, translations

    private Object addresses(Req r, String m, int n, String id) {
        JsonObject me = me(r);
        if (m.equals("POST") && n == 1) {
            JsonObject a = new JsonObject();
            merge(a, r.body, "id", "userId");
            a.addProperty("id", newId());
            a.addProperty("userId", s(me, "id"));
            col("addresses").put(s(a, "id"), a);
            return pub(a);
        }
        if (n != 2) throw err(404, "NOT_FOUND", "There is no method to handle " + m + " addresses");
        JsonObject a = owned("addresses", id, me);
        if (m.equals("GET")) return pub(a);
        if (m.equals("PATCH")) {
            merge(a, r.body, "id", "userId");
            return pub(a);
        }
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " addresses/" + id);
    }

    private Object installations(Req r, String m, int n, String id) {
        JsonObject me = meOrNull(r);
        if (m.equals("POST") && n == 1) {
            JsonObject i = new JsonObject();
            merge(i, r.body, "id");
            i.addProperty("id", newId());
            if (me != null) i.addProperty("userId", s(me, "id"));
            i.addProperty("modified", iso(now()));
            col("installations").put(s(i, "id"), i);
            return pub(i);
        }
        if (m.equals("PATCH") && n == 2) {
            JsonObject i = col("installations").get(id);
            if (i == null) throw notFound("installation " + id);
            merge(i, r.body, "id");
            i.addProperty("modified", iso(now()));
            return pub(i);
        }
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " installations");
    }

    private Object ratings(Req r, String m, int n, String id) {
        JsonObject me = me(r);
        Double score = d(r.body, "score");
        if (r.body.has("score") && (score == null || score < 1 || score > 5 || score != Math.floor(score)))
            throw err(422, "INVALID_SCORE", "The score must be 1 to 5");
        if (m.equals("POST") && n == 1) {
            JsonObject ride = owned("rides", String.valueOf(s(r.body, "rideId")), me);
            if (score == null) throw err(422, "INVALID_SCORE", "The score must be 1 to 5");
            if (!Arrays.asList("started", "completed").contains(s(ride, "status")))
                throw err(409, "RIDE_NOT_FINISHED", "Only a started or completed ride can be rated");
            for (JsonObject x : col("ratings").values())
                if (s(ride, "id").equals(s(x, "rideId"))) throw err(409, "RATING_EXISTS", "The ride has already been rated");
            JsonObject rating = new JsonObject();
            rating.addProperty("id", newId());
            rating.addProperty("rideId", s(ride, "id"));
            rating.addProperty("userId", s(me, "id"));
            rating.addProperty("score", score.intValue());
            rating.addProperty("comment", s(r.body, "comment"));
            rating.addProperty("createdAt", iso(now()));
            col("ratings").put(s(rating, "id"), rating);
            return pub(rating);
        }
        if (m.equals("PATCH") && n == 2) {
            JsonObject rating = owned("ratings", id, me);
            if (score != null) rating.addProperty("score", score.intValue());
            if (r.body.has("comment")) rating.addProperty("comment", s(r.body, "comment"));
            return pub(rating);
        }
        throw err(404, "NOT_FOUND", "There is no method to handle " + m + " ratings");
    }

    private Object translations(String language) {
        JsonObject t = new JsonObject();
        JsonObject tags = new JsonObject();
        Texts.english().forEach(tags::addProperty);
        t.add("tags", tags);
        t.addProperty("updated", updated);
        t.addProperty("language", language.toUpperCase(Locale.ROOT));
        return t;
    }

    // ---------------------------------------------------------------- seed

    void seed() {
        db.clear();
        tokens.clear();
        smsRequests.clear();
        lastSms.clear();
        blockedPhones.clear();
        debtors.clear();
        JsonObject c = new JsonObject();
        c.addProperty("id", COMPANY_ID);
        c.addProperty("name", "Peldafen Taxi");
        c.addProperty("email", "info@peldafen.example");
        c.addProperty("phoneNumber", "020-555-0123");
        c.addProperty("foreignId", "1001");
        c.addProperty("status", "active");
        c.addProperty("statusText", "Open day and night");
        c.add("visitAddress", address("Damrak", "1", "1012 LG", "Amsterdam", 52.3747, 4.8966));
        c.add("mailingAddress", address("Damrak", "1", "1012 LG", "Amsterdam", 52.3747, 4.8966));
        col("companies").put(COMPANY_ID, c);

        JsonObject demo = new JsonObject();
        demo.addProperty("email", "demo@peldafen.example");
        demo.addProperty("fname", "Demo");
        demo.addProperty("lname", "Passenger");
        demo.addProperty("phoneNumber", "+31612345678");
        demo.addProperty("phoneVerified", true);
        demo.addProperty("type", "password");
        storeUser(demo, "demo1234", COMPANY_ID);

        method("5e1000000000000000000010", "cash_in_cab", "cash", "simple-payment");
        method("5e1000000000000000000011", "creditcard_in_cab", "creditcard in cab", "simple-payment");
        method("5e1000000000000000000012", "debitcard_in_cab", "debitcard in cab", "simple-payment");
        method(ON_ACCOUNT_ID, "on_account", "on account", "on-account");
        method("5e1000000000000000000005", "on_account_free", "on account free", "simple-payment");
        method("59cd1209cfba2b28a8b21639", "adyen_ideal_direct", "ideal", "adyen");
        method("5e1000000000000000000001", "stripe_direct", "Stripe direct", "stripe");
        method("5e1000000000000000000002", "stripe_ideal", "stripe ideal", "stripe_ideal");
        method("5e1000000000000000000003", "moneta", "creditcard", "adyen").addProperty("_threeDSecure", true);
        method("5e1000000000000000000006", "sign2pay", "sign2pay", "sign2pay");
        method("5e1000000000000000000007", "adyen_paypal", "paypal", "adyen");

        vehicleType("taxi", "taxi", "taxi", "4", "2", false, 300, 235, 39, 800, 0, 0);
        vehicleType("taxi_xl", "car", "van", "8", "6", true, 500, 280, 40, 1500, 60, 0);
        vehicleType("bike_taxi", "fiets", "bike", "2", "0", true, 250, 150, 20, 500, 0, 5);

        vehicle("taxi", "Toyota", "Prius", "GX-123-B", "4", 52.3702, 4.8952, "Jan", "Jansen", "+31611111111");
        vehicle("taxi", "Mercedes-Benz", "E-Class", "HZ-456-K", "4", 52.3600, 4.8852, "Fatima", "El Amrani", "+31611111112");
        vehicle("taxi", "Skoda", "Octavia", "KL-789-P", "4", 52.3467, 4.9177, "Pieter", "de Vries", "+31611111113");
        vehicle("van", "Mercedes-Benz", "Vito", "VN-321-X", "8", 52.3786, 4.9000, "Sanne", "Bakker", "+31611111114");
        vehicle("bike", "Velo", "Fietstaxi", "BT-01", "2", 52.3727, 4.8937, "Kees", "Visser", "+31611111115");
        vehicle("taxi", "Volkswagen", "Passat", "RT-654-Z", "4", 51.9225, 4.4792, "Mohamed", "Yilmaz", "+31611111116");

        poi("Schiphol Airport", "airport", "AMS", address("Evert van de Beekstraat", "202", "1118 CP", "Schiphol", 52.3105, 4.7683));
        poi("Amsterdam Centraal", "trainStation", "ASD", address("Stationsplein", "1", "1012 AB", "Amsterdam", 52.3791, 4.9003));
        poi("Rotterdam Centraal", "trainStation", "RTD", address("Stationsplein", "1", "3013 AJ", "Rotterdam", 51.9249, 4.4690));
        poi("Rotterdam The Hague Airport", "airport", "RTM", address("Rotterdam Airportplein", "60", "3045 AP", "Rotterdam", 51.9569, 4.4375));

        JsonObject welcome = coupon("WELCOME10", "percentage", 1000);
        welcome.addProperty("maxDiscount", "1500");
        coupon("FIVEOFF", "fixed", 500).addProperty("customerUsageLimit", 3);
        promotion("Welcome discount", "Ten percent off your first ride", "WELCOME10");

        debtor("PELDA01", "Peldafen B.V.", true);
        debtor("WAIT01", "Waiting Company B.V.", false);
    }

    static JsonObject address(String street, String number, String postalCode, String city, double lat, double lng) {
        JsonObject a = new JsonObject();
        a.addProperty("streetName", street);
        a.addProperty("houseNumber", number);
        a.addProperty("postalCode", postalCode);
        a.addProperty("city", city);
        a.addProperty("countryCode", "NL");
        a.addProperty("internationalAlias", street + " " + number + ", " + postalCode + " " + city + ", Netherlands");
        a.addProperty("latitude", lat);
        a.addProperty("longitude", lng);
        return a;
    }

    JsonObject method(String id, String tag, String label, String library) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("tag", tag);
        m.addProperty("label", label);
        m.addProperty("library", library);
        m.addProperty("companyId", COMPANY_ID);
        col("paymentMethods").put(id, m);
        return m;
    }

    private void vehicleType(String tag, String icon, String vehicleClass, String maxPeople, String maxSuitcases, boolean fixed,
                             long startFee, long perKm, long perMinute, long minimumFare, long leadMinutes, long maxKm) {
        JsonObject t = new JsonObject();
        t.addProperty("id", newId());
        t.addProperty("tag", tag);
        t.addProperty("icon", icon);
        t.addProperty("maxPeople", maxPeople);
        t.addProperty("maxSuitcases", maxSuitcases);
        t.addProperty("minPeople", 1);
        t.addProperty("fixedAmount", fixed);
        t.addProperty("alternative", false);
        t.addProperty("companyId", COMPANY_ID);
        t.addProperty("startFee", startFee);
        t.addProperty("perKm", perKm);
        t.addProperty("perMinute", perMinute);
        t.addProperty("minimumFare", minimumFare);
        t.addProperty("_vehicleClass", vehicleClass);
        t.addProperty("_leadMinutes", leadMinutes);
        t.addProperty("_maxDistanceKm", maxKm);
        col("vehicleTypes").put(s(t, "id"), t);
    }

    JsonObject vehicle(String type, String brand, String model, String plate, String seats, double lat, double lng,
                       String fname, String lname, String phone) {
        JsonObject v = new JsonObject();
        v.addProperty("id", newId());
        v.addProperty("type", type);
        v.addProperty("brand", brand);
        v.addProperty("model", model);
        v.addProperty("licensePlate", plate);
        v.addProperty("maxPassengers", seats);
        v.addProperty("bearing", 0);
        v.add("gps", Geo.latLng("latitude", "longitude", lat, lng));
        col("vehicles").put(s(v, "id"), v);
        JsonObject dr = new JsonObject();
        dr.addProperty("id", newId());
        dr.addProperty("fname", fname);
        dr.addProperty("lname", lname);
        dr.addProperty("phoneNumber", phone);
        dr.addProperty("activeVehicleId", s(v, "id"));
        col("drivers").put(s(dr, "id"), dr);
        return v;
    }

    private void poi(String name, String type, String code, JsonObject address) {
        JsonObject p = new JsonObject();
        p.addProperty("id", newId());
        p.addProperty("name", name);
        p.addProperty("type", type);
        p.addProperty("code", code);
        address.addProperty("alias", name);
        address.addProperty("poiCode", "airport".equals(type) ? "airport" : code);
        p.add("address", address);
        p.add("gps", Geo.latLng("latitude", "longitude", d(address, "latitude"), d(address, "longitude")));
        col("poi").put(s(p, "id"), p);
    }

    JsonObject coupon(String code, String discountType, long amount) {
        JsonObject c = new JsonObject();
        c.addProperty("id", newId());
        c.addProperty("couponCode", code.toUpperCase(Locale.ROOT));
        c.addProperty("discountType", discountType);
        c.addProperty("amount", String.valueOf(amount));
        c.addProperty("type", "coupon");
        col("coupons").put(s(c, "id"), c);
        return c;
    }

    JsonObject promotion(String title, String text, String couponCode) {
        JsonObject p = new JsonObject();
        p.addProperty("id", newId());
        p.addProperty("name", title.toLowerCase(Locale.ROOT).replace(' ', '_'));
        p.addProperty("title", title);
        p.addProperty("text", text);
        p.addProperty("language", "EN");
        p.addProperty("coupon", couponCode);
        col("promotions").put(s(p, "id"), p);
        return p;
    }

    void debtor(String code, String name, boolean accepted) {
        JsonObject dd = new JsonObject();
        dd.addProperty("code", code);
        dd.addProperty("name", name);
        dd.addProperty("accepted", accepted);
        debtors.put(code, dd);
    }
}
