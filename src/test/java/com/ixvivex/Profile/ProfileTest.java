/*
 * Robolectric tests of the profile screen, ActivityProfileFriend, run against the test server from
 * AppTestBase. Each test first sets up users, friendships and posts through server calls, then
 * opens a profile by tapping a photo in a list reached from the drawer. It then checks the
 * profile's rows, its capsule list and what each tap starts. Rows are the children of
 * R.id.lout_profile_fragment, addressed by index, and the last child opens the dots menu. The
 * helpers started and userOf pop the shadow's next started intent, so each read must follow the
 * tap that started it, before another tap queues a second intent.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.AppTestBase;
import com.ixvivex.Capsule.ActivityCapsule;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityChat;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.R;
import com.ixvivex.server.Post;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles: another person's, one's own, a brand's; each opened from a photo in a list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {
    /**
     * The signed-in user in every test; open always starts the app as this user, so a profile
     * reached through Bob's friends row is Ann's own.
     */
    private User me;
    private User bob;

    @Before
    public void makeFriends() {
        me = server.makeUser("+7.9160000001", "Ann", "Lee");
        bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        // The add is made once as each user, and the tests rely on both sides: Bob is listed among
        // Ann's friends, and Ann among Bob's, which ownProfile tests use to reach her own profile.
        server.call("friends.add/", me, "REL_USER_ID", bob.id);
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
    }

    @Test
    public void anotherPersonsProfileShowsThemTheirCapsulesAndRowsThatLeadOn() throws Exception {
        // A photo and a capsule for Bob let the wait below require both a drawable in img_profile
        // and exactly one capsule.
        bob.photoUrl = server.addFile(Reference.png(8, 8, 0xff0000));
        // The post is made by Ann for Bob one minute in the past (now minus 60000 ms) and then
        // requested as Bob through post.get/ before the profile opens.
        server.call("post.get/", bob, "POST_ID",
                server.posts().makeTimePost(me, "for Bob", server.posts().now() - 60000, bob).id);

        final ActivityProfileFriend profile = open(R.id.nav_ixvivex_friends, "Bob");
        waitFor("Bob's profile", () -> {
            // Each poll advances the main looper by 250 ms so delayed work, such as the photo
            // load, gets to run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return shows(profile, "Fox") && capsules(profile).size() == 1
                    && ((ImageView) profile.findViewById(R.id.img_profile)).getDrawable() != null;
        });
        // Another person's profile shows only the Gallery and Friends counts; the Coins and
        // Children rows appear only on one's own profile, as the eight texts in ownProfile show.
        assertEquals(Arrays.asList("0", "Gallery", "1", "Friends"), texts(sections(profile)));
        assertEquals("for Bob", capsules(profile).get(0).getText().toString());
        assertEquals("Bob Fox", profile.getSupportActionBar().getTitle());

        assertEquals(bob.id, userOf(profile, 0, ActivityGalery.class));
        assertEquals(bob.id, userOf(profile, 1, ActivityFriends.class));
        // Row 2 shows ic_profile_capsule while the two are friends; after the removal below it
        // shows ic_profile_add, and after a request it shows ic_clock_off.
        assertEquals(R.drawable.ic_profile_capsule, image(profile, 2));
        assertEquals(bob.id, userOf(profile, 2, ActivityCapsule.class));
        tapSection(profile, 3);
        // Unlike rows 0 to 2, which pass a plain PUT_EXTRA_USER_ID string, the chat row passes a
        // ProfileItem parcel.
        assertEquals(bob.id, ((ProfileItem) started(profile, ActivityChat.class).getParcelableExtra("PUT_EXTRA_PROFILE")).getUserID());
    }

    @Test
    public void theDotsMenuActsOnThePerson() throws Exception {
        ActivityProfileFriend profile = open(R.id.nav_ixvivex_friends, "Bob");
        settle();
        // The menu of a friend who is not yet a favourite; the favourite item flips its wording
        // once Bob is added.
        assertEquals(Arrays.asList("Information", "Add to favourites", "Remove from friends", "Send a capsule",
                "Write a message", "Report this user", "Cancel"), dots(profile));
        pick(profile, "Information");
        ActivityProfileInfo info = next(profile, ActivityProfileInfo.class);
        assertEquals("Bob", ((TextView) info.findViewById(R.id.edt_profile_name)).getText().toString());
        // The only toolbar text is the title, so Bob's information opens without a save action.
        assertEquals("no save on Bob's info", Arrays.asList("Information"), texts(info.findViewById(R.id.toolbar)));
        // The menu is reopened before each pick. Where the next step is a waitFor, its condition
        // calls dots itself, which also leaves the menu open for the following pick.
        dots(profile);
        pick(profile, "Add to favourites");
        waitFor("a favourite", () -> me.favorites.contains(bob.id) && dots(profile).contains("Remove from favourites"));
        pick(profile, "Remove from favourites");
        waitFor("no favourite", () -> me.favorites.isEmpty() && dots(profile).contains("Add to favourites"));
        pick(profile, "Send a capsule");
        assertEquals(bob.id, started(profile, ActivityCapsule.class).getStringExtra("PUT_EXTRA_USER_ID"));
        dots(profile);
        pick(profile, "Write a message");
        next(profile, ActivityChat.class);
        dots(profile);
        pick(profile, "Report this user");
        waitFor("the complaint", () -> server.posts().complaints().size() == 1);
        assertEquals(Arrays.asList("user", bob.id), Arrays.asList(server.posts().complaints().get(0).type,
                server.posts().complaints().get(0).entityId));

        dots(profile);
        pick(profile, "Remove from friends");
        // Removing the friend is seen in two places: Ann's friend list empties and row 2 switches
        // to the add picture. The menu then shrinks to three items.
        waitFor("not friends", () -> me.friends.isEmpty() && image(profile, 2) == R.drawable.ic_profile_add);
        assertEquals(Arrays.asList("Information", "Add to friends", "Cancel"), dots(profile));
        pick(profile, "Cancel");
        // With the friendship gone, row 2 sends a request instead of opening a capsule, and Bob's
        // incoming requests gain Ann.
        tapSection(profile, 2);
        waitFor("the request", () -> bob.requestsIn.contains(me.id));
        assertEquals(R.drawable.ic_clock_off, image(profile, 2));
    }

    @Test
    public void ownProfileRowsLeadToBalanceGalleryFriendsAndChildren() throws Exception {
        // Seven coins make the Coins row read "7", which is also the PUT_EXTRA_COUN string passed
        // to ActivityBalance.
        me.coins = 7;
        // Bob's post for Ann is requested as Ann so it appears as the single capsule on her own
        // profile.
        final Post post = server.posts().makeTimePost(bob, "From Bob", server.posts().now() - 60000, me);
        server.call("post.get/", me, "POST_ID", post.id);

        ActivityProfileFriend bobs = open(R.id.nav_ixvivex_friends, "Bob");
        settle();
        tapSection(bobs, 1);
        // Bob's Friends row (index 1) lists Ann, and tapping her photo opens her own profile.
        final ActivityProfileFriend profile = tapPhoto(next(bobs, ActivityFriends.class), "Ann");
        waitFor("my profile", () -> texts(sections(profile)).size() == 8 && capsules(profile).size() == 1);
        assertEquals(Arrays.asList("7", "Coins", "0", "Gallery", "1", "Friends", "0", "Children"), texts(sections(profile)));

        tapSection(profile, 0);
        assertEquals("7", started(profile, ActivityBalance.class).getStringExtra("PUT_EXTRA_COUN"));
        assertEquals(me.id, userOf(profile, 1, ActivityGalery.class));
        assertEquals(me.id, userOf(profile, 2, ActivityFriends.class));
        tapSection(profile, 3);
        assertEquals("Children", next(profile, ActivityChildren.class).getSupportActionBar().getTitle());

        // Adapter position 0 is the header, so position 1 is the first capsule. getView builds a
        // fresh row view each time, and its menu button toggles the post between public and
        // private.
        ListView list = profile.findViewById(R.id.lv_profile);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_feed_menu).performClick();
        pick(profile, "Make public");
        // Making the post public adds Ann's id as a key of post.sharedBy, and making it private
        // empties the map again.
        waitFor("made public", () -> post.sharedBy.containsKey(me.id));
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_feed_menu).performClick();
        pick(profile, "Make private");
        waitFor("made private", () -> post.sharedBy.isEmpty());
    }

    @Test
    public void ownProfileKeepsItsTabsApartPagesItsFavouritesAndLeavesNoSectionsBehindWhenRecreated() throws Exception {
        server.call("friends/favorites.add/", me, "REL_USER_ID", bob.id);
        // Twenty more friends, all made favourites, plus Bob give 21 favourites: a first page of
        // 20 and a second page of 1.
        for (int i = 0; i < 20; i++) {
            // The index is padded to two digits, so each of the twenty numbers differs from the
            // others.
            User friend = server.makeUser(String.format("+7.91610000%02d", i), "F" + i, "X");
            server.call("friends.add/", friend, "REL_USER_ID", me.id);
            server.call("friends.add/", me, "REL_USER_ID", friend.id);
            server.call("friends/favorites.add/", me, "REL_USER_ID", friend.id);
        }
        server.call("post.get/", me, "POST_ID", server.posts().makeTimePost(bob, "From Bob", server.posts().now() - 60000, me).id);
        // Ann's own post is dated an hour ahead (now plus 3600000 ms). Only this post belongs in
        // the Created tab, not the one received from Bob.
        server.posts().makeTimePost(me, "Mine", server.posts().now() + 3600000, bob);

        ActivityProfileFriend bobs = open(R.id.nav_ixvivex_friends, "Bob");
        settle();
        tapSection(bobs, 1);
        final ActivityFriends friends = next(bobs, ActivityFriends.class);
        waitFor("Ann", () -> shows(friends, "Ann"));
        final ActivityController<ActivityProfileFriend> controller;
        synchronized (server.store()) { // no answer comes while the loading row and the Created tab are tapped
            friends.findViewById(R.id.img_friend_photo).performClick();
            // The profile is built from the friends screen's queued intent while the lock is still
            // held, so its first load cannot have been answered when the row count is checked.
            controller = Robolectric.buildActivity(ActivityProfileFriend.class, shadowOf(friends).getNextStartedActivity()).setup();
            ListView list = controller.get().findViewById(R.id.lv_profile);
            assertEquals("the header and the loading row", 2, list.getCount());
            list.performItemClick(null, 1, 1);
            // Selecting Created while the loading row is still showing is the case checked: after
            // the answers arrive, the list must hold only Ann's own capsule.
            controller.get().findViewById(R.id.rdb_profile_capsule_add).performClick();
        }
        final ActivityProfileFriend profile = controller.get();
        waitFor("the created list", () -> capsules(profile).size() > 0);
        // The extra settle lets any later answer land before the count is checked, so a stray
        // received capsule would make it 2.
        settle();
        assertEquals(1, capsules(profile).size());
        assertEquals("Mine", capsules(profile).get(0).getText().toString());
        assertEquals(FeedItem.FeedType.EVENT_MY_ADD, capsules(profile).get(0).getFeedType());

        final RecyclerView strip = profile.findViewById(R.id.rv_friend);
        waitFor("a page of favourites", () -> strip.getAdapter().getItemCount() == 20);
        // A 5000 px scroll to the right reaches the end of the strip and triggers the second page,
        // taking the count from 20 to 21.
        strip.scrollBy(5000, 0);
        waitFor("the second page", () -> strip.getAdapter().getItemCount() == 21);

        int fragments = profile.getFragmentManager().getFragments().size();
        controller.recreate();
        waitFor("the recreated rows", () -> texts(sections(controller.get())).size() == 8);
        // An equal fragment count after recreation shows that the rebuilt rows did not add section
        // fragments on top of the restored ones.
        assertEquals(fragments, controller.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void aBrandIsFollowedAndUnfollowedAndItsStocksOpenTheMap() throws Exception {
        final User brand = server.posts().reference().brands.get(0);
        // Ann already follows the brand, so its button must first read Unfollow.
        server.call("followers.add/", me, "REL_USER_ID", brand.id);

        final ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_subscriptions, 0);
        waitFor("the brands", () -> shows(main, "Harbour Coffee"));
        final ActivityProfileFriend profile;
        synchronized (server.store()) { // no answer comes while the loading row is tapped
            profile = tapPhoto(main, "Harbour Coffee");
            ListView list = profile.findViewById(R.id.lv_profile);
            assertEquals("the header and the loading row", 2, list.getCount());
            list.performItemClick(null, 1, 1);
        }
        // Tapping the loading row before any answer starts no activity.
        assertNull(shadowOf(profile).peekNextStartedActivity());
        final TextView follow = profile.findViewById(R.id.btn_follow);
        waitFor("the brand", () -> "Unfollow".equals(follow.getText().toString()) && capsules(profile).size() == 1);
        assertTrue(texts(profile.findViewById(R.id.card_view_profile_about)).contains(brand.notes));

        follow.performClick();
        waitFor("unfollowed", () -> "Follow".equals(follow.getText().toString()));
        // After an unfollow, the first layer of the button background is gray_light; after a
        // follow it is purple. Each state also sets the text.
        assertEquals("dark Follow on light", profile.getColor(R.color.gray_light), shownColor(follow));
        assertEquals("Request successfully complete", ShadowToast.getTextOfLatestToast());
        assertTrue(brand.followers.isEmpty());
        follow.performClick();
        waitFor("followed", () -> "Unfollow".equals(follow.getText().toString()) && me.following.contains(brand.id));
        assertEquals("white Unfollow on purple", profile.getColor(R.color.purple), shownColor(follow));

        ListView list = profile.findViewById(R.id.lv_profile);
        // Position 1 is the first stock row; tapping it opens the map with that stock's FeedItem.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        FeedItem stock = started(profile, ActivityMap.class).getParcelableExtra("PUT_EXTRA_FEED_ITEM");
        assertEquals(server.posts().reference().stocks.get(0).id, stock.getStockId());
        profile.findViewById(R.id.btn_stocks).performClick();
        FeedItem all = started(profile, ActivityMap.class).getParcelableExtra("PUT_EXTRA_FEED_ITEM");
        // The btn_stocks button passes the brand's id with stock id "0" instead of a single
        // stock's id.
        assertEquals(Arrays.asList(brand.id, "0"), Arrays.asList(all.getBrandId(), all.getStockId()));
    }

    // ---------------------------------------------------------------- steps

    /** The colour the follow button's background shows from the first frame of its transition. */
    private static int shownColor(View button) {
        return ((ColorDrawable) ((LayerDrawable) button.getBackground()).getDrawable(0).getCurrent()).getColor();
    }

    /** Starts signed in as Ann, opens a list of people or brands from the drawer and taps name's photo. */
    private ActivityProfileFriend open(int item, String name) {
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        return tapPhoto(main, name);
    }

    private static ViewGroup sections(Activity profile) {
        return profile.findViewById(R.id.lout_profile_fragment);
    }

    private static void tapSection(Activity profile, int index) {
        // The click is followed by idle, so the work it queues runs before the caller reads
        // intents or views.
        sections(profile).getChildAt(index).performClick();
        idle();
    }

    /** The row's picture (a drawable id). */
    private static int image(Activity profile, int section) {
        ImageView view = sections(profile).getChildAt(section).findViewById(R.id.img_item_menu);
        // Returns 0 when there is no drawable; otherwise returns the resource id the shadow
        // recorded, so callers compare it with R.drawable ids.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row; checks it started cls for a user and returns that user's id. */
    private static String userOf(Activity profile, int section, Class<?> cls) {
        tapSection(profile, section);
        return started(profile, cls).getStringExtra("PUT_EXTRA_USER_ID");
    }

    private static Intent started(Activity activity, Class<?> cls) {
        // getNextStartedActivity removes the intent from the queue. With no started activity it
        // returns null, and the next line then fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<FeedItem> capsules(Activity activity) {
        ListView list = activity.findViewById(R.id.lv_profile);
        List<FeedItem> out = new ArrayList<>();
        // The null checks let waitFor poll before the list or its adapter exists, which gives an
        // empty result. Only FeedItem rows count, so the header and loading rows are skipped.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof FeedItem)
                out.add((FeedItem) list.getAdapter().getItem(i));
        return out;
    }

    /** Taps the "⋯" row (the last one) and returns the menu's items. */
    private static List<String> dots(Activity profile) {
        // The dots row is always the last child, whatever the number of rows.
        tapSection(profile, sections(profile).getChildCount() - 1);
        return menu(profile);
    }
}
