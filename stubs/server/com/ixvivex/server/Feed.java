// Stand-in for the app's API server: the feed's events, each raised when the action it reports
// happens, for the users it concerns.
package com.ixvivex.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Event types (the app's FeedItem.FEED_ID_*), with the owner whose feed shows the event and the
 * SENDER it names:
 * 100 friend request: the receiver's, sender the requester (FriendsEndpoints friends.add/).
 * 101 friend request accepted: the requester's, sender the one who accepted.
 * 200 time capsule sent: the author's (sender the author) at post.activate/; each recipient's
 * (sender the author) when the capsule's time comes.
 * 201 geo capsule left (not open to all): the author's at post.activate/, and each recipient's.
 * 202 capsule received: the author's, sender the recipient, when 200/201 reaches that recipient.
 * 209 geo capsule open to all: the author's, and a public one.
 * 203 capsule opened: the author's, sender the recipient who opened it.
 * 205 capsule opened (open to all, or one's own opening): the author's, sender the opener, when
 * a capsule open to all is opened; and the opener's own, sender the opener, on every opening.
 * 204 capsule made public: a public one, sender the one who made it public, and the author's.
 * 206 comment: the author's, sender the commenter. 207 reply: the author's and the answered
 * comment's writer's, sender the replier. 208 like: the author's, sender the liker.
 * 300 birthday: each friend's, sender the one whose birthday it is, once a year on that day.
 * A public event (owner null) is in everybody's PUBLIC "Y" feed; the others in their owner's
 * PUBLIC "N" feed. One's own actions reach one's feed already checked.
 */
public class Feed {
    public static final int FRIEND_ADD = 100;
    public static final int FRIEND_CONFIRM = 101;
    public static final int POST_TIME_SEND = 200;
    public static final int POST_GEO_SET = 201;
    public static final int POST_RECEIVED = 202;
    public static final int POST_OPENED = 203;
    public static final int POST_DID_PUBLIC = 204;
    public static final int POST_DID_OPEN_PUBLIC = 205;
    public static final int POST_COMMENT = 206;
    public static final int POST_COMMENT_REPLY = 207;
    public static final int POST_LIKE_ADD = 208;
    public static final int POST_GEO_SET_PUBLIC = 209;
    public static final int USER_BIRTHDAY = 300;

    public static class Event {
        public final int id;
        public final int type;
        /** Whose feed shows it; null for a public event. */
        public final User owner;
        public final User sender;
        /** The capsule it is about, or null (100, 101, 300). */
        public final Post post;
        public final long date;
        /** Users who checked it (feed/notification.check/). */
        public final Set<String> checkedBy = new LinkedHashSet<>();

        Event(int id, int type, User owner, User sender, Post post, long date) {
            this.id = id;
            this.type = type;
            this.owner = owner;
            this.sender = sender;
            this.post = post;
            this.date = date;
        }

        public boolean isPublic() {
            return owner == null;
        }
    }

    private final Posts mPosts;
    private final List<Event> mEvents = new ArrayList<>();
    private int mLastId;

    Feed(Posts posts) {
        mPosts = posts;
    }

    public Event add(int type, User owner, User sender, Post post, long date) {
        Event event = new Event(++mLastId, type, owner, sender, post, date);
        if (owner != null && owner.id.equals(sender.id))
            event.checkedBy.add(owner.id);
        mEvents.add(event);
        return event;
    }

    /** Removes the events of that type, owner (null: the public ones), sender and post. */
    public void remove(int type, User owner, User sender, Post post) {
        for (Iterator<Event> it = mEvents.iterator(); it.hasNext(); ) {
            Event e = it.next();
            if (e.type == type && e.owner == owner && e.sender == sender && e.post == post)
                it.remove();
        }
    }

    public Event event(int id) {
        for (Event e : mEvents)
            if (e.id == id)
                return e;
        return null;
    }

    /** The owner's events (publicOnes false) or the public ones, newest first. */
    public List<Event> events(User owner, boolean publicOnes) {
        List<Event> list = new ArrayList<>();
        for (Event e : mEvents)
            if (publicOnes ? e.isPublic() : (e.owner != null && e.owner.id.equals(owner.id)))
                list.add(e);
        Collections.sort(list, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                int byDate = Long.compare(b.date, a.date);
                return byDate != 0 ? byDate : Integer.compare(b.id, a.id);
            }
        });
        return list;
    }

    public boolean has(int type, User owner, User sender, long since) {
        for (Event e : mEvents)
            if (e.type == type && e.owner == owner && e.sender == sender && e.date >= since)
                return true;
        return false;
    }

    /** friends.add/ made a request from one person to another. */
    public void friendRequested(User from, User to) {
        add(FRIEND_ADD, to, from, null, mPosts.now());
    }

    /** friends.add/ accepted the requester's pending request. */
    public void friendAccepted(User by, User requester) {
        add(FRIEND_CONFIRM, requester, by, null, mPosts.now());
    }
}
