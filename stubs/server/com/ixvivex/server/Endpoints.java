// Stand-in for the app's API server: a domain of endpoints (auth, profile, friends...).
package com.ixvivex.server;

/**
 * A class per domain implements this and registers its postfixes with ApiServer.on(...).
 * ApiServer's constructor lists the domains.
 */
public interface Endpoints {
    void register(ApiServer server);
}
