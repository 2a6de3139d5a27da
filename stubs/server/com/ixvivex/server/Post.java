// Stand-in for the app's API server: a capsule (post) kept in memory, with its files, gifts,
// recipients, openings, shares, likes, comments and reminders.
package com.ixvivex.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A time capsule opens for its recipients at opensAt; a geo capsule opens at opensAt within
 * Posts.RADIUS_METERS of its place, for its recipients or, when isPublic, for anybody. A capsule
 * made by post.add/ stays inactive (seen by nobody) until post.activate/. A brand's stock capsule
 * (stock != null) is a public geo capsule whose opening credits the stock's points.
 */
public class Post {
    public static final String TIME = "time";
    public static final String GEO = "geo";

    public final String id;
    public final User author;
    /** TIME or GEO. */
    public final String type;
    public final long created;

    public String text = "";
    /** When the capsule may be opened (the app's DATE_ACTIVATED). */
    public long opensAt;
    /** A geo capsule open to all (the app's PUBLIC "Y"); time capsules are never public. */
    public boolean isPublic;
    public boolean active;
    public long activatedAt;
    /** Coins charged at activation. */
    public int cost;
    /** Store file name of the capsule's SHORT_LINK page, made at activation. */
    public String linkName;

    public String geoName = "";
    public String geoAddress = "";
    public String geoPlaceId = "";
    public double latitude;
    public double longitude;
    public int categoryId;

    public String hintText = "";
    /** The hint's picture (post/files.add/ with IS_FOR_HINT "Y"), or null. */
    public PostFile hintFile;
    /** The brand's stock this capsule belongs to, or null. */
    public Reference.Stock stock;

    /** Recipients who are users, by id (the author may be one: a capsule to oneself). */
    public final Set<String> recipientIds = new LinkedHashSet<>();
    /** Recipients by phone ("+code.number") who had no account when the capsule was sent. */
    public final Set<String> recipientPhones = new LinkedHashSet<>();
    public final List<Reference.Gift> gifts = new ArrayList<>();
    public final List<PostFile> files = new ArrayList<>();
    /** user id -> when that user opened the capsule. */
    public final Map<String, Long> openedBy = new LinkedHashMap<>();
    /** user id -> when that user made the capsule public (post.public/ PUBLIC "Y"). */
    public final Map<String, Long> sharedBy = new LinkedHashMap<>();
    /** Recipients whose "received" feed events were raised. */
    public final Set<String> delivered = new LinkedHashSet<>();
    /** user id -> when that user liked the capsule. */
    public final Map<String, Long> likes = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    /** Users who asked to be reminded of this geo capsule (post/geo.reminder/). */
    public final Set<String> reminders = new LinkedHashSet<>();

    Post(String id, User author, String type, long created) {
        this.id = id;
        this.author = author;
        this.type = type;
        this.created = created;
    }

    public boolean isGeo() {
        return GEO.equals(type);
    }

    public boolean isAuthor(User user) {
        return user != null && author.id.equals(user.id);
    }

    /** Named by id, or by the phone the user signed up with (matched by its digits). */
    public boolean isRecipient(User user) {
        return user != null && (recipientIds.contains(user.id)
                || (!user.phone.isEmpty() && recipientPhones.stream()
                        .anyMatch(phone -> Store.digits(phone).equals(Store.digits(user.phone)))));
    }

    public boolean isOpenedBy(User user) {
        return user != null && openedBy.containsKey(user.id);
    }

    /** Shown to everybody: open to all, or made public by someone. */
    public boolean isVisibleToAll() {
        return isPublic || !sharedBy.isEmpty();
    }

    /** An uploaded file of a capsule; name is the Store's file name, served under /files/. */
    public static class PostFile {
        public final String id;
        /** "image" or "video". */
        public final String type;
        public final String name;
        /** A video's preview picture (Store file name), or null. */
        public final String previewName;
        public final long created;

        PostFile(String id, String type, String name, String previewName, long created) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.previewName = previewName;
            this.created = created;
        }
    }

    public static class Comment {
        public final int id;
        public final Post post;
        public final User user;
        /** The comment answered, 0 for none. */
        public final int replyTo;
        public final String text;
        public final long created;

        Comment(int id, Post post, User user, int replyTo, String text, long created) {
            this.id = id;
            this.post = post;
            this.user = user;
            this.replyTo = replyTo;
            this.text = text;
            this.created = created;
        }
    }
}
