// Stand-in for the app's API server: adds a domain's counts to a user's counters.
package com.ixvivex.server;

import org.json.JSONObject;

/**
 * ApiServer.counters builds COINS, points, FRIENDS, FOLLOWERS, POSTS{ALL,TIME,GEO} and
 * FILES{PUBLIC_FILES_CNT,PRIVATE_FILES_CNT} with the counts it knows (posts and files at 0); a
 * domain that stores posts or files registers one of these (ApiServer.addCounterSource) to put
 * its counts in.
 */
public interface CounterSource {
    void count(User user, JSONObject counters) throws Exception;
}
