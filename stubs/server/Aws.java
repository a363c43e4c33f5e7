// Stands in for the AWS services the app's uploads reach (Amazon Cognito's GetCredentialsForIdentity, and
// Amazon S3's PUT Object and browser-form POST upload), on the stand-in server's loopback port. Not the app's
// code, and not AWS: only the requests the app's AWS SDK and HttpMultipartUtility send are answered.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cognito: a developer-authenticated identity gets short-lived AWS credentials for the login token the
 * API issued it (GET /api/cognito-token); any other token is NotAuthorizedException. S3: an object is
 * stored when it is PUT (path-style, /{bucket}/{key}) into the API's bucket with credentials issued here,
 * or POSTed as a browser form to the root; its bytes are kept in memory.
 */
final class Aws {

    private static final String COGNITO_TARGET = "AWSCognitoIdentityService.GetCredentialsForIdentity";
    private static final String DEVELOPER_PROVIDER = "cognito-identity.amazonaws.com";
    private static final String STREAMING_PAYLOAD = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";

    private static final class Session {
        final String identityId;
        final String sessionToken;

        Session(String identityId, String sessionToken) {
            this.identityId = identityId;
            this.sessionToken = sessionToken;
        }
    }

    private final String bucket;
    private final Accounts accounts;
    private final long credentialSeconds;
    /** Login token (from /api/cognito-token) to the identity it was issued for. */
    private final Map<String, String> loginTokens = new HashMap<>();
    /** Access key id to its session. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<ApiServer.Upload> uploads = new ArrayList<>();

    Aws(String bucket, Accounts accounts, long credentialSeconds) {
        this.bucket = bucket;
        this.accounts = accounts;
        this.credentialSeconds = credentialSeconds;
    }

    synchronized void issueLoginToken(String identityId, String token) {
        loginTokens.put(token, identityId);
    }

    synchronized List<ApiServer.Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Answers the request when it is one for Cognito or S3; false leaves it to the API. */
    boolean handle(HttpExchange exchange, String method, List<String> segments, byte[] body) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && segments.isEmpty() && target != null) {
            getCredentialsForIdentity(exchange, target, body);
        } else if ("POST".equals(method) && segments.isEmpty() && contentType != null
                && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            postObject(exchange, contentType, body);
        } else if ("PUT".equals(method) && segments.size() >= 2 && segments.get(0).equals(bucket)) {
            putObject(exchange, String.join("/", segments.subList(1, segments.size())), body);
        } else {
            return false;
        }
        return true;
    }

    // --- Cognito ---------------------------------------------------------------------------------------------

    private void getCredentialsForIdentity(HttpExchange exchange, String target, byte[] body) throws IOException {
        if (!COGNITO_TARGET.equals(target)) {
            cognitoError(exchange, 400, "UnknownOperationException", "Not served here: " + target);
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            cognitoError(exchange, 400, "SerializationException", "The body is not a JSON object");
            return;
        }
        String identityId = Catalogue.string(request, "IdentityId");
        JsonObject logins = Catalogue.object(request, "Logins");
        String token = logins == null ? null : Catalogue.string(logins, DEVELOPER_PROVIDER);
        JsonObject credentials = new JsonObject();
        synchronized (this) {
            if (token == null || identityId == null || !identityId.equals(loginTokens.get(token))) {
                cognitoError(exchange, 400, "NotAuthorizedException", "Invalid login token.");
                return;
            }
            String accessKeyId = "ASIA" + accounts.randomString(16).toUpperCase(Locale.US);
            String sessionToken = accounts.randomString(64);
            sessions.put(accessKeyId, new Session(identityId, sessionToken));
            credentials.addProperty("AccessKeyId", accessKeyId);
            credentials.addProperty("SecretKey", accounts.randomString(40));
            credentials.addProperty("SessionToken", sessionToken);
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + credentialSeconds);
        }
        JsonObject result = new JsonObject();
        result.addProperty("IdentityId", identityId);
        result.add("Credentials", credentials);
        send(exchange, 200, "application/x-amz-json-1.1", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void cognitoError(HttpExchange exchange, int status, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        send(exchange, status, "application/x-amz-json-1.1", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- S3 ------------------------------------------------------------------------------------------------

    /** PUT Object, signed (V2 "AWS key:signature" or V4 "AWS4-HMAC-SHA256 Credential=key/…") with a session's key. */
    private void putObject(HttpExchange exchange, String key, byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String accessKeyId = accessKeyId(authorization);
        Session session;
        synchronized (this) {
            session = accessKeyId == null ? null : sessions.get(accessKeyId);
        }
        if (session == null) {
            s3Error(exchange, 403, "InvalidAccessKeyId", "The AWS access key id you provided does not exist in our records.");
            return;
        }
        if (!session.sessionToken.equals(exchange.getRequestHeaders().getFirst("x-amz-security-token"))) {
            s3Error(exchange, 403, "InvalidToken", "The provided token is malformed or otherwise invalid.");
            return;
        }
        byte[] content = STREAMING_PAYLOAD.equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))
                ? decodeAwsChunked(body) : body;
        if (content == null) {
            s3Error(exchange, 400, "IncompleteBody", "The aws-chunked body could not be read.");
            return;
        }
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        byte[] md5 = md5(content);
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            s3Error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("x-amz-acl", exchange.getRequestHeaders().getFirst("x-amz-acl"));
        fields.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        synchronized (this) {
            uploads.add(new ApiServer.Upload(bucket, key, accessKeyId, session.identityId, fields, content));
        }
        exchange.getResponseHeaders().set("ETag", "\"" + hex(md5) + "\"");
        send(exchange, 200, null, new byte[0]);
    }

    /**
     * POST Object (an HTML form upload to the bucket's host): the fields before the "file" part, then the file.
     * Its policy and signature are kept, not checked: the stand-in holds no secret for the key the form names.
     */
    private void postObject(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            s3Error(exchange, 400, "MalformedPOSTRequest", "No multipart boundary.");
            return;
        }
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2;
            int next = indexOf(body, delimiter, partStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                s3Error(exchange, 400, "MalformedPOSTRequest", "The body of your POST request is not well-formed multipart/form-data.");
                return;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] value = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, value, 0, value.length);
            String name = parameter(headers, "name");
            if ("file".equals(name)) {
                file = value;
                break;
            }
            fields.put(name, new String(value, StandardCharsets.UTF_8));
            start = next;
        }
        if (file == null || fields.get("key") == null) {
            s3Error(exchange, 400, "InvalidArgument", "Bucket POST must contain a field named 'key' and a file.");
            return;
        }
        String key = fields.get("key");
        synchronized (this) {
            uploads.add(new ApiServer.Upload(null, key, fields.get("AWSAccessKeyId"), null, fields, file));
        }
        exchange.getResponseHeaders().set("ETag", "\"" + hex(md5(file)) + "\"");
        send(exchange, 204, null, new byte[0]);
    }

    private static String accessKeyId(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("AWS ")) {
            int colon = authorization.indexOf(':');
            return colon < 0 ? null : authorization.substring(4, colon).trim();
        }
        int credential = authorization.indexOf("Credential=");
        if (authorization.startsWith("AWS4-HMAC-SHA256") && credential >= 0) {
            int slash = authorization.indexOf('/', credential);
            return slash < 0 ? null : authorization.substring(credential + "Credential=".length(), slash);
        }
        return null;
    }

    /** The payload of an aws-chunked body: "hex-size;chunk-signature=…\r\n" + bytes + "\r\n", to a 0 chunk. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (lineEnd < 0) {
                return null;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.ISO_8859_1);
            int semicolon = header.indexOf(';');
            int size;
            try {
                size = Integer.parseInt(semicolon < 0 ? header : header.substring(0, semicolon), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            if (size == 0) {
                return out.toByteArray();
            }
            if (lineEnd + 2 + size > body.length) {
                return null;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
    }

    private static void s3Error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>";
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String parameter(String headers, String name) {
        String marker = name + "=\"";
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                int at = line.indexOf("; " + marker);
                if (at >= 0) {
                    int from = at + 2 + marker.length();
                    int to = line.indexOf('"', from);
                    return to < 0 ? null : line.substring(from, to);
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
