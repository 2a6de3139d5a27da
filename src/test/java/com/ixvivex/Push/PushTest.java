/*
 * Robolectric tests of push handling. push packs key and value pairs into a Bundle and passes it
 * to a MemsterGcmListenerService set up for that message. notification reads back what the shadow
 * NotificationManager holds under an id, and tap sends that notification's content intent and
 * builds the activity it started. Most tests start Alice's main screen and then pause and stop it,
 * so the app is in the background when the push arrives. The ids used trace the push kinds: 0 for
 * chat, 2 for post, 3 for friends, 4 for map and 5 for a plain message. Constants holds static
 * flags shared across tests, which lowerFlags resets.
 */
package com.ixvivex.Push;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.AppTestBase;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Other.Constants;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.Profile.ActivityFriends;
import com.ixvivex.R;
import com.ixvivex.server.Feed;
import com.ixvivex.server.Post;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the push host delivers them to MemsterGcmListenerService, and their notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    private User alice;
    private User bob;

    @Before
    public void makeUsers() {
        alice = server.makeUser("+7.9160000001", "Alice", "Smith");
        bob = server.makeUser("+7.9160000002", "Bob", "Brown");
    }

    /** The flags live as long as the app's process: a test leaves none of them raised. */
    @After
    public void lowerFlags() {
        Constants.chatPushArrived = Constants.backPressedFromActivityChatOpenedByPush = false;
        Constants.backPressedFromActivityFeedContentOpenedByPush = Constants.commentOrLikePushArrived = false;
    }

    // ---------------------------------------------------------------- chat

    @Test
    public void chatPushOpensThatChatWhichThenShowsTheNextMessage() {
        // Pausing and stopping the main screen puts the app in the background before the push.
        start(alice).pause().stop();
        chatPush(bob, "Hi Alice");
        assertEquals("Hi Alice", shadowOf(notification(0)).getContentText().toString());

        ActivityChat chat = tap(0, ActivityChat.class).get();
        // The chat opens for the sender given as CHAT_USER_ID in the push.
        assertEquals(bob.id, chat.getRecipientId());
        waitFor("Bob's message", () -> messages(chat).contains("Hi Alice"));

        chatPush(bob, "Still there?");
        waitFor("the new message", () -> messages(chat).contains("Still there?"));
        // The second push arrives while the chat is shown, and notification 0 keeps the first
        // text.
        assertEquals("Hi Alice", shadowOf(notification(0)).getContentText().toString());
    }

    @Test
    public void theLatestSendersNotificationOpensTheLatestSender() {
        start(alice).pause().stop();
        chatPush(bob, "Hi Alice");
        chatPush(server.makeUser("+7.9160000003", "Carol", "White"), "Hello from Carol");
        // Both senders' pushes use id 0, so the later one replaces the earlier and its tap opens
        // Carol's chat.
        assertEquals("Hello from Carol", shadowOf(notification(0)).getContentText().toString());
        ActivityChat chat = tap(0, ActivityChat.class).get();
        waitFor("Carol's message", () -> messages(chat).contains("Hello from Carol"));
    }

    @Test
    public void drawersChatBadgeShowsWhileTheChatScreenIsNotShown() {
        ActivityController<ActivityMemster> main = start(alice);
        // The badge view is taken before the pause and then checked across restart and the screen
        // changes.
        View badge = main.get().circleAlertNavigation;
        main.pause().stop();
        chatPush(bob, "Hi Alice");
        main.restart().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());

        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_chat, 0);
        idle();
        // The chat list is read from the fragment tagged "chatFragment".
        ListView chats = main.get().getFragmentManager().findFragmentByTag("chatFragment").getView().findViewById(R.id.lv_slide_content);
        waitFor("the chat list", () -> rows(chats).contains("Hi Alice"));
        chatPush(bob, "Are you there?");
        waitFor("the reloaded list", () -> rows(chats).contains("Are you there?"));
        // While the chat list is shown, a push reloads it and the badge stays hidden; once the
        // feed is shown again, the next push makes the badge visible.
        assertEquals(View.GONE, badge.getVisibility());

        main.get().navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_feed, 0);
        idle();
        chatPush(bob, "Hello?");
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    // ---------------------------------------------------------------- friends, posts, map

    @Test
    public void friendsPushOpensTheFriendsScreen() throws Exception {
        // The add is made as Bob, so Alice has an incoming request for the friends screen to show.
        server.call("friends.add/", bob, "REL_USER_ID", alice.id);
        start(alice).pause().stop();
        push("message", "Bob Brown wants to be friends", "TYPE", "friends");
        ActivityFriends friends = tap(3, ActivityFriends.class).get();
        waitFor("Bob's request", () -> shows(friends, "Bob"));
    }

    @Test
    public void postPushOpensTheCapsuleAndReturningMarksItsFeedItem() {
        Post post = server.posts().makeTimePost(bob, "A letter for Alice", server.posts().now() - 60000, alice);
        ActivityController<ActivityMemster> main = start(alice);
        ((TabLayout) main.get().findViewById(R.id.tabs_feed_fragment)).getTabAt(1).select();
        idle();
        ListView feed = main.get().findViewById(R.id.lv_slide_content);
        waitFor("the feed row", () -> item(feed, post) != null);
        // The id of Alice's feed event of type POST_TIME_SEND for this post is the NOTIFICATION_ID
        // the push carries.
        int event = event(Feed.POST_TIME_SEND, post).id;

        push("message", "Bob Brown sent you a capsule", "FALL_IN", "post", "POST_ID", post.id,
                "NOTIFICATION_ID", "" + event, "TYPE_ORIGINAL", "200", "FEED_CNT", "1");
        // Receiving the push does not open the post. Its FEED_CNT of 1 only adds " +1" to the feed
        // tab.
        assertFalse(post.openedBy.containsKey(alice.id));
        assertEquals(main.get().getString(R.string.feed_event_my) + " +1", tab(main.get(), 1));

        main.pause().stop();
        ActivityFeedContent content = tap(2, ActivityFeedContent.class).get();
        waitFor("the capsule", () -> shows(content, "A letter for Alice"));
        // Opening the capsule from the notification records Alice in post.openedBy.
        waitFor("the opening", () -> post.openedBy.containsKey(alice.id));
        ArrayList<View> back = new ArrayList<>();
        // The back button is found by its content description "Back".
        content.getWindow().getDecorView().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        assertTrue(content.isFinishing());
        main.restart().resume();
        assertTrue(item(feed, post).isOpened());
        // Returning to the feed shows the item as opened and the tab without its counter.
        assertEquals(main.get().getString(R.string.feed_event_my), tab(main.get(), 1));
    }

    @Test
    public void mapPushOpensTheMapAtThatCapsule() {
        bob.coins = 2;
        Post post = server.posts().makeGeoPost(bob, "Under the bridge", 55.75, 37.61, false, alice);
        // Location permission is granted before the map screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(alice).pause().stop();
        push("message", "Bob Brown left you a capsule", "FALL_IN", "map", "POST_ID", post.id);
        ActivityMap map = tap(4, ActivityMap.class).get();
        // The map is opened with a FeedItem carrying the post's id and coordinates, 55.75 and
        // 37.61.
        FeedItem item = map.getIntent().getParcelableExtra(ActivityMap.PUT_EXTRA_FEED_ITEM);
        assertEquals(post.id, item.getPostId());
        assertEquals(55.75, item.getLatLng().latitude, 1e-9);
        assertEquals(37.61, item.getLatLng().longitude, 1e-9);
        waitFor("the capsule's panel", () -> shows(map, "Bob Brown \u25b6 Alice Smith") && shows(map, "55.75 37.61"));
    }

    // ---------------------------------------------------------------- the feed counter, pictures

    @Test
    public void feedCountIsKeptAndShownOnTheFeedTab() {
        ActivityController<ActivityMemster> main = start(alice);
        push("FEED_CNT", "2");
        String my = main.get().getString(R.string.feed_event_my);
        // A FEED_CNT of 2 shows as " +2" on the feed tab, and selecting that tab leaves the
        // counter unchanged.
        assertEquals(my + " +2", tab(main.get(), 1));

        ((TabLayout) main.get().findViewById(R.id.tabs_feed_fragment)).getTabAt(1).select();
        settle();
        assertEquals(my + " +2", tab(main.get(), 1));
        push("FEED_CNT", "");
        // An empty FEED_CNT sets the stored counter, as read through CounterHandler, to 0.
        assertEquals(0, (int) new CounterHandler(main.get()).getCounter());
    }

    @Test
    public void pictureOfThePushShowsInItsNotification() {
        String picture = server.addFile(Reference.png(24, 16, 0xff0000));
        start(alice).pause().stop();
        push("message", "Bob Brown wants to be friends", "TYPE", "friends", "PUSH_IMAGE", picture);
        BitmapDrawable icon = (BitmapDrawable) notification(3).getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication());
        // The 24 by 16 size matches the pushed picture, which shows that the large icon comes from
        // PUSH_IMAGE.
        assertEquals(24, icon.getBitmap().getWidth());
        assertEquals(16, icon.getBitmap().getHeight());
    }

    @Test
    public void plainPushOpensTheMainScreenEvenBeforeTheSessionIsLoaded() {
        alice.coins = 7;
        signIn(alice);
        // A new process: nothing read from the stored session yet.
        ApiClient.getInstance().setUserId("");
        ApiClient.getInstance().setSessionId("");
        // Only the API address is restored; the user and session ids stay empty until the tapped
        // main screen loads them.
        ApiClient.URL_API = server.url();
        push("message", "Something new");
        ActivityMemster main = tap(5, ActivityMemster.class).get();
        TextView coins = (TextView) main.navigationView.getMenu().findItem(R.id.nav_ixvivex_balance_coins).getActionView();
        // Alice's seven coins appear once the counters load, which shows that the session was
        // restored after the tap.
        waitFor("the counters", () -> "7".equals(coins.getText().toString()));
    }

    // ---------------------------------------------------------------- the host

    private ActivityController<ActivityMemster> start(User user) {
        signIn(user);
        // The first screen started by the app is taken as the intent for the main screen.
        Intent intent = shadowOf(startApp().get()).getNextStartedActivity();
        ActivityController<ActivityMemster> main = Robolectric.buildActivity(ActivityMemster.class, intent).setup();
        settle();
        return main;
    }

    /** What the push host does with a message: hands its data to the registered service. */
    private static void push(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are read in key and value pairs, so an odd count makes data[i + 1] throw.
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        // Each push gets a newly set-up service, and "push" is passed as the sender.
        Robolectric.setupService(MemsterGcmListenerService.class).onMessageReceived("push", bundle);
    }

    /** The sender's message, sent through the server, and the push that reports it to Alice. */
    private void chatPush(User sender, String text) {
        try {
            // The message is sent through the server first, so the push can carry the real message
            // ID that the chat then loads.
            String id = server.call("chats/message.send/", sender, "RECIPIENT_ID", alice.id, "MESSAGE", text)
                    .getJSONObject("result").getString("ID");
            push("message", text, "FEED_CNT", "1", "TYPE", "chat", "CHAT_USER_ID", sender.id, "CHAT_CNT", "1", "CHAT_MESSAGE_ID", id);
        } catch (Exception e) {
            // Checked exceptions are rethrown as AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns what the shadow holds for this id; a later notification under the same id
        // replaces it.
        return shadowOf(manager).getNotification(id);
    }

    /** A tap on the notification: its content intent is sent and the activity it starts is shown. */
    private static <T extends Activity> ActivityController<T> tap(int id, Class<T> screen) {
        try {
            notification(id).contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The content intent starts its activity from the application context, so the intent is
        // read from the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    private static List<String> messages(ActivityChat chat) {
        return rows(chat.findViewById(R.id.lv_slide_content));
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The null check lets waitFor poll before the adapter exists. The texts come from a newly
        // built view for each row.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            out.addAll(texts(adapter.getView(i, null, list)));
        return out;
    }

    private static FeedItem item(ListView feed, Post post) {
        for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount(); i++) {
            Object item = feed.getAdapter().getItem(i);
            // Returns the row whose post id matches, or null so that waitFor can keep polling.
            if (item instanceof FeedItem && post.id.equals(((FeedItem) item).getPostId()))
                return (FeedItem) item;
        }
        return null;
    }

    private Feed.Event event(int type, Post post) {
        // Matches by type and by identity of the Post object, and fails the test when Alice's feed
        // has no such event.
        for (Feed.Event e : server.feed().events(alice, false))
            if (e.type == type && e.post == post)
                return e;
        throw new AssertionError("no event " + type);
    }

    private static String tab(Activity main, int index) {
        return ((TabLayout) main.findViewById(R.id.tabs_feed_fragment)).getTabAt(index).getText().toString();
    }
}
