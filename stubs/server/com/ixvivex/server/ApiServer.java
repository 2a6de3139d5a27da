// Stand-in for the app's API server: the core (HTTP on 127.0.0.1, routing by postfix, the answer
// envelope and error codes, the session check, the shared store, uploaded files served back).
package com.ixvivex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's API server, in process. Usage (tests, the start example):
 * <pre>
 *   ApiServer server = new ApiServer().start();
 *   ApiClient.URL_API = server.url();          // http://127.0.0.1:PORT/api/
 *   ...
 *   server.stop();
 * </pre>
 * Requests: POST URL_API + postfix?send=json|binary&lang=..[&user_id=..&session_id=..], body
 * {"data":{...}} (send=json) or raw bytes (send=binary). Answers (always HTTP 200, as the app's
 * ApiResult reads the envelope): {"status":200,"result":...},
 * {"status":400,"errors":{"<code>":"<text>"}} (codes in ApiError), or
 * {"status":404|500,"message":"..."} for an unknown postfix or a server fault.
 * A session (user_id + session_id) is checked on every call that sends a non-empty one, and is
 * required by every endpoint registered with session=true.
 * Each domain of endpoints is one Endpoints class, listed in the constructor.
 */
public class ApiServer {
    public static final String API_PATH = "/api/";
    public static final String FILES_PATH = "/files/";
    public static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";

    private final Store mStore = new Store();
    private final Map<String, Route> mRoutes = new HashMap<>();
    private final List<CounterSource> mCounterSources = new ArrayList<>();
    /** The capsules domain (with the reference data: brands are made here). */
    private final Posts mPosts = new Posts(this);
    private HttpServer mHttp;
    private ExecutorService mExecutor;

    private static class Route {
        final boolean session;
        final Endpoint endpoint;

        Route(boolean session, Endpoint endpoint) {
            this.session = session;
            this.endpoint = endpoint;
        }
    }

    public ApiServer() {
        register(new AuthEndpoints());
        register(new ProfileEndpoints());
        register(new FriendsEndpoints());
        register(new PostEndpoints());
        register(new FeedEndpoints());
        register(new GiftEndpoints());
        register(new GeoEndpoints());
        register(new GalleryEndpoints());
        register(new ChatEndpoints());
        register(new FavoritesEndpoints());
        register(new BalanceEndpoints());
    }

    public void register(Endpoints endpoints) {
        endpoints.register(this);
    }

    /** Answers postfix (e.g. "auth.login/"); session=true refuses calls without a live session. */
    public void on(String postfix, boolean session, Endpoint endpoint) {
        mRoutes.put(postfix, new Route(session, endpoint));
    }

    public void addCounterSource(CounterSource source) {
        mCounterSources.add(source);
    }

    public Store store() {
        return mStore;
    }

    /** The capsules domain: its rules, data and helpers for tests (see Posts). */
    public Posts posts() {
        return mPosts;
    }

    /** The feed's events (see Feed); other domains raise theirs here (e.g. friend requests). */
    public Feed feed() {
        return mPosts.feed();
    }

    // ---------------------------------------------------------------- start, stop, addresses

    public ApiServer start() {
        try {
            mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mHttp.createContext(API_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        mHttp.createContext(FILES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFile(exchange);
            }
        });
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "api-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        mHttp.setExecutor(mExecutor);
        mHttp.start();
        System.out.println("[api server] listening at " + url());
        return this;
    }

