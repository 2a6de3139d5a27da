// Stand-in for the app's API server: a user's gallery (the files and gifts of the capsules the user
// sent or opened) and the post and file counts of profile/counters.get/.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Both need a session. The gallery of a user holds the files (not the hints) and the gifts of the
 * capsules the user sent (active) or opened, newest first, Posts.PAGE_SIZE a page. An item is
 * public when its capsule was made public (post.public/); another user's gallery shows only the
 * public items.
 * profile/gallery.files/ {REL_USER_ID, TYPE image|video|all, PAGE}: {pages, media: [the file as
 * loadImage reads it, with POST_ID]}; another TYPE is 10174.
 * profile/gallery.gifts/ {REL_USER_ID, PAGE}: {pages, gifts: [the gift, with POST_ID]}.
 * Counters (profile/counters.get/): POSTS{ALL,TIME,GEO}{CREATED_CNT (active capsules sent),
 * OPENED_CNT (capsules opened)}, FILES{PUBLIC_FILES_CNT, PRIVATE_FILES_CNT} (the gallery's files).
 */
public class GalleryEndpoints implements Endpoints {

    private static class Item {
        final Post post;
        final Post.PostFile file;
        final Reference.Gift gift;
        final long date;

        Item(Post post, Post.PostFile file, Reference.Gift gift, long date) {
            this.post = post;
            this.file = file;
            this.gift = gift;
            this.date = date;
        }
    }

    @Override
    public void register(final ApiServer server) {
        final Posts posts = server.posts();

        server.addCounterSource(new CounterSource() {
            @Override
            public void count(User user, JSONObject counters) throws Exception {
                posts.count(user, counters);
            }
        });

        server.on("profile/gallery.files/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                String type = request.get("TYPE").trim();
                if (type.isEmpty())
                    type = "all";
                if (!"all".equals(type) && !"image".equals(type) && !"video".equals(type))
                    throw new ApiError(ApiError.BAD_REQUEST, "TYPE is image, video or all");
                List<Item> items = items(posts, server.relUser(request), request.user, false);
                List<Item> ofType = new ArrayList<>();
                for (Item item : items)
                    if ("all".equals(type) || item.file.type.equals(type))
                        ofType.add(item);
                JSONArray array = new JSONArray();
                for (Item item : Posts.page(ofType, request.getInt("PAGE", 1)))
                    array.put(posts.fileJson(item.file).put("POST_ID", item.post.id));
                return new JSONObject().put("pages", Posts.pages(ofType.size())).put("media", array);
            }
        });

        server.on("profile/gallery.gifts/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                posts.tick();
                List<Item> items = items(posts, server.relUser(request), request.user, true);
                JSONArray array = new JSONArray();
                for (Item item : Posts.page(items, request.getInt("PAGE", 1)))
                    array.put(posts.giftJson(item.gift).put("POST_ID", item.post.id));
                return new JSONObject().put("pages", Posts.pages(items.size())).put("gifts", array);
            }
        });
    }

    private static List<Item> items(Posts posts, User user, User viewer, boolean gifts) {
        List<Item> items = new ArrayList<>();
        for (Post post : posts.galleryPosts(user)) {
            if (!user.id.equals(viewer.id) && !Posts.galleryPublic(post))
                continue;
            Long opened = post.openedBy.get(user.id);
            long date = opened != null ? opened : post.activatedAt;
            if (gifts) {
                for (Reference.Gift gift : post.gifts)
                    items.add(new Item(post, null, gift, date));
            } else {
                for (Post.PostFile file : post.files)
                    items.add(new Item(post, file, null, date));
            }
        }
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(b.date, a.date);
            }
        });
        return items;
    }
}
