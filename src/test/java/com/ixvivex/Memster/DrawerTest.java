/*
 * Checks the main screen's navigation drawer. Tests first build users, friendships, follows and
 * posts on the server, then start signed in. They read the header views and each item's counter,
 * which is the text of the menu item's action view. Items are picked with performIdentifierAction,
 * each followed by idle(), so the chosen screen is in place before it is checked. The exit item
 * comes last in its test because it ends the session the earlier checks run under.
 */
package com.ixvivex.Memster;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.AppTestBase;
import com.ixvivex.ApplicationMemster;
import com.ixvivex.OtherActivity.ActivityPrivacyInfo;
import com.ixvivex.OtherActivity.ActivityTutorial;
import com.ixvivex.R;
import com.ixvivex.SingUp.ActivitySingUp;
import com.ixvivex.server.Post;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's drawer: its header and counters, and where each item leads. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    @Test
    public void headerShowsTheProfileAndItemsTheCounters() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        // An 8x8 PNG is served as Ann's photo, so the header image has something to load.
        me.photoUrl = server.addFile(Reference.png(8, 8, 0xff0000));
        me.coins = 7;
        // The friendship is added from both sides, giving a friend count of 1. Following the first
        // brand gives a subscription count of 1.
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
        server.call("friends.add/", me, "REL_USER_ID", bob.id);
        server.call("followers.add/", me, "REL_USER_ID", server.posts().reference().brands.get(0).id);
        Post stock = server.posts().posts().get(0);
        // Getting the stock post at its own coordinates is expected to credit its stock value as
        // points, which the points counter then shows.
        server.call("post.get/", me, "POST_ID", stock.id, "LATITUDE", "" + stock.latitude, "LONGITUDE", "" + stock.longitude);
        // A time capsule to Bob with two attached pictures; the gallery counter is expected to
        // read 2.
        server.posts().makePost(me, new JSONObject().put("TYPE", "time").put("DATE_ACTIVATED", "2020-01-01 10:00")
                .put("RECIPIENTS_IDS", "[" + bob.id + "]"), Reference.png(4, 4, 0xff), Reference.png(4, 4, 0xff00));

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        waitFor("the header", () -> text(main, R.id.navigation_drawer_user_account_name_profile).equals("Ann Lee"));
        assertEquals("+7.9160000001", text(main, R.id.navigation_drawer_user_account_information_profile));
        waitFor("the photo", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso's hand-over runs on the clock
            return ((ImageView) main.findViewById(R.id.navigation_drawer_user_account_picture_profile)).getDrawable() != null;
        });
        // The counters in order: coins, points, friends, gallery, subscriptions.
        assertEquals(Arrays.asList("7", "" + stock.stock.value, "1", "2", "1"), Arrays.asList(
                counter(main, R.id.nav_ixvivex_balance_coins), counter(main, R.id.nav_ixvivex_balance_point),
                counter(main, R.id.nav_ixvivex_friends), counter(main, R.id.nav_ixvivex_gallery),
                counter(main, R.id.nav_ixvivex_subscriptions)));
    }

    @Test
    public void itemsShowTheirScreensAndExitSignsOut() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        settle();
        // A counter of 0 shows as empty text rather than "0".
        assertEquals("no count shows for 0", "", counter(main, R.id.nav_ixvivex_balance_coins));
        // Each row holds four things. First the drawer item, then the fragment class expected in
        // the content frame. Then the expected title, as a string resource or a literal (empty for
        // the map). Last the one header control that must be visible, or 0 when none is.
        Object[][] screens = {
                {R.id.nav_ixvivex_map, FragmentSlideMap.class, "", R.id.main_snipper},
                {R.id.nav_ixvivex_chat, FragmentSlideChat.class, R.string.navigation_chat, 0},
                {R.id.nav_ixvivex_capsules, FragmentHistory.class, R.string.navigation_capsules, R.id.tabs_capsules_fragment},
                {R.id.nav_ixvivex_balance_coins, FragmentBalanceCoin.class, R.string.profile_balance_coins, 0},
                {R.id.nav_ixvivex_balance_point, FragmentBalancePoint.class, R.string.profile_balance_points, 0},
                {R.id.nav_ixvivex_gallery, FragmentSlideGallery.class, R.string.profile_galery, R.id.tabs_gallery_fragment},
                {R.id.nav_ixvivex_friends, FragmentSlideFriends.class, R.string.profile_friends, 0},
                {R.id.nav_ixvivex_subscriptions, FragmentSlideSubsriptions.class, R.string.profile_subscriptions, 0},
                {R.id.nav_ixvivex_info, FragmentProfileInfoNew.class, R.string.navigation_info, 0},
                {R.id.nav_ixvivex_feed, FragmentSlideFeed.class, R.string.feed_toolbar_title, R.id.tabs_feed_fragment},
        };
        for (Object[] screen : screens) {
            tap(main, (Integer) screen[0]);
            settle();
            while (shadowOf(main).getNextStartedActivity() != null) ; // the map asks for the location permission
            String what = ((Class<?>) screen[1]).getSimpleName();
            assertEquals(what, screen[1], main.getFragmentManager().findFragmentById(R.id.lout_memster_frame).getClass());
            // No screen may keep a toolbar menu item with the feed item's id.
            assertNull(what + " options", ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.nav_ixvivex_feed));
            assertEquals(what, screen[2] instanceof Integer ? main.getString((Integer) screen[2]) : screen[2],
                    main.getSupportActionBar().getTitle().toString());
            // Each of the four header controls must be visible exactly when it is the row's
            // control. A resource id is never 0, so a 0 in the row requires all four hidden.
            for (int row : new int[]{R.id.main_snipper, R.id.tabs_feed_fragment, R.id.tabs_capsules_fragment, R.id.tabs_gallery_fragment})
                assertEquals(what + " " + main.getResources().getResourceEntryName(row), row == (Integer) screen[3],
                        main.findViewById(row).getVisibility() == View.VISIBLE);
        }

        tap(main, R.id.nav_ixvivex_help);
        next(main, ActivityTutorial.class);
        tap(main, R.id.nav_ixvivex_license);
        // Both legal items open the same info screen, told apart only by the URL extra.
        assertEquals("https://app.example/privacy/", next(main, ActivityPrivacyInfo.class).getIntent().getStringExtra("PUT_EXTRA_URL"));
        tap(main, R.id.nav_ixvivex_license_info);
        assertEquals("https://app.example/terms/", next(main, ActivityPrivacyInfo.class).getIntent().getStringExtra("PUT_EXTRA_URL"));

        // Exit must open the sign-up screen, clear the stored session id and make the server
        // reject the old session. A fresh start of the app must then land on sign-up.
        tap(main, R.id.nav_ixvivex_exit);
        waitFor("the first screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, ActivitySingUp.class);
        assertEquals("", ApiSharedPreferences.openKey(ApplicationMemster.getContext(), "sessionId"));
        // Any status other than 200 counts as the session being ended.
        assertNotEquals("the session ended", 200, server.call("profile/info.get/", me).optInt("status"));
        ActivitySingUp again = startApp().get();
        assertFalse(again.isFinishing());
        assertTrue(shows(again, again.getString(R.string.sing_up_begin)));
    }

    /** Picks the drawer item, as a tap on its row does. */
    private static void tap(ActivityMemster main, int itemId) {
        // Goes through the activity's navigationView field and runs the item's action directly,
        // with no view lookup or click.
        main.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String text(ActivityMemster main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The counter is the text of the menu item's action view.
     */
    private static String counter(ActivityMemster main, int itemId) {
        return ((TextView) main.navigationView.getMenu().findItem(itemId).getActionView()).getText().toString();
    }
}