    public void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
            mExecutor.shutdownNow();
            mHttp = null;
        }
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The value for ApiClient.URL_API: http://127.0.0.1:PORT/api/ */
    public String url() {
        return "http://127.0.0.1:" + port() + API_PATH;
    }

    /** Keeps uploaded bytes and returns the URL they are served at. */
    public String addFile(byte[] bytes) {
        return "http://127.0.0.1:" + port() + FILES_PATH + mStore.addFile(bytes, contentType(bytes));
    }

    // ---------------------------------------------------------------- helpers for tests

    /** The last SMS code sent to phone ("+code.number", as the app sends it), or null. */
    public String smsCodeFor(String phone) {
        synchronized (mStore) {
            return mStore.smsCode(Store.normalizePhone(phone));
        }
    }

    /**
     * Signs a person up the way the app does: auth/sms_code.send/, auth.login/ with the code, then
     * profile/info.update/ with the name. The user has then logged in once and has a full
     * profile; user.lastSessionId is that login's session. phone is "+code.number"; name must not
     * be empty; a null or empty lastName is not sent. Throws IllegalStateException when the server
     * refuses a step.
     */
    public User makeUser(String phone, String name, String lastName) {
        answerOf(call("auth/sms_code.send/", null, "PHONE", phone));
        JSONObject login = answerOf(call("auth.login/", null, "PHONE", phone, "CODE", smsCodeFor(phone)));
        User user = user(login.optString("user_id"));
        if (lastName == null || lastName.isEmpty())
            answerOf(call("profile/info.update/", user, "NAME", name));
        else
            answerOf(call("profile/info.update/", user, "NAME", name, "LAST_NAME", lastName));
        return user;
    }

    /** A brand (TYPE "juridical") with this name. */
    public User makeBrand(String name) {
        synchronized (mStore) {
            return mStore.makeBrand(name);
        }
    }

    public User user(String id) {
        synchronized (mStore) {
            return mStore.user(id);
        }
    }

    public User userByPhone(String phone) {
        synchronized (mStore) {
            return mStore.userByPhone(phone);
        }
    }

    /**
     * Runs an endpoint as the app would call it, without HTTP: as user (with its last session;
     * null for none), with the data fields given as key, value pairs. Returns the whole envelope.
     */
    public JSONObject call(String postfix, User as, String... keyValues) {
        try {
            JSONObject data = new JSONObject();
            for (int i = 0; i + 1 < keyValues.length; i += 2)
                data.put(keyValues[i], keyValues[i + 1]);
            Map<String, String> query = new HashMap<>();
            query.put("send", "json");
            query.put("lang", "");
            if (as != null) {
                query.put("user_id", as.id);
                query.put("session_id", as.lastSessionId);
            }
            byte[] body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            return dispatch(postfix, query, body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answerOf(JSONObject envelope) {
        if (envelope.optInt("status") != 200)
            throw new IllegalStateException("API server answered " + envelope);
        JSONObject result = envelope.optJSONObject("result");
        return result == null ? new JSONObject() : result;
    }

    // ---------------------------------------------------------------- shapes shared by domains

    /** "dd.MM.yyyy HH:mm" in UTC. */
    public static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Whole years since a "dd.MM.yyyy" birthday, or -1 when it does not parse. */
    public static int age(String birthday) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            Calendar born = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            born.setTime(format.parse(birthday));
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR))
                age--;
            return age;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A user as ApiLoader.loadProfileMinInfo / loadProfileFull read it, seen by viewer: the
     * profile fields, PICTURE when a photo was uploaded, the counters (see counters), and the
     * relation fields IS_FRIEND, IS_FAVORITE, IS_FOLLOWER and INICIATOR (the id of whoever sent
     * the pending friend request between the two, "0" when none).
     */
    public JSONObject userJson(User user, User viewer) throws Exception {
        JSONObject json = counters(user);
        json.put("ID", user.id)
                .put("TYPE", user.type)
                .put("ACTIVE", user.isProfileFull() ? "Y" : "N")
                .put("NAME", user.name)
                .put("LAST_NAME", user.lastName)
                .put("FULL_NAME", user.fullName())
                .put("PERSONAL_PHONE", user.phone)
                .put("PERSONAL_GENDER", user.gender)
                .put("PERSONAL_BIRTHDAY", user.birthday)
                .put("PERSONAL_CITY", user.city)
                .put("PERSONAL_STREET", user.street)
                .put("PERSONAL_EDUCATION", user.education)
                .put("PERSONAL_PROFESSION", user.profession)
                .put("PERSONAL_NOTES", user.notes)
                .put("DATE_REGISTER", date(user.registered))
                .put("LAST_LOGIN", user.lastLogin == 0 ? "" : date(user.lastLogin));
        int age = age(user.birthday);
        if (age >= 0)
            json.put("AGE", age);
        if (!user.photoUrl.isEmpty())
            json.put("PICTURE", picture(user.photoUrl));
        String iniciator = "0";
        if (viewer != null && viewer.requestsOut.contains(user.id))
            iniciator = viewer.id;
        else if (viewer != null && viewer.requestsIn.contains(user.id))
            iniciator = user.id;
        json.put("IS_FRIEND", viewer != null && user.friends.contains(viewer.id) ? "Y" : "N")
                .put("IS_FAVORITE", viewer != null && viewer.favorites.contains(user.id) ? "Y" : "N")
                .put("IS_FOLLOWER", viewer != null && user.followers.contains(viewer.id) ? "Y" : "N")
                .put("INICIATOR", iniciator);
        return json;
    }

    /** An image as ApiLoader.loadImage reads it: one stored file under every size. */
    public static JSONObject picture(String url) throws JSONException {
        return new JSONObject()
                .put("TYPE", "image")
                .put("SRC", url)
                .put("FILE_SRC", url)
                .put("PROFILE_SRC", url)
                .put("PREVIEW_SRC", url)
                .put("SMALL_SRC", url);
    }

    /**
     * The counters as ApiLoader.loadProfileCounter reads them: COINS, points,
     * FRIENDS{FRIENDS_CNT}, FOLLOWERS{FOLLOWERS_CNT} (a brand's followers; for a person the brands
     * followed, shown as "subscriptions"), POSTS{ALL,TIME,GEO}{CREATED_CNT,OPENED_CNT},
     * FILES{PUBLIC_FILES_CNT,PRIVATE_FILES_CNT}. Posts and files count 0 until a CounterSource adds
     * them.
     */
    public JSONObject counters(User user) throws Exception {
        JSONObject posts = new JSONObject();
        for (String kind : new String[]{"ALL", "TIME", "GEO"})
            posts.put(kind, new JSONObject().put("CREATED_CNT", 0).put("OPENED_CNT", 0));
        JSONObject counters = new JSONObject()
                .put("COINS", user.coins)
                .put("points", user.points)
                .put("FRIENDS", new JSONObject().put("FRIENDS_CNT", user.friends.size()))
                .put("FOLLOWERS", new JSONObject().put("FOLLOWERS_CNT",
                        user.isBrand() ? user.followers.size() : user.following.size()))
                .put("POSTS", posts)
                .put("FILES", new JSONObject().put("PUBLIC_FILES_CNT", 0).put("PRIVATE_FILES_CNT", 0));
        for (CounterSource source : mCounterSources)
            source.count(user, counters);
        return counters;
    }

    /** The user a request names in REL_USER_ID; the caller when it is empty. */
    public User relUser(ApiRequest request) throws ApiError {
        String id = request.get("REL_USER_ID");
        User user = id.isEmpty() ? request.user : mStore.user(id);
        if (user == null)
            throw new ApiError(ApiError.USER_NOT_FOUND, "No user " + id);
        return user;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String postfix = exchange.getRequestURI().getPath().substring(API_PATH.length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject answer = dispatch(postfix, query, body);
            System.out.println("[api server] " + postfix + " -> " + answer.optInt("status")
                    + (answer.has("errors") ? " " + answer.opt("errors") : ""));
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        try {
            Store.StoredFile file;
            synchronized (mStore) {
                file = mStore.file(exchange.getRequestURI().getPath().substring(FILES_PATH.length()));
            }
            if (file == null)
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, file.contentType, file.bytes);
        } finally {
            exchange.close();
        }
    }

    /** Routes one request and builds its envelope, holding the store's lock. */
    JSONObject dispatch(String postfix, Map<String, String> query, byte[] body) {
        synchronized (mStore) {
            try {
                try {
                    Route route = mRoutes.get(postfix);
                    if (route == null) {
                        System.out.println("[api server] no endpoint for " + postfix);
                        return new JSONObject().put("status", 404).put("message", "No endpoint " + postfix);
                    }
                    String userId = query.get("user_id");
                    String sessionId = query.get("session_id");
                    User user = null;
                    if (route.session || !isEmpty(userId) || !isEmpty(sessionId)) {
                        user = mStore.sessionUser(userId, sessionId);
                        if (user == null)
                            throw new ApiError(ApiError.SESSION_INVALID, "Not authorized");
                    }
                    JSONObject data = new JSONObject();
                    if (!"binary".equals(query.get("send"))) {
                        String text = new String(body, StandardCharsets.UTF_8).trim();
                        if (!text.isEmpty()) {
                            JSONObject root;
                            try {
                                root = new JSONObject(text);
                            } catch (JSONException e) {
                                throw new ApiError(ApiError.BAD_REQUEST, "The body is not JSON");
                            }
                            if (root.optJSONObject("data") != null)
                                data = root.getJSONObject("data");
                        }
                    }
                    Object result = route.endpoint.answer(new ApiRequest(postfix, query, body, data, user));
                    return new JSONObject().put("status", 200).put("result", result == null ? new JSONObject() : result);
                } catch (ApiError e) {
                    return new JSONObject().put("status", 400)
                            .put("errors", new JSONObject().put(String.valueOf(e.code), e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return new JSONObject().put("status", 500).put("message", String.valueOf(e));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The picture type the bytes start with, else application/octet-stream. */
    public static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
            return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
            return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P')
            return "image/webp";
        return "application/octet-stream";
    }
}
