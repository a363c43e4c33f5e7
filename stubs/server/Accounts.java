// Stands in for the app's REST API backend: the accounts part (users, OAuth-style tokens, activation codes and
// password-reset tokens), kept in memory. Not the app's code; see ApiServer.
package server;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Users and tokens. A token pair is a grant (its refresh token, user and scope) and the access tokens issued
 * under it; revoking the refresh token ends them all. Guests are anonymous users, one per install identity,
 * with scope "anonymous"; everyone else gets scope "user".
 */
final class Accounts {
    static final String SCOPE_ANONYMOUS = "anonymous";
    static final String SCOPE_USER = "user";
    static final String GROUP_PUBLIC = "public";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern USERNAME = Pattern.compile("^[a-zA-Z0-9]{3,}$");
    private static final int MIN_PASSWORD = 8;

    static final class Account {
        String id;
        String email = "";
        String password;
        String group = GROUP_PUBLIC;
        String username = "";
        String type;
        String identity;
        String facebookToken;
        String firstName = "";
        String lastName = "";
        String dob;
        boolean active;
        boolean anonymous;
        Date created = new Date();
        Date updated = new Date();
        Date usernameUpdated;
    }

    /** Who a request comes from: a user (with the scope of the token) or, for user null, the app client. */
    static final class Caller {
        final Account user;
        final String scope;

        Caller(Account user, String scope) {
            this.user = user;
            this.scope = scope;
        }

        boolean isUser() {
            return user != null && !SCOPE_ANONYMOUS.equals(scope) && !user.anonymous;
        }
    }

    private static final class Grant {
        final String refreshToken;
        final Account user;
        final String scope;

        Grant(String refreshToken, Account user, String scope) {
            this.refreshToken = refreshToken;
            this.user = user;
            this.scope = scope;
        }
    }

    private static final class Access {
        final Grant grant;
        long expiresAt;

