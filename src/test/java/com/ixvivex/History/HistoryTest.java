/*
 * Robolectric tests of the Capsules screen signed in as Ann. Users are made fresh before each
 * test, capsules and favourites are created on the server fake, and the screen is opened from the
 * drawer. The tests then check the tab labels, the FeedItem rows, the row and favourite menus, and
 * the intents those menus start. A helper wait passes once the list holds exactly the expected
 * count of capsule rows, ignoring the header and loading rows. Most helpers read the shared main
 * activity, so they need the screen opened first.
 */
package com.ixvivex.History;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.AppTestBase;
import com.ixvivex.Capsule.ActivityCapsule;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.Profile.ActivityFriends;
import com.ixvivex.R;
import com.ixvivex.server.Post;
import com.ixvivex.server.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Capsules screen of the drawer: the opened/created lists, their rows, and the favourites strip. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {
    private User ann;
    private User bob;
    /**
     * Set by openCapsules or directly in a test. list, selectTab and the waits read it, so they
     * only work once it has been assigned.
     */
    private ActivityMemster main;

    /**
     * Runs before each test, so every test starts with new Ann and Bob accounts.
     */
    @Before
    public void makeUsers() {
        ann = server.makeUser("+7.9160000001", "Ann", "Lee");
        bob = server.makeUser("+7.9160000002", "Bob", "Fox");
    }

    /** Bob's capsule to Ann, its time come, opened by Ann. */
    private Post opened(String text) {
        // The activation time is one minute (60000 ms) in the past, so the capsule's time has
        // come. Calling post.get/ as Ann is what places it under the Opened tab.
        Post post = server.posts().makeTimePost(bob, text, server.posts().now() - 60000, ann);
        server.call("post.get/", ann, "POST_ID", post.id);
        return post;
    }

    /** Starts signed in as Ann and opens Capsules from the drawer; waits for rows rows. */
    private ListView openCapsules(int rows) {
        main = startSignedIn(ann, ActivityMemster.class);
        // Triggers the drawer item through the menu directly, without finding and tapping its row.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_capsules, 0);
        return list(rows);
    }

    private ListView list(final int rows) {
        // The list view does not exist until the fragment is shown, so the check tests for null
        // before counting rows.
        waitFor(rows + " rows", () -> main.findViewById(R.id.lv_profile) != null
                && rows(main.findViewById(R.id.lv_profile)).size() == rows);
        return main.findViewById(R.id.lv_profile);
    }

    private ListView selectTab(int index, int rows) {
        ((TabLayout) main.findViewById(R.id.tabs_capsules_fragment)).getTabAt(index).select();
        idle();
        return list(rows);
    }

    /**
     * Returns the adapter positions that hold a FeedItem, skipping the header and loading rows. It
     * returns an empty list while the adapter is unset.
     */
    private static List<Integer> rows(ListView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof FeedItem)
                out.add(i);
        return out;
    }

    private static View row(ListView list, int index) {
        // Passing null as the recycled view makes the adapter build a fresh view for that row, so
        // its contents reflect the current data.
        return list.getAdapter().getView(rows(list).get(index), null, list);
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String tab(Activity activity, int index) {
        return ((TabLayout) activity.findViewById(R.id.tabs_capsules_fragment)).getTabAt(index).getText().toString();
    }

    /**
     * 21 capsules from Ann are due an hour ahead, so they sit in Created rather than Opened. The
     * tab label shows the total of 21 while the list first loads a page of 20.
     */
    @Test
    public void capsulesListsOpenedAndCreatedPageByPageWithCountsOnTheTabs() {
        opened("From Bob");
        for (int i = 0; i < 21; i++)
            server.posts().makeTimePost(ann, "Note " + i, server.posts().now() + 3600000, bob);

        ListView list = openCapsules(1);
        waitFor("the counts", () -> tab(main, 0).equals("Opened 1") && tab(main, 1).equals("Created 21"));
        List<String> row = texts(row(list, 0));
        assertTrue(row.toString(), row.contains("Bob Fox") && row.contains("From Bob"));

        list = selectTab(1, 20);
        assertEquals("the row stays", View.VISIBLE, main.findViewById(R.id.tabs_capsules_fragment).getVisibility());
        row = texts(row(list, 0));
        assertTrue("addressed to Bob: " + row, row.contains("Bob Fox") && !row.contains("You"));
        // Selecting the twentieth row brings the list's end into view, which loads the next page
        // with the 21st row.
        list.setSelection(rows(list).get(19));
        list = list(21);
        // A set of the row texts must reach 21, proving the second page adds a new capsule instead
        // of repeating one.
        HashSet<CharSequence> notes = new HashSet<>();
        for (int i = 0; i < 21; i++)
            notes.add(((FeedItem) list.getAdapter().getItem(rows(list).get(i))).getText());
        assertEquals(21, notes.size());
    }

    @Test
    public void aRowOpensTheCapsuleAndTakesBackItsLikesAndComments() {
        Post post = opened("From Bob");
        main = startSignedIn(ann, ActivityMemster.class);
        ListView list;
        // While the store's monitor is held no answer arrives, so the list still shows only the
        // header and the loading row when position 1 is tapped.
        synchronized (server.store()) { // no answer comes while the loading row is tapped
            main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_capsules, 0);
            idle();
            list = main.findViewById(R.id.lv_profile);
            assertEquals("the header and the loading row", 2, list.getCount());
            tapRow(list, 1);
        }
        list = list(1);
        tapRow(list, 0);
        // Neither the loading row (position 1) nor the header (position 0) started an activity.
        assertNull("the header and the loading row open nothing", shadowOf(main).peekNextStartedActivity());

        tapRow(list, rows(list).get(0));
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        // The capsule opens for a result with request code 100. That result is what carries the
        // new like and comment back to the row.
        assertEquals(100, started.requestCode);
        ActivityFeedContent content = next(main, ActivityFeedContent.class);
        settle();
        ((CheckBox) content.findViewById(R.id.btn_feed_like)).performClick();
        ((EditText) content.findViewById(R.id.edt_message)).setText("Thanks");
        content.findViewById(R.id.btn_send_message).performClick();
        waitFor("the like and comment", () -> post.likes.size() == 1 && post.comments.size() == 1);
        settle();

        content.onBackPressed();
        // Robolectric does not return the result on its own, so the capsule screen's result code
        // and data are handed to the main activity by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        idle();
        // The row is rebuilt from the adapter so it shows the updated like and comment counts.
        View row = row(list, 0);
        CheckBox like = row.findViewById(R.id.btn_feed_like);
        assertTrue(like.isChecked());
        assertEquals("1", like.getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.txt_feed_comment)).getText().toString());
    }

    @Test
    public void rowMenuReportsMakesPublicOrPrivateAndShares() {
        final Post post = opened("From Bob");
        server.posts().makeTimePost(ann, "Mine", server.posts().now() + 3600000, bob);
        ListView list = openCapsules(1);

        row(list, 0).findViewById(R.id.btn_feed_menu).performClick();
        assertEquals(Arrays.asList("Report this post", "Make public", "Share", "Cancel"), menu(main));
        pick(main, "Report this post");
        waitFor("the complaint", () -> server.posts().complaints().size() == 1);
        assertEquals(post.id, server.posts().complaints().get(0).entityId);

        row(list, 0).findViewById(R.id.btn_feed_menu).performClick();
        // After the capsule is made public, the same menu entry reads "Make private", and picking
        // it removes Ann from the post's sharers.
        pick(main, "Make public");
        waitFor("made public", () -> post.sharedBy.containsKey(ann.id));
        row(list, 0).findViewById(R.id.btn_feed_menu).performClick();
        pick(main, "Make private");
        waitFor("made private", () -> !post.sharedBy.containsKey(ann.id));

        row(list, 0).findViewById(R.id.btn_feed_menu).performClick();
        pick(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing opens a chooser whose inner intent carries the capsule's public link as its
        // text.
        assertEquals(server.posts().fileUrl(post.linkName),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        list = selectTab(1, 1);
        row(list, 0).findViewById(R.id.btn_feed_menu).performClick();
        assertEquals("one's own capsule is only shared", Arrays.asList("Share", "Cancel"), menu(main));
    }

    @Test
    public void favouritesStripRemovesOneOrStartsACapsuleForItAndTheFabStartsOne() {
        User cat = server.makeUser("+7.9160000003", "Cat", "Day");
        for (User friend : Arrays.asList(bob, cat))
            favourite(friend);
        openCapsules(0);
        final RecyclerView strip = main.findViewById(R.id.rv_friend);
        waitFor("two favourites", () -> strip.getAdapter().getItemCount() == 2);
        // The header counts the favourites, followed by each favourite's first and last name.
        assertEquals(Arrays.asList("Favourites - 2", "Bob", "Fox", "Cat", "Day"), texts(main.findViewById(R.id.lout_profile_friend_fave)));

        tapFavourite(strip, 0);
        assertEquals(Arrays.asList("Remove from favourites", "Send a capsule", "Cancel"), menu(main));
        pick(main, "Remove from favourites");
        waitFor("Bob removed", () -> !ann.favorites.contains(bob.id) && strip.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Favourites - 1", "Cat", "Day"), texts(main.findViewById(R.id.lout_profile_friend_fave)));
        // Removing a favourite keeps the friendship.
        assertTrue(ann.friends.contains(bob.id));

        tapFavourite(strip, 0);
        pick(main, "Send a capsule");
        Intent capsule = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCapsule.class.getName(), capsule.getComponent().getClassName());
        assertEquals(cat.id, capsule.getStringExtra("PUT_EXTRA_USER_ID"));

        main.findViewById(R.id.add_capsule_fab_history).performClick();
        ShadowActivity.IntentForResult fab = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityCapsule.class.getName(), fab.intent.getComponent().getClassName());
        // The add button opens a capsule with no preselected recipient.
        assertFalse(fab.intent.hasExtra("PUT_EXTRA_USER_ID"));

        tapFavourite(strip, 0);
        pick(main, "Remove from favourites");
        final View fave = main.findViewById(R.id.lout_profile_friend_fave);
        // With no favourites left, the strip's only item is an "Add favourite" placeholder, which
        // is the one tapped next.
        waitFor("the placeholder", () -> ann.favorites.isEmpty() && texts(fave).contains("Add"));
        assertEquals(Arrays.asList("Favourites - 0", "Add", "favourite"), texts(fave));
        tapFavourite(strip, 0);
        Intent friends = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityFriends.class.getName(), friends.getComponent().getClassName());
        assertEquals(ann.id, friends.getStringExtra("PUT_EXTRA_USER_ID"));
    }

    @Test
    public void favouritesStripPagesOnScrolling() {
        for (int i = 0; i < 21; i++)
            favourite(server.makeUser(String.format("+7.91610000%02d", i), "F" + i, "X"));
        openCapsules(0);
        final RecyclerView strip = main.findViewById(R.id.rv_friend);
        waitFor("a page", () -> strip.getAdapter().getItemCount() == 20);
        strip.scrollBy(5000, 0);
        waitFor("the second page", () -> strip.getAdapter().getItemCount() == 21);
        settle();
        assertEquals("Favourites - 21", texts(main.findViewById(R.id.lout_profile_friend_fave)).get(0));
    }

    /** Makes the user Ann's friend and favourite. */
    private void favourite(User friend) {
        // Friendship is added in both directions before the favourite, matching how the profile
        // test makes mutual friends.
        server.call("friends.add/", friend, "REL_USER_ID", ann.id);
        server.call("friends.add/", ann, "REL_USER_ID", friend.id);
        server.call("friends/favorites.add/", ann, "REL_USER_ID", friend.id);
    }

    private static void tapFavourite(RecyclerView strip, int position) {
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_friend_photo).performClick();
        idle();
    }
}
