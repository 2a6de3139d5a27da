// Stand-in for the app's API server: the capsules (posts) domain, its rules and its JSON shapes,
// shared by PostEndpoints, FeedEndpoints, GiftEndpoints, GeoEndpoints and GalleryEndpoints.
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The rules:
 * - post.add/ keeps a capsule inactive; post.activate/ charges its cost in coins (cost, the rule
 * of the app's FragmentCapsule.getCost: the gifts' costs, plus for a geo capsule COIN_PUBLIC when
 * open to all, else COIN_PRIVATE per recipient other than the author; a time capsule without
 * gifts is free), refusing with 13181 when the author's coins are short (users start with 0:
 * coins only come from a verified purchase), then activates it and raises its feed events.
 * - A time capsule reaches its recipients (feed events 200 and 202) when its time comes; a geo
 * capsule at once. Recipients named by phone become recipients when a user has that phone.
 * - post.get/ opens a capsule for a recipient (or, open to all, for anybody but the author) the
 * first time, unless NOT_SET_OPEN is "Y": not before its time (13141), and a geo capsule only
 * from LATITUDE/LONGITUDE within RADIUS_METERS of it (13163). Opening a brand's stock capsule
 * credits the stock's points to the opener (a StockTransaction).
 * - A capsule's TEXT, FILES and GIFTS are sent only to those who may see them (contentVisible):
 * the author, those who opened it, everybody once someone made it public, and the recipients of
 * a time capsule whose time has come.
 *
 * Helpers for tests (all run under the server's lock, all through the same code as the
 * endpoints; get this object with server.posts()):
 * - makeTimePost(sender, text, opensAt, recipients...), makeGeoPost(sender, text, lat, lon,
 * openToAll, recipients...), makePost(sender, fields, pictures...): post.add/ with those fields,
 * post/files.add/ for each picture, post.activate/. A paid capsule needs the sender's coins:
 * set sender.coins first. fields are post.add/'s (TYPE, TEXT, DATE_ACTIVATED "yyyy-MM-dd HH:mm"
 * in TIME_ZONE, GEO_*, CATEGORY_ID, PUBLIC, HINT, RECIPIENTS_IDS, RECIPIENTS_PHONES, GIFTS_IDS).
 * Throws IllegalStateException with the error code when refused.
 * - passTime(millis): moves this domain's clock (capsule times, events, openings) forward.
 * - post(id), posts(), complaints(), transactions(), feed(), reference(), fileUrl(name),
 * Reference.png(w, h, rgb) for picture bytes.
 */
public class Posts {
    /** A geo capsule opens within this distance (the app's MapPanelHeaderFragment: 60 m). */
    public static final int RADIUS_METERS = 60;
    /** res/values/integers.xml coin_public and coin_private, as FragmentCapsule.getCost uses them. */
    public static final int COIN_PUBLIC = 5;
    public static final int COIN_PRIVATE = 2;
    public static final int PAGE_SIZE = 20;
    /** How FragmentCapsule sends DATE_ACTIVATED, in the device's zone (TIME_ZONE). */
    public static final String DATE_ACTIVATED_FORMAT = "yyyy-MM-dd HH:mm";

    public static class Complaint {
        public final User user;
        /** "post", "comment" or "user". */
        public final String type;
        public final String entityId;
        public final long date;

        Complaint(User user, String type, String entityId, long date) {
            this.user = user;
            this.type = type;
            this.entityId = entityId;
            this.date = date;
        }
    }

    /** Points a user got from a brand's stock by opening one of its capsules. */
    public static class StockTransaction {
        public final User user;
        public final Reference.Stock stock;
        public final Post post;
        public final int points;
        public final long date;

        StockTransaction(User user, Reference.Stock stock, Post post, int points, long date) {
            this.user = user;
            this.stock = stock;
            this.post = post;
            this.points = points;
            this.date = date;
        }
    }

    private final ApiServer mServer;
    private final Store mStore;
    private final Reference mReference;
    private final Feed mFeed;
    private final Map<String, Post> mPosts = new LinkedHashMap<>();
    private final List<Complaint> mComplaints = new ArrayList<>();
    private final List<StockTransaction> mTransactions = new ArrayList<>();
    private int mLastPostId;
    private int mLastCommentId;
    private int mLastFileId;
    private long mClockShift;

    Posts(ApiServer server) {
        mServer = server;
        mStore = server.store();
        mFeed = new Feed(this);
        synchronized (mStore) {
            mReference = new Reference(mStore);
            for (Reference.Stock stock : mReference.stocks)
                makeStockCapsules(stock);
        }
    }