        Access(Grant grant, long expiresAt) {
            this.grant = grant;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<String, Access> accesses = new HashMap<>();
    private final Map<String, String> activationCodes = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final List<ApiServer.Mail> mails = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final long accessSeconds;

    Accounts(List<JsonObject> seeds, long accessSeconds) {
        this.accessSeconds = accessSeconds;
        for (JsonObject seed : seeds) {
            Account a = new Account();
            a.id = Catalogue.string(seed, "id");
            a.email = orEmpty(Catalogue.string(seed, "email"));
            a.password = Catalogue.string(seed, "password");
            a.group = seed.has("group") ? Catalogue.string(seed, "group") : GROUP_PUBLIC;
            a.username = orEmpty(Catalogue.string(seed, "username"));
            a.type = seed.has("type") ? Catalogue.string(seed, "type") : "email";
            a.active = !seed.has("active") || seed.get("active").getAsBoolean();
            a.firstName = orEmpty(Catalogue.string(seed, "first_name"));
            a.lastName = orEmpty(Catalogue.string(seed, "last_name"));
            a.facebookToken = Catalogue.string(seed, "facebook_token");
            a.created = a.updated = parseDate(Catalogue.string(seed, "datetime_created"), new Date());
            a.usernameUpdated = parseDate(Catalogue.string(seed, "username_last_updated"), null);
            users.put(a.id, a);
        }
    }

    // --- tokens --------------------------------------------------------------------------------------------

    synchronized JsonObject guestToken(String identity) {
        if (identity == null || identity.isEmpty()) {
            throw new ApiServer.ApiError(400, "ex_40001", "identity is required");
        }
        Account guest = null;
        for (Account a : users.values()) {
            if (a.anonymous && identity.equals(a.identity)) {
                guest = a;
            }
        }
        if (guest == null) {
            guest = new Account();
            guest.id = UUID.randomUUID().toString();
            guest.type = "anonymous";
            guest.anonymous = true;
            guest.active = true;
            guest.identity = identity;
            users.put(guest.id, guest);
        }
        return issue(new Grant(randomString(32), guest, SCOPE_ANONYMOUS));
    }

    synchronized JsonObject passwordGrant(String email, String password, String identity) {
        Account a = byEmail(email);
        if (a == null || a.password == null || !a.password.equals(password)) {
            throw new ApiServer.ApiError(401, "ex_40101", "Wrong e-mail or password");
        }
        if (!a.active) {
            throw new ApiServer.ApiError(403, "ex_40301", "The account is not activated yet");
        }
        if (identity != null) {
            a.identity = identity;
        }
        return issue(new Grant(randomString(32), a, SCOPE_USER));
    }

    synchronized JsonObject refreshGrant(String refreshToken) {
        Grant grant = refreshToken == null ? null : grants.get(refreshToken);
        if (grant == null) {
            throw new ApiServer.ApiError(401, "ex_40104", "Unknown or revoked refresh token");
        }
        return issue(grant);
    }

    /** Ends the grant of a refresh token (or the one access token given); false when the token is unknown. */
    synchronized boolean revoke(String token) {
        if (token == null) {
            return false;
        }
        Grant grant = grants.remove(token);
        if (grant != null) {
            for (Iterator<Access> it = accesses.values().iterator(); it.hasNext(); ) {
                if (it.next().grant == grant) {
                    it.remove();
                }
            }
            return true;
        }
        return accesses.remove(token) != null;
    }

    synchronized JsonObject connectorToken(String type, String accessToken, String identity) {
        if (!"facebook".equals(type)) {
            throw new ApiServer.ApiError(400, "ex_40003", "Unsupported connector type: " + type);
        }
        if (accessToken == null || accessToken.isEmpty()) {
            throw new ApiServer.ApiError(400, "ex_40004", "access_token is required");
        }
        Account a = null;
        for (Account u : users.values()) {
            if (accessToken.equals(u.facebookToken)) {
                a = u;
            }
        }
        if (a == null) {
            a = new Account();
            a.id = UUID.randomUUID().toString();
            a.type = "facebook";
            a.active = true;
            a.facebookToken = accessToken;
            users.put(a.id, a);
        }
        if (identity != null) {
            a.identity = identity;
        }
        return issue(new Grant(randomString(32), a, SCOPE_USER));
    }

    /** The caller an access token stands for, or null when it is unknown, revoked or expired. */
    synchronized Caller bearer(String accessToken) {
        Access access = accesses.get(accessToken);
        if (access == null || access.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return new Caller(access.grant.user, access.grant.scope);
    }

    synchronized void expireAccessTokens() {
        for (Access access : accesses.values()) {
            access.expiresAt = 0;
        }
    }

    private JsonObject issue(Grant grant) {
        grants.put(grant.refreshToken, grant);
        String accessToken = randomString(32);
        accesses.put(accessToken, new Access(grant, System.currentTimeMillis() + accessSeconds * 1000));
        JsonObject message = new JsonObject();
        message.addProperty("access_token", accessToken);
        message.addProperty("token_type", "Bearer");
        message.addProperty("expires_in", accessSeconds);
        message.addProperty("refresh_token", grant.refreshToken);
        message.addProperty("scope", grant.scope);
        return message;
    }

    // --- sign-up, activation, password reset -----------------------------------------------------------------

    synchronized Account signUp(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new ApiServer.ApiError(422, "ex_42201", "A valid e-mail is required");
        }
        if (password == null || password.length() < MIN_PASSWORD) {
            throw new ApiServer.ApiError(422, "ex_42203", "The password needs at least " + MIN_PASSWORD + " characters");
        }
        if (byEmail(email) != null) {
            throw new ApiServer.ApiError(400, "ex_40009", "An account with this e-mail already exists");
        }
        Account a = new Account();
        a.id = UUID.randomUUID().toString();
        a.email = email;
        a.password = password;
        a.type = "email";
        users.put(a.id, a);
        String code = randomString(16);
        activationCodes.put(a.id, code);
        mails.add(new ApiServer.Mail(email, ApiServer.Mail.ACTIVATION, a.id, code,
                "holo://auth/activate/" + a.id + "/" + code));
        return a;
    }

    synchronized JsonObject activate(String userId, String code) {
        Account a = users.get(userId);
        if (a == null || code == null || !code.equals(activationCodes.get(userId))) {
            throw new ApiServer.ApiError(400, "ex_40005", "Unknown or used activation code");
        }
        activationCodes.remove(userId);
        a.active = true;
        a.updated = new Date();
        return issue(new Grant(randomString(32), a, SCOPE_USER));
    }

    synchronized void requestPasswordReset(String email) {
        Account a = byEmail(email);
        if (a == null) {
            throw new ApiServer.ApiError(404, "ex_40401", "No account with this e-mail");
        }
        String token = randomString(24);
        resetTokens.put(a.id, token);
        mails.add(new ApiServer.Mail(a.email, ApiServer.Mail.PASSWORD_RESET, a.id, token,
                "holo://auth/password-reset/" + a.id + "/" + token));
    }

    synchronized Account confirmPasswordReset(String userId, String token, String newPassword) {
        Account a = users.get(userId);
        if (a == null || token == null || !token.equals(resetTokens.get(userId))) {
            throw new ApiServer.ApiError(400, "ex_40006", "Unknown or used password-reset token");
        }
        if (newPassword == null || newPassword.length() < MIN_PASSWORD) {
            throw new ApiServer.ApiError(422, "ex_42203", "The password needs at least " + MIN_PASSWORD + " characters");
        }
        resetTokens.remove(userId);
        a.password = newPassword;
        a.updated = new Date();
        return a;
    }

    // --- profile -----------------------------------------------------------------------------------------------

    synchronized Account setUsername(Caller caller, String userId, String username) {
        if (!caller.isUser() || !caller.user.id.equals(userId)) {
            throw new ApiServer.ApiError(403, "ex_40302", "A user can only change their own username");
        }
        if (username == null || !USERNAME.matcher(username).matches()) {
            throw new ApiServer.ApiError(422, "ex_42202", "A username has at least 3 letters or digits");
        }
        for (Account other : users.values()) {
            if (other != caller.user && username.equalsIgnoreCase(other.username)) {
                throw new ApiServer.ApiError(409, "ex_50509", "This username is taken");
            }
        }
        Account a = caller.user;
        a.username = username;
        a.usernameUpdated = a.updated = new Date();
        return a;
    }

    synchronized Account setDob(Account a, String dob) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(dob == null ? "" : dob);
        } catch (ParseException e) {
            throw new ApiServer.ApiError(422, "ex_42204", "dob must be yyyy-MM-dd");
        }
        a.dob = dob;
        a.updated = new Date();
        return a;
    }

