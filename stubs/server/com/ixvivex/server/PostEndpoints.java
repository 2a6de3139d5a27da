// Stand-in for the app's API server: making, reading and acting on capsules (posts).
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All need a session; the rules are in Posts. An unknown POST_ID is 10174, a capsule the caller
 * may not read or act on 10173.
 * post.add/ {TYPE time|geo, TEXT, HINT, DATE_ACTIVATED "yyyy-MM-dd HH:mm" in TIME_ZONE (else the
 * user's zone, else UTC), PUBLIC Y|N (geo only), GEO_NAME, GEO_ADDRESS, GEO_PLACE_ID,
 * GEO_LATITUDE, GEO_LONGITUDE (geo: required), CATEGORY_ID, RECIPIENTS_IDS [ids],
 * RECIPIENTS_PHONES ["+code.number"], GIFTS_IDS [ids]}: an inactive capsule; answers {POST_ID}.
 * Not open to all and no recipient, a malformed field or an unknown gift: 10174; an unknown
 * recipient id 10171; a malformed phone 10101.
 * post/files.add/ {POST_ID, TYPE image|video, DATA_FILE (base64), PREVIEW_PICTURE (a video's,
 * base64), IS_FOR_HINT Y (the hint's picture)}: by the author before activation (else 10173);
 * an image that is not a picture 10152. Answers the file as loadImage reads it, with POST_ID.
 * post.activate/ {POST_ID}: charges Posts.cost in coins (short: 13181), activates, raises the
 * feed events; answers {POST_ID, COST, COINS (left)}.
 * post.get/ {POST_ID, LATITUDE, LONGITUDE, NOT_SET_OPEN}: {POST: the capsule as loadPost reads
 * it}; opens it for the caller as Posts.read rules (13141 not yet, 13163 too far).
 * post.public/ {POST_ID, PUBLIC Y|N}: the caller (author, or one who opened it) makes it public
 * or private; answers {POST_ID, PUBLIC}.
 * post/likes.add/, post/likes.delete/ {POST_ID}: answer {LIKES (count), IS_LIKED}.
 * post/likes.get/ {POST_ID, PAGE}: {pages, LIKES: [{USER, DATE_CREATE}]}, PAGE_SIZE a page.
 * post/comments.get/ {POST_ID}: {pages, comments: [{ID, REPLY_TO, USER, TEXT, DATE_CREATE}]} in
 * thread order (replies under their first-level comment).
 * post/comments.add/ {POST_ID, TEXT, REPLY_TO}: an empty TEXT or a REPLY_TO not on the capsule is
 * 10174; answers {COMMENT_ID}.
 * complaints.send/ {TYPE post|comment|user, ENTITY_ID}: kept (Posts.complaints()); an unknown
 * entity is 10174 (a user: 10171).
 * post.list/ {TYPE all|time|geo, MODE created|opened, REL_USER_ID, PAGE}: {pages, posts: [the
 * capsule, with OPENED]} the user sent or opened, those the caller may see, newest first.
 */
public class PostEndpoints implements Endpoints {

    @Override
    public void register(final ApiServer server) {
        final Posts posts = server.posts();

        server.on("post.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                return new JSONObject().put("POST_ID", posts.add(request.user, request.data).id);
            }
        });

        server.on("post/files.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                return posts.fileJson(posts.addFile(request.user, request.data)).put("POST_ID", request.get("POST_ID"));
            }
        });

        server.on("post.activate/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                posts.activate(request.user, request.get("POST_ID"));
                Post post = posts.post(request.get("POST_ID"));
                return new JSONObject()
                        .put("POST_ID", post.id)
                        .put("COST", post.cost)
                        .put("COINS", request.user.coins);
            }
        });

        server.on("post.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = posts.read(request.user, request.get("POST_ID"), request.data);
                return new JSONObject().put("POST", posts.postJson(post, request.user));
            }
        });

        server.on("post.public/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = posts.visiblePost(request.get("POST_ID"), request.user);
                String share = request.get("PUBLIC");
                if (!"Y".equals(share) && !"N".equals(share))
                    throw new ApiError(ApiError.BAD_REQUEST, "PUBLIC is Y or N");
                posts.setPublic(request.user, post, "Y".equals(share));
                return new JSONObject().put("POST_ID", post.id).put("PUBLIC", share);
            }
        });

        server.on("post/likes.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                return like(posts, request, true);
            }
        });

        server.on("post/likes.delete/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                return like(posts, request, false);
            }
        });

        server.on("post/likes.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = posts.visiblePost(request.get("POST_ID"), request.user);
                List<Map.Entry<String, Long>> likes = new ArrayList<>(post.likes.entrySet());
                JSONArray array = new JSONArray();
                for (Map.Entry<String, Long> like : Posts.page(likes, request.getInt("PAGE", 1)))
                    array.put(new JSONObject()
                            .put("USER", server.userJson(server.user(like.getKey()), request.user))
                            .put("DATE_CREATE", ApiServer.date(like.getValue())));
                return new JSONObject().put("pages", Posts.pages(likes.size())).put("LIKES", array);
            }
        });

        server.on("post/comments.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = posts.visiblePost(request.get("POST_ID"), request.user);
                if (!posts.contentVisible(post, request.user))
                    throw new ApiError(ApiError.NOT_ALLOWED, "The capsule is not open for this user");
                JSONArray array = new JSONArray();
                for (Post.Comment comment : posts.thread(post))
                    array.put(new JSONObject()
                            .put("ID", comment.id)
                            .put("REPLY_TO", comment.replyTo)
                            .put("USER", server.userJson(comment.user, request.user))
                            .put("TEXT", comment.text)
                            .put("DATE_CREATE", ApiServer.date(comment.created)));
                return new JSONObject().put("pages", array.length() == 0 ? 0 : 1).put("comments", array);
            }
        });

        server.on("post/comments.add/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                Post post = posts.visiblePost(request.get("POST_ID"), request.user);
                int replyTo = request.getInt("REPLY_TO", 0);
                if (replyTo == 0 && !request.get("REPLY_TO").trim().isEmpty() && !"0".equals(request.get("REPLY_TO").trim()))
                    throw new ApiError(ApiError.BAD_REQUEST, "REPLY_TO is a comment id");
                Post.Comment comment = posts.comment(request.user, post, request.get("TEXT"), replyTo);
                return new JSONObject().put("COMMENT_ID", comment.id);
            }
        });

        server.on("complaints.send/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                posts.complain(request.user, request.get("TYPE").trim(), request.get("ENTITY_ID").trim());
                return new JSONObject();
            }
        });

        server.on("post.list/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                List<Post> list = posts.list(server.relUser(request), request.user, request.get("MODE").trim(),
                        request.get("TYPE").trim());
                JSONArray array = new JSONArray();
                for (Post post : Posts.page(list, request.getInt("PAGE", 1)))
                    array.put(posts.postJson(post, request.user));
                return new JSONObject().put("pages", Posts.pages(list.size())).put("posts", array);
            }
        });
    }

    private static JSONObject like(Posts posts, ApiRequest request, boolean like) throws Exception {
        posts.tick();
        Post post = posts.visiblePost(request.get("POST_ID"), request.user);
        posts.like(request.user, post, like);
        return new JSONObject()
                .put("LIKES", post.likes.size())
                .put("IS_LIKED", post.likes.containsKey(request.user.id) ? "Y" : "N");
    }
}
