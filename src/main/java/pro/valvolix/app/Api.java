/*
 * Sends JSON POST requests to the server at ORIGIN and returns the parsed JSON replies. Any HTTP
 * status of 400 or above becomes an ApiException carrying the status and a server-supplied
 * message. sign posts credentials without cookies, keeps the name=value pairs from the Set-Cookie
 * headers and hands them to Session. call sends those stored cookies with each later request to
 * the single "/api/mobile" endpoint and chooses the operation through an "op" field. Each request
 * opens one HttpURLConnection, which is disconnected only after the caller has read the status,
 * body and headers.
 */
package pro.valvolix.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Small HTTP client for the site's JSON API, carrying the session cookies. */
public final class Api {
    /**
     * Read once when the class loads; the system property overrides the built-in origin, which is
     * also sent as the Origin header.
     */
    public static final String ORIGIN = System.getProperty("valvolix.origin", "https://app.example");

    private Api() { }

    public static void sign(Context ctx, String email, String password,
                            String name, boolean createAccount) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email.trim());
        body.put("password", password);
        if (createAccount) {
            body.put("name", name.trim());
        }
        String path = createAccount
            ? "/api/auth/sign-up/email" : "/api/auth/sign-in/email";
        // Sign-in sends no cookies because the session comes from this response's Set-Cookie
        // headers.
        HttpResult r = request(null, path, body);
        try {
            if (r.code >= 400) throw new ApiException(r.code, errorMessage(r.json));
            String cookie = cookieHeader(r.connection);
            // A success status is not enough on its own: without a session_token cookie, later
            // calls would carry no session, so this case is reported as a 400 failure.
            if (!cookie.contains("session_token=")) {
                throw new ApiException(400, "Could not sign in");
            }
            // When the reply body has no "token", the literal "signed-in" is saved in its place,
            // together with the cookie string.
            Session.save(ctx, r.json.optString("token", "signed-in"), cookie);
        } finally {
            r.connection.disconnect();
        }
    }

    public static JSONObject call(Context ctx, String op, JSONObject data) throws Exception {
        JSONObject body = data == null ? new JSONObject() : data;
        // When data is non-null, "op" is written into the caller's own object rather than a copy,
        // so a reused JSONObject keeps it.
        body.put("op", op);
        HttpResult r = request(Session.cookies(ctx), "/api/mobile", body);
        try {
            if (r.code >= 400) throw new ApiException(r.code, errorMessage(r.json));
            return r.json;
        } finally {
            r.connection.disconnect();
        }
    }

    public static final class ApiException extends Exception {
        public final int code;
        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Holds the connection open beyond request so that sign can still read the response headers;
     * whoever receives it must disconnect it.
     */
    private static final class HttpResult {
        final int code;
        final JSONObject json;
        final HttpURLConnection connection;
        HttpResult(int code, JSONObject json, HttpURLConnection connection) {
            this.code = code;
            this.json = json;
            this.connection = connection;
        }
    }

    private static HttpResult request(String cookies, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        if (cookies != null && cookies.length() > 0) {
            connection.setRequestProperty("Cookie", cookies);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length header and streams the body without buffering
        // it whole.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        out.write(bytes);
        out.close();
        int code = connection.getResponseCode();
        // Error replies arrive on the error stream, which may be null; read turns a null stream
        // into an empty string.
        String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        // A body that does not start with "{" (an empty body, an HTML page or a JSON array)
        // becomes an empty object, so callers never receive null.
        JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        return new HttpResult(code, json, connection);
    }

    /**
     * The message is chosen in this order: nested error.message, then top-level message, then a
     * top-level error string, then "Request failed". For example, {"error":{"message":"Taken"}}
     * gives "Taken", and {"message":"","error":"Bad"} gives "Bad".
     */
    private static String errorMessage(JSONObject json) {
        String message = json.optString("message", "");
        if (message.length() == 0) message = json.optString("error", "Request failed");
        JSONObject error = json.optJSONObject("error");
        if (error != null && error.optString("message").length() > 0) return error.optString("message");
        return message;
    }

    /**
     * Builds a Cookie header by keeping only the part of each Set-Cookie value before its first
     * semicolon, so "session_token=abc; Path=/; HttpOnly" and "lang=en" become "session_token=abc;
     * lang=en". The status line has a null key and is skipped, and values without "=" are dropped.
     */
    private static String cookieHeader(HttpURLConnection connection) {
        StringBuilder out = new StringBuilder();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null) return "";
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String value : header.getValue()) {
                if (value == null) continue;
                String pair = value.split(";", 2)[0].trim();
                if (pair.length() == 0 || !pair.contains("=")) continue;
                if (out.length() > 0) out.append("; ");
                out.append(pair);
            }
        }
        return out.toString();
    }
    /**
     * Reads to the end of the stream in 4096-byte chunks, closes the stream and decodes the bytes
     * as UTF-8; a null stream yields "".
     */
    private static String read(InputStream s) throws Exception {
        if (s == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = s.read(chunk)) >= 0) buffer.write(chunk, 0, n);
        s.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
