/*
 * Sign a user in, select the second tab of the main screen's feed, click the feed row of a given
 * event type, and then drive the content screen that opens. The tests cover its header texts, the
 * opening overlay, media, likes, comments, the menu and the result it hands back to the feed. The
 * open helper stores the main activity, the feed list and the started intent in fields so that
 * later steps can reuse them. The back test relies on this to deliver the result to the same
 * activity. Each test seeds data straight into the server's posts and feed and then checks those
 * same objects after acting through the views.
 */
package com.ixvivex.Post;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.AppTestBase;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMedia;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.R;
import com.ixvivex.server.ApiServer;
import com.ixvivex.server.Feed;
import com.ixvivex.server.Post;
import com.ixvivex.server.Posts;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A capsule's content screen, opened from the feed's "my events" tab, on the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedContentTest extends AppTestBase {
    private User alice;
    private User bob;
    /**
     * Set by open; position reads the feed through it, and the back test returns the content
     * screen's result to it.
     */
    private ActivityMemster memster;
    private ListView feed;
    /**
     * The exact intent recorded when the feed row was clicked; receiveResult needs this same
     * intent to route the result back to memster.
     */
    private Intent started;

    /**
     * Runs before every test, so each test starts with these two fresh users and no posts.
     */
    @Before
    public void makeUsers() {
        alice = server.makeUser("+7.9160000001", "Alice", "Smith");
        bob = server.makeUser("+7.9160000002", "Bob", "Brown");
    }

    /** Bob's time capsule, its time come a minute ago. */
    private Post capsule(String text, User... to) {
        // The open time is one minute before the server's now, so the capsule is already due when
        // the screen shows it.
        return server.posts().makeTimePost(bob, text, server.posts().now() - 60000, to);
    }

    /** Starts signed in as the user, shows the "my events" tab and clicks the row of that event type. */
    private ActivityFeedContent open(User user, int type) {
        memster = startSignedIn(user, ActivityMemster.class);
        ((TabLayout) memster.findViewById(R.id.tabs_feed_fragment)).getTabAt(1).select();
        idle();
        feed = memster.findViewById(R.id.lv_slide_content);
        // The row can show up only after the feed loads, so this polls position until it finds the
        // type rather than reading the adapter once.
        waitFor("the feed row", () -> position(type) >= 0);
        int pos = position(type);
        // The row view is built from the adapter at pos, so the click does not depend on the list
        // having laid out its children.
        feed.performItemClick(feed.getAdapter().getView(pos, null, feed), pos, 0);
        // Peek leaves the intent in place so next can still consume it; the copy kept in started
        // is needed later by receiveResult.
        started = shadowOf(memster).peekNextStartedActivity();
        ActivityFeedContent content = next(memster, ActivityFeedContent.class);
        // Lets the content screen's own requests finish before the tests read it.
        settle();
        return content;
    }

    /**
     * Scans from the top and returns the first FeedItem whose feed id equals type, skipping rows
     * of other item classes; it returns -1 if the adapter is still null or no row matches.
     */
    private int position(int type) {
        ListAdapter adapter = feed.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof FeedItem && ((FeedItem) adapter.getItem(i)).getFeedId() == type)
                return i;
        return -1;
    }

    /**
     * Starts after the header views, so the post shown above the comments is skipped. Each row's
     * texts are joined by spaces, so author, time and text become one string such as "Bob Brown
     * <time> First!", which the tests match with regexes.
     */
    private static List<String> comments(ActivityFeedContent content) {
        ListView list = content.findViewById(R.id.lv_feed_comment);
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        return out;
    }

    /**
     * Clicks send with whatever text was set, including blank text; settle waits for any request
     * that follows.
     */
    private static void send(ActivityFeedContent content, String text) {
        ((EditText) content.findViewById(R.id.edt_message)).setText(text);
        content.findViewById(R.id.btn_send_message).performClick();
        settle();
    }

    private static void tapComment(ActivityFeedContent content, int index) {
        ListView list = content.findViewById(R.id.lv_feed_comment);
        // The index counts from the first comment, so -1 lands on the last header, the post above
        // the comments, as the header-tap test uses.
        int pos = list.getHeaderViewsCount() + index;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        idle();
    }

    /**
     * Formats in UTC with the app's activation format, to match the "UTC" TIME_ZONE sent next to
     * it in the same JSON.
     */
    private static String activated(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(Posts.DATE_ACTIVATED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    /**
     * Builds the expected string through the app's own FeedCalendar from the server's date form,
     * so it matches what the screen renders; a null format uses the calendar's default
     * getDateTime.
     */
    private static String date(long millis, String format) throws Exception {
        FeedItem.FeedCalendar calendar = new FeedItem.FeedCalendar();
        calendar.setDateTime(ApiServer.date(millis));
        return format == null ? calendar.getDateTime() : calendar.getDateTime(format);
    }

    @Test
    public void openingAReceivedCapsuleShowsItPlaysTheOpeningAndMarksItOpenedAndChecked() throws Exception {
        // Made from raw JSON with one image attached, which is why the media list later holds
        // exactly one item.
        Post post = server.posts().makePost(bob, new JSONObject().put("TYPE", "time").put("TEXT", "Open me")
                .put("DATE_ACTIVATED", activated(server.posts().now() - 60000)).put("TIME_ZONE", "UTC")
                .put("RECIPIENTS_IDS", new JSONArray().put(alice.id)), Reference.png(40, 30, 0xff0000));
        Feed.Event event = server.feed().events(alice, false).get(0);
        // Precondition: before the screen is shown, the post is neither opened by Alice nor her
        // event checked.
        assertFalse(post.isOpenedBy(alice) || event.checkedBy.contains(alice.id));

        ActivityFeedContent content = open(alice, Feed.POST_TIME_SEND);
        List<String> shown = texts(content.getWindow().getDecorView());
        for (String text : Arrays.asList("Bob Brown", "You", "Open me", date(post.created, FeedItem.FeedCalendar.FORMAT_FULL),
                date(post.opensAt, null)))
            assertTrue(text + " in " + shown, shown.contains(text));
        assertEquals(View.GONE, content.findViewById(R.id.lout_map).getVisibility());
        ListView list = content.findViewById(R.id.lv_feed_comment);
        // Row 0 of the comment list is the header, and it must carry the opening date.
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains(date(post.opensAt, null)));

        ViewGroup slide = content.findViewById(R.id.rv_slide);
        int children = slide.getChildCount();
        // The slide's last child must be an ImageView overlay; after one second of looper time it
        // must be gone, and only then is opened-and-checked awaited on the server.
        assertTrue(slide.getChildAt(children - 1) instanceof ImageView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(children - 1, slide.getChildCount());
        waitFor("opened and checked on the server", () -> post.isOpenedBy(alice) && event.checkedBy.contains(alice.id));

        RecyclerView media = content.findViewById(R.id.rv_media);
        assertEquals(1, media.getAdapter().getItemCount());
        media.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_galery).performClick();
        next(content, ActivityMedia.class);
    }

    @Test
    public void aGeoCapsuleShowsItsPlaceCategoryAndMapWithoutOpeningIt() throws Exception {
        alice.coins = Posts.COIN_PRIVATE;
        Post post = server.posts().makePost(alice, new JSONObject().put("TYPE", "geo").put("TEXT", "At the pier")
                .put("DATE_ACTIVATED", activated(server.posts().now())).put("TIME_ZONE", "UTC").put("GEO_NAME", "Harbour Pier").put("GEO_ADDRESS", "1 Quay Street")
                .put("GEO_LATITUDE", "59.93").put("GEO_LONGITUDE", "30.31").put("CATEGORY_ID", "3")
                .put("RECIPIENTS_IDS", new JSONArray().put(bob.id)));

        // Alice is the author here, and her row of type POST_RECEIVED opens the post she made for
        // Bob.
        ActivityFeedContent content = open(alice, Feed.POST_RECEIVED);
        List<String> shown = texts(content.getWindow().getDecorView());
        // Category id "3" must be shown as "Travel", next to the place name and address.
        for (String text : Arrays.asList("Bob Brown", "At the pier", "Travel", "Harbour Pier", "1 Quay Street"))
            assertTrue(text + " in " + shown, shown.contains(text));
        View map = content.getSupportFragmentManager().findFragmentById(R.id.frg_map).getView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.lout_map).getVisibility());
        assertTrue(map.isShown());
        // Settles before the check so that any open request the screen made would already have
        // reached the server.
        settle();
        assertTrue(post.openedBy.isEmpty());
    }

    @Test
    public void theLikeBoxLikesAndUnlikesAndTheLikesListPagesWithoutRepeatingPageOne() throws Exception {
        // There are 25 readers: Alice plus 24 fans. Only the fans like the post, so the full like
        // list holds 24. The phone numbers are made unique by suffix, for example i = 1 gives
        // "...11" and i = 24 gives "...34".
        User[] readers = new User[25];
        readers[0] = alice;
        for (int i = 1; i < readers.length; i++)
            readers[i] = server.makeUser("+7.91600001" + (10 + i), "Fan", "Number" + i);
        Post post = capsule("Like me", readers);
        for (int i = 1; i < readers.length; i++)
            server.call("post/likes.add/", readers[i], "POST_ID", post.id);

        ActivityFeedContent content = open(alice, Feed.POST_TIME_SEND);
        RecyclerView likes = content.findViewById(R.id.rv_feed_friend);
        // Only the first page of PAGE_SIZE likes is loaded at first. The first scroll must load
        // page 2 up to all 24, and a second scroll must not append page 1 again.
        assertEquals(Posts.PAGE_SIZE, likes.getAdapter().getItemCount());
        likes.scrollBy(2000, 0);
        waitFor("page 2 of the likes", () -> likes.getAdapter().getItemCount() == 24);
        likes.scrollBy(2000, 0);
        settle();
        assertEquals(24, likes.getAdapter().getItemCount());

        CheckBox like = content.findViewById(R.id.btn_feed_like);
        like.performClick();
        waitFor("the like on the server", () -> post.likes.containsKey(alice.id));
        // Alice's like must add a POST_LIKE_ADD feed event involving Bob and Alice, and her unlike
        // must remove it again. The list count moves between 24 and 25 with each change.
        assertTrue(server.feed().has(Feed.POST_LIKE_ADD, bob, alice, 0));
        assertEquals(25, likes.getAdapter().getItemCount());
        like.performClick();
        waitFor("the like removed on the server", () -> !post.likes.containsKey(alice.id));
        assertFalse(server.feed().has(Feed.POST_LIKE_ADD, bob, alice, 0));
        assertEquals(24, likes.getAdapter().getItemCount());
    }

    @Test
    public void aTapOnThePostAboveTheCommentsOffersNothingAndUnlikingDropsOnlyTheOwnLike() throws Exception {
        Post post = capsule("Liked before", alice);
        server.call("post/likes.add/", bob, "POST_ID", post.id);
        server.call("post/likes.add/", alice, "POST_ID", post.id);
        ActivityFeedContent content = open(alice, Feed.POST_TIME_SEND);

        // A tap on the header row at index -1 must not open the MenuListView fragment that a
        // comment tap opens.
        tapComment(content, -1);
        assertNull(content.getFragmentManager().findFragmentByTag("MenuListView"));

        CheckBox like = content.findViewById(R.id.btn_feed_like);
        assertTrue(like.isChecked());
        like.performClick();
        waitFor("the like removed on the server", () -> !post.likes.containsKey(alice.id));
        RecyclerView likes = content.findViewById(R.id.rv_feed_friend);
        // After Alice's unlike, only Bob's like remains. The idle lets the RecyclerView bind its
        // holder before the photo in it is clicked to open Bob's profile.
        assertEquals(1, likes.getAdapter().getItemCount());
        idle();
        likes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_friend_photo).performClick();
        ActivityProfileFriend profile = next(content, ActivityProfileFriend.class);
        waitFor("Bob's profile", () -> shows(profile, "Bob Brown"));
    }

    @Test
    public void commentsAreListedSentAndATapOffersReplyReportAndCancel() throws Exception {
        Post post = capsule("Talk to me", alice);
        // The comment id is kept to check the reply's target and the complaint's entity id later.
        int first = server.call("post/comments.add/", bob, "POST_ID", post.id, "TEXT", "First!")
                .getJSONObject("result").getInt("COMMENT_ID");

        ActivityFeedContent content = open(alice, Feed.POST_TIME_SEND);
        assertEquals(1, comments(content).size());
        assertTrue(comments(content).get(0), comments(content).get(0).matches("Bob Brown .* First!"));

        // Whitespace-only text must create no comment, so the server's count stays at 1.
        send(content, "   ");
        assertEquals(1, post.comments.size());
        send(content, "Nice");
        waitFor("the sent comment", () -> comments(content).size() == 2);
        assertTrue(comments(content).get(1), comments(content).get(1).matches("Alice Smith .* Nice"));
        assertEquals("Nice", post.comments.get(1).text);

        tapComment(content, 0);
        assertEquals(Arrays.asList("Reply", "Report this comment", "Cancel"), menu(content));
        pick(content, "Reply");
        EditText edit = content.findViewById(R.id.edt_message);
        // Reply pre-fills the author's name and a comma; the text appended after it is sent as a
        // reply.
        assertEquals("Bob Brown, ", edit.getText().toString());
        edit.append("thanks");
        content.findViewById(R.id.btn_send_message).performClick();
        waitFor("the reply", () -> comments(content).size() == 3);
        // On screen the reply is expected at row 1, while the server stores it third, at index 2,
        // with replyTo set to the first comment's id.
        assertTrue(comments(content).get(1), comments(content).get(1).matches("Alice Smith .* Bob Brown, thanks"));
        assertEquals(first, post.comments.get(2).replyTo);
        assertTrue(server.feed().has(Feed.POST_COMMENT, bob, alice, 0) && server.feed().has(Feed.POST_COMMENT_REPLY, bob, alice, 0));

        tapComment(content, 0);
        pick(content, "Report this comment");
        waitFor("the complaint", () -> server.posts().complaints().size() == 1);
        assertEquals("comment", server.posts().complaints().get(0).type);
        assertEquals(String.valueOf(first), server.posts().complaints().get(0).entityId);
        tapComment(content, 0);
        pick(content, "Cancel");
        // Cancel clears the pre-filled edit text and sends no second complaint.
        assertEquals("", edit.getText().toString());
        assertEquals(1, server.posts().complaints().size());
    }

    @Test
    public void theMenuReportsTheCapsuleMakesItPublicThenPrivateAndShares() throws Exception {
        Post post = capsule("Menu", alice);
        ActivityFeedContent content = open(alice, Feed.POST_TIME_SEND);
        // Waits until the open has reached the server before using the menu.
        waitFor("opened", () -> post.isOpenedBy(alice));

        content.findViewById(R.id.btn_feed_menu).performClick();
        assertEquals(Arrays.asList("Report this post", "Make public", "Share", "Cancel"), menu(content));
        pick(content, "Report this post");
        waitFor("the complaint", () -> server.posts().complaints().size() == 1);
        assertEquals("post", server.posts().complaints().get(0).type);
        assertEquals(post.id, server.posts().complaints().get(0).entityId);

        content.findViewById(R.id.btn_feed_menu).performClick();
        pick(content, "Make public");
        waitFor("made public", () -> post.sharedBy.containsKey(alice.id));
        content.findViewById(R.id.btn_feed_menu).performClick();
        // After Make public, the same menu slot reads Make private, and each choice adds or
        // removes Alice in the post's sharedBy.
        pick(content, "Make private");
        waitFor("made private", () -> !post.sharedBy.containsKey(alice.id));

        content.findViewById(R.id.btn_feed_menu).performClick();
        pick(content, "Share");
        // Get, not peek, consumes the chooser. Its wrapped intent must carry the file URL built
        // from the post's link name as its text.
        Intent chooser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.posts().fileUrl(post.linkName), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backReturnsTheLikedCommentedOpenedItemToTheFeed() throws Exception {
        Post post = capsule("Come back", alice);
        ActivityFeedContent content = open(alice, Feed.POST_TIME_SEND);
        ((CheckBox) content.findViewById(R.id.btn_feed_like)).performClick();
        send(content, "Seen it");
        waitFor("the like and comment", () -> post.likes.size() == 1 && post.comments.size() == 1);

        content.onBackPressed();
        // The result is not delivered to the feed by itself, so the content screen's result code
        // and intent are passed to memster under the intent recorded by open.
        shadowOf(memster).receiveResult(started, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        idle();
        int pos = position(Feed.POST_TIME_SEND);
        // The row is rebuilt from the adapter, so it reflects the updated item: like checked with
        // count "1", comment count "1", and the item opened.
        View row = feed.getAdapter().getView(pos, null, feed);
        CheckBox like = row.findViewById(R.id.btn_feed_like);
        assertTrue(like.isChecked());
        assertEquals("1", like.getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.txt_feed_comment)).getText().toString());
        assertTrue(((FeedItem) feed.getAdapter().getItem(pos)).isOpened());
    }
}
