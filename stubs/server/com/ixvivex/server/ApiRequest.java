// Stand-in for the app's API server: one request as the app sends it.
package com.ixvivex.server;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app posts to URL_API + postfix with the query send=json|binary&lang=... (plus user_id and
 * session_id when it sends the session) and a body that is {"data":{...}} with send=json, or the
 * raw bytes with send=binary.
 */
public class ApiRequest {
    public final String postfix;
    public final Map<String, String> query;
    public final byte[] body;
    /** The body's "data" object with send=json; empty with send=binary. */
    public final JSONObject data;
    /** The session's user, or null on an endpoint that needs no session and got none. */
    public final User user;

    ApiRequest(String postfix, Map<String, String> query, byte[] body, JSONObject data, User user) {
        this.postfix = postfix;
        this.query = query;
        this.body = body;
        this.data = data;
        this.user = user;
    }

    public boolean isBinary() {
        return "binary".equals(query.get("send"));
    }

    /** A field of "data" as a string, "" when missing. */
    public String get(String key) {
        return data.optString(key, "");
    }

    public boolean has(String key) {
        return data.has(key);
    }

    /** A field that must be present and not empty. */
    public String require(String key) throws ApiError {
        String value = get(key).trim();
        if (value.isEmpty())
            throw new ApiError(ApiError.BAD_REQUEST, "Field " + key + " is required");
        return value;
    }

    /** A numeric field, or def when missing, empty or not a number. */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
