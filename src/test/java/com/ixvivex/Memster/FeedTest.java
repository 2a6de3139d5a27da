/*
 * Exercises the main screen's feed. Each test builds users, friendships and posts on the server,
 * often moving the server clock with passTime so that events land on different days. It then
 * starts signed in and reads the feed list. The list has header views before its event rows, so
 * row() and route() add getHeaderViewsCount() to an event index. titles() sums up each row from
 * three text views. Rows are built through the adapter's getView, and pass() advances the main
 * looper's clock for delayed work.
 */
package com.ixvivex.Memster;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.AppTestBase;
import com.ixvivex.Capsule.ActivityCapsule;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.Profile.ActivityFriends;
import com.ixvivex.R;
import com.ixvivex.server.Post;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed on the main screen, from the app's start signed in, on the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestBase {
    /**
     * One day in milliseconds, used for passTime and for the date of the oldest event.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void feedListsEachEventByDayPageByPageOnTwoTabsAndRoutesIt() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        User carl = server.makeUser("+7.9160000003", "Carl", "Ray");
        me.coins = bob.coins = 10;
        // The clock goes back three days for Bob's friend request. It goes forward two for the
        // Ann–Carl friendship and Ann's capsule, which land yesterday, then one more to today for
        // everything after.
        server.posts().passTime(-3 * DAY);
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
        server.posts().passTime(2 * DAY);
        server.call("friends.add/", me, "REL_USER_ID", carl.id);
        server.call("friends.add/", carl, "REL_USER_ID", me.id);
        // now() - 1000 gives the capsule a time one second before the server's now.
        Post mine = server.posts().makeTimePost(me, "Mine", server.posts().now() - 1000, bob);
        server.posts().passTime(DAY);
        Post fromBob = server.posts().makeTimePost(bob, "From Bob", server.posts().now() - 1000, me);
        server.call("post.get/", bob, "POST_ID", mine.id);
        server.call("post.public/", bob, "POST_ID", mine.id, "PUBLIC", "Y");
        server.call("post.get/", me, "POST_ID", fromBob.id);
        // Ten comments, then a reply to the first, so the personal tab shows ten identical comment
        // rows and one reply row.
        for (int i = 0; i < 10; i++)
            server.call("post/comments.add/", bob, "POST_ID", mine.id, "TEXT", "Nice");
        server.call("post/comments.add/", bob, "POST_ID", mine.id, "TEXT", "Re", "REPLY_TO", "" + mine.comments.get(0).id);
        server.call("post/likes.add/", bob, "POST_ID", mine.id);
        server.posts().makeGeoPost(bob, "Geo for Ann", 52.5, 13.4, false, me);
        server.posts().makeGeoPost(me, "Geo for all", 52.6, 13.5, true);
        // Carl's birthday is set to today's day and month, so a birthday row leads the personal
        // tab.
        server.call("profile/info.update/", carl, "PERSONAL_BIRTHDAY",
                new SimpleDateFormat("dd.MM.", Locale.US).format(new Date()) + "1990");

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        // The public tab opens first. With the three brand geo posts, Ann's public geo capsule and
        // Bob's share, it holds 5 rows.
        waitFor("the public feed", () -> titles(main).size() == 5);
        assertEquals(Arrays.asList("Today | You left a public geo capsule", "Bob Fox shared a time capsule from you | You",
                "Green Leaf Books left a public geo capsule", "Green Leaf Books left a public geo capsule",
                "Harbour Coffee left a public geo capsule"), titles(main));
        // A geo row opens the map, and a time capsule row opens its content screen.
        assertEquals(Arrays.asList(ActivityMap.class, ActivityFeedContent.class), Arrays.asList(route(main, 0), route(main, 1)));

        tapTab(main, 1);
        // The personal tab loads 20 events per page. Selecting the last row asks for the next
        // page, and the clock steps 20 ms at a time until the 3 remaining events arrive, 23 in
        // all.
        waitFor("the first page", () -> titles(main).size() == 20);
        feed(main).setSelection(feed(main).getCount() - 1);
        waitFor("the second page", () -> {
            pass(20);
            return titles(main).size() == 23;
        });
        // Newest first. Only the first row of each day carries the day title: Today, Yesterday,
        // then a day-month date for older days.
        List<String> expected = new ArrayList<>(Arrays.asList("Today | Carl Ray", "You left a public geo capsule",
                "Bob Fox left a geo capsule", "Bob Fox liked a time capsule", "Bob Fox replied to a comment"));
        expected.addAll(Collections.nCopies(10, "Bob Fox commented on a time capsule"));
        expected.addAll(Arrays.asList("You opened a time capsule from Bob Fox | Bob Fox",
                "Bob Fox shared a time capsule from you | You", "Bob Fox opened a time capsule", "Bob Fox sent a time capsule",
                "Yesterday | Bob Fox received a time capsule", "You sent a time capsule", "Carl Ray accepted a friend request",
                new SimpleDateFormat("dd MMM", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 3 * DAY))
                        + " | Bob Fox sent a friend request"));
        assertEquals(expected, titles(main));
        assertTrue(texts(row(main, 0)).contains("Carl has a birthday today!\nSend a capsule to congratulate."));
        // Expected routes, 23 in all. The birthday row opens nothing and the two geo rows open the
        // map. The 18 capsule, like and comment rows open the content screen, and the two friend
        // rows open the friends list.
        List<Class<?>> routes = new ArrayList<>();
        for (int i = 0; i < 23; i++)
            routes.add(route(main, i));
        List<Class<?>> expectedRoutes = new ArrayList<>(Arrays.asList(null, ActivityMap.class, ActivityMap.class));
        expectedRoutes.addAll(Collections.nCopies(18, ActivityFeedContent.class));
        expectedRoutes.addAll(Arrays.asList(ActivityFriends.class, ActivityFriends.class));
        assertEquals(expectedRoutes, routes);
        // The birthday row's add button starts the capsule screen with Carl's id.
        row(main, 0).findViewById(R.id.btn_feed_add_capsule).performClick();
        Intent capsule = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCapsule.class.getName(), capsule.getComponent().getClassName());
        assertEquals(carl.id, capsule.getStringExtra("PUT_EXTRA_USER_ID"));

        // A new friend request and a refresh must put Dan's row first and bring the tab back to a
        // single page of 20.
        server.call("friends.add/", server.makeUser("+7.9160000004", "Dan", "Oak"), "REL_USER_ID", me.id);
        refresh(main);
        waitFor("the new request", () -> titles(main).indexOf("Today | Dan Oak sent a friend request") == 0);
        assertEquals(20, titles(main).size());
    }

    @Test
    public void headerTapsOpenNothingAndARefreshOverAPendingOneListsEachEventOnce() {
        ActivityMemster main = startSignedIn(server.makeUser("+7.9160000001", "Ann", "Lee"), ActivityMemster.class);
        // A new user sees only the 3 public brand posts.
        waitFor("the public feed", () -> titles(main).size() == 3);
        ListView list = feed(main);
        // A click on each header view, by position, must start no activity.
        for (int i = 0; i < list.getHeaderViewsCount(); i++)
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The second refresh starts while the first is still pending. The list must still end with
        // each of the 3 events listed once.
        refresh(main);
        refresh(main);
        waitFor("the feed again", () -> titles(main).size() >= 3);
        settle();
        assertEquals(3, titles(main).size());
    }

    @Test
    public void calendarShowsAPastDaysFeedAndOffersCapsulesFromToday() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        server.posts().passTime(-DAY);
        server.call("friends.add/", server.makeUser("+7.9160000002", "Bob", "Fox"), "REL_USER_ID", me.id);
        server.posts().passTime(DAY);
        server.call("friends.add/", server.makeUser("+7.9160000003", "Carl", "Ray"), "REL_USER_ID", me.id);
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        tapTab(main, 1);
        // Bob's request is from yesterday and Carl's from today, so the personal tab holds 2 rows.
        waitFor("the feed", () -> titles(main).size() == 2);
        String toFeed = main.getString(R.string.menu_calendar_to_feed);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // For a past day the menu offers only that day's feed. Choosing it filters the tab to that
        // day and shows the day of the month on the calendar button.
        pickDay(main, day);
        assertEquals(Arrays.asList(toFeed, "Cancel"), menu(main));
        tapMenu(main, toFeed);
        waitFor("that day's feed", () -> titles(main).equals(Arrays.asList("Yesterday | Bob Fox sent a friend request")));
        assertEquals("" + day.get(Calendar.DAY_OF_MONTH), ((TextView) main.findViewById(R.id.txt_feed_calendar)).getText().toString());

        // Tomorrow (yesterday plus 2) offers capsules but no feed. Time capsule opens the capsule
        // screen on tab 0 for that day.
        day.add(Calendar.DATE, 2);
        pickDay(main, day);
        assertEquals(Arrays.asList("Time capsule", "Geo capsule", "Cancel"), menu(main));
        tapMenu(main, "Time capsule");
        assertCapsuleScreen(main, 0, day);

        // Today offers both capsule kinds and its feed, and Geo capsule opens tab 1.
        day.add(Calendar.DATE, -1);
        pickDay(main, day);
        assertEquals(Arrays.asList("Time capsule", "Geo capsule", toFeed, "Cancel"), menu(main));
        tapMenu(main, "Geo capsule");
        assertCapsuleScreen(main, 1, day);
    }

    @Test
    public void greetingGreetsFindsAndStaysHiddenOnceHidden() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        me.photoUrl = server.addFile(Reference.png(8, 8, 0xff0000));
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        waitFor("the greeting", () -> shows(main, "Hello, Ann Lee!"));
        waitFor("the avatar", () -> {
            pass(200); // Picasso hands its result on after a delay on the looper's clock
            return ((ImageView) main.findViewById(R.id.img_feed_header_profile)).getDrawable() != null;
        });

        // The find button opens search, and the hide button takes the greeting away.
        main.findViewById(R.id.btn_feed_header_find).performClick();
        next(main, ActivitySearch.class);
        main.findViewById(R.id.btn_feed_header_hide).performClick();
        pass(100);
        assertFalse(shows(main, "Hello, Ann Lee!"));

        // A new start of the main screen keeps the greeting hidden, so the choice outlives the
        // activity.
        ActivityMemster again = startSignedIn(me, ActivityMemster.class);
        waitFor("the feed", () -> titles(again).size() == 3);
        pass(100);
        assertFalse(shows(again, "Hello, Ann Lee!"));
    }

    @Test
    public void peopleStripShowsTwentyFiveAndARequestTurnsPending() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User abe = server.makeUser("+7.9160000002", "Abe", "Cole");
        // i runs from 10 to 32, giving 23 users with distinct two-digit phone endings. The strip
        // must report 25 entries, with Abe in the first slot.
        for (int i = 10; i < 33; i++)
            server.makeUser("+7.91600000" + i, "Person", "" + i);
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        RecyclerView strip = main.findViewById(R.id.rv_friend);
        waitFor("the strip", () -> strip.getAdapter().getItemCount() == 25);
        pass(100);
        assertTrue(texts(strip.getChildAt(0)).contains("Abe"));
        // button() reads the resource the first entry's icon was made from: the add-friend icon
        // before the request, the clock icon once it is pending.
        assertEquals(R.drawable.ic_plus_user, button(strip));

        strip.getChildAt(0).findViewById(R.id.img_friend_button).performClick();
        // The request is checked on the server, through Abe's incoming requests.
        waitFor("the request", () -> abe.requestsIn.contains(me.id));
        waitFor("the pending icon", () -> {
            pass(50);
            return button(strip) == R.drawable.ic_clock;
        });
    }

    @Test
    public void rowsBindWithoutAChangeAndARefreshedStripLoadsOnePageAtATime() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        // 60 extra users, more than two pages of 25, so the strip can be shown to stop at 50 after
        // one scroll.
        for (int i = 10; i < 70; i++)
            server.makeUser("+7.91600000" + i, "Person", "" + i);
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        waitFor("the public feed", () -> titles(main).size() == 3);
        // The observer counts onChanged calls while titles() builds every row.
        int[] changes = {0};
        feed(main).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        titles(main);
        assertEquals("a change makes the list bind every row again", 0, changes[0]);

        RecyclerView strip = main.findViewById(R.id.rv_friend);
        // After a refresh the strip reloads its first page of 25. Scrolling far right must request
        // only the next page, so after settle() exactly 50 entries remain.
        refresh(main);
        waitFor("the strip again", () -> strip.getAdapter().getItemCount() == 25);
        pass(100);
        strip.scrollBy(100000, 0);
        waitFor("the second page", () -> strip.getAdapter().getItemCount() >= 50);
        settle();
        assertEquals(50, strip.getAdapter().getItemCount());
    }

    @Test
    public void followingABrandFromTheStripDropsItsPlus() {
        // With only Ann on the server, the strip's first entry is a brand, and following it must
        // hide its plus button.
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        RecyclerView strip = main.findViewById(R.id.rv_friend);
        waitFor("the brands", () -> strip.getAdapter().getItemCount() > 0);
        pass(100);
        strip.getChildAt(0).findViewById(R.id.img_friend_button).performClick();
        waitFor("the follow", () -> !me.following.isEmpty());
        waitFor("no plus", () -> {
            pass(50);
            return strip.getChildAt(0).findViewById(R.id.img_friend_button).getVisibility() == View.GONE;
        });
    }

    @Test
    public void rowMenuReportsSharesAndMakesThePostPublicThenPrivate() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        Post post = server.posts().makeTimePost(bob, "From Bob", server.posts().now() - 1000, me);
        server.call("post.get/", me, "POST_ID", post.id);
        server.call("post.public/", bob, "POST_ID", post.id, "PUBLIC", "Y");
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        // The public tab has the 3 brand posts plus Bob's share of his own capsule, which comes
        // first.
        waitFor("the public feed", () -> titles(main).size() == 4);
        assertEquals("Today | Bob Fox shared a time capsule from Bob Fox | Bob Fox", titles(main).get(0));

        // The row menu offers report, make public, share and cancel, in that order.
        tapRowMenu(main);
        assertEquals(Arrays.asList("Report this post", "Make public", "Share", "Cancel"), menu(main));
        // Reporting shows the abus_text toast and files one complaint of type post for this post's
        // id.
        tapMenu(main, "Report this post");
        assertEquals(main.getString(R.string.abus_text), ShadowToast.getTextOfLatestToast());
        waitFor("the complaint", () -> server.posts().complaints().size() == 1);
        assertEquals(Arrays.asList("post", post.id), Arrays.asList(server.posts().complaints().get(0).type,
                server.posts().complaints().get(0).entityId));

        tapRowMenu(main);
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file URL of the
        // post's link name.
        tapMenu(main, "Share");
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.posts().fileUrl(post.linkName), send.getStringExtra(Intent.EXTRA_TEXT));

        tapRowMenu(main);
        // Making the post public records Ann in sharedBy, and the menu then reads Make private.
        // Making it private removes her entry, and the public tab drops back to 3 rows.
        tapMenu(main, "Make public");
        waitFor("the post public", () -> post.sharedBy.containsKey(me.id));
        settle();
        tapRowMenu(main);
        assertEquals(Arrays.asList("Report this post", "Make private", "Share", "Cancel"), menu(main));
        tapMenu(main, "Make private");
        waitFor("the post private", () -> !post.sharedBy.containsKey(me.id));
        waitFor("the row gone from the public tab", () -> titles(main).size() == 3);
    }

    @Test
    public void theCapsuleButtonOpensTheCapsuleScreen() {
        ActivityMemster main = startSignedIn(server.makeUser("+7.9160000001", "Ann", "Lee"), ActivityMemster.class);
        main.findViewById(R.id.add_capsule_fab).performClick();
        assertEquals(ActivityCapsule.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A swipe down: what the layout calls once the finger lets go far enough. */
    private static void refresh(Activity main) {
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection. If
        // the field cannot be found or read, the test fails with an AssertionError.
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.sw_slide_content))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the feed's calendar and picks the day in its date picker. */
    private static void pickDay(Activity main, Calendar day) {
        main.findViewById(R.id.txt_feed_calendar).performClick();
        pass(100);
        // The date picker is the first child of the tab content in the CalendarDialog fragment's
        // view. Calendar and DatePicker both count months from 0, so the month passes through
        // unchanged.
        ViewGroup tab = main.getFragmentManager().findFragmentByTag("CalendarDialog").getView().findViewById(android.R.id.tabcontent);
        ((DatePicker) tab.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // This second pass runs what the date change sets off, before the caller reads the menu.
        pass(100);
    }

    private static void assertCapsuleScreen(Activity main, int tab, Calendar day) {
        // Reads and removes the next started intent. Only the day of the year is compared, so the
        // time of day in PUT_EXTRA_CALENDAR_MILLIS does not matter. The calendar dialog must be
        // gone.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCapsule.class.getName(), intent.getComponent().getClassName());
        assertEquals(tab, intent.getIntExtra("PUT_EXTRA_TAB_INDEX", -1));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(intent.getLongExtra("PUT_EXTRA_CALENDAR_MILLIS", 0));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertNull(main.getFragmentManager().findFragmentByTag("CalendarDialog"));
    }

    private static int button(RecyclerView strip) {
        ImageButton button = strip.getChildAt(0).findViewById(R.id.img_friend_button);
        // Robolectric's drawable shadow keeps the resource id the drawable was made from, so icons
        // can be compared with R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void tapRowMenu(Activity main) {
        // Always row 0, the first event row.
        row(main, 0).findViewById(R.id.btn_feed_menu).performClick();
        pass(100);
    }

    private static void tapMenu(Activity main, String item) {
        ListView list = menuList(main);
        // The label must be in the menu. Its index in menu() serves as both the position and the
        // id passed to performItemClick.
        int position = menu(main).indexOf(item);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        pass(100);
    }

    /** Taps the feed row (0: the first event) and answers the screen it started, or null. */
    private static Class<?> route(Activity main, int row) throws ClassNotFoundException {
        ListView list = feed(main);
        // The event index skips the header views. getNextStartedActivity removes the intent, so
        // each call sees only what its own click started.
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(row(main, row), position, position);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Resolves the started component's class name to a Class so callers can compare routes as
        // classes.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    private static ListView feed(Activity main) {
        return main.findViewById(R.id.lv_slide_content);
    }

    /**
     * The event row as the list's adapter makes it (the list is too short under Robolectric to
     * lay out more than its headers).
     */
    private static View row(Activity main, int row) {
        // A null convertView makes the adapter build a fresh view on each call.
        ListView list = feed(main);
        return list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
    }

    /** Each event row's day title, title line and author line, each when shown. */
    private static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        ListView list = feed(main);
        // Before the adapter is set there are no rows, so an empty list is returned.
        if (list.getAdapter() == null) return titles;
        // Event rows are the adapter's count less headers and footers. For example, 2 headers, 20
        // events and 1 footer give a count of 23 and 20 rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
            View row = row(main, i);
            List<String> parts = new ArrayList<>();
            for (int id : new int[]{R.id.txt_feed_title_time, R.id.txt_feed_title, R.id.txt_feed_profile_author}) {
                View view = row.findViewById(id);
                // A text counts as shown only if it and every ancestor up to the row are visible.
                // The climb stops at the first hidden view, so view reaches row only when nothing
                // on the way is hidden.
                while (view != null && view != row && view.getVisibility() == View.VISIBLE)
                    view = (View) view.getParent();
                // Only the first text inside a shown view is taken. Parts are joined with " | ",
                // so a day title and a title give "Today | You left a public geo capsule".
                if (view == row && !texts(row.findViewById(id)).isEmpty())
                    parts.add(texts(row.findViewById(id)).get(0));
            }
            titles.add(String.join(" | ", parts));
        }
        return titles;
    }

    private static void tapTab(Activity main, int index) {
        TabLayout tabs = main.findViewById(R.id.tabs_feed_fragment);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    /** Runs the main looper's clock on (layout passes, Picasso's hand-over). */
    private static void pass(long millis) {
        // idleFor runs everything that falls due within the given time, advancing the paused
        // clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