    // --- reading -----------------------------------------------------------------------------------------------

    /** The User JSON the app reads (holo.data.api.message.User); username_last_updated is null until set. */
    synchronized JsonObject userJson(Account a) {
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", a.firstName);
        profile.addProperty("last_name", a.lastName);
        profile.addProperty("image", "");
        profile.addProperty("image_is_external", false);
        profile.addProperty("dob", a.dob);
        JsonObject user = new JsonObject();
        user.addProperty("id", a.id);
        user.addProperty("email", a.email);
        user.addProperty("username", a.username);
        user.addProperty("group", a.group);
        user.addProperty("type", a.type);
        user.addProperty("is_anonymous", a.anonymous);
        user.addProperty("is_active", a.active);
        user.addProperty("datetime_created", formatDate(a.created));
        user.addProperty("datetime_updated", formatDate(a.updated));
        if (a.usernameUpdated == null) {
            user.add("username_last_updated", JsonNull.INSTANCE);
        } else {
            user.addProperty("username_last_updated", formatDate(a.usernameUpdated));
        }
        user.add("profile", profile);
        return user;
    }

    synchronized List<ApiServer.User> snapshot() {
        List<ApiServer.User> result = new ArrayList<>();
        for (Account a : users.values()) {
            result.add(new ApiServer.User(a.id, a.email, a.username, a.group, a.type, a.active, a.anonymous, a.dob,
                    a.identity));
        }
        return result;
    }

    synchronized List<ApiServer.Mail> mails() {
        return new ArrayList<>(mails);
    }

    synchronized String activationCode(String email) {
        Account a = byEmail(email);
        return a == null ? null : activationCodes.get(a.id);
    }

    synchronized String resetToken(String email) {
        Account a = byEmail(email);
        return a == null ? null : resetTokens.get(a.id);
    }

    private Account byEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (Account a : users.values()) {
            if (!a.anonymous && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    /** A random token of letters and digits, like the tokens and codes this server issues. */
    synchronized String randomString(int length) {
        final String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The app parses dates with "yyyy-MM-dd'T'HH:mm:ss.SSSZ" (HttpRequest's Gson), so they are sent so. */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    private static Date parseDate(String text, Date fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return dateFormat().parse(text);
        } catch (ParseException e) {
            throw new IllegalStateException("users.json: not a yyyy-MM-dd'T'HH:mm:ss.SSSZ date: " + text);
        }
    }
}
