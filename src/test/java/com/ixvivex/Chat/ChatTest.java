/*
 * Drives the chat screens under Robolectric against the server prepared by AppTestBase. Each test
 * seeds users and messages through server.call, starts the main activity signed in, then taps
 * views and reads adapter rows to compare what the screens show with what the server holds. The
 * helpers chain in a fixed order: openChats picks the drawer item and waits for the chat list,
 * openChat or shownChat takes the next started ActivityChat and waits until it shows messages, and
 * type fills the message box, clicks send and settles. The two users in the fields are made before
 * each test; tests that need a third user make it locally.
 */
package com.ixvivex.Chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvivex.AppTestBase;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.R;
import com.ixvivex.server.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chats between two users, from the app's start signed in, on the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {
    /**
     * Remade before each test by makeUsers, so both users exist on the server before any message
     * is sent.
     */
    private User alice;
    private User bob;

    @Before
    public void makeUsers() {
        alice = server.makeUser("+7.9160000001", "Alice", "Smith");
        bob = server.makeUser("+7.9160000002", "Bob", "Brown");
    }

    /**
     * Posts through the server's send call as the from user. It fails the test at once, with the
     * whole answer as the message, unless the status is 200. The returned ID is what the push test
     * broadcasts to the open chat.
     */
    private int send(User from, User to, String text) throws Exception {
        JSONObject answer = server.call("chats/message.send/", from, "RECIPIENT_ID", to.id, "MESSAGE", text);
        assertEquals(answer.toString(), 200, answer.getInt("status"));
        return answer.getJSONObject("result").getInt("ID");
    }

    /** What each row of the list shows (the header rows included), as the list's adapter makes it. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh from the adapter with a null convertView, so its texts follow
        // the adapter's current data even for rows off screen. Until an adapter is set, the null
        // check yields an empty list, which the waits simply poll again.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }

    /** Picks the drawer's chat item and waits for the list to hold rows + 1 (its header). */
    private ListView openChats(ActivityMemster memster, int rows) {
        // performIdentifierAction triggers the navigation item as a tap would, and idle lets the
        // pending work run so the fragment can be found by its tag.
        memster.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_chat, 0);
        idle();
        final ListView list = memster.getFragmentManager().findFragmentByTag("chatFragment")
                .getView().findViewById(R.id.lv_slide_content);
        // The wait is on the row count rather than a single idle, which gives the server's answer
        // time to fill the list before it is read.
        waitFor("the chat list", () -> rows(list).size() == rows + 1);
        return list;
    }

    private ActivityChat openChat(ActivityMemster memster, ListView list, int position) {
        // Position 0 is the header, so chats start at 1. A freshly built row view is passed with
        // the position and id 0, so the list's item-click listener sees the same position a tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shownChat(memster);
    }

    private ActivityChat shownChat(ActivityMemster memster) {
        // Waiting for at least one message means the conversation's first load has arrived, so
        // callers never read a list that is still empty.
        final ActivityChat chat = next(memster, ActivityChat.class);
        waitFor("the messages", () -> messages(chat).size() > 0);
        return chat;
    }

    /** The conversation's message texts, oldest first. */
    private static List<String> messages(ActivityChat chat) {
        List<String> out = new ArrayList<>();
        ListView list = chat.findViewById(R.id.lv_slide_content);
        // Starting at getHeaderViewsCount skips the "Earlier messages" row while it is shown. Once
        // no older page is left the header is removed and the loop starts at 0.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            out.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.txt_message)).getText().toString());
        return out;
    }

    private static int gravityOf(ActivityChat chat, int index) {
        ListView list = chat.findViewById(R.id.lv_slide_content);
        // index counts messages only, as in messages(), and adding the header count maps it to the
        // adapter position. The paging test expects START for the other user's messages and END
        // for the signed-in user's.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
        return ((LinearLayout.LayoutParams) row.findViewById(R.id.txt_message).getLayoutParams()).gravity;
    }

    private void type(ActivityChat chat, String text) {
        ((EditText) chat.findViewById(R.id.edt_message)).setText(text);
        chat.findViewById(R.id.btn_send_message).performClick();
        // settle lets the queued work run after the click. Tests that need the sent message on
        // screen still wait for it separately.
        settle();
    }

    private int serverMessages(User as, User with) throws Exception {
        // Reads the conversation from the first user's side. A limit of 100 on page 1 is far above
        // the 25 messages any test puts in one conversation, so the length is the whole
        // conversation's size.
        return server.call("chats.get/", as, "RECIPIENT_ID", with.id, "PAGE", "1", "LIMIT", "100")
                .getJSONObject("result").getJSONArray("messages").length();
    }

    @Test
    public void chatListShowsChatsMarksUnreadAndReloadsOnReturn() throws Exception {
        // Alice has two chats, one she opened with Carol and one where Bob wrote twice. The list
        // shows Bob's newer chat first, at row 1 after the header, with its last message, that
        // message's short date and the unread colour. Carol's chat, whose last message is Alice's
        // own, has background colour 0.
        User carol = server.makeUser("+7.9160000003", "Carol", "White");
        send(alice, carol, "Hello Carol");
        send(bob, alice, "Hi Alice");
        send(bob, alice, "Are you there?");
        ActivityMemster memster = startSignedIn(alice, ActivityMemster.class);
        ListView list = openChats(memster, 2);

        List<List<String>> rows = rows(list);
        assertTrue(rows.toString(), rows.get(1).contains("Bob Brown") && rows.get(1).contains("Are you there?"));
        assertTrue(rows.toString(), rows.get(2).contains("Carol White") && rows.get(2).contains("Hello Carol"));
        FeedItem.FeedCalendar date = new FeedItem.FeedCalendar();
        // The expected date is the first chat entry's DATE_CREATE, formatted by the app's own
        // FeedCalendar. The check therefore follows whatever time the server stamped and compares
        // that entry with Bob's row.
        date.setDateTime(server.call("chats.list/", alice).getJSONObject("result").getJSONArray("chats")
                .getJSONObject(0).getJSONObject("MESSAGE").getString("DATE_CREATE"));
        assertTrue(rows.toString(), rows.get(1).contains(date.getDateTime(FeedItem.FeedCalendar.FORMAT_SHORT)));
        int unread = ContextCompat.getColor(memster, R.color.chat_not_read);
        assertEquals(unread, background(list, 1));
        assertEquals(0, background(list, 2));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // The intent is peeked, not taken, before shownChat consumes it, so it can be handed back
        // in receiveResult below.
        Intent started = shadowOf(memster).peekNextStartedActivity();
        ActivityChat chat = shownChat(memster);
        assertEquals("Bob Brown", chat.getSupportActionBar().getTitle());
        assertEquals(2, messages(chat).size());
        type(chat, "Yes, here");
        chat.finish();
        // Delivering RESULT_CANCELED to the main activity after the chat finishes mimics coming
        // back from the conversation. The list then reloads, with Alice's reply as the last
        // message and no unread colour.
        shadowOf(memster).receiveResult(started, Activity.RESULT_CANCELED, null);
        waitFor("the reloaded list", () -> rows(list).size() == 3 && rows(list).get(1).contains("Yes, here"));
        assertEquals(0, background(list, 1));
    }

    private static int background(ListView list, int position) {
        // The background is cast to ColorDrawable, so a row with any other background, or none,
        // fails the test with an exception instead of returning a colour.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    @Test
    public void conversationPagesOlderMessagesAboveAndAvatarOpensProfile() throws Exception {
        // Bob sends 24 messages and Alice 1, 25 in all. The conversation first shows the newest
        // 20, m6 to mine, under an "Earlier messages" header. Tapping the header loads the
        // remaining 5 (m1 to m5) above, and the header then goes because nothing older is left.
        for (int i = 1; i <= 24; i++)
            send(bob, alice, "m" + i);
        send(alice, bob, "mine");
        ActivityMemster memster = startSignedIn(alice, ActivityMemster.class);
        ActivityChat chat = openChat(memster, openChats(memster, 1), 1);

        List<String> shown = messages(chat);
        assertEquals(20, shown.size());
        assertEquals("m6", shown.get(0));
        assertEquals("mine", shown.get(19));
        // Index 18 is Bob's m24 and index 19 is Alice's "mine", so the two gravities tell the
        // senders apart.
        assertEquals(android.view.Gravity.START, gravityOf(chat, 18));
        assertEquals(android.view.Gravity.END, gravityOf(chat, 19));
        ListView list = chat.findViewById(R.id.lv_slide_content);
        assertTrue(rows(list).get(0).contains("Earlier messages"));

        // The header is adapter position 0 and gets a direct click on a freshly built view, not
        // performItemClick.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor("the older page", () -> messages(chat).size() == 25);
        assertEquals("m1", messages(chat).get(0));
        assertEquals("m6", messages(chat).get(5));
        assertEquals(0, list.getHeaderViewsCount());

        // The avatar in the chat screen opens the other user's profile, and the wait checks that
        // Bob's name appears there.
        chat.findViewById(R.id.img_profile).performClick();
        ActivityProfileFriend profile = next(chat, ActivityProfileFriend.class);
        waitFor("Bob's profile", () -> shows(profile, "Bob"));
    }

    @Test
    public void sendPostsTheMessageAndAnEmptyOneNothing() throws Exception {
        // Empty and blank text add nothing to the screen or the server. A real message appears,
        // clears the box and reaches the server. After a server-side logout, the refused text is
        // not shown.
        send(bob, alice, "Hi Alice");
        ActivityMemster memster = startSignedIn(alice, ActivityMemster.class);
        ActivityChat chat = openChat(memster, openChats(memster, 1), 1);

        type(chat, "");
        type(chat, "   ");
        assertEquals(1, messages(chat).size());
        // Counting from Bob's side checks the server itself, so a message posted but not shown
        // would still be caught.
        assertEquals(1, serverMessages(bob, alice));

        type(chat, "Hello Bob");
        waitFor("the sent message", () -> messages(chat).contains("Hello Bob"));
        assertEquals("", ((EditText) chat.findViewById(R.id.edt_message)).getText().toString());
        assertEquals(2, serverMessages(bob, alice));

        // The logout ends Alice's session on the server while the app still uses it, so the next
        // send is refused and the count stays at 2.
        server.call("auth.logout/", alice);
        type(chat, "Refused");
        assertFalse(messages(chat).contains("Refused"));
        assertEquals(2, serverMessages(bob, alice));
    }

    @Test
    public void messageForTheOpenChatIsFetchedByIdAndAppendedOnceAndALeftChatHearsNone() throws Exception {
        // Two chat screens for one conversation are made. The first is built from the first
        // started intent and taken through pause, stop and destroy, and the second stays open. A
        // broadcast carrying the new message's ID, sent twice, adds the message to the open chat
        // once, leaves the destroyed one unchanged, and ends with the chat's unread count on the
        // server at 0.
        send(bob, alice, "Hi Alice");
        ActivityMemster memster = startSignedIn(alice, ActivityMemster.class);
        ListView chatList = openChats(memster, 1);
        chatList.performItemClick(chatList.getAdapter().getView(1, null, chatList), 1, 0);
        // getNextStartedActivity consumes the first tap's intent, so openChat's lookup then finds
        // the intent of its own tap.
        ActivityController<ActivityChat> left = Robolectric.buildActivity(ActivityChat.class,
                shadowOf(memster).getNextStartedActivity()).setup().pause().stop().destroy();
        ActivityChat chat = openChat(memster, chatList, 1);

        int id = send(bob, alice, "Still there?");
        // The same broadcast is sent twice with settle after each, so a duplicate append would
        // show as a third message in the count below.
        for (int i = 0; i < 2; i++) {
            // What MemsterGcmListenerService sends for a chat push while this chat is open.
            LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent(ActivityChat.BROADCAST_NEW_MESSAGE)
                    .putExtra(ActivityChat.PUT_EXTRA_MESSAGE_ID, String.valueOf(id)));
            waitFor("the new message", () -> messages(chat).contains("Still there?"));
            settle();
        }
        assertEquals(2, messages(chat).size());
        assertFalse(messages(left.get()).contains("Still there?"));
        JSONArray chats = server.call("chats.list/", alice).getJSONObject("result").getJSONArray("chats");
        assertEquals(0, chats.getJSONObject(0).getInt("CNT"));
    }

    @Test
    public void newChatStartsFromTheChatScreenThroughSearchAndTheProfile() throws Exception {
        // Alice and Bob are friends with no chat yet. The chat screen's new action opens search,
        // the found friend's photo opens the profile, and the profile's chat row opens an empty
        // ActivityChat whose first message reaches the server.
        server.call("friends.add/", alice, "REL_USER_ID", bob.id);
        server.call("friends.add/", bob, "REL_USER_ID", alice.id);
        ActivityMemster memster = startSignedIn(alice, ActivityMemster.class);
        openChats(memster, 0);

        Toolbar toolbar = memster.findViewById(R.id.toolbar);
        // The new action only exists once the toolbar's menu is built, so it is waited for. It is
        // clicked through its action view, not the menu item.
        waitFor("the new-chat action", () -> toolbar.getMenu().findItem(R.id.btn_new) != null);
        toolbar.getMenu().findItem(R.id.btn_new).getActionView().performClick();
        ActivitySearch search = next(memster, ActivitySearch.class);
        ((EditText) search.findViewById(R.id.edt_slide_title_search)).setText("Bob");
        ListView found = search.findViewById(R.id.lv_slide_content);
        waitFor("Bob found", () -> rows(found).size() == 1);
        found.getAdapter().getView(0, null, found).findViewById(R.id.img_friend_photo).performClick();
        ActivityProfileFriend profile = next(search, ActivityProfileFriend.class);

        // chatRow returns null until the profile has laid out its rows, so the wait polls the
        // decor view until the chat row exists.
        waitFor("the chat row", () -> chatRow(profile.getWindow().getDecorView()) != null);
        chatRow(profile.getWindow().getDecorView()).performClick();
        // next is used instead of shownChat, because a new chat has no messages for shownChat to
        // wait for.
        ActivityChat chat = next(profile, ActivityChat.class);
        type(chat, "Hi Bob");
        waitFor("the sent message", () -> messages(chat).contains("Hi Bob"));
        assertEquals(1, serverMessages(bob, alice));
    }

    /** The profile's section row that shows the chat icon. */
    private static View chatRow(View view) {
        // Depth-first search for a visible ImageView whose drawable was created from the chat-off
        // icon; images without a drawable are skipped. The image's parent is returned because that
        // row is what gets clicked. The search returns null when nothing matches.
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.ic_memster_chat_off)
            return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = chatRow(((ViewGroup) view).getChildAt(i));
                if (row != null) return row;
            }
        return null;
    }
}
