// Stand-in for the app's API server: searching people and brands, friend requests, following.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * All need a session.
 * friends.search/ {Q, PAGE (from 1), LIMIT (default 20)}: users other than the caller whose
 * profile has a name and whose name, last name or full name contains Q (any case; an empty Q
 * matches all), sorted by full name; answers {pages, users: [userJson...]}. Each row carries its
 * TYPE (physical or juridical), so the caller keeps people or brands as it filters.
 * friends.add/ {REL_USER_ID}: to a person, a friend request, or the acceptance of that person's
 * pending request to the caller; to a brand, following it.
 * friends.delete/ {REL_USER_ID}: ends a friendship, withdraws or refuses a pending request, or
 * stops following a brand.
 * Both answer the other user as userJson shows it to the caller; an unknown id is 10171, the
 * caller's own id 10173; friends.add with the caller's request already pending is 13362.
 */
public class FriendsEndpoints implements Endpoints {
    public static final int DEFAULT_LIMIT = 20;

    @Override
    public void register(final ApiServer server) {
        final Store store = server.store();

        server.on("friends.search/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String q = request.get("Q").trim().toLowerCase(Locale.ROOT);
                int page = Math.max(1, request.getInt("PAGE", 1));
                int limit = request.getInt("LIMIT", DEFAULT_LIMIT);
                if (limit <= 0)
                    limit = DEFAULT_LIMIT;
                List<User> found = new ArrayList<>();
                for (User user : store.users()) {
                    if (user.id.equals(request.user.id) || !user.isProfileFull())
                        continue;
                    if (q.isEmpty() || user.name.toLowerCase(Locale.ROOT).contains(q)
                            || user.lastName.toLowerCase(Locale.ROOT).contains(q)
                            || user.fullName().toLowerCase(Locale.ROOT).contains(q))
                        found.add(user);
                }
                Collections.sort(found, new Comparator<User>() {
                    @Override
                    public int compare(User a, User b) {
                        int byName = a.fullName().compareToIgnoreCase(b.fullName());
                        return byName != 0 ? byName : Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id));
                    }
                });
                JSONArray users = new JSONArray();
                for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++)
                    users.put(server.userJson(found.get(i), request.user));
                return new JSONObject()
                        .put("pages", (found.size() + limit - 1) / limit)
                        .put("users", users);
            }
        });

        server.on("friends.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User me = request.user;
                User other = other(server, request);
                if (other.isBrand()) {
                    other.followers.add(me.id);
                    me.following.add(other.id);
                } else if (me.requestsIn.contains(other.id)) {
                    me.requestsIn.remove(other.id);
                    other.requestsOut.remove(me.id);
                    me.friends.add(other.id);
                    other.friends.add(me.id);
                } else if (me.requestsOut.contains(other.id)) {
                    throw new ApiError(ApiError.REQUEST_EXISTS, "The request already exists");
                } else if (!me.friends.contains(other.id)) {
                    me.requestsOut.add(other.id);
                    other.requestsIn.add(me.id);
                }
                return server.userJson(other, me);
            }
        });

        server.on("friends.delete/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User me = request.user;
                User other = other(server, request);
                other.followers.remove(me.id);
                me.following.remove(other.id);
                me.friends.remove(other.id);
                other.friends.remove(me.id);
                me.requestsOut.remove(other.id);
                other.requestsIn.remove(me.id);
                me.requestsIn.remove(other.id);
                other.requestsOut.remove(me.id);
                return server.userJson(other, me);
            }
        });
    }

    private static User other(ApiServer server, ApiRequest request) throws ApiError {
        User other = server.relUser(request);
        if (other.id.equals(request.user.id))
            throw new ApiError(ApiError.NOT_ALLOWED, "That is the caller");
        return other;
    }
}
