// Stand-in for the app's API server: a user's favourite people (User.favorites).
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All need a session.
 * friends/favorites.list/ {PAGE, LIMIT}: the caller's favourites sorted by full name, as
 * {pages, favorites: [userJson...]} (PAGE from 1, LIMIT 20 when not sent; the app sends only PAGE).
 * friends/favorites.add/ {REL_USER_ID}: makes a friend a favourite (not a friend: 10173).
 * friends/favorites.delete/ {REL_USER_ID}: takes a person out of the favourites.
 * Both answer the other user as userJson shows it to the caller; an unknown id is 10171, the
 * caller's own id 10173.
 */
public class FavoritesEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        final Store store = server.store();

        server.on("friends/favorites.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                List<User> favorites = new ArrayList<>();
                for (String id : request.user.favorites) {
                    User user = store.user(id);
                    if (user != null)
                        favorites.add(user);
                }
                Collections.sort(favorites, FriendsEndpoints.BY_NAME);
                int page = Math.max(1, request.getInt("PAGE", 1));
                int limit = request.getInt("LIMIT", FriendsEndpoints.DEFAULT_LIMIT);
                if (limit <= 0)
                    limit = FriendsEndpoints.DEFAULT_LIMIT;
                JSONArray array = new JSONArray();
                for (int i = (page - 1) * limit; i < Math.min(favorites.size(), page * limit); i++)
                    array.put(server.userJson(favorites.get(i), request.user));
                return new JSONObject()
                        .put("pages", (favorites.size() + limit - 1) / limit)
                        .put("favorites", array);
            }
        });

        server.on("friends/favorites.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User other = other(server, request);
                if (!request.user.friends.contains(other.id))
                    throw new ApiError(ApiError.NOT_ALLOWED, "Only a friend becomes a favourite");
                request.user.favorites.add(other.id);
                return server.userJson(other, request.user);
            }
        });

        server.on("friends/favorites.delete/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                User other = other(server, request);
                request.user.favorites.remove(other.id);
                return server.userJson(other, request.user);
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