    // ---------------------------------------------------------------- helpers for tests

    public Post makeTimePost(User sender, String text, long opensAt, User... recipients) {
        try {
            return makePost(sender, new JSONObject().put("TYPE", Post.TIME).put("TEXT", text)
                    .put("DATE_ACTIVATED", formatActivated(opensAt)).put("TIME_ZONE", "UTC")
                    .put("RECIPIENTS_IDS", ids(recipients)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Post makeGeoPost(User sender, String text, double latitude, double longitude, boolean openToAll,
                            User... recipients) {
        try {
            return makePost(sender, new JSONObject().put("TYPE", Post.GEO).put("TEXT", text)
                    .put("DATE_ACTIVATED", formatActivated(now())).put("TIME_ZONE", "UTC")
                    .put("GEO_NAME", "").put("GEO_ADDRESS", "").put("CATEGORY_ID", "1")
                    .put("GEO_LATITUDE", String.valueOf(latitude)).put("GEO_LONGITUDE", String.valueOf(longitude))
                    .put("PUBLIC", openToAll ? "Y" : "N").put("RECIPIENTS_IDS", ids(recipients)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** post.add/ with fields, post/files.add/ per picture (image bytes), post.activate/. */
    public Post makePost(User sender, JSONObject fields, byte[]... pictures) {
        synchronized (mStore) {
            try {
                Post post = add(sender, fields);
                for (byte[] picture : pictures)
                    addFile(sender, new JSONObject().put("POST_ID", post.id).put("TYPE", "image")
                            .put("DATA_FILE", Base64.getEncoder().encodeToString(picture)));
                activate(sender, post.id);
                return post;
            } catch (ApiError e) {
                throw new IllegalStateException("Refused with " + e.code + ": " + e.getMessage(), e);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void passTime(long millis) {
        synchronized (mStore) {
            mClockShift += millis;
        }
    }

    /** This domain's clock: the system time, moved by passTime. */
    public long now() {
        return System.currentTimeMillis() + mClockShift;
    }

    public Post post(String id) {
        synchronized (mStore) {
            return id == null ? null : mPosts.get(id);
        }
    }

    public List<Post> posts() {
        synchronized (mStore) {
            return new ArrayList<>(mPosts.values());
        }
    }

    public List<Complaint> complaints() {
        synchronized (mStore) {
            return new ArrayList<>(mComplaints);
        }
    }

    public List<StockTransaction> transactions() {
        synchronized (mStore) {
            return new ArrayList<>(mTransactions);
        }
    }

    public Feed feed() {
        return mFeed;
    }

    public Reference reference() {
        return mReference;
    }

    /** The URL a Store file is served at. */
    public String fileUrl(String name) {
        return "http://127.0.0.1:" + mServer.port() + ApiServer.FILES_PATH + name;
    }

    private static JSONArray ids(User... users) {
        JSONArray array = new JSONArray();
        for (User user : users)
            array.put(user.id);
        return array;
    }

    private static String formatActivated(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_ACTIVATED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    // ---------------------------------------------------------------- making and activating

    /** post.add/: an inactive capsule. */
    Post add(User author, JSONObject data) throws ApiError {
        String type = data.optString("TYPE").trim().toLowerCase(Locale.ROOT);
        if (!Post.TIME.equals(type) && !Post.GEO.equals(type))
            throw new ApiError(ApiError.BAD_REQUEST, "TYPE is time or geo");
        Post post = new Post(String.valueOf(++mLastPostId), author, type, now());
        post.text = data.optString("TEXT").trim();
        post.hintText = data.optString("HINT").trim();
        post.opensAt = parseActivated(data.optString("DATE_ACTIVATED"),
                data.optString("TIME_ZONE").isEmpty() ? author.timeZone : data.optString("TIME_ZONE"));
        post.isPublic = "Y".equals(data.optString("PUBLIC"));
        if (post.isPublic && !post.isGeo())
            throw new ApiError(ApiError.BAD_REQUEST, "Only a geo capsule is open to all");
        if (post.isGeo()) {
            try {
                post.latitude = Double.parseDouble(data.optString("GEO_LATITUDE"));
                post.longitude = Double.parseDouble(data.optString("GEO_LONGITUDE"));
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_REQUEST, "A geo capsule needs GEO_LATITUDE and GEO_LONGITUDE");
            }
            post.geoName = data.optString("GEO_NAME").trim();
            post.geoAddress = data.optString("GEO_ADDRESS").trim();
            post.geoPlaceId = data.optString("GEO_PLACE_ID").trim();
            try {
                post.categoryId = Integer.parseInt(data.optString("CATEGORY_ID").trim());
            } catch (NumberFormatException e) {
                post.categoryId = 0;
            }
        }
        if (!post.isPublic) {
            JSONArray ids = array(data, "RECIPIENTS_IDS");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                User user = mStore.user(ids.optString(i));
                if (user == null)
                    throw new ApiError(ApiError.USER_NOT_FOUND, "No user " + ids.optString(i));
                post.recipientIds.add(user.id);
            }
            JSONArray phones = array(data, "RECIPIENTS_PHONES");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                String phone = Store.normalizePhone(phones.optString(i));
                if (phone == null)
                    throw new ApiError(ApiError.PHONE_INVALID, "Invalid phone " + phones.optString(i));
                User user = mStore.userByPhone(phone);
                if (user != null)
                    post.recipientIds.add(user.id);
                else
                    post.recipientPhones.add(phone);
            }
            if (post.recipientIds.isEmpty() && post.recipientPhones.isEmpty())
                throw new ApiError(ApiError.BAD_REQUEST, "A capsule not open to all needs a recipient");
        }
        JSONArray gifts = array(data, "GIFTS_IDS");
        for (int i = 0; gifts != null && i < gifts.length(); i++) {
            Reference.Gift gift = mReference.gift(gifts.optInt(i));
            if (gift == null)
                throw new ApiError(ApiError.BAD_REQUEST, "No gift " + gifts.opt(i));
            post.gifts.add(gift);
        }
        mPosts.put(post.id, post);
        return post;
    }

    /** A JSON array field; also one sent as a string holding a JSON array (server.call's values). */
    private static JSONArray array(JSONObject data, String key) throws ApiError {
        Object value = data.opt(key);
        if (value == null || value instanceof JSONArray)
            return (JSONArray) value;
        if (value.toString().trim().isEmpty())
            return null;
        try {
            return new JSONArray(value.toString());
        } catch (JSONException e) {
            throw new ApiError(ApiError.BAD_REQUEST, key + " is a JSON array");
        }
    }

    private static long parseActivated(String text, String zone) throws ApiError {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_ACTIVATED_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(zone == null || zone.isEmpty() ? "UTC" : zone));
            format.setLenient(false);
            return format.parse(text.trim()).getTime();
        } catch (Exception e) {
            throw new ApiError(ApiError.BAD_REQUEST, "DATE_ACTIVATED is " + DATE_ACTIVATED_FORMAT);
        }
    }

    /** post/files.add/: a file (or the hint's picture) of the author's capsule before activation. */
    Post.PostFile addFile(User user, JSONObject data) throws ApiError {
        Post post = mPosts.get(data.optString("POST_ID"));
        if (post == null)
            throw new ApiError(ApiError.BAD_REQUEST, "No capsule " + data.optString("POST_ID"));
        if (!post.isAuthor(user) || post.active)
            throw new ApiError(ApiError.NOT_ALLOWED, "Files are added by the author before activation");
        byte[] bytes = decode(data.optString("DATA_FILE"));
        if (bytes.length == 0)
            throw new ApiError(ApiError.BAD_REQUEST, "DATA_FILE is empty");
        boolean hint = "Y".equals(data.optString("IS_FOR_HINT"));
        String type = data.optString("TYPE").trim().toLowerCase(Locale.ROOT);
        if (hint || type.isEmpty())
            type = "image";
        String name;
        String preview = null;
        if ("image".equals(type)) {
            if (!ApiServer.contentType(bytes).startsWith("image/"))
                throw new ApiError(ApiError.NOT_A_PICTURE, "The bytes are not a picture");
            name = mStore.addFile(bytes, ApiServer.contentType(bytes));
        } else if ("video".equals(type)) {
            name = mStore.addFile(bytes, "video/mp4");
            byte[] previewBytes = decode(data.optString("PREVIEW_PICTURE"));
            if (previewBytes.length > 0) {
                if (!ApiServer.contentType(previewBytes).startsWith("image/"))
                    throw new ApiError(ApiError.NOT_A_PICTURE, "PREVIEW_PICTURE is not a picture");
                preview = mStore.addFile(previewBytes, ApiServer.contentType(previewBytes));
            }
        } else {
            throw new ApiError(ApiError.BAD_REQUEST, "TYPE is image or video");
        }
        Post.PostFile file = new Post.PostFile(String.valueOf(++mLastFileId), type, name, preview, now());
        if (hint)
            post.hintFile = file;
        else
            post.files.add(file);
        return file;
    }

    private static byte[] decode(String base64) throws ApiError {
        try {
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "DATA_FILE is not base64");
        }
    }

    /** The coins post.activate/ charges (FragmentCapsule.getCost). */
    public int cost(Post post) {
        int cost = 0;
        if (post.isGeo()) {
            if (post.isPublic) {
                cost = COIN_PUBLIC;
            } else {
                int others = 0;
                for (String id : post.recipientIds)
                    if (!id.equals(post.author.id))
                        others++;
                for (String phone : post.recipientPhones)
                    if (!phone.equals(post.author.phone))
                        others++;
                cost = others * COIN_PRIVATE;
            }
        }
        for (Reference.Gift gift : post.gifts)
            cost += gift.cost;
        return cost;
    }

    /** post.activate/. */
    void activate(User user, String postId) throws ApiError {
        Post post = mPosts.get(postId);
        if (post == null)
            throw new ApiError(ApiError.BAD_REQUEST, "No capsule " + postId);
        if (!post.isAuthor(user) || post.active)
            throw new ApiError(ApiError.NOT_ALLOWED, "Only the author activates an inactive capsule");
        int cost = cost(post);
        if (user.coins < cost)
            throw new ApiError(ApiError.NOT_ENOUGH_COINS, "The capsule costs " + cost + " coins, the author has " + user.coins);
        user.coins -= cost;
        post.cost = cost;
        activateNow(post);
    }

    private void activateNow(Post post) {
        post.active = true;
        post.activatedAt = now();
        String page = "<html><body><p>" + escape(post.author.fullName()) + " left a "
                + (post.isGeo() ? "geo" : "time") + " capsule.</p></body></html>";
        post.linkName = mStore.addFile(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        if (post.isPublic) {
            mFeed.add(Feed.POST_GEO_SET_PUBLIC, post.author, post.author, post, post.activatedAt);
            mFeed.add(Feed.POST_GEO_SET_PUBLIC, null, post.author, post, post.activatedAt);
        } else {
            mFeed.add(post.isGeo() ? Feed.POST_GEO_SET : Feed.POST_TIME_SEND, post.author, post.author, post,
                    post.activatedAt);
        }
        deliver(post);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A brand's stock capsules: public geo capsules, made with the stock (no coins charged). */
    private void makeStockCapsules(Reference.Stock stock) {
        for (int i = 0; i < stock.capsules.length(); i++) {
            JSONObject spec = stock.capsules.optJSONObject(i);
            Post post = new Post(String.valueOf(++mLastPostId), stock.brand, Post.GEO, now());
            post.text = spec.optString("TEXT");
            post.geoName = spec.optString("GEO_NAME");
            post.geoAddress = spec.optString("GEO_ADDRESS");
            post.latitude = spec.optDouble("GEO_LATITUDE");
            post.longitude = spec.optDouble("GEO_LONGITUDE");
            post.categoryId = spec.optInt("CATEGORY_ID");
            post.opensAt = now();
            post.isPublic = true;
            post.stock = stock;
            mPosts.put(post.id, post);
            activateNow(post);
        }
    }

    /** Raises 200/201 for each recipient the capsule has reached, and 202 for its author. */
    private void deliver(Post post) {
        if (!post.active || post.isPublic || (!post.isGeo() && now() < post.opensAt))
            return;
        long date = post.isGeo() ? now() : Math.max(post.opensAt, post.activatedAt);
        for (User recipient : recipients(post)) {
            if (recipient.id.equals(post.author.id) || !post.delivered.add(recipient.id))
                continue;
            mFeed.add(post.isGeo() ? Feed.POST_GEO_SET : Feed.POST_TIME_SEND, recipient, post.author, post, date);
            mFeed.add(Feed.POST_RECEIVED, post.author, recipient, post, date);
        }
    }

    /** The recipients who are users now (by id, or by the phone they signed up with). */
    public List<User> recipients(Post post) {
        List<User> users = new ArrayList<>();
        for (String id : post.recipientIds)
            users.add(mStore.user(id));
        for (String phone : post.recipientPhones) {
            User user = mStore.userByPhone(phone);
            if (user != null && !post.recipientIds.contains(user.id))
                users.add(user);
        }
        return users;
    }

    /**
     * Brings the domain up to its clock before a request: time capsules whose time came reach
     * their recipients, and birthdays of today reach the friends' feeds.
     */
    void tick() {
        for (Post post : mPosts.values())
            deliver(post);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = format.format(now());
        long yearAgo = now() - 300L * 24 * 60 * 60 * 1000;
        for (User user : mStore.users()) {
            if (user.birthday.length() < 5 || !user.birthday.startsWith(today))
                continue;
            for (String friendId : user.friends) {
                User friend = mStore.user(friendId);
                if (friend != null && !mFeed.has(Feed.USER_BIRTHDAY, friend, user, yearAgo))
                    mFeed.add(Feed.USER_BIRTHDAY, friend, user, null, now());
            }
        }
    }

    // ---------------------------------------------------------------- who may see and open

    /** Posts by id that the viewer may read: active ones that concern the viewer or everybody. */
    Post visiblePost(String id, User viewer) throws ApiError {
        Post post = mPosts.get(id);
        if (post == null)
            throw new ApiError(ApiError.BAD_REQUEST, "No capsule " + id);
        if (!isVisible(post, viewer))
            throw new ApiError(ApiError.NOT_ALLOWED, "The capsule is not for this user");
        return post;
    }

    boolean isVisible(Post post, User viewer) {
        if (post.isAuthor(viewer))
            return true;
        return post.active && (post.isRecipient(viewer) || post.isVisibleToAll() || post.isOpenedBy(viewer));
    }

    /** Whether TEXT, FILES and GIFTS are sent to the viewer. */
    boolean contentVisible(Post post, User viewer) {
        return post.isAuthor(viewer) || post.isOpenedBy(viewer) || !post.sharedBy.isEmpty()
                || (!post.isGeo() && post.isRecipient(viewer) && now() >= post.opensAt);
    }

    /** OPENED as the viewer sees it: opened by the viewer, or the viewer's own capsule to others. */
    boolean openedFor(Post post, User viewer) {
        return post.isOpenedBy(viewer) || (post.isAuthor(viewer) && !post.isRecipient(viewer));
    }

    /** Whether the viewer opens the capsule by reading it (post.get/). */
    boolean mayOpen(Post post, User viewer) {
        return post.active && !post.isOpenedBy(viewer)
                && (post.isRecipient(viewer) || (post.isPublic && !post.isAuthor(viewer)));
    }

    /** Meters between two points (haversine). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The distance from LATITUDE/LONGITUDE in data to the capsule, or -1 when not sent. */
    static double distance(Post post, JSONObject data) {
        try {
            return distance(Double.parseDouble(data.optString("LATITUDE")),
                    Double.parseDouble(data.optString("LONGITUDE")), post.latitude, post.longitude);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** post.get/: opens the capsule when the viewer may and the rule allows. */
    Post read(User viewer, String postId, JSONObject data) throws ApiError {
        Post post = visiblePost(postId, viewer);
        if (mayOpen(post, viewer) && !"Y".equals(data.optString("NOT_SET_OPEN"))) {
            if (now() < post.opensAt)
                throw new ApiError(ApiError.NOT_OPEN_YET, "The capsule opens at " + ApiServer.date(post.opensAt));
            if (post.isGeo()) {
                double distance = distance(post, data);
                if (distance < 0 || distance >= RADIUS_METERS)
                    throw new ApiError(ApiError.TOO_FAR, "The capsule opens within " + RADIUS_METERS + " m");
            }
            open(post, viewer);
        }
        return post;
    }

    private void open(Post post, User viewer) {
        long now = now();
        post.openedBy.put(viewer.id, now);
        mFeed.add(post.isPublic ? Feed.POST_DID_OPEN_PUBLIC : Feed.POST_OPENED, post.author, viewer, post, now);
        mFeed.add(Feed.POST_DID_OPEN_PUBLIC, viewer, viewer, post, now);
        if (post.stock != null) {
            viewer.points += post.stock.value;
            mTransactions.add(new StockTransaction(viewer, post.stock, post, post.stock.value, now));
        }
    }

    // ---------------------------------------------------------------- actions on a capsule

    /** post.public/: the viewer (author, or one who opened it) makes it public or private. */
    void setPublic(User viewer, Post post, boolean share) throws ApiError {
        if (!post.isAuthor(viewer) && !post.isOpenedBy(viewer))
            throw new ApiError(ApiError.NOT_ALLOWED, "Only the author or one who opened it makes it public");
        if (share && !post.sharedBy.containsKey(viewer.id)) {
            post.sharedBy.put(viewer.id, now());
            mFeed.add(Feed.POST_DID_PUBLIC, null, viewer, post, now());
            if (!post.isAuthor(viewer))
                mFeed.add(Feed.POST_DID_PUBLIC, post.author, viewer, post, now());
        } else if (!share && post.sharedBy.remove(viewer.id) != null) {
            mFeed.remove(Feed.POST_DID_PUBLIC, null, viewer, post);
        }
    }

    void like(User viewer, Post post, boolean like) throws ApiError {
        if (!contentVisible(post, viewer))
            throw new ApiError(ApiError.NOT_ALLOWED, "The capsule is not open for this user");
        if (like && !post.likes.containsKey(viewer.id)) {
            post.likes.put(viewer.id, now());
            if (!post.isAuthor(viewer))
                mFeed.add(Feed.POST_LIKE_ADD, post.author, viewer, post, now());
        } else if (!like && post.likes.remove(viewer.id) != null) {
            mFeed.remove(Feed.POST_LIKE_ADD, post.author, viewer, post);
        }
    }

    Post.Comment comment(User viewer, Post post, String text, int replyTo) throws ApiError {
        if (!contentVisible(post, viewer))
            throw new ApiError(ApiError.NOT_ALLOWED, "The capsule is not open for this user");
        if (text.trim().isEmpty())
            throw new ApiError(ApiError.BAD_REQUEST, "The comment is empty");
        Post.Comment answered = null;
        if (replyTo != 0) {
            answered = comment(post, replyTo);
            if (answered == null)
                throw new ApiError(ApiError.BAD_REQUEST, "No comment " + replyTo + " on this capsule");
        }
        Post.Comment comment = new Post.Comment(++mLastCommentId, post, viewer, replyTo, text.trim(), now());
        post.comments.add(comment);
        int type = answered == null ? Feed.POST_COMMENT : Feed.POST_COMMENT_REPLY;
        if (!post.isAuthor(viewer))
            mFeed.add(type, post.author, viewer, post, comment.created);
        if (answered != null && answered.user != viewer && !post.isAuthor(answered.user))
            mFeed.add(Feed.POST_COMMENT_REPLY, answered.user, viewer, post, comment.created);
        return comment;
    }

    private static Post.Comment comment(Post post, int id) {
        for (Post.Comment comment : post.comments)
            if (comment.id == id)
                return comment;
        return null;
    }

    /** A comment anywhere, or null. */
    public Post.Comment comment(int id) {
        for (Post post : mPosts.values()) {
            Post.Comment comment = comment(post, id);
            if (comment != null)
                return comment;
        }
        return null;
    }

    /** The comments in thread order: each first-level comment followed by the replies under it. */
    List<Post.Comment> thread(Post post) {
        List<Post.Comment> list = new ArrayList<>();
        for (Post.Comment comment : post.comments)
            if (comment.replyTo == 0) {
                list.add(comment);
                for (Post.Comment reply : post.comments)
                    if (reply.replyTo != 0 && root(post, reply) == comment)
                        list.add(reply);
            }
        return list;
    }

    private static Post.Comment root(Post post, Post.Comment comment) {
        while (comment != null && comment.replyTo != 0)
            comment = comment(post, comment.replyTo);
        return comment;
    }

    void complain(User user, String type, String entityId) throws ApiError {
        boolean known;
        switch (type) {
            case "post":
                known = mPosts.containsKey(entityId);
                break;
            case "comment":
                try {
                    known = comment(Integer.parseInt(entityId)) != null;
                } catch (NumberFormatException e) {
                    known = false;
                }
                break;
            case "user":
                if (mStore.user(entityId) == null)
                    throw new ApiError(ApiError.USER_NOT_FOUND, "No user " + entityId);
                known = true;
                break;
            default:
                throw new ApiError(ApiError.BAD_REQUEST, "TYPE is post, comment or user");
        }
        if (!known)
            throw new ApiError(ApiError.BAD_REQUEST, "No " + type + " " + entityId);
        mComplaints.add(new Complaint(user, type, entityId, now()));
    }

    // ---------------------------------------------------------------- lists

    /** post.list/: capsules the user made ("created") or opened ("opened"), of a type, as the viewer may see them. */
    List<Post> list(final User user, User viewer, String mode, String type) throws ApiError {
        final boolean opened = "opened".equals(mode);
        if (!opened && !"created".equals(mode))
            throw new ApiError(ApiError.BAD_REQUEST, "MODE is created or opened");
        List<Post> list = new ArrayList<>();
        for (Post post : mPosts.values()) {
            if (opened ? !post.isOpenedBy(user) : !(post.isAuthor(user) && post.active))
                continue;
            if (!type.isEmpty() && !"all".equals(type) && !type.equals(post.type))
                continue;
            if (isVisible(post, viewer))
                list.add(post);
        }
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                return opened ? Long.compare(b.openedBy.get(user.id), a.openedBy.get(user.id))
                        : Long.compare(b.created, a.created);
            }
        });
        return list;
    }

    /** The capsules whose files and gifts are in the user's gallery: sent (active) or opened. */
    List<Post> galleryPosts(User user) {
        List<Post> list = new ArrayList<>();
        for (Post post : mPosts.values())
            if ((post.isAuthor(user) && post.active) || post.isOpenedBy(user))
                list.add(post);
        return list;
    }

    /** A gallery item is public when its capsule was made public; others see only public ones. */
    static boolean galleryPublic(Post post) {
        return !post.sharedBy.isEmpty();
    }

    /** Counts of posts and files for profile/counters.get/. */
    void count(User user, JSONObject counters) throws JSONException {
        int created = 0, createdTime = 0, openedAll = 0, openedTime = 0, publicFiles = 0, privateFiles = 0;
        for (Post post : mPosts.values()) {
            if (post.isAuthor(user) && post.active) {
                created++;
                if (!post.isGeo())
                    createdTime++;
            }
            if (post.isOpenedBy(user)) {
                openedAll++;
                if (!post.isGeo())
                    openedTime++;
            }
        }
        for (Post post : galleryPosts(user)) {
            if (galleryPublic(post))
                publicFiles += post.files.size();
            else
                privateFiles += post.files.size();
        }
        JSONObject posts = counters.getJSONObject("POSTS");
        posts.put("ALL", new JSONObject().put("CREATED_CNT", created).put("OPENED_CNT", openedAll));
        posts.put("TIME", new JSONObject().put("CREATED_CNT", createdTime).put("OPENED_CNT", openedTime));
        posts.put("GEO", new JSONObject().put("CREATED_CNT", created - createdTime).put("OPENED_CNT", openedAll - openedTime));
        counters.put("FILES", new JSONObject().put("PUBLIC_FILES_CNT", publicFiles).put("PRIVATE_FILES_CNT", privateFiles));
    }

    // ---------------------------------------------------------------- JSON shapes

    /** The part of a list on page (from 1) of PAGE_SIZE. */
    static <T> List<T> page(List<T> list, int page) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    static int pages(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** A capsule as ApiLoader.loadPost reads it, seen by viewer. */
    JSONObject postJson(Post post, User viewer) throws Exception {
        boolean content = contentVisible(post, viewer);
        JSONArray files = new JSONArray();
        JSONArray gifts = new JSONArray();
        if (content) {
            for (Post.PostFile file : post.files)
                files.put(fileJson(file));
            for (Reference.Gift gift : post.gifts)
                gifts.put(giftJson(gift));
        }
        JSONObject json = new JSONObject()
                .put("ID", post.id)
                .put("TYPE", post.type)
                .put("USER", mServer.userJson(post.author, viewer))
                .put("TEXT", content ? post.text : "")
                .put("HINT", hintJson(post))
                .put("LIKES", post.likes.size())
                .put("COMMENTS", post.comments.size())
                .put("IS_LIKED", viewer != null && post.likes.containsKey(viewer.id) ? "Y" : "N")
                .put("OPENED", openedFor(post, viewer) ? "Y" : "N")
                .put("OPEN_TO_ALL", post.isPublic && !post.openedBy.isEmpty() ? "Y" : "N")
                .put("PUBLIC", post.isPublic ? "Y" : "N")
                .put("ACTIVE", post.active ? "Y" : "N")
                .put("SHORT_LINK", post.linkName == null ? "" : fileUrl(post.linkName))
                .put("DATE_CREATE", ApiServer.date(post.created))
                .put("DATE_ACTIVATED", ApiServer.date(post.opensAt))
                .put("RECIPIENTS", recipientsJson(post, viewer))
                .put("FILES", files)
                .put("GIFTS", gifts);
        if (post.isGeo())
            putGeo(json, post);
        if (post.stock != null)
            json.put("STOCK_ID", post.stock.id);
        return json;
    }

    void putGeo(JSONObject json, Post post) throws JSONException {
        json.put("GEO_NAME", post.geoName)
                .put("GEO_ADDRESS", post.geoAddress)
                .put("GEO_PLACE_ID", post.geoPlaceId)
                .put("GEO_LATITUDE", post.latitude)
                .put("GEO_LONGITUDE", post.longitude)
                .put("CATEGORY", new JSONObject().put("ID", String.valueOf(post.categoryId)));
    }

    JSONObject hintJson(Post post) throws JSONException {
        JSONObject hint = new JSONObject().put("TEXT", post.hintText);
        if (post.hintFile != null)
            hint.put("IMAGE", ApiServer.picture(fileUrl(post.hintFile.name)));
        return hint;
    }

    /**
     * RECIPIENTS [{USER, OPENED, DATE_OPENED, PUBLIC}]: the recipients (one named by a phone with
     * no account yet has a USER with only PERSONAL_PHONE); for a capsule open to all, those who
     * opened it.
     */
    JSONArray recipientsJson(Post post, User viewer) throws Exception {
        JSONArray array = new JSONArray();
        List<User> users = new ArrayList<>();
        if (post.isPublic) {
            for (String id : post.openedBy.keySet())
                users.add(mStore.user(id));
        } else {
            users.addAll(recipients(post));
        }
        for (User user : users) {
            Long opened = post.openedBy.get(user.id);
            array.put(new JSONObject()
                    .put("USER", mServer.userJson(user, viewer))
                    .put("OPENED", opened != null ? "Y" : "N")
                    .put("DATE_OPENED", opened != null ? ApiServer.date(opened) : "")
                    .put("PUBLIC", post.sharedBy.containsKey(user.id) ? "Y" : "N"));
        }
        if (!post.isPublic)
            for (String phone : post.recipientPhones)
                if (mStore.userByPhone(phone) == null)
                    array.put(new JSONObject()
                            .put("USER", new JSONObject().put("ID", "0").put("TYPE", User.PHYSICAL)
                                    .put("NAME", "").put("LAST_NAME", "").put("FULL_NAME", "")
                                    .put("PERSONAL_PHONE", phone).put("INICIATOR", "0"))
                            .put("OPENED", "N")
                            .put("DATE_OPENED", "")
                            .put("PUBLIC", "N"));
        return array;
    }

    /** A file as ApiLoader.loadImage reads it: an image under every size, or a video and its preview. */
    JSONObject fileJson(Post.PostFile file) throws JSONException {
        if ("video".equals(file.type)) {
            String preview = file.previewName == null ? "" : fileUrl(file.previewName);
            return new JSONObject()
                    .put("ID", file.id)
                    .put("TYPE", "video")
                    .put("SRC", fileUrl(file.name))
                    .put("FILE_SRC", fileUrl(file.name))
                    .put("PREVIEW_SRC", preview)
                    .put("SMALL_SRC", preview)
                    .put("DATE_CREATE", ApiServer.date(file.created));
        }
        return ApiServer.picture(fileUrl(file.name))
                .put("ID", file.id)
                .put("DATE_CREATE", ApiServer.date(file.created));
    }

    /** A gift as ActivityGift and loadImage read it: ID, COST, NAME and its picture. */
    JSONObject giftJson(Reference.Gift gift) throws JSONException {
        return ApiServer.picture(fileUrl(gift.picture))
                .put("ID", gift.id)
                .put("COST", gift.cost)
                .put("NAME", gift.name)
                .put("CATEGORY_CODE", gift.categoryCode);
    }

    /**
     * A stock as ApiLoader.loadDiscount reads it: its ID, DESCRIPTION, VALUE (points),
     * DATE_CREATE, SHORT_LINK and PICTURE, with the brand's profile fields at the top level
     * (NAME, TYPE...) and BRAND_ID.
     */
    JSONObject stockJson(Reference.Stock stock, User viewer) throws Exception {
        JSONObject json = mServer.userJson(stock.brand, viewer);
        json.put("ID", stock.id)
                .put("BRAND_ID", stock.brand.id)
                .put("DESCRIPTION", stock.description)
                .put("VALUE", String.valueOf(stock.value))
                .put("DATE_CREATE", ApiServer.date(stock.created))
                .put("SHORT_LINK", "")
                .put("PICTURE", ApiServer.picture(fileUrl(stock.picture)));
        return json;
    }
}
