// Stand-in for the app's API server: searching people and brands, friend requests, following.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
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
 * pending request to the caller (feed events 100 and 101, see Feed); to a brand, following it.
 * friends.delete/ {REL_USER_ID}: ends a friendship, withdraws or refuses a pending request, or
 * stops following a brand.
 * Both answer the other user as userJson shows it to the caller; an unknown id is 10171, the
 * caller's own id 10173; friends.add with the caller's request already pending is 13362.
 * friends.list/ {REL_USER_ID (empty: the caller), PAGE, LIMIT, SELF}: the user's friends sorted by
 * full name, with the user itself first when SELF is "Y", as {FRIENDS: {pages, users},
 * REQUESTS: {INCOMING, OUTGOING}}; the requests are the caller's own, empty for another user.
 * followers.list/ {REL_USER_ID, PAGE, LIMIT}: the brands the user follows, sorted by name, as
 * {pages, FOLLOWING}.
 * followers.add/, followers.delete/ {REL_USER_ID}: follows or stops following a brand (not a
 * brand: 10173) and answer the brand as userJson shows it to the caller.
 */
public class FriendsEndpoints implements Endpoints {
    public static final int DEFAULT_LIMIT = 20;

    /** By full name (any case), then by id. */
    static final Comparator<User> BY_NAME = new Comparator<User>() {
        @Override
        public int compare(User a, User b) {
            int byName = a.fullName().compareToIgnoreCase(b.fullName());
            return byName != 0 ? byName : Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id));
        }
    };

    @Override
    public void register(final ApiServer server) {
        final Store store = server.store();

        server.on("friends.search/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String q = request.get("Q").trim().toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (User user : store.users()) {
                    if (user.id.equals(request.user.id) || !user.isProfileFull())
                        continue;
                    if (q.isEmpty() || user.name.toLowerCase(Locale.ROOT).contains(q)
                            || user.lastName.toLowerCase(Locale.ROOT).contains(q)
                            || user.fullName().toLowerCase(Locale.ROOT).contains(q))
                        found.add(user);
                }
                Collections.sort(found, BY_NAME);
                return page(server, request, found, "users");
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
                    server.feed().friendAccepted(me, other);
                } else if (me.requestsOut.contains(other.id)) {
                    throw new ApiError(ApiError.REQUEST_EXISTS, "The request already exists");
                } else if (!me.friends.contains(other.id)) {
                    me.requestsOut.add(other.id);
                    other.requestsIn.add(me.id);
                    server.feed().friendRequested(me, other);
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

        server.on("friends.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User user = server.relUser(request);
                List<User> friends = users(store, user.friends);
                if ("Y".equals(request.get("SELF")))
                    friends.add(0, user);
                boolean own = user.id.equals(request.user.id);
                return new JSONObject()
                        .put("FRIENDS", page(server, request, friends, "users"))
                        .put("REQUESTS", new JSONObject()
                                .put("INCOMING", own ? json(server, users(store, user.requestsIn), user) : new JSONArray())
                                .put("OUTGOING", own ? json(server, users(store, user.requestsOut), user) : new JSONArray()));
            }
        });

        server.on("followers.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                return page(server, request, users(store, server.relUser(request).following), "FOLLOWING");
            }
        });

        server.on("followers.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User brand = brand(server, request);
                brand.followers.add(request.user.id);
                request.user.following.add(brand.id);
                return server.userJson(brand, request.user);
            }
        });

        server.on("followers.delete/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User brand = brand(server, request);
                brand.followers.remove(request.user.id);
                request.user.following.remove(brand.id);
                return server.userJson(brand, request.user);
            }
        });
    }

    private static User brand(ApiServer server, ApiRequest request) throws ApiError {
        User brand = server.relUser(request);
        if (!brand.isBrand())
            throw new ApiError(ApiError.NOT_ALLOWED, "Not a brand");
        return brand;
    }

    private static List<User> users(Store store, Collection<String> ids) {
        List<User> users = new ArrayList<>();
        for (String id : ids) {
            User user = store.user(id);
            if (user != null)
                users.add(user);
        }
        Collections.sort(users, BY_NAME);
        return users;
    }

    private static JSONArray json(ApiServer server, List<User> users, User viewer) throws Exception {
        JSONArray array = new JSONArray();
        for (User user : users)
            array.put(server.userJson(user, viewer));
        return array;
    }

    /** {pages, key: [page of users]} for PAGE (from 1) and LIMIT (default 20). */
    private static JSONObject page(ApiServer server, ApiRequest request, List<User> users, String key) throws Exception {
        int page = Math.max(1, request.getInt("PAGE", 1));
        int limit = request.getInt("LIMIT", DEFAULT_LIMIT);
        if (limit <= 0)
            limit = DEFAULT_LIMIT;
        int from = (int) Math.min(users.size(), (long) (page - 1) * limit);
        int to = (int) Math.min(users.size(), (long) page * limit);
        return new JSONObject()
                .put("pages", (int) ((users.size() + (long) limit - 1) / limit))
                .put(key, json(server, users.subList(from, to), request.user));
    }

    private static User other(ApiServer server, ApiRequest request) throws ApiError {
        User other = server.relUser(request);
        if (other.id.equals(request.user.id))
            throw new ApiError(ApiError.NOT_ALLOWED, "That is the caller");
        return other;
    }
}
