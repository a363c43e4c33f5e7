// Stands in for the app's REST API backend (the hosts api.service.example, auth.service.example,
// auth-service.example and api.example): a loopback HTTP server on the JDK's com.sun.net.httpserver that serves
// the catalogue and files of a data folder and keeps users and tokens in memory; Aws answers the Cognito and S3
// requests of the app's uploads on the same port, and Mixpanel's /track, /engage and /decide those of its SDK.
// Not the app's code.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The stand-in server. {@link #start(File)} binds it to a free loopback port; every host the app names is
 * answered by it (the app is pointed at {@link #getBaseUrl()}), so only paths matter here.
 *
 * <p>Authorization: the /auth/* endpoints and sign-up (POST /api/v1/users) need the app client's Basic
 * credentials (config.json "clients": the app sends CLIENT_ID:CLIENT_SECRET, its Retrofit stack
 * YOUR_CLIENT_ID:YOUR_CLIENT_SECRET). The /api/* endpoints need a Bearer access token this server issued (an
 * unknown, revoked or expired one gets 401, so the app refreshes); the catalogue lists and
 * PATCH /api/v1/users/device also take the client's Basic credentials alone, as a guest would be served.
 * Files under /files/ are served to anyone, like a CDN. Only 200 is a success for the app's HoloHttpRequest,
 * so every success here is 200; errors are {"error":{"status","code","detail"}}.
 *
 * <p>Private poses (visibility other than "public"): a caller sees them when signed in as a user (not a guest
 * token) whose "group" is not "public", and then only the poses whose visibility equals that group
 * (the sample has group "internal" for tester@example.com and one pose with visibility "internal").
 * GET /api/v1/holo-poses/private answers 403 to everyone else, which the app takes as "no private content".
 */
public final class ApiServer {

    /** A POST /api/v1/holo-poses/{id}/downloaded. */
    public static final class Download {
        public final String poseId;
        public final long transferDuration;
        public final String userId;

        Download(String poseId, long transferDuration, String userId) {
            this.poseId = poseId;
            this.transferDuration = transferDuration;
            this.userId = userId;
        }
    }

    /** A POST /api/v1/holobeta/track_event. */
    public static final class TrackEvent {
        public final String action;
        public final String poseId;
        public final String userId;

        TrackEvent(String action, String poseId, String userId) {
            this.action = action;
            this.poseId = poseId;
            this.userId = userId;
        }
    }

    /** A PATCH /api/v1/users/device; userId is null when the call came with client credentials only. */
    public static final class DeviceToken {
        public final String userId;
        public final String notificationToken;

        DeviceToken(String userId, String notificationToken) {
            this.userId = userId;
            this.notificationToken = notificationToken;
        }
    }

    /**
     * An object stored by the S3 stand-in: PUT into the API's bucket (bucket set; the access key and identity
     * are those Cognito issued; fields x-amz-acl and Content-Type), or POSTed as a form to the upload host
     * (bucket null; fields as posted, the file part's bytes as content).
     */
    public static final class Upload {
        public final String bucket;
        public final String key;
        public final String accessKeyId;
        public final String identityId;
        public final Map<String, String> fields;
        public final byte[] content;

        Upload(String bucket, String key, String accessKeyId, String identityId, Map<String, String> fields,
               byte[] content) {
            this.bucket = bucket;
            this.key = key;
            this.accessKeyId = accessKeyId;
            this.identityId = identityId;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.content = content.clone();
        }
    }

    /** An e-mail the server would have sent: the activation link after sign-up, or a password-reset link. */
    public static final class Mail {
        public static final String ACTIVATION = "activation";
        public static final String PASSWORD_RESET = "password-reset";
        public final String to;
        public final String kind;
        public final String userId;
        /** The activation code or the reset token. */
        public final String code;
        /** holo://auth/activate/{userId}/{code} or holo://auth/password-reset/{userId}/{token}. */
        public final String link;

        Mail(String to, String kind, String userId, String code, String link) {
            this.to = to;
            this.kind = kind;
            this.userId = userId;
            this.code = code;
            this.link = link;
        }
    }

    /** A copy of an account as it stands. */
    public static final class User {
        public final String id;
        public final String email;
        public final String username;
        public final String group;
        public final String type;
        public final boolean active;
        public final boolean anonymous;
        public final String dob;
        public final String identity;

        User(String id, String email, String username, String group, String type, boolean active, boolean anonymous,
             String dob, String identity) {
            this.id = id;
            this.email = email;
            this.username = username;
            this.group = group;
            this.type = type;
            this.active = active;
            this.anonymous = anonymous;
            this.dob = dob;
            this.identity = identity;
        }
    }

    /** An error answer: {"error":{"status","code","detail"}} with that HTTP status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> TRACK_ACTIONS = Arrays.asList("photo", "video", "share", "drop");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Catalogue catalogue;
    private final Accounts accounts;
    private final Aws aws;
    private final List<Download> downloads = new ArrayList<>();
    private final List<TrackEvent> trackEvents = new ArrayList<>();
    private final List<DeviceToken> deviceTokens = new ArrayList<>();
    private final List<JsonObject> mixpanelEvents = new ArrayList<>();
    private final List<JsonObject> mixpanelPeopleUpdates = new ArrayList<>();

    private ApiServer(File dataDir) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        baseUrl = "http://" + host + ":" + http.getAddress().getPort();
        catalogue = new Catalogue(dataDir, baseUrl);
        long accessSeconds = catalogue.config.has("access_token_seconds")
                ? catalogue.config.get("access_token_seconds").getAsLong() : 3600;
        accounts = new Accounts(catalogue.users, accessSeconds);
        JsonObject cognito = Catalogue.object(catalogue.config, "cognito");
        aws = new Aws(cognito == null ? null : Catalogue.string(cognito, "bucket"), accounts, accessSeconds);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-api-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the data folder (e.g. stubs/server/data), on a free port of the loopback address. */
    public static ApiServer start(File dataDir) throws IOException {
        if (!new File(dataDir, "poses.json").isFile()) {
            throw new IOException("Not a data folder of the stand-in server: " + dataDir.getAbsolutePath());
        }
        return new ApiServer(dataDir);
    }

    public static ApiServer start(String dataDir) throws IOException {
        return start(new File(dataDir));
    }

    /** e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Download> getDownloads() {
        return new ArrayList<>(downloads);
    }

    public synchronized List<TrackEvent> getTrackEvents() {
        return new ArrayList<>(trackEvents);
    }

    public synchronized List<DeviceToken> getDeviceTokens() {
        return new ArrayList<>(deviceTokens);
    }

    /** The events the Mixpanel SDK sent to /track, oldest first, each as sent ("event", "properties"). */
    public synchronized List<JsonObject> getMixpanelEvents() {
        return new ArrayList<>(mixpanelEvents);
    }

    /** The people updates the Mixpanel SDK sent to /engage, oldest first, each as sent ("$distinct_id", "$set", ...). */
    public synchronized List<JsonObject> getMixpanelPeopleUpdates() {
        return new ArrayList<>(mixpanelPeopleUpdates);
    }

    /** The objects uploaded to the S3 stand-in so far, oldest first. */
    public List<Upload> getUploads() {
        return aws.uploads();
    }

    public List<Mail> getMails() {
        return accounts.mails();
    }

    /** The pending activation code of the account with this e-mail (null once used or when there is none). */
    public String getActivationCode(String email) {
        return accounts.activationCode(email);
    }

    /** The pending password-reset token of the account with this e-mail (null once used or when there is none). */
    public String getResetToken(String email) {
        return accounts.resetToken(email);
    }

    public List<User> getUsers() {
        return accounts.snapshot();
    }

    /** Makes every access token issued so far expired (refresh tokens stay valid), so the next call gets 401. */
    public void expireAccessTokens() {
        accounts.expireAccessTokens();
    }

    /** Takes a pose out of the catalogue and lists it in /holo-poses/removed with this state ("deleted", "archived"). */
    public boolean removePose(String poseId, String state) {
        return catalogue.removePose(poseId, state);
    }

    // --- HTTP ----------------------------------------------------------------------------------------------------

    private static final class Request {
        final HttpExchange exchange;
        final String method;
        final String rawPath;
        final List<String> segments = new ArrayList<>();
        final Map<String, String> query;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String m = exchange.getRequestMethod().toUpperCase(Locale.US);
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = "POST".equals(m) && override != null ? override.trim().toUpperCase(Locale.US) : m;
            String p = exchange.getRequestURI().getRawPath();
            rawPath = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            for (String s : rawPath.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(percentDecode(s));
                }
            }
            query = parsePairs(exchange.getRequestURI().getRawQuery(), false);
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }

        String path() {
            StringBuilder sb = new StringBuilder();
            for (String s : segments) {
                sb.append('/').append(s);
            }
            return sb.length() == 0 ? "/" : sb.toString();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // answered below
            }
            throw new ApiError(400, "ex_40002", "The body must be a JSON object");
        }

        /** Query parameters with the form-encoded body's fields over them. */
        Map<String, String> form() {
            Map<String, String> all = new LinkedHashMap<>(query);
            all.putAll(parsePairs(new String(body, StandardCharsets.UTF_8), true));
            return all;
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            Request r = new Request(exchange);
            try {
                route(r);
            } catch (ApiError e) {
                sendError(exchange, e.status, e.code, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendError(exchange, 500, "ex_50000", String.valueOf(e));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private void route(Request r) throws IOException {
        if (aws.handle(r.exchange, r.method, r.segments, r.body)) {
            return;
        }
        if (r.rawPath.startsWith("/files/")) {
            serveFile(r, r.rawPath.substring("/files/".length()));
            return;
        }
        List<String> s = r.segments;
        String path = r.path();
        switch (path) {
            // --- auth (Basic client credentials) ---
            case "/auth/guest-token":
                method(r, "POST");
                client(r);
                send(r, 200, accounts.guestToken(Catalogue.string(r.json(), "identity")));
                return;
            case "/auth/token": {
                method(r, "POST");
                client(r);
                Map<String, String> form = r.form();
                String grantType = form.get("grant_type");
                if ("password".equals(grantType)) {
                    send(r, 200, accounts.passwordGrant(form.get("username"), form.get("password"), form.get("identity")));
                } else if ("refresh_token".equals(grantType)) {
                    send(r, 200, accounts.refreshGrant(form.get("refresh_token")));
                } else {
                    throw new ApiError(400, "ex_40007", "Unsupported grant_type: " + grantType);
                }
                return;
            }
            case "/auth/revoke": {
                method(r, "POST", "PATCH");
                client(r);
                JsonObject data = new JsonObject();
                data.addProperty("revoked", accounts.revoke(r.form().get("token")));
                send(r, 200, wrap(data));
                return;
            }
            case "/auth/connector-token": {
                method(r, "POST");
                client(r);
                JsonObject body = r.json();
                send(r, 200, accounts.connectorToken(Catalogue.string(body, "type"), Catalogue.string(body, "access_token"),
                        Catalogue.string(body, "identity")));
                return;
            }
            case "/auth/password-reset": {
                method(r, "POST");
                client(r);
                String email = Catalogue.string(r.json(), "email");
                accounts.requestPasswordReset(email);
                JsonObject data = new JsonObject();
                data.addProperty("email", email);
                data.addProperty("sent", true);
                send(r, 200, wrap(data));
                return;
            }
            case "/api/v1/users": {
                method(r, "POST");
                client(r);
                JsonObject body = r.json();
                Accounts.Account a = accounts.signUp(Catalogue.string(body, "email"), Catalogue.string(body, "password"));
                send(r, 200, wrap(accounts.userJson(a)));
                return;
            }
            // --- users (Bearer) ---
            case "/api/v1/users/me":
                method(r, "GET");
                send(r, 200, wrap(accounts.userJson(user(r))));
                return;
            case "/api/v1/users/me/profile": {
                method(r, "PATCH");
                Accounts.Account a = user(r);
                send(r, 200, wrap(accounts.userJson(accounts.setDob(a, Catalogue.string(r.json(), "dob")))));
                return;
            }
            case "/api/v1/users/device": {
                method(r, "PATCH");
                Accounts.Caller caller = caller(r, true);
                String token = Catalogue.string(r.json(), "notification_token");
                if (token == null || token.isEmpty()) {
                    throw new ApiError(400, "ex_40008", "notification_token is required");
                }
                synchronized (this) {
                    deviceTokens.add(new DeviceToken(caller.user == null ? null : caller.user.id, token));
                }
                JsonObject data = new JsonObject();
                data.addProperty("notification_token", token);
                send(r, 200, wrap(data));
                return;
            }
            case "/api/v1/holobeta/track_event": {
                method(r, "POST");
                Accounts.Caller caller = caller(r, false);
                JsonObject body = r.json();
                String action = Catalogue.string(body, "action");
                if (!TRACK_ACTIONS.contains(action)) {
                    throw new ApiError(422, "ex_42205", "action must be one of " + TRACK_ACTIONS);
                }
                String poseId = Catalogue.string(body, "pose_id");
                synchronized (this) {
                    trackEvents.add(new TrackEvent(action, poseId, caller.user.id));
                }
                JsonObject data = new JsonObject();
                data.addProperty("action", action);
                data.addProperty("pose_id", poseId);
                send(r, 200, wrap(data));
                return;
            }
            // --- Mixpanel (its SDK's form field "data": base64 of a JSON list of events or people updates) ---
            case "/track":
            case "/engage": {
                method(r, "POST");
                List<JsonObject> sent = new ArrayList<>();
                try {
                    for (JsonElement each : JsonParser.parseString(new String(Base64.getDecoder().decode(
                            r.form().get("data")), StandardCharsets.UTF_8)).getAsJsonArray()) {
                        sent.add(each.getAsJsonObject());
                    }
                } catch (RuntimeException e) {
                    throw new ApiError(400, "ex_40014", "data must be base64 of a JSON list of objects");
                }
                synchronized (this) {
                    (path.equals("/track") ? mixpanelEvents : mixpanelPeopleUpdates).addAll(sent);
                }
                send(r, 200, new JsonPrimitive(1));
                return;
            }
            case "/decide":
                // No in-app notifications, surveys or experiments to show.
                method(r, "GET");
                send(r, 200, new JsonObject());
                return;
            case "/api/cognito-token": {
                method(r, "GET");
                Accounts.Caller caller = caller(r, false);
                JsonObject cognito = Catalogue.object(catalogue.config, "cognito");
                JsonObject data = cognito == null ? new JsonObject() : cognito.deepCopy();
                String region = Catalogue.string(data, "pool_region");
                data.addProperty("token", accounts.randomString(40));
                data.addProperty("identity_id", (region == null ? "" : region + ":") + caller.user.id);
                aws.issueLoginToken(Catalogue.string(data, "identity_id"), Catalogue.string(data, "token"));
                data.addProperty("base_url", baseUrl + "/files/");
                data.addProperty("expires", catalogue.config.has("access_token_seconds")
                        ? catalogue.config.get("access_token_seconds").getAsInt() : 3600);
                send(r, 200, wrap(data));
                return;
            }
            // --- catalogue (Bearer, or the client's Basic credentials) ---
            case "/api/v1/holo-poses":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.poses(start(r), Catalogue::isPublic));
                return;
            case "/api/v1/holo-poses/removed":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.removed(start(r)));
                return;
            case "/api/v1/holo-poses/popular":
                method(r, "GET");
                sendPage(r, catalogue.popular(visible(caller(r, true)), downloadCounts()));
                return;
            case "/api/v1/holo-poses/featured":
                method(r, "GET");
                sendPage(r, catalogue.featured(visible(caller(r, true))));
                return;
            case "/api/v1/holo-poses/private": {
                method(r, "GET");
                final Accounts.Caller caller = caller(r, true);
                if (!hasPrivateAccess(caller)) {
                    throw new ApiError(403, "ex_40303", "No access to private poses");
                }
                sendPage(r, catalogue.poses(start(r),
                        pose -> !Catalogue.isPublic(pose) && caller.user.group.equals(Catalogue.string(pose, "visibility"))));
                return;
            }
            case "/api/v1/holo-tags":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.tags);
                return;
            case "/api/v1/holo-filters":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.filters);
                return;
            case "/api/v1/holo-promotions":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.promotions);
                return;
            case "/api/v1/holo-collections":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.collections);
                return;
            case "/api/v1/holo-post-effects":
                method(r, "GET");
                caller(r, true);
                sendPage(r, catalogue.postEffects);
                return;
            default:
                break;
        }
        if (s.size() == 4 && s.get(0).equals("auth") && s.get(1).equals("activate")) {
            method(r, "POST");
            client(r);
            send(r, 200, accounts.activate(s.get(2), s.get(3)));
        } else if (s.size() == 5 && path.startsWith("/auth/password-reset/confirm/")) {
            method(r, "POST");
            client(r);
            Accounts.Account a = accounts.confirmPasswordReset(s.get(3), s.get(4), Catalogue.string(r.json(), "new_password"));
            JsonObject data = new JsonObject();
            data.addProperty("id", a.id);
            data.addProperty("password_changed", true);
            send(r, 200, wrap(data));
        } else if (s.size() == 5 && path.startsWith("/api/v1/users/") && s.get(4).equals("username")) {
            method(r, "PATCH");
            Accounts.Caller caller = caller(r, false);
            Accounts.Account a = accounts.setUsername(caller, s.get(3), Catalogue.string(r.json(), "username"));
            send(r, 200, wrap(accounts.userJson(a)));
        } else if (s.size() == 5 && path.startsWith("/api/v1/holo-poses/") && s.get(4).equals("downloaded")) {
            method(r, "POST");
            Accounts.Caller caller = caller(r, false);
            String poseId = s.get(3);
            if (catalogue.pose(poseId) == null) {
                throw new ApiError(404, "ex_40402", "No pose " + poseId);
            }
            JsonElement duration = r.json().get("transfer_duration");
            if (duration == null || !duration.isJsonPrimitive() || !duration.getAsJsonPrimitive().isNumber()) {
                throw new ApiError(400, "ex_40010", "transfer_duration (milliseconds) is required");
            }
            int count;
            synchronized (this) {
                downloads.add(new Download(poseId, duration.getAsLong(), caller.user == null ? null : caller.user.id));
                count = downloadCounts().get(poseId);
            }
            JsonObject data = new JsonObject();
            data.addProperty("id", poseId);
            data.addProperty("transfer_duration", duration.getAsLong());
            data.addProperty("downloads", count);
            send(r, 200, wrap(data));
        } else if (s.size() == 4 && path.startsWith("/api/v1/holo-promotions/")) {
            method(r, "GET");
            JsonObject promotion = catalogue.promotion(s.get(3), visible(caller(r, true)));
            if (promotion == null) {
                throw new ApiError(404, "ex_40403", "No promotion " + s.get(3));
            }
            send(r, 200, wrap(promotion));
        } else {
            throw new ApiError(404, "ex_40400", "No such endpoint: " + r.exchange.getRequestMethod() + " " + path);
        }
    }

    // --- rules -----------------------------------------------------------------------------------------------

    private static void method(Request r, String... allowed) {
        if (!Arrays.asList(allowed).contains(r.method)) {
            throw new ApiError(405, "ex_40500", r.method + " is not allowed here");
        }
    }

    /** The Basic credentials of the app client (config.json "clients"). */
    private boolean isClient(Request r) {
        String value = r.header("Authorization");
        if (value == null || !value.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        for (JsonElement c : Catalogue.array(catalogue.config, "clients")) {
            JsonObject client = c.getAsJsonObject();
            if (decoded.equals(Catalogue.string(client, "id") + ":" + Catalogue.string(client, "secret"))) {
                return true;
            }
        }
        return false;
    }

    private void client(Request r) {
        if (!isClient(r)) {
            throw new ApiError(401, "ex_40103", "Client authentication (Basic) is required");
        }
    }

    /**
     * The caller a Bearer token stands for. As a server does, only the first Authorization header is read. With
     * no Bearer, allowClient lets the app client's Basic credentials through as a caller without a user.
     */
    private Accounts.Caller caller(Request r, boolean allowClient) {
        String value = r.header("Authorization");
        if (value != null && value.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Accounts.Caller found = accounts.bearer(value.substring(7).trim());
            if (found == null) {
                throw new ApiError(401, "ex_40102", "Unknown, revoked or expired access token");
            }
            return found;
        }
        if (allowClient && isClient(r)) {
            return new Accounts.Caller(null, "client");
        }
        throw new ApiError(401, "ex_40102", "A Bearer access token is required");
    }

    private Accounts.Account user(Request r) {
        return caller(r, false).user;
    }

    private static boolean hasPrivateAccess(Accounts.Caller caller) {
        return caller.isUser() && caller.user.group != null && !caller.user.group.isEmpty()
                && !Accounts.GROUP_PUBLIC.equals(caller.user.group);
    }

    private static Catalogue.PoseFilter visible(final Accounts.Caller caller) {
        return pose -> Catalogue.isPublic(pose)
                || (hasPrivateAccess(caller) && caller.user.group.equals(Catalogue.string(pose, "visibility")));
    }

    private synchronized Map<String, Integer> downloadCounts() {
        Map<String, Integer> counts = new HashMap<>();
        for (Download d : downloads) {
            counts.put(d.poseId, counts.containsKey(d.poseId) ? counts.get(d.poseId) + 1 : 1);
        }
        return counts;
    }

    private static Instant start(Request r) {
        String start = r.query.get("start");
        if (start == null || start.isEmpty()) {
            return null;
        }
        try {
            return Catalogue.instant(start);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "ex_40011", "start is not a date-time: " + start);
        }
    }

    // --- answers ---------------------------------------------------------------------------------------------

    /**
     * {"pagination":{current_page,total_pages,num_results,next},"data":[…]}, config page_size items a page;
     * next is the path (with the same query and page+1) of the following page, null on the last one.
     */
    private void sendPage(Request r, List<? extends JsonElement> all) throws IOException {
        int page;
        try {
            page = r.query.containsKey("page") ? Integer.parseInt(r.query.get("page")) : 1;
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            throw new ApiError(400, "ex_40012", "page must be a number from 1");
        }
        int size = catalogue.pageSize;
        int total = all.size();
        int pages = (total + size - 1) / size;
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) {
            data.add(all.get(i));
        }
        String next = null;
        if (page < pages) {
            Map<String, String> query = new LinkedHashMap<>(r.query);
            query.remove("page");
            query.put("page", String.valueOf(page + 1));
            StringBuilder sb = new StringBuilder(r.path()).append('?');
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '?') {
                    sb.append('&');
                }
                sb.append(percentEncode(e.getKey())).append('=').append(percentEncode(e.getValue()));
            }
            next = sb.toString();
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("current_page", page);
        pagination.addProperty("total_pages", pages);
        pagination.addProperty("num_results", total);
        pagination.add("next", next == null ? null : new JsonPrimitive(next));
        JsonObject out = new JsonObject();
        out.add("pagination", pagination);
        out.add("data", data);
        send(r, 200, out);
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static void send(Request r, int status, JsonElement body) throws IOException {
        sendBytes(r.exchange, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int status, String code, String detail) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("code", code);
        error.addProperty("detail", detail);
        JsonObject out = new JsonObject();
        out.add("error", error);
        sendBytes(exchange, status, GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** GET or HEAD of a file under data/files, with a single byte range when asked ("Range: bytes=a-b"). */
    private void serveFile(Request r, String relative) throws IOException {
        method(r, "GET", "HEAD");
        File file = catalogue.file(relative);
        if (file == null) {
            throw new ApiError(404, "ex_40404", "No file " + relative);
        }
        byte[] content = Files.readAllBytes(file.toPath());
        long length = content.length;
        long from = 0;
        long to = length - 1;
        int status = 200;
        HttpExchange ex = r.exchange;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                from = length;
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                throw new ApiError(416, "ex_41600", "Range not satisfiable: " + range);
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        long count = to - from + 1;
        if ("HEAD".equals(r.method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        OutputStream out = ex.getResponseBody();
        out.write(content, (int) from, (int) count);
        out.close();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- encoding --------------------------------------------------------------------------------------------

    /** Splits a=b&c=d; a query keeps '+' as it is (the app puts raw date-times there), a form body reads it as a space. */
    private static Map<String, String> parsePairs(String raw, boolean form) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.put(decode(key, form), decode(value, form));
        }
        return pairs;
    }

    private static String percentDecode(String s) {
        return decode(s, false);
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new ApiError(400, "ex_40013", "Bad percent-encoding: " + s);
        }
    }

    private static String percentEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
