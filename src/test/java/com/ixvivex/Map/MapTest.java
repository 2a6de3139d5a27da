/*
 * Drives the map screens end to end against the test server. Each test makes geo capsules with
 * geo(), reports a GPS fix with locate(), and opens a map from the drawer, a profile or a feed
 * row. It then reads the map through the marker layer that markers() walks and the sliding panel
 * that tap() fills. Markers are matched by post id, taken from their content description, so every
 * marker check goes through markers(). The map helpers wait for markers and then settle, because
 * posts load asynchronously after the fix. The order locate, start, open matters: without a
 * granted permission the map item asks for it, as leavingTheMapWithLocationDenied checks.
 */
package com.ixvivex.Map;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixvivex.AppTestBase;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMap;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.R;
import com.ixvivex.server.ApiServer;
import com.ixvivex.server.Post;
import com.ixvivex.server.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map (drawer item, or ActivityMap for a feed item or a brand's stocks) on the maps and location hosts. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestBase {
    /**
     * LAT, LON is the fix openMap() places the user at, and the spot most test capsules sit on or
     * are measured from.
     */
    static final double LAT = 52.5, LON = 13.4, M100 = 0.0009; // M100: about 100 m of latitude
    /**
     * Both users are rebuilt before each test. Bob sends every capsule geo() makes in these tests,
     * and his 100 coins are set before any of them is made.
     */
    User me, bob;

    @Before
    public void makeUsers() {
        me = server.makeUser("+7.9170000001", "Ann", "Lee");
        bob = server.makeUser("+7.9170000002", "Bob", "Fox");
        bob.coins = 100;
    }

    @Test
    public void markersShowWhatTheUserMaySeeAndTheSpinnerReloads() {
        // Three capsules on the user's own spot: one addressed to Ann, one public, and one Bob
        // sends only to himself. Ann must see the first two and never the third.
        String toMe = geo(bob, "to Ann", LAT, LON, false, 0, "", me).id;
        String toAll = geo(bob, "to all", LAT, LON, true, 0, "").id;
        geo(bob, "to Bob", LAT, LON, false, 0, "", bob);
        final ActivityMemster main = openMap(me);
        // Besides the two capsules Ann may see, the default view also expects posts 1, 2 and 3,
        // which the server holds before the test adds any.
        assertEquals(set("1", "2", "3", toMe, toAll), markers(main).keySet());

        // Spinner position 2 keeps only the capsule addressed to Ann. Position 1 drops it and
        // shows the public one plus posts 1 to 3. Each switch changes the set, so select() can
        // wait for it.
        select(main, 2);
        assertEquals(set(toMe), markers(main).keySet());
        select(main, 1);
        assertEquals(set("1", "2", "3", toAll), markers(main).keySet());
    }

    @Test
    public void tappingAMarkerFillsThePanelWithTheDistanceFromTheUser() {
        // 5 * M100 = 0.0045 degrees north, about 500 m from the user and far outside the opening
        // radius, so the panel offers the distance instead of Open.
        Post post = geo(bob, "to Ann", LAT + 5 * M100, LON, false, 0, "Under the bench", me);
        ActivityMemster main = openMap(me);
        tap(main, post.id, true);

        List<String> texts = texts(main.findViewById(R.id.sliding_layout));
        float[] away = new float[1];
        Location.distanceBetween(LAT, LON, post.latitude, post.longitude, away);
        // The expected label is the straight-line distance cut to whole metres, less 60 m: about
        // 500 m here gives about 440 m.
        int meters = (int) away[0] - 60;
        // containsAll ignores order. The panel must show the sender-to-recipient line, the full
        // creation date, the hint, the category name, place, address, the "2" and " coins" texts,
        // and the far text with the distance.
        assertTrue(texts.containsAll(Arrays.asList("Bob Fox ▶ Ann Lee",
                ServiceMethods.formatDateFull(ApiServer.date(post.created)), "Under the bench",
                main.getString(R.string.capsule_category_meeting_syn), "Bridge 5", "Main street 7", "2", " coins",
                main.getString(R.string.map_open_capsule_far) + "\n~" + meters + " m")));
    }

    @Test
    public void openWorksOnlyWithinTheRadius() {
        // The capsule sits 3 * M100 north, about 300 m away, so at first the Open button has no
        // click listener.
        Post post = geo(bob, "Hello Ann", LAT + 3 * M100, LON, false, 0, "", me);
        final ActivityMemster main = openMap(me);
        tap(main, post.id, true);
        Button open = (Button) main.findViewById(R.id.btn_map_open);
        assertFalse(open.hasOnClickListeners());

        // Moving to 0.0002 degrees short of the capsule, about 22 m away, brings it within reach.
        // With the 76 m case in aFeedItemsMapShowsItsPanelBeforeTheFirstFix, this puts the radius
        // between those two distances.
        locate(LAT + 3 * M100 - 0.0002, LON);
        assertEquals(main.getString(R.string.map_open_capsule), open.getText().toString());
        open.performClick();
        // Opening records Ann in post.openedBy on the server and starts the capsule's content
        // screen, which must show its text.
        waitFor("the capsule", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(post.openedBy.containsKey(me.id));
        ActivityFeedContent content = next(main, ActivityFeedContent.class);
        assertTrue(shows(content, "Hello Ann"));
    }

    @Test
    public void theServerRefusesAnOpenFromTooFarAway() {
        // 0.0003 degrees of longitude at 52.5 degrees north is about 20 m, inside the radius when
        // the panel is requested.
        Post post = geo(bob, "Hello Ann", LAT, LON + 0.0003, false, 0, "", me);
        ActivityMemster main = openMap(me);
        // The user walks away while the panel loads: the panel still offers Open.
        tap(main, post.id, false);
        // 10 * M100 is about 1 km, so the open the panel still offers must be refused by the
        // server.
        locate(LAT + 10 * M100, LON);
        waitForPanel(main);
        main.findViewById(R.id.btn_map_open).performClick();
        // The refusal must arrive as the error_13163 toast, with nothing recorded in openedBy and
        // no screen started.
        waitFor("the refusal", () -> main.getString(R.string.error_13163).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.openedBy.containsKey(me.id));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theReminderSwitchIsKeptByTheServer() {
        // 86400000 ms is one day ahead, so the capsule cannot be opened yet and the button text
        // starts with the opening-date text.
        final Post post = geo(bob, "later", LAT, LON, false, server.posts().now() + 86400000L, "", me);
        ActivityMemster main = openMap(me);
        tap(main, post.id, true);
        assertTrue(((Button) main.findViewById(R.id.btn_map_open)).getText().toString()
                .startsWith(main.getString(R.string.map_open_capsule_date)));
        // The reminder is a toggle kept on the server: the first click adds Ann's id to
        // post.reminders and the second removes it. The test waits on the server's set, not on the
        // icon.
        View remind = main.findViewById(R.id.btn_map_panel_notify);
        remind.performClick();
        waitFor("the reminder", () -> post.reminders.contains(me.id));
        remind.performClick();
        waitFor("no reminder", () -> !post.reminders.contains(me.id));
    }

    @Test
    public void addCapsuleOpensTheGeoCapsuleScreen() {
        ActivityMemster main = openMap(me);
        // The floating add button starts a screen for a result, with request code 100.
        main.findViewById(R.id.add_capsule_fab).performClick();
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // With the private radio picked, New starts the capsule screen on tab 1 with
        // PUT_EXTRA_PRIVACY true; with the all radio the extra is false. Each
        // getNextStartedActivity call consumes one intent, so the checks read them in order.
        main.findViewById(R.id.rdb_map_capsule_privacy).performClick();
        main.findViewById(R.id.btn_new).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("PUT_EXTRA_TAB_INDEX", -1));
        assertTrue(intent.getBooleanExtra("PUT_EXTRA_PRIVACY", false));
        main.findViewById(R.id.rdb_map_capsule_all).performClick();
        main.findViewById(R.id.btn_new).performClick();
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("PUT_EXTRA_PRIVACY", true));
    }

    @Test
    public void aBrandsStocksFromItsProfileAndTheDiscountInfo() {
        final ActivityMemster main = openMap(me);
        // Marker 2's panel header holds the brand's photo, and clicking it opens the brand's
        // profile.
        tap(main, "2", true);
        main.findViewById(R.id.sliding_up_panel_header_content_lout_frame).findViewById(R.id.img_friend_photo).performClick();
        ActivityProfileFriend profile = next(main, ActivityProfileFriend.class);
        settle();
        // The stocks button opens a map of all the brand's stocks, titled
        // brands_stock_list_button_name, with markers 2 and 3 and the discount info button hidden.
        profile.findViewById(R.id.btn_stocks).performClick();
        ActivityMap all = mapOf(profile);
        assertEquals(all.getString(R.string.brands_stock_list_button_name), all.getSupportActionBar().getTitle());
        assertEquals(set("2", "3"), markers(all).keySet());
        assertEquals(View.GONE, all.findViewById(R.id.fab_discount_info).getVisibility());

        // The list must hold more than one row before row 1 can be clicked. Row 1 opens a map for
        // one stock with the same two markers, and there the discount button works.
        final ListView stocks = (ListView) profile.findViewById(R.id.lv_profile);
        waitFor("the stock", () -> stocks.getAdapter().getCount() > 1);
        stocks.performItemClick(stocks.getAdapter().getView(1, null, stocks), 1, 0);
        ActivityMap stock = mapOf(profile);
        assertEquals(set("2", "3"), markers(stock).keySet());
        // Marker 3's panel shows its reward as "5" and " points", and its place name.
        tap(stock, "3", true);
        assertTrue(texts(stock.findViewById(R.id.sliding_layout)).containsAll(Arrays.asList("5", " points", "Park fountain")));

        stock.findViewById(R.id.fab_discount_info).performClick();
        idle();
        // The discount info is a DialogFragment found by its tag. Its view must name the brand and
        // show the offer text.
        final DialogFragment info = (DialogFragment) stock.getFragmentManager().findFragmentByTag("fragment_discount_info");
        assertTrue(texts(info.getView()).containsAll(Arrays.asList("Green Leaf Books",
                "Two capsules hide in the park: each one gives points towards a book.")));
        // Picasso hands its loads over in batches after 200 ms of the (paused) clock.
        waitFor("the picture", () -> {
            // Each pass moves the paused clock 250 ms, past the 200 ms batching, until the image
            // view has a drawable.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) info.getView().findViewById(R.id.img_discount_info)).getDrawable() != null;
        });
    }

    @Test
    public void myLocationCentresTheMap() {
        ActivityMemster main = openMap(me);
        // A new fix 20 * M100 north, about 2 km, does not move the camera. Only the my-location
        // button recentres it on the latest fix.
        locate(LAT + 20 * M100, LON);
        assertEquals(LAT, camera(main).latitude, 1e-9);
        main.findViewById(R.id.my_location_fab).performClick();
        assertEquals(LAT + 20 * M100, camera(main).latitude, 1e-9);
    }

    @Test
    public void leavingTheMapWithLocationDenied() {
        // No locate() call here, so location is not granted. The map item starts the platform's
        // permission request, and switching to chat must leave no map fragment behind.
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        drawer(main, R.id.nav_ixvivex_map);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        drawer(main, R.id.nav_ixvivex_chat);
        assertNull(main.getFragmentManager().findFragmentByTag("mapFragment"));
    }

    @Test
    public void aFeedItemsMapShowsItsPanelBeforeTheFirstFix() {
        Post post = geo(bob, "Hello Ann", LAT, LON, false, 0, "", me);
        // Location is granted but no fix is simulated, so the map opens with no known position.
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        ((TabLayout) main.findViewById(R.id.tabs_feed_fragment)).getTabAt(1).select();
        idle();
        final ListView feed = main.findViewById(R.id.lv_slide_content);
        // The feed's tab 1 lists Bob's capsule, and geoRow() finds its row by feed id.
        waitFor("Bob's geo capsule to Ann", () -> geoRow(feed) > 0);
        feed.performItemClick(feed.getAdapter().getView(geoRow(feed), null, feed), geoRow(feed), 0);
        ActivityMap map = next(main, ActivityMap.class);
        // Before any fix, the Open button shows the gps_location text instead of a distance.
        waitForPanel(map);
        Button open = (Button) map.findViewById(R.id.btn_map_open);
        assertEquals(map.getString(R.string.gps_location), open.getText().toString());

        // 0.76 * M100 is about 76 m, which still counts as far. At the capsule's exact spot the
        // label turns to Open, and the open reaches the server.
        locate(LAT + 0.76 * M100, LON);
        assertTrue(open.getText().toString().startsWith(map.getString(R.string.map_open_capsule_far)));
        locate(LAT, LON);
        assertEquals(map.getString(R.string.map_open_capsule), open.getText().toString());
        open.performClick();
        waitFor("the capsule", () -> post.openedBy.containsKey(me.id));
    }

    // ---------------------------------------------------------------- the map's host

    /** A geo capsule at Bridge 5, Main street 7, opening at opensAt (0: now). */
    Post geo(User sender, String text, double lat, double lon, boolean toAll, long opensAt, String hint, User... to) {
        // Recipient ids go to the server as JSON array text; with no recipients it is "[]".
        try {
            JSONArray ids = new JSONArray();
            for (User u : to) ids.put(u.id);
            // The opening time is sent in UTC to the minute, matching TIME_ZONE. 0 becomes the
            // server's current time; any other value is truncated to its minute.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Every capsule has the same place, address and category 1. PUBLIC is Y for toAll and
            // N otherwise, and the coordinates go as decimal strings.
            return server.posts().makePost(sender, new JSONObject().put("TYPE", "geo").put("TEXT", text)
                    .put("DATE_ACTIVATED", format.format(new Date(opensAt == 0 ? server.posts().now() : opensAt)))
                    .put("TIME_ZONE", "UTC").put("GEO_NAME", "Bridge 5").put("GEO_ADDRESS", "Main street 7")
                    .put("CATEGORY_ID", "1").put("HINT", hint).put("GEO_LATITUDE", "" + lat).put("GEO_LONGITUDE", "" + lon)
                    .put("PUBLIC", toAll ? "Y" : "N").put("RECIPIENTS_IDS", ids.toString()));
        } catch (Exception e) {
            // JSONObject.put throws the checked JSONException, so any failure is rethrown
            // unchecked and fails the test.
            throw new IllegalStateException(e);
        }
    }

    /** Grants location and reports the fix as the platform would. */
    static void locate(double lat, double lon) {
        // Each call grants the permission and enables GPS again, so locate() also works as a
        // test's first call. The idle() at the end runs what the fix sets off.
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        idle();
    }

    /** Starts signed in at (LAT, LON) and opens the map from the drawer. */
    ActivityMemster openMap(User me) {
        // The fix is reported before the activity starts, so the map opens with the permission
        // granted and a known position. The wait needs at least one marker; settle() then lets the
        // rest finish.
        locate(LAT, LON);
        final ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        drawer(main, R.id.nav_ixvivex_map);
        waitFor("the markers", () -> !markers(main).isEmpty());
        settle();
        return main;
    }

    /**
     * before is copied because markers() builds a new map on each call. The new position must
     * change the marker set, or the wait cannot succeed.
     */
    static void select(final Activity main, int position) {
        final Set<String> before = new TreeSet<>(markers(main).keySet());
        ((Spinner) main.findViewById(R.id.main_snipper)).setSelection(position);
        waitFor("the reload", () -> !markers(main).keySet().equals(before));
        settle();
    }

    /** The map the activity started last, once its markers are in. */
    ActivityMap mapOf(Activity from) {
        // next() gives the activity that from started last. Its markers load asynchronously, as
        // the main map's do.
        final ActivityMap map = next(from, ActivityMap.class);
        waitFor("the markers", () -> !markers(map).isEmpty());
        settle();
        return map;
    }

    /**
     * Scans the adapter for the FeedItem whose feed id is 201 and returns -1 when there is none.
     * The caller that waits on it also treats 0 as not found.
     */
    static int geoRow(ListView feed) {
        for (int i = 0; i < feed.getAdapter().getCount(); i++)
            if (feed.getAdapter().getItem(i) instanceof FeedItem && ((FeedItem) feed.getAdapter().getItem(i)).getFeedId() == 201)
                return i;
        return -1;
    }

    /** Where the map's camera points: the host hands a tap on the map to its click listener with it. */
    static LatLng camera(Activity activity) {
        // The map reports its camera target only to its click listener. This helper installs a
        // listener that stores the LatLng, idles so getMapAsync's callback runs, then clicks the
        // map view. A null result means no click reached the listener.
        final LatLng[] target = new LatLng[1];
        Fragment frg = activity.getFragmentManager().findFragmentByTag("mapFragment");
        ((MapFragment) frg.getChildFragmentManager().findFragmentById(R.id.frg_map)).getMapAsync(map ->
                map.setOnMapClickListener(latLng -> target[0] = latLng));
        idle();
        activity.findViewById(R.id.frg_map).performClick();
        return target[0];
    }

    /** Picks a drawer item as a tap on its row does. */
    static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        // idle() lets the screen the item opens finish loading before the caller checks it.
        idle();
    }

    /** The markers on the map host's view, by post id (their content description). */
    static Map<String, View> markers(Activity activity) {
        // Child 0 of the map view is the marker layer, and each of its children is one marker
        // keyed by its content description. A later marker with the same description replaces the
        // earlier one.
        ViewGroup layer = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.frg_map)).getChildAt(0);
        Map<String, View> out = new TreeMap<>();
        for (int i = 0; i < layer.getChildCount(); i++)
            out.put(layer.getChildAt(i).getContentDescription().toString(), layer.getChildAt(i));
        return out;
    }

    /**
     * The marker must exist or the call throws. wait is false only where a test must act while the
     * panel is still loading.
     */
    static void tap(Activity activity, String postId, boolean wait) {
        markers(activity).get(postId).performClick();
        if (wait)
            waitForPanel(activity);
    }

    /**
     * The panel counts as loaded once the open button and the place text both exist in the
     * activity.
     */
    static void waitForPanel(final Activity activity) {
        waitFor("the panel", () -> activity.findViewById(R.id.btn_map_open) != null
                && activity.findViewById(R.id.txt_map_place) != null);
    }

    /**
     * A set of ids to compare with markers(...).keySet().
     */
    static Set<String> set(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }
}
