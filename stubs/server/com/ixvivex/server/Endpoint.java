// Stand-in for the app's API server: one endpoint's handler.
package com.ixvivex.server;

/**
 * Answers one postfix. Returns the "result" value (a JSONObject or a JSONArray) or throws ApiError.
 * Runs while the server holds its store's lock, so handlers need no locking of their own.
 */
public interface Endpoint {
    Object answer(ApiRequest request) throws Exception;
}
