/*
 * Robolectric tests drive the coin and point screens against the in-process server from
 * AppTestBase and the static InAppBillingService. The coin tests reach the coin packs either from
 * the drawer or from the own profile's first section row. Each tap on a pack is checked by the
 * message of the alert that ends the purchase flow, and the balance is checked on the screen and
 * on the server. The points test first opens stock capsules through post.get/ so that the server
 * holds transactions. It then walks brands, a brand's stocks and a journal, comparing rows built
 * by each list's adapter. Loads are asynchronous, so every check is made through waitFor and
 * settle.
 */
package com.ixvivex.Balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ixvivex.AppTestBase;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Memster.FragmentBalanceCoin;
import com.ixvivex.Profile.ActivityBalance;
import com.ixvivex.Profile.ActivityFriends;
import com.ixvivex.Profile.ActivityPointJournal;
import com.ixvivex.Profile.ActivityPointStock;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.Profile.FragmentSection;
import com.ixvivex.R;
import com.ixvivex.server.ApiServer;
import com.ixvivex.server.Post;
import com.ixvivex.server.Posts;
import com.ixvivex.server.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coins (the balance, buying packs on the billing stand-in) and points (brands, stocks, journal). */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends AppTestBase {
    /**
     * The whole message a pack tap ends with when InAppBillingService holds no queued cancel or
     * pending purchase; the tests compare it verbatim, so any change of wording in the purchase
     * flow fails them.
     */
    private static final String UNPAID = "Error: Error purchasing: IabResult: Purchase failed. (response: 4:Item unavailable)";

    /**
     * InAppBillingService keeps its cancel flag and pending purchase statically, so without this
     * reset one test's queued purchase would reach the next test's first tap.
     */
    @Before
    public void resetBilling() {
        InAppBillingService.reset();
    }

    @Test
    public void coinsShowTheTotalAndTheOpenedAndCreatedCounts() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        me.coins = 12;
        // Two time capsules sent a minute back make the Created count 2, and the stock capsule
        // opened at 64 makes the Opened count 1.
        server.posts().makeTimePost(me, "one", server.posts().now() - 60000, bob);
        server.posts().makeTimePost(me, "two", server.posts().now() - 60000, bob);
        openStockCapsule(me, 0);

        signIn(me);
        // The entry screen starts the main screen once signed in; that activity is built from the
        // captured intent, so it gets exactly the extras the app sent.
        Intent start = shadowOf(startApp().get()).getNextStartedActivity();
        ActivityController<ActivityMemster> controller = Robolectric.buildActivity(ActivityMemster.class, start).setup();
        View coins = coins(controller.get());
        assertEquals("12", text(coins, R.id.txt_balls));
        // texts flattens the row's TextViews in layout order, so each label is followed by its
        // count.
        assertEquals(Arrays.asList("Opened", "1", "Created", "2"), texts(coins.findViewById(R.id.lout_balance_capsule)));

        // Recreated (a turn of the device), the main screen restores none of the coins' rows.
        controller.recreate();
        settle();
        // After recreation no fragment in the manager may be a FragmentSection.
        for (android.app.Fragment fragment : controller.get().getFragmentManager().getFragments())
            assertFalse(fragment instanceof FragmentSection);
    }

    @Test
    public void eachPackStartsAPurchaseThatEndsUnpaidAndATestPurchaseFailsItsSignatureCheck() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        me.coins = 3;
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        View coins = coins(main);
        // On start the coin screen consumes any purchase left over; with nothing pending that pass
        // must stay silent.
        assertNull("the start's leftover consume finds nothing", ShadowAlertDialog.getLatestAlertDialog());
        int[] buttons = {R.id.btnCoin25, R.id.btnCoin50, R.id.btnCoin100, R.id.btnCoin200, R.id.btnCoin300};
        // Every one of the five packs goes through the same flow and ends with the same message.
        for (int button : buttons)
            assertEquals(UNPAID, alertAfterTapping(coins.findViewById(button)));
        // Only the next purchase is cancelled; the app then shows its own user-facing text about
        // declining the purchase instead of the error.
        InAppBillingService.cancelNextPurchase();
        assertEquals("Вы отказались от совершения покупки", alertAfterTapping(coins.findViewById(R.id.btnCoin50)));

        String purchase = purchaseJson(25);
        // A purchase is now pending whose signature the app's check rejects, so the tap below ends
        // with the verification error for the 25 pack's sku.
        InAppBillingService.setPendingPurchase(purchase, "c2lnbmVk");
        assertEquals("Error: Error purchasing: IabResult: Signature verification failed for sku ixvivex_coins_package_25"
                + " (response: -1003:Purchase signature verification failed)", alertAfterTapping(coins.findViewById(R.id.btnCoin25)));
        // Posting the same purchase straight to the server is also refused with status 400, so no
        // path credits it and the balance stays 3.
        assertEquals(400, server.call("profile.purchase/", me, "PURCHASE", purchase, "PURCHASE_SIGNATURE", "c2lnbmVk").optInt("status"));
        settle();
        assertEquals("3", text(coins, R.id.txt_balls));

        ShadowAlertDialog.reset();
        // Opening the screen again reruns the start's consume; the held purchase fails its check
        // there without an alert.
        coins = coins(main); // its start's consume finds the held purchase, whose signature fails again
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("3", text(coins, R.id.txt_balls));
        assertEquals(3, me.coins);
    }

    @Test
    public void theOwnProfilesCoinsRowOpensTheBalanceWhosePacksEndUnpaid() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        me.coins = 7;
        // Friendship is made from both sides so that each user appears in the other's friends
        // list.
        server.call("friends.add/", me, "REL_USER_ID", bob.id);
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_friends, 0);
        // The own profile is reached as a friend's friend: the friend's Friends section row, then
        // the own photo in that list.
        ActivityProfileFriend bobs = tapPhoto(main, "Bob");
        waitFor("Bob's rows", () -> texts(sections(bobs)).contains("Friends"));
        // Child 1 is taken to be the Friends row that the wait above found.
        sections(bobs).getChildAt(1).performClick();
        final ActivityProfileFriend mine = tapPhoto(next(bobs, ActivityFriends.class), "Ann");
        waitFor("my coins row", () -> texts(sections(mine)).contains("7"));
        // The first section row of the own profile shows the coin count (7) and opens
        // ActivityBalance.
        sections(mine).getChildAt(0).performClick();
        final ActivityBalance balance = next(mine, ActivityBalance.class);
        settle();

        ViewGroup packs = balance.findViewById(R.id.lout_balance_add);
        // Each pack contributes its label and then its amount, so the ten texts pair up into five
        // packs.
        assertEquals(Arrays.asList("25 коинов", "25", "50 коинов", "50", "100 коинов", "100", "200 коинов", "200",
                "300 коинов", "300"), texts(packs));
        // The first five children of the pack layout are the five pack buttons, in the order of
        // the texts above.
        for (int i = 0; i < 5; i++)
            assertEquals(UNPAID, alertAfterTapping(packs.getChildAt(i)));
        // Tapping the 300 pack now meets a pending purchase whose signature fails, and neither
        // screen nor server balance changes.
        InAppBillingService.setPendingPurchase(purchaseJson(300), "c2lnbmVk");
        assertTrue(alertAfterTapping(packs.getChildAt(4)).contains("Signature verification failed"));
        settle();
        assertEquals("7", ((TextView) balance.findViewById(R.id.txt_balls)).getText().toString());
        assertEquals(7, me.coins);
    }

    @Test
    public void pointsListBrandsTheirStocksAndTheStocksTransactions() {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        // Three stock capsules are opened; their transactions on the server give the brands'
        // points and the journals' rows.
        openStockCapsule(me, 0);
        openStockCapsule(me, 1);
        openStockCapsule(me, 2);
        List<Posts.StockTransaction> transactions = server.posts().transactions();
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_balance_point, 0);
        waitFor("the brands and points", () -> list(main) != null && rows(list(main)).size() == 2
                && text(main.getWindow().getDecorView(), R.id.txt_points).equals("20"));
        ListView brands = list(main);
        assertEquals(Arrays.asList(Arrays.asList("Harbour Coffee", "10"), Arrays.asList("Green Leaf Books", "10")), rows(brands));

        // Position 1 opens the brand that the expected second row names.
        brands.performItemClick(null, 1, 1);
        ActivityPointStock stocks = next(main, ActivityPointStock.class);
        assertEquals("Stocks", stocks.getSupportActionBar().getTitle());
        final ListView stockList = list(stocks);
        waitFor("the stocks", () -> rows(stockList).size() == 1);
        assertEquals(Arrays.asList("Green Leaf Books", "10"), rows(stockList).get(0));
        // Position 0 of the stock list is a header whose view carries no text, and the click on it
        // below must start nothing.
        assertTrue(texts(stockList.getAdapter().getView(0, null, stockList)).isEmpty());
        stockList.performItemClick(null, 0, 0);
        assertNull("the header opens nothing", shadowOf(stocks).peekNextStartedActivity());

        stockList.performItemClick(null, 1, 1);
        ActivityPointJournal journal = next(stocks, ActivityPointJournal.class);
        assertEquals("Points history", journal.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Green Leaf Books", transactions.get(1).stock.description, "10"),
                texts((View) journal.findViewById(R.id.txt_card_view_title).getParent().getParent()));
        // The journal lists newest first, so transaction 2 comes before transaction 1.
        List<List<String>> expected = Arrays.asList(row(transactions.get(2)), row(transactions.get(1)));
        waitFor("the stock's journal", () -> rows(list(journal)).equals(expected));

        stocks.findViewById(R.id.btn_stocks).performClick();
        ActivityPointJournal all = next(stocks, ActivityPointJournal.class);
        assertEquals("10", text(all.getWindow().getDecorView(), R.id.txt_card_view_total_counter));
        // settle after the wait lets any late rows arrive, so the equality below also proves that
        // no more than these two rows come.
        waitFor("the brand's journal", () -> rows(list(all)).size() >= 2);
        settle();
        assertEquals(expected, rows(list(all)));
    }

    // ---------------------------------------------------------------- steps

    /** Opens the stock capsule (the reference's index-th) where it lies: its points go to user. */
    private void openStockCapsule(User user, int index) {
        // index counts only stock capsules, in the server's post order; opening at the capsule's
        // own coordinates is what the server requires and is checked by status 200.
        Post stock = stockCapsules().get(index);
        assertEquals(200, server.call("post.get/", user, "POST_ID", stock.id,
                "LATITUDE", "" + stock.latitude, "LONGITUDE", "" + stock.longitude).optInt("status"));
    }

    private List<Post> stockCapsules() {
        List<Post> out = new ArrayList<>();
        for (Post post : server.posts().posts())
            if (post.stock != null)
                out.add(post);
        return out;
    }

    /** Opens the drawer's Coins item and returns its screen once the counters came. */
    private static View coins(final ActivityMemster main) {
        // An empty counter in the drawer means the counts have not loaded yet, and the coin screen
        // would then show stale values.
        waitFor("the counters", () -> !((TextView) main.navigationView.getMenu()
                .findItem(R.id.nav_ixvivex_balance_coins).getActionView()).getText().toString().isEmpty());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_balance_coins, 0);
        settle();
        // The cast fails if the frame holds another fragment, which makes a wrong drawer action
        // fail loudly.
        FragmentBalanceCoin fragment = (FragmentBalanceCoin) main.getFragmentManager().findFragmentById(R.id.lout_memster_frame);
        return fragment.getView();
    }

    /** Taps the view and returns the message of the alert that the purchase's end shows. */
    private static String alertAfterTapping(View view) {
        // Resetting first keeps an alert from an earlier tap from satisfying the wait.
        ShadowAlertDialog.reset();
        view.performClick();
        waitFor("the purchase's alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert is dismissed so it does not stay open under the next tap; its message is still
        // read from the shadow.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private String purchaseJson(int coins) throws Exception {
        // The productId follows the pack amount, e.g. 25 gives ixvivex_coins_package_25, the sku
        // named in the expected verification error; the token differs per pack.
        return new JSONObject().put("orderId", "GPA.0001").put("packageName", "com.ixvivex")
                .put("productId", "ixvivex_coins_package_" + coins).put("purchaseTime", server.posts().now())
                .put("purchaseState", 0).put("purchaseToken", "token-" + coins).toString();
    }

    private static List<String> row(Posts.StockTransaction t) {
        // Builds a journal row as the app shows it, e.g. a transaction of 5 points gives "+5"
        // after the stock description and the server-formatted date.
        return Arrays.asList(t.stock.description, ApiServer.date(t.date), "+" + t.points);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.lv_profile);
    }

    /** The texts of the list's rows (through its adapter), skipping header and footer rows. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        // Rows run from the first non-header position to the last non-footer one, e.g. 1 header, 3
        // items and 0 footers give positions 1 to 3; with no adapter yet the result is empty, so
        // waitFor keeps polling.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            out.add(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    private static ViewGroup sections(Activity profile) {
        return profile.findViewById(R.id.lout_profile_fragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
