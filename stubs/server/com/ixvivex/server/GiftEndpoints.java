// Stand-in for the app's API server: the gift categories and gifts of the reference data.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * references/gifts_categories.list/ (no session needed): {categories: [{CODE, NAME}]}.
 * post/gifts.list/ {CATEGORY_CODE} (session): {gifts: [{ID, COST, NAME, CATEGORY_CODE and the
 * picture as loadImage reads it}]} of that category (all gifts when empty); an unknown category
 * is 10174. A capsule's GIFTS_IDS name these gifts; their COST is added to its cost.
 */
public class GiftEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        final Posts posts = server.posts();
        final Reference reference = posts.reference();

        server.on("references/gifts_categories.list/", false, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                JSONArray array = new JSONArray();
                for (Reference.GiftCategory category : reference.categories)
                    array.put(new JSONObject().put("CODE", category.code).put("NAME", category.name));
                return new JSONObject().put("categories", array);
            }
        });

        server.on("post/gifts.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String code = request.get("CATEGORY_CODE").trim();
                boolean known = code.isEmpty();
                for (Reference.GiftCategory category : reference.categories)
                    known |= category.code.equals(code);
                if (!known)
                    throw new ApiError(ApiError.BAD_REQUEST, "No gift category " + code);
                JSONArray array = new JSONArray();
                for (Reference.Gift gift : reference.gifts)
                    if (code.isEmpty() || gift.categoryCode.equals(code))
                        array.put(posts.giftJson(gift));
                return new JSONObject().put("gifts", array);
            }
        });
    }
}
