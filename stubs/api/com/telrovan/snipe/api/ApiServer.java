/*
 * Stand-in for the coupon API server (it can't be had here), serving the contract of
 * ../shared/API.md on 127.0.0.1: the client token, users and their session cookie, promos in reach,
 * exclusive-deal codes, locations, and each user's wallet, ignores and redemptions. It starts from
 * stubs/api/seed.json, keeps its state in memory while it runs, and serves the images beside it.
 * The tests and the start command bring it up on the address of the snipe.api.url setting.
 */
package com.telrovan.snipe.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private static final File DIR = new File("stubs/api");
    private static ApiServer sServer;

    private final String mBaseUrl;
    private JSONObject mSeed;
    private final List<JSONObject> mUsers = new ArrayList<>();
    private final Set<String> mTokens = new HashSet<>();
    private final Map<String, String> mSessions = new HashMap<>();
    /** Per user id: promo ids in the wallet, ignored and redeemed, in the order they came. */
    private final Map<String, Set<String>> mWallets = new HashMap<>();
    private final Map<String, Set<String>> mIgnored = new HashMap<>();
    private final Map<String, Set<String>> mRedeemed = new HashMap<>();

    private ApiServer(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** Starts the server once per JVM, on the snipe.api.url setting, and returns it. */
    public static synchronized ApiServer start() throws IOException {
        if (sServer == null) {
            URI uri = URI.create(System.getProperty("snipe.api.url", "http://127.0.0.1:18765"));
            sServer = new ApiServer(uri.toString());
            sServer.reset();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
            http.createContext("/", sServer::handle);
            // A thread per exchange, so a client that stalls holds up no other.
            http.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "api-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
        }
        return sServer;
    }

    /** Goes back to the seed data: its users, wallets and nothing else. */
    public synchronized void reset() throws IOException {
        try {
            mSeed = new JSONObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()),
                    StandardCharsets.UTF_8));
            mUsers.clear();
            mTokens.clear();
            mSessions.clear();
            mWallets.clear();
            mIgnored.clear();
            mRedeemed.clear();
            JSONArray users = mSeed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                mUsers.add(user);
                JSONArray wallet = user.optJSONArray("wallet");
                for (int j = 0; wallet != null && j < wallet.length(); j++) {
                    set(mWallets, user.getString("id")).add(wallet.getString(j));
                }
                user.remove("wallet");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Set<String> set(Map<String, Set<String>> map, String userId) {
        Set<String> set = map.get(userId);
        if (set == null) {
            set = new LinkedHashSet<>();
            map.put(userId, set);
        }
        return set;
    }

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                File image = new File(new File(DIR, "images"), new File(path).getName());
                if (!image.isFile()) {
                    throw new Reply(404, "no such image");
                }
                type = "image/png";
                body = Files.readAllBytes(image.toPath());
            } else {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                synchronized (this) {
                    body = route(exchange, exchange.getRequestMethod() + " " + path, params)
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Reply reply) {
            status = reply.status;
            body = message(reply.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 500;
            body = message(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject message(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private JSONObject route(HttpExchange exchange, String route, Map<String, String> params)
            throws Reply, JSONException {
        if (route.equals("POST /oauth/access_token")) {
            JSONObject client = mSeed.getJSONObject("client");
            if (!client.getString("id").equals(params.get("client_id"))
                    || !client.getString("secret").equals(params.get("client_secret"))) {
                throw new Reply(401, "invalid client");
            }
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            return new JSONObject().put("access_token", token);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = params.containsKey("access_token") ? params.get("access_token")
                : authorization != null ? authorization.replaceFirst("^Bearer ", "") : "";
        if (!mTokens.contains(token)) {
            throw new Reply(401, "invalid access token");
        }
        switch (route) {
            case "POST /api/v1/user":
                return data(register(params));
            case "POST /api/v1/login":
                return data(login(exchange, params));
            case "GET /api/v3/get_promos_by_location":
                return data(promosByLocation(exchange, params));
            case "GET /api/v1/get_coupon":
                String coupon = coupon(params.get("name"));
                if (coupon == null) {
                    throw new Reply(404, "coupon not found");
                }
                return data(new JSONObject().put("name", coupon));
            case "GET /api/v2/get_all_locations":
                return new JSONObject().put("locations", mSeed.getJSONArray("locations"));
        }
        String userId = sessionUser(exchange);
        String[] parts = route.split(" ");
        String path = parts[1];
        if (path.startsWith("/api/v1/user/")) {
            JSONObject user = user(path.substring("/api/v1/user/".length()));
            if (parts[0].equals("PUT")) {
                checkPasswords(params);
                for (String key : new String[]{"email", "password", "phone", "first_name", "last_name"}) {
                    if (params.containsKey(key)) {
                        user.put(key, params.get(key));
                    }
                }
            }
            return data(shown(user));
        }
        switch (route) {
            case "GET /api/v2/snipe":
                if (set(mWallets, userId).isEmpty()) {
                    throw new Reply(404, "wishlist is empty");
                }
                return data(byLocation(set(mWallets, userId)));
            case "POST /api/v1/snipe":
                set(mWallets, userId).add(promo("id", params.get("promo_id")).getString("id"));
                return message("sniped");
            case "GET /api/v1/ignore":
                return data(byLocation(set(mIgnored, userId)));
            case "POST /api/v1/ignore":
                String ignored = promo("id", params.get("promo_id")).getString("id");
                set(mIgnored, userId).add(ignored);
                set(mWallets, userId).remove(ignored);
                return message("ignored");
            case "POST /api/v3/redeem":
                JSONObject redeemed = promo("short_code", params.get("short_code"));
                set(mRedeemed, userId).add(redeemed.getString("id"));
                set(mWallets, userId).remove(redeemed.getString("id"));
                return data(new JSONObject().put("short_code", redeemed.getString("short_code")));
        }
        if (parts[0].equals("POST") && path.startsWith("/api/v1/snipe/")) {
            if (!set(mWallets, userId).remove(path.substring("/api/v1/snipe/".length()))) {
                throw new Reply(404, "promo is not in the wishlist");
            }
            return message("removed");
        }
        throw new Reply(404, "no such route");
    }

    private static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private String sessionUser(HttpExchange exchange) throws Reply {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        for (String header : cookies != null ? cookies : new ArrayList<String>()) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith("session=") && mSessions.containsKey(cookie.substring(8))) {
                    return mSessions.get(cookie.substring(8));
                }
            }
        }
        throw new Reply(401, "not logged in");
    }

    private JSONObject user(String id) throws Reply {
        for (JSONObject user : mUsers) {
            if (user.optString("id").equals(id)) {
                return user;
            }
        }
        throw new Reply(404, "user not found");
    }

    private static JSONObject shown(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        return shown;
    }

    private static void checkPasswords(Map<String, String> params) throws Reply {
        String password = params.get("password");
        if (password == null || password.isEmpty() || !password.equals(params.get("password_confirmation"))) {
            throw new Reply(422, "The passwords do not match.");
        }
    }

    private JSONObject register(Map<String, String> params) throws Reply, JSONException {
        String email = params.get("email");
        if (email == null || email.isEmpty()) {
            throw new Reply(422, "The email field is required.");
        }
        for (JSONObject user : mUsers) {
            if (user.getString("email").equalsIgnoreCase(email)) {
                throw new Reply(422, "The email has already been taken.");
            }
        }
        checkPasswords(params);
        JSONObject user = new JSONObject().put("id", String.valueOf(mUsers.size() + 1));
        for (String key : new String[]{"email", "password", "phone", "first_name", "last_name",
                "location", "birthday", "gender", "facebook_id"}) {
            user.put(key, params.containsKey(key) ? params.get(key) : JSONObject.NULL);
        }
        mUsers.add(user);
        return shown(user);
    }

    private JSONObject login(HttpExchange exchange, Map<String, String> params) throws Reply, JSONException {
        for (JSONObject user : mUsers) {
            if (!user.getString("email").equalsIgnoreCase(String.valueOf(params.get("email")))) {
                continue;
            }
            // The sign-in service can't be asked about a token: a user with a facebook_id is let in.
            boolean viaFacebook = params.containsKey("fb_token") && !user.isNull("facebook_id")
                    && !user.optString("facebook_id").isEmpty();
            if (viaFacebook || user.getString("password").equals(params.get("password"))) {
                String session = UUID.randomUUID().toString();
                mSessions.put(session, user.getString("id"));
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                return shown(user);
            }
        }
        throw new Reply(401, "Invalid email or password.");
    }

    private String coupon(String name) throws JSONException {
        JSONArray coupons = mSeed.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getString(i).equalsIgnoreCase(name)) {
                return coupons.getString(i);
            }
        }
        return null;
    }

    /** The seed's promo whose field holds the value. */
    private JSONObject promo(String field, String value) throws Reply, JSONException {
        JSONArray promos = mSeed.getJSONArray("promos");
        for (int i = 0; i < promos.length(); i++) {
            if (promos.getJSONObject(i).getString(field).equals(value)) {
                return promos.getJSONObject(i);
            }
        }
        throw new Reply(404, "promo not found");
    }

    /** A promo as the app reads it: categories as a string, images as URLs of this server. */
    private JSONObject shownPromo(JSONObject promo) throws JSONException {
        JSONObject shown = new JSONObject();
        for (String key : new String[]{"id", "product_name", "description", "short_code",
                "merchant_id", "discount", "from_price", "to_price", "end_date", "opening_time",
                "closing_time"}) {
            shown.put(key, promo.get(key));
        }
        shown.put("photo", mBaseUrl + "/images/" + promo.getString("photo"));
        shown.put("logo", mBaseUrl + "/images/" + promo.getString("logo"));
        shown.put("categories", promo.getJSONArray("categories").toString());
        shown.put("is_exclusive", promo.isNull("coupon") ? 0 : 1);
        return shown;
    }

    private JSONObject byLocation(Set<String> promoIds) throws Reply, JSONException {
        JSONObject data = new JSONObject();
        for (String id : promoIds) {
            JSONObject promo = promo("id", id);
            String locationId = promo.getString("location_id");
            if (!data.has(locationId)) {
                data.put(locationId, new JSONArray());
            }
            data.getJSONArray(locationId).put(shownPromo(promo));
        }
        return data;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject promosByLocation(HttpExchange exchange, Map<String, String> params)
            throws JSONException {
        double lat = Double.parseDouble(params.get("latitude"));
        double lon = Double.parseDouble(params.get("longitude"));
        int radius = Integer.parseInt(params.get("radius"));
        String gender = params.containsKey("gender") ? params.get("gender") : "U";
        String code = params.containsKey("coupon") ? params.get("coupon") : "";
        JSONArray asked = new JSONArray(params.containsKey("categories") ? params.get("categories") : "[]");
        Set<String> categories = new HashSet<>();
        for (int i = 0; i < asked.length(); i++) {
            categories.add(asked.getString(i));
        }
        Set<String> hidden = new HashSet<>();
        try {
            String userId = sessionUser(exchange);
            hidden.addAll(set(mWallets, userId));
            hidden.addAll(set(mIgnored, userId));
        } catch (Reply noSession) {
            // Without a session nothing is hidden.
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        // Malls in reach, nearest first.
        JSONArray locations = mSeed.getJSONArray("locations");
        Map<Double, JSONObject> inReach = new TreeMap<>();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            double distance = distanceKm(lat, lon, location.getDouble("latitude"), location.getDouble("longitude"));
            double reach = radius == 0 ? location.getDouble("radius") : radius * 2;
            if (distance <= reach) {
                inReach.put(distance + i * 1e-9, location);
            }
        }
        JSONObject data = new JSONObject();
        JSONArray promos = mSeed.getJSONArray("promos");
        for (JSONObject location : inReach.values()) {
            JSONArray shown = new JSONArray();
            for (int i = 0; i < promos.length(); i++) {
                JSONObject promo = promos.getJSONObject(i);
                String promoGender = promo.getString("gender");
                boolean genderMatch = gender.equals("U") || promoGender.equals("U") || promoGender.equals(gender);
                boolean categoryMatch = categories.isEmpty();
                JSONArray promoCategories = promo.getJSONArray("categories");
                for (int j = 0; j < promoCategories.length(); j++) {
                    categoryMatch |= categories.contains(promoCategories.getString(j));
                }
                boolean unlocked = promo.isNull("coupon") || promo.getString("coupon").equalsIgnoreCase(code);
                if (promo.getString("location_id").equals(location.getString("id")) && genderMatch
                        && categoryMatch && unlocked && promo.getString("end_date").compareTo(now) > 0
                        && !hidden.contains(promo.getString("id"))) {
                    shown.put(shownPromo(promo));
                }
            }
            data.put(location.getString("location_name"),
                    new JSONObject().put("id", location.getString("id")).put("promos", shown));
        }
        return data;
    }
}
