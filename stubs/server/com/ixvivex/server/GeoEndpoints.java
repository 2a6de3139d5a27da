// Stand-in for the app's API server: geo capsules on the map, their panel info and reminders, and
// brands' stocks.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All need a session. The map shows the active geo capsules the caller may open or made: those
 * open to all (brands' stock capsules among them) and those the caller sent or receives.
 * post/geo.list/ {LATITUDE, LONGITUDE, DISTANCE (meters, with the location), TYPE all|public|
 * private, REL_USER_ID (only that author's), STOCK_ID (only that stock's)}: {points: [{ID,
 * POST_ID, GEO_LATITUDE, GEO_LONGITUDE, PUBLIC, OPENED (by the caller), GEO_NAME}]}. Another TYPE
 * or an unknown STOCK_ID is 10174, an unknown REL_USER_ID 10171.
 * post/geo.info/ {POST_ID, LATITUDE, LONGITUDE}: what the map's panel reads: ID, USER, HINT,
 * GEO_NAME, GEO_ADDRESS, GEO_LATITUDE, GEO_LONGITUDE, CATEGORY{ID}, DATE_CREATE, DATE_ACTIVATED,
 * SHORT_LINK, RECIPIENTS (as in the capsule), PUBLIC, OPENED, CHECK_DATE (its time has come),
 * CHECK_RADIUS (the location sent is within Posts.RADIUS_METERS), DISTANCE (meters, -1 without a
 * location), NOTIFICATION_OF_OPENING (the caller's reminder), ACTIVE_POINTS_SYSTEM ("Y" for a
 * stock capsule), PRICE_OPEN and PRICE_VIEW (the stock's points, else 0), STOCK_ID. Not a geo
 * capsule: 10174; not the caller's to see: 10173.
 * post/geo.reminder/ {POST_ID, ACTIVE Y|N}: keeps the caller's reminder; answers {POST_ID, ACTIVE}.
 * stock/list/ {REL_USER_ID}: the brand's stocks, {pages, STOCK: [the stock as loadDiscount reads
 * it]} (none for a person).
 */
public class GeoEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        final Posts posts = server.posts();

        server.on("post/geo.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                String type = request.get("TYPE").trim();
                if (type.isEmpty())
                    type = "all";
                if (!"all".equals(type) && !"public".equals(type) && !"private".equals(type))
                    throw new ApiError(ApiError.BAD_REQUEST, "TYPE is all, public or private");
                User author = request.get("REL_USER_ID").trim().isEmpty() ? null : server.relUser(request);
                Reference.Stock stock = null;
                if (!request.get("STOCK_ID").trim().isEmpty()) {
                    stock = posts.reference().stock(request.get("STOCK_ID").trim());
                    if (stock == null)
                        throw new ApiError(ApiError.BAD_REQUEST, "No stock " + request.get("STOCK_ID"));
                }
                double distance = -1;
                try {
                    distance = Double.parseDouble(request.get("DISTANCE"));
                } catch (NumberFormatException e) {
                    // no distance limit
                }
                JSONArray points = new JSONArray();
                for (Post post : posts.posts()) {
                    if (!onMap(post, request.user)
                            || ("public".equals(type) && !post.isPublic) || ("private".equals(type) && post.isPublic)
                            || (author != null && !post.isAuthor(author)) || (stock != null && post.stock != stock))
                        continue;
                    double away = Posts.distance(post, request.data);
                    if (distance >= 0 && away >= 0 && away > distance)
                        continue;
                    points.put(new JSONObject()
                            .put("ID", post.id)
                            .put("POST_ID", post.id)
                            .put("GEO_LATITUDE", post.latitude)
                            .put("GEO_LONGITUDE", post.longitude)
                            .put("GEO_NAME", post.geoName)
                            .put("PUBLIC", post.isPublic ? "Y" : "N")
                            .put("OPENED", posts.openedFor(post, request.user) ? "Y" : "N"));
                }
                return new JSONObject().put("points", points);
            }
        });

        server.on("post/geo.info/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = geoPost(posts, request);
                double away = Posts.distance(post, request.data);
                String price = post.stock == null ? "0" : String.valueOf(post.stock.value);
                JSONObject json = new JSONObject()
                        .put("ID", post.id)
                        .put("USER", server.userJson(post.author, request.user))
                        .put("HINT", posts.hintJson(post))
                        .put("DATE_CREATE", ApiServer.date(post.created))
                        .put("DATE_ACTIVATED", ApiServer.date(post.opensAt))
                        .put("SHORT_LINK", post.linkName == null ? "" : posts.fileUrl(post.linkName))
                        .put("RECIPIENTS", posts.recipientsJson(post, request.user))
                        .put("PUBLIC", post.isPublic ? "Y" : "N")
                        .put("OPENED", posts.openedFor(post, request.user) ? "Y" : "N")
                        .put("CHECK_DATE", posts.now() >= post.opensAt ? "Y" : "N")
                        .put("CHECK_RADIUS", away >= 0 && away < Posts.RADIUS_METERS ? "Y" : "N")
                        .put("DISTANCE", (int) Math.round(away))
                        .put("NOTIFICATION_OF_OPENING", post.reminders.contains(request.user.id) ? "Y" : "N")
                        .put("ACTIVE_POINTS_SYSTEM", post.stock != null ? "Y" : "N")
                        .put("PRICE_OPEN", price)
                        .put("PRICE_VIEW", price);
                posts.putGeo(json, post);
                if (post.stock != null)
                    json.put("STOCK_ID", post.stock.id);
                return json;
            }
        });

        server.on("post/geo.reminder/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = geoPost(posts, request);
                String active = request.get("ACTIVE");
                if ("Y".equals(active))
                    post.reminders.add(request.user.id);
                else if ("N".equals(active))
                    post.reminders.remove(request.user.id);
                else
                    throw new ApiError(ApiError.BAD_REQUEST, "ACTIVE is Y or N");
                return new JSONObject().put("POST_ID", post.id).put("ACTIVE", active);
            }
        });

        server.on("stock/list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                User brand = server.relUser(request);
                JSONArray array = new JSONArray();
                for (Reference.Stock stock : posts.reference().stocks)
                    if (stock.brand == brand)
                        array.put(posts.stockJson(stock, request.user));
                return new JSONObject().put("pages", array.length() == 0 ? 0 : 1).put("STOCK", array);
            }
        });
    }

    private static boolean onMap(Post post, User viewer) {
        return post.active && post.isGeo() && (post.isPublic || post.isAuthor(viewer) || post.isRecipient(viewer));
    }

    private static Post geoPost(Posts posts, ApiRequest request) throws ApiError {
        Post post = posts.visiblePost(request.get("POST_ID"), request.user);
        if (!post.isGeo())
            throw new ApiError(ApiError.BAD_REQUEST, "Not a geo capsule");
        return post;
    }
}
