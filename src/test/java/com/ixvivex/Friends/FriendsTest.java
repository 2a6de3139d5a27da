/*
 * Exercises the friends grid, incoming and outgoing requests, people search with paging, brand
 * subscriptions and another user's friends list through the app's screens under Robolectric.
 * Users, friendships and follows are seeded on the server before the app starts signed in. Each
 * test reaches a screen through openFromDrawer or searchFromToolbar, then reads cards by their
 * name view or list rows through the adapter's ProfileItem objects. Changes made in the app are
 * checked on the server's User objects (friends, requestsIn, requestsOut, following) inside
 * Callable waits, since those requests finish after the taps that start them.
 */
package com.ixvivex.Friends;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.AppTestBase;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivitySearch;
import com.ixvivex.Profile.ActivityFriends;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.R;
import com.ixvivex.server.ApiServer;
import com.ixvivex.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friends, friend requests, people search and subscriptions, from the app's start signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTestBase {

    @Test
    public void friendsScreenShowsRequestsThenFriendsAndRefreshes() {
        // Ann has an incoming request from Bob, an outgoing one to Carl and the friend Dan. The
        // grid lists them in that order, only Bob's card offers Accept and Refuse, and Carl's card
        // shows the clock icon of a pending request.
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = person("+7.9160000002", "Bob", "Fox", "Paris", "01.01.1990");
        User carl = person("+7.9160000003", "Carl", "Ray", "", "");
        User dan = person("+7.9160000004", "Dan", "Oak", "Oslo", "");
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
        server.call("friends.add/", me, "REL_USER_ID", carl.id);
        befriend(me, dan);

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        final ViewGroup list = openFromDrawer(main, R.id.nav_ixvivex_friends, "Dan");

        assertEquals(Arrays.asList("Bob", "Carl", "Dan"), names(list));
        // The age comes from the same ApiServer.age used on the server side, so the expected text
        // does not depend on the day the test runs.
        assertTrue(texts(card(list, "Bob")).containsAll(Arrays.asList(
                ApiServer.age(bob.birthday) + " years old , Paris", "Accept", "Refuse")));
        assertFalse(texts(card(list, "Dan")).contains("Accept"));
        View bobsCard = card(list, "Bob"); // the name and the buttons span the grid cell
        // The expected width is the card's inner width after padding, so a view sized to its
        // content would fail here.
        for (int id : new int[]{R.id.txt_friend_name, R.id.btn_friend_accept, R.id.btn_friend_refuse})
            assertEquals(bobsCard.getWidth() - bobsCard.getPaddingLeft() - bobsCard.getPaddingRight(), bobsCard.findViewById(id).getWidth());
        ImageButton clock = (ImageButton) card(list, "Carl").findViewById(R.id.img_friend_button);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(R.drawable.ic_clock, shadowOf(clock.getDrawable()).getCreatedFromResId());

        // Eve becomes a friend on the server only, so she can appear only after the swipe reloads
        // the list.
        befriend(me, person("+7.9160000005", "Eve", "Elm", "", ""));
        swipeDown((SwipeRefreshLayout) main.findViewById(R.id.sw_slide_content));
        waitFor("Eve after the refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).equals(Arrays.asList("Bob", "Carl", "Dan", "Eve"));
            }
        });

        // The photo on a friend's card opens that friend's profile, which must show both first and
        // last name.
        card(list, "Dan").findViewById(R.id.img_friend_photo).performClick();
        ActivityProfileFriend profile = next(main, ActivityProfileFriend.class);
        assertTrue(texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList("Dan", "Oak")));
    }

    @Test
    public void acceptAndRefuseRequestsThenTheOtherSeesTheFriend() {
        final User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        // Ann accepts Bob and refuses Carl. Carl's card leaves the grid and Bob's loses its
        // buttons, the server then records Bob as a friend with no requests left, and Bob's own
        // app lists Ann as a plain friend.
        final User bob = person("+7.9160000002", "Bob", "Fox", "", "");
        User carl = person("+7.9160000003", "Carl", "Ray", "", "");
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
        server.call("friends.add/", carl, "REL_USER_ID", me.id);

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        ViewGroup list = openFromDrawer(main, R.id.nav_ixvivex_friends, "Carl");
        card(list, "Bob").findViewById(R.id.btn_friend_accept).performClick();
        card(list, "Carl").findViewById(R.id.btn_friend_refuse).performClick();
        idle();
        assertEquals(Arrays.asList("Bob"), names(list));
        assertFalse(texts(card(list, "Bob")).contains("Accept"));
        // The grid updates before the server calls finish, so the server-side state is polled
        // instead of checked right away.
        waitFor("the answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.friends.contains(bob.id) && me.requestsIn.isEmpty();
            }
        });
        // An empty requestsIn shows the refusal has been handled, so Carl's side is checked
        // without another wait.
        assertTrue(carl.requestsOut.isEmpty() && carl.friends.isEmpty());

        ActivityMemster bobsApp = startSignedIn(bob, ActivityMemster.class);
        ViewGroup bobsList = openFromDrawer(bobsApp, R.id.nav_ixvivex_friends, "Ann");
        assertEquals(Arrays.asList("Ann"), names(bobsList));
        assertFalse(texts(bobsList).contains("Accept"));
    }

    @Test
    public void searchPeoplePageByPageAndTheRowButton() {
        final User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        // Made here are 25 users from "Sam Smith 10" to "Sam Smith 34", the friend "Sam Smith 99",
        // a brand named Smith and a Bob. Unfiltered search starts with Bob Fox, "smith" pages 20
        // people at a time, and scrolling to row 19 brings page 2, 26 people in all, without the
        // brand.
        for (int i = 10; i < 35; i++)
            server.makeUser("+7.91600001" + i, "Sam", "Smith " + i);
        final User friend = server.makeUser("+7.9160000099", "Sam", "Smith 99");
        befriend(me, friend);
        server.makeBrand("Smith Shop");
        server.makeUser("+7.9160000098", "Bob", "Fox");

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        openFromDrawer(main, R.id.nav_ixvivex_friends, "Sam");
        ActivitySearch search = searchFromToolbar(main);
        ListView list = (ListView) search.findViewById(R.id.lv_slide_content);
        // -1 accepts any non-empty list, as long as its first row is Bob Fox.
        waitFor("everybody, page 1", rows(list, -1, "Bob Fox"));

        ((EditText) search.findViewById(R.id.edt_slide_title_search)).setText("smith");
        waitFor("Smiths, page 1", rows(list, 20, "Sam Smith 10"));
        // Selecting row 19, the last of page 1, is what loads the next page.
        list.setSelection(19);
        waitFor("page 2: 26 people, no brand", rows(list, 26, "Sam Smith 10"));

        // Row 0 is Sam Smith 10, a stranger with the add-friend icon, and row 25 is the friend
        // Smith 99 with icon 0.
        ProfileItem other = row(list, 0), friendRow = row(list, 25);
        assertEquals("Smith 99", friendRow.getLastName());
        assertEquals(R.drawable.ic_menu_add_friend, other.getImageButtonId());
        assertEquals(0, friendRow.getImageButtonId());
        tapRowButton(list, 0);
        tapRowButton(list, 25);
        // The ProfileItem objects were taken before the taps, so these checks show the same items
        // updated in place: the stranger now has the clock, and the unfriended row has add-friend.
        assertEquals(R.drawable.ic_clock, other.getImageButtonId());
        assertEquals(R.drawable.ic_menu_add_friend, friendRow.getImageButtonId());
        // This phone belongs to the first Sam made, the one in row 0.
        final User sam = server.userByPhone("+7.9160000110");
        waitFor("the request and the unfriending", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.requestsOut.contains(sam.id) && !me.friends.contains(friend.id);
            }
        });

        // Each new query pages from its own first page: "sam" (the same 26 people), then "smith".
        // Each is typed at the top of the list, so that its first page comes alone.
        for (String query : new String[]{"sam", "smith"}) {
            list.setSelection(0);
            ((EditText) search.findViewById(R.id.edt_slide_title_search)).setText(query);
            waitFor(query + ", page 1", rows(list, 20, "Sam Smith 10"));
            list.setSelection(19);
            waitFor(query + ", page 2", rows(list, 26, "Sam Smith 10"));
        }
    }

    @Test
    public void subscriptionsListFollowedBrandsAndTheSearchFollowsOne() {
        // Ann follows Cafe Roma, and her subscriptions show it with its city. Search from there
        // lists brands, and "Hub" matches Book Hub but not the person Hubert Fox. Following it
        // through the row button and reopening subscriptions lists both brands, Book Hub first.
        final User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User cafe = server.makeBrand("Cafe Roma");
        cafe.city = "Rome";
        final User books = server.makeBrand("Book Hub");
        books.city = "Berlin";
        server.makeUser("+7.9160000002", "Hubert", "Fox");
        server.call("followers.add/", me, "REL_USER_ID", cafe.id);

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        ViewGroup list = openFromDrawer(main, R.id.nav_ixvivex_subscriptions, "Cafe Roma");
        assertEquals(Arrays.asList("Cafe Roma"), names(list));
        assertTrue(texts(card(list, "Cafe Roma")).contains("Rome"));

        ActivitySearch search = searchFromToolbar(main);
        ListView found = (ListView) search.findViewById(R.id.lv_slide_content);
        // A null name means any non-empty list counts.
        waitFor("the brands", rows(found, -1, null));
        ((EditText) search.findViewById(R.id.edt_slide_title_search)).setText("Hub");
        waitFor("the brand, not the person", rows(found, 1, "Book Hub"));
        tapRowButton(found, 0);
        waitFor("following", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.following.contains(books.id);
            }
        });

        // The drawer entry is opened again and the list looked up afresh, so the reloaded screen
        // is the one read.
        list = openFromDrawer(main, R.id.nav_ixvivex_subscriptions, "Book Hub");
        assertEquals(Arrays.asList("Book Hub", "Cafe Roma"), names(list));
        assertTrue(texts(card(list, "Book Hub")).contains("Berlin"));
    }

    @Test
    public void anotherUsersFriendsFromTheirProfile() {
        // Ann opens her friend Bob's profile and its Friends link. That screen is titled Friends
        // and lists Bob's friends Ann and Carl, with Carl's age and city.
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = person("+7.9160000002", "Bob", "Fox", "", "");
        User carl = person("+7.9160000003", "Carl", "Ray", "Rome", "01.01.2000");
        befriend(me, bob);
        befriend(bob, carl);
        server.call("friends.add/", person("+7.9160000004", "Dan", "Oak", "", ""), "REL_USER_ID", bob.id);

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        card(openFromDrawer(main, R.id.nav_ixvivex_friends, "Bob"), "Bob").findViewById(R.id.img_friend_photo).performClick();
        ActivityProfileFriend profile = next(main, ActivityProfileFriend.class);
        tapText(profile.getWindow().getDecorView(), "Friends");
        ActivityFriends friends = next(profile, ActivityFriends.class);
        assertEquals("Friends", friends.getSupportActionBar().getTitle());
        final ViewGroup list = (ViewGroup) friends.findViewById(R.id.rv_slide_content);
        waitFor("Bob's friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !names(list).isEmpty();
            }
        });
        // Dan's request to Bob is not shown to Ann.
        assertEquals(Arrays.asList("Ann", "Carl"), names(list));
        assertTrue(texts(card(list, "Carl")).contains(ApiServer.age(carl.birthday) + " years old , Rome"));
    }

    // ---------------------------------------------------------------- people on the server

    private User person(String phone, String name, String lastName, String city, String birthday) {
        // The User fields are set directly on the server's record, so the city and birthday exist
        // before the app first asks for the user.
        User user = server.makeUser(phone, name, lastName);
        user.city = city;
        user.birthday = birthday;
        return user;
    }

    /**
     * One friends.add from each side: the first makes a request, as the request tests show with a
     * single call, and the second answers it, making the two friends.
     */
    private void befriend(User a, User b) {
        server.call("friends.add/", a, "REL_USER_ID", b.id);
        server.call("friends.add/", b, "REL_USER_ID", a.id);
    }

    // ---------------------------------------------------------------- what a finger does

    /** Taps the drawer's row (scrolling the drawer to it) and waits until the screen shows name. */
    private static ViewGroup openFromDrawer(Activity activity, int itemId, final String name) {
        // The navigation view's first child is its menu list, which is scrolled below when the
        // item's row has no view yet.
        ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navigation)).getChildAt(0);
        View row = drawerRow(menu, itemId);
        // Up to 10 half-height scrolls are tried. If the row is still missing, row.performClick
        // fails with a NullPointerException.
        for (int i = 0; row == null && i < 10; i++) {
            menu.scrollBy(0, menu.getHeight() / 2);
            idle();
            row = drawerRow(menu, itemId);
        }
        row.performClick();
        idle();
        // The list is looked up after the click, and waiting on the name covers the load from the
        // server.
        final ViewGroup list = (ViewGroup) activity.findViewById(R.id.rv_slide_content);
        waitFor(name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).contains(name);
            }
        });
        return list;
    }

    private static View drawerRow(View view, int itemId) {
        // Depth-first search for the drawer item view bound to itemId, matched through the
        // MenuItem it was given.
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == itemId)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = drawerRow(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        return null;
    }

    private ActivitySearch searchFromToolbar(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btn_search, 0);
        return next(activity, ActivitySearch.class);
    }

    /** Clicks the nearest clickable view holding the text. */
    private static void tapText(View root, String text) {
        // settle first so the screen is filled before the text is searched. The loop then climbs
        // from the text to the first ancestor with a click listener, since the label itself need
        // not be clickable.
        settle();
        View view = withText(root, text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View withText(View view, String text) {
        // The whole text must match exactly, and the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * A swipe down: what the layout calls once the finger lets go far enough. (Robolectric draws
     * no frames, so the spinner animation that would hand the swipe on never ends.)
     */
    private static void swipeDown(SwipeRefreshLayout layout) {
        try {
            // The private listener field is read by reflection and called directly. A missing
            // field or denied access becomes an AssertionError, so the test fails with the cause.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void tapRowButton(ListView list, int position) {
        // setSelection brings the row into the list's children. The child index is the adapter
        // position minus the first visible position, because the list only holds views for rows on
        // screen.
        list.setSelection(position);
        idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.img_friend_button).performClick();
    }

    // ---------------------------------------------------------------- reading the screens

    /** The first names on the cards, in order. */
    private static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        // Only the cards that currently have child views are read, in child order.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_friend_name)).getText().toString());
        return names;
    }

    private static View card(ViewGroup list, String name) {
        // An unknown name gives indexOf -1, and getChildAt(-1) returns null, so the caller's next
        // call on the card fails.
        return list.getChildAt(names(list).indexOf(name));
    }

    private static ProfileItem row(ListView list, int position) {
        // The adapter's items are ProfileItem objects, which the tests read for the name and the
        // button icon.
        return (ProfileItem) list.getAdapter().getItem(position);
    }

    /** The list holds count rows (any number but 0 for -1), the first one named first (or any). */
    private static Callable<Boolean> rows(final ListView list, final int count, final String first) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count and the first row are re-read from the adapter on each poll. For
                // example, rows(list, 26, "Sam Smith 10") holds only once page 2 has arrived and
                // the first row is still Sam Smith 10.
                int n = list.getAdapter().getCount();
                return (count < 0 ? n > 0 : n == count) && (first == null || row(list, 0).getFullName().equals(first));
            }
        };
    }
}
