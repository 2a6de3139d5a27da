/*
 * Robolectric tests build time capsules (tab 0) and geo capsules (tab 1) on ActivityCapsule and
 * then check what the in-process server stored or what the feed shows. Each outside activity the
 * app starts for a result is played by the test: it reads the pending intent and hands a result
 * back through answer. Contacts come from PhoneBook, registered under the contacts authority.
 * Pictures are PNG files written to the Uri the app asked for, and the place picker's result is
 * built by hand. The fields me and capsule are shared by the helpers and must be set, by meAndBob
 * or friend setup and by openCapsule or next, before those helpers are used.
 */
package com.ixvivex.Capsule;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.ixvivex.AppTestBase;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Other.Constants;
import com.ixvivex.OtherActivity.ActivityPhoto;
import com.ixvivex.OtherActivity.ChooseRecepientActivity;
import com.ixvivex.R;
import com.ixvivex.server.Post;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.ContactsContract.CommonDataKinds.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Making time and geo capsules from the feed, against the server stand-in. The hosts' parts
 * (contacts, permissions, camera, crop, gallery, place picker) are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CapsuleTest extends AppTestBase {

    /** The contacts host: answers the app's query on mobile numbers from its rows. */
    public static class PhoneBook extends ContentProvider {
        /**
         * The order of values in each row of rows: contact id, display name, normalized number.
         */
        static final List<String> COLUMNS = Arrays.asList(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NORMALIZED_NUMBER);
        /**
         * Static, so rows survive between tests unless newProcess clears them.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = COLUMNS.contains(projection[i]) ? row[COLUMNS.indexOf(projection[i])] : null;
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set by meAndBob or by a test directly; friend reads it, so it must be set first.
     */
    private User me;

    /** The chooser hands its choice over in a static field, which a new process starts without. */
    @Before
    public void newProcess() {
        // Clearing the static leaves the chooser with no earlier choice, as in a fresh process.
        Constants.recipientList = null;
        PhoneBook.rows.clear();
        // Registered under the contacts authority, so the app's queries on contact phones reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        grant(READ_CONTACTS);
    }

    private void meAndBob() {
        me = server.makeUser("+7.9160000001", "Ann", "Lee");
        friend("+7.9160000002", "Bob", "Fox");
    }

    private User friend(String phone, String name, String lastName) {
        User user = server.makeUser(phone, name, lastName);
        // Both users add each other, so the friendship exists from either side.
        server.call("friends.add/", me, "REL_USER_ID", user.id);
        server.call("friends.add/", user, "REL_USER_ID", me.id);
        return user;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The feed's button, then the capsule screen on the tab. */
    private View openCapsule(int tab) {
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        main.findViewById(R.id.add_capsule_fab).performClick();
        capsule = next(main, ActivityCapsule.class);
        // Requests the main screen started are drained, so answer later takes only what the
        // capsule screen started.
        while (shadowOf(main).getNextStartedActivityForResult() != null)
            continue;
        return page(tab);
    }

    private ActivityCapsule capsule;

    private View page(int tab) {
        ((TabLayout) capsule.findViewById(R.id.tab_capsule)).getTabAt(tab).select();
        idle();
        ViewPager pager = (ViewPager) capsule.findViewById(R.id.pager_capsule);
        // getItem returns the adapter's fragment for the tab, whose view is the page the tests
        // fill.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    private static void type(View page, String text) {
        ((EditText) page.findViewById(R.id.edt_capsule_add_txt)).setText(text);
        idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    /**
     * Depth-first search that skips invisible views with their subtrees and matches either the
     * exact class or the exact text; the first match in child order wins, and null means none.
     */
    private static View find(View view, Object textOrClass) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (textOrClass.equals(view.getClass()) || view instanceof TextView && textOrClass.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Picks the item of the shown bottom menu. */
    private static void menu(Activity activity, String text) {
        idle();
        // The bottom menu is a dialog fragment found by its tag; a row matches when any of its
        // texts equals the item text.
        ListView list = (ListView) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("MenuListView"))
                .getView().findViewById(R.id.lv_fragment_menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        // A missing item fails the test here instead of a later null.
        throw new AssertionError("no menu item " + text);
    }

    /** The host's answer to the app's last request for a result. */
    private void answer(int resultCode, Intent data) {
        // Takes the oldest request not yet taken, so answers must come in the order the app asked.
        shadowOf(capsule).receiveResult(shadowOf(capsule).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    /** The recipient chooser: ticks the one person each query leaves, then Ready. */
    private void choose(View page, String... queries) {
        // Before any choice the time page shows its recipients label; otherwise the
        // open_recipients button starts the chooser.
        click(page, page.findViewById(R.id.txt_capsule_add_time_recipients).getVisibility() == View.VISIBLE
                ? R.id.txt_capsule_add_time_recipients : R.id.open_recipients);
        final ChooseRecepientActivity chooser = next(capsule, ChooseRecepientActivity.class);
        final ListView list = (ListView) chooser.findViewById(R.id.lv_slide_content);
        waitFor("the friends, then the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list holds one entry beyond the friends and the contacts rows, so the count
                // is complete only once both sources have loaded.
                return list.getAdapter().getCount() == 1 + me.friends.size() + PhoneBook.rows.size();
            }
        });
        for (String query : queries) {
            ((EditText) chooser.findViewById(R.id.edt_capsule_friends)).setText(query);
            settle();
            // Each query must narrow the list to exactly one row, the one that gets ticked.
            assertEquals(1, list.getAdapter().getCount());
            CheckBox box = (CheckBox) list.getChildAt(0).findViewById(R.id.cbBox);
            // The click is made while the box reports pressed, as a finger tap would.
            box.setPressed(true);
            box.performClick();
            box.setPressed(false);
        }
        click(chooser, "Ready");
        // The chooser's own result code and intent are passed back to the capsule screen.
        answer(shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private void pickTime(View page, int hour, int minute) {
        click(page, R.id.txt_capsule_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The chosen time reaches the app only through the dialog's positive button.
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A picture written where the host (camera, crop, gallery) writes it. */
    private static void picture(Uri where, int size, int rgb) throws IOException {
        // The host may write under a folder that does not exist yet, so it is created first.
        new File(where.getPath()).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(where.getPath());
        out.write(Reference.png(size, size, rgb));
        out.close();
    }

    /** The crop screen: writes the 32 px crop to its output and returns it. */
    private void crop() throws IOException {
        // peek leaves the request in place, and answer below then takes it; the crop output is 32
        // px, so a stored width of 32 proves the crop, not the 64 px photo or the 48 px gallery
        // picture, was sent.
        Intent request = shadowOf(capsule).peekNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", request.getComponent().getClassName());
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(output, 32, 0xaa3300);
        answer(Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /** ActivityPhoto and the camera it starts, which writes a 64 px photo or is cancelled. */
    private void camera(boolean shoot) throws IOException {
        Intent toPhoto = shadowOf(capsule).peekNextStartedActivityForResult().intent;
        // ActivityPhoto is built from the capsule screen's request and starts the camera itself.
        ActivityPhoto photo = Robolectric.buildActivity(ActivityPhoto.class, toPhoto).setup().get();
        Intent toCamera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());
        if (shoot)
            picture((Uri) toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 64, 0x336699);
        // A cancelled shot writes no file and returns RESULT_CANCELED; ActivityPhoto's result is
        // then handed back to the capsule screen.
        shadowOf(photo).receiveResult(toCamera, shoot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        answer(shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
    }

    private void placePicked(View geo) {
        click(geo, R.id.txt_capsule_add_map);
        // The hand-built result gives the place's name, address and coordinates that the geo test
        // later finds on the post.
        answer(Activity.RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "oak")
                .putExtra(PlacePicker.EXTRA_PLACE_NAME, "Old oak").putExtra(PlacePicker.EXTRA_PLACE_ADDRESS, "Forest road 5")
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, 52.52).putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, 13.41)
                .putExtra(PlacePicker.EXTRA_PLACE_TYPES, new int[]{69}));
    }

    private View hintDialog() {
        // Pending transactions are run so that a just-shown dialog fragment can be found by its
        // tag.
        capsule.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) capsule.getFragmentManager().findFragmentByTag("DialogAddHint")).getView();
    }

    private String titleCost() {
        TextView cost = (TextView) capsule.findViewById(R.id.txt_capsule_value);
        // A hidden cost reads as "", which is how a free capsule is checked.
        return cost.getVisibility() == View.VISIBLE ? cost.getText().toString() : "";
    }

    /** The cost the sending dialog shows, read before the server's answer is handled. */
    private String sendingCost() {
        capsule.getFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) capsule.getFragmentManager().findFragmentByTag("DialogAddCapsuleNew")).getView();
        return ((TextView) dialog.findViewById(R.id.txt_capsule_value)).getText().toString();
    }

    private void waitFor(final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait also ends when the screen finishes, so a capsule that is sent and
                // closed passes a wait for "sent".
                return capsule.isFinishing() || ShadowDialog.getLatestDialog() != null
                        && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
            }
        });
    }

    private Post lastPost() {
        List<Post> posts = server.posts().posts();
        // The server appends posts, so the last one is the capsule just made.
        return posts.get(posts.size() - 1);
    }

    private int width(String storeName) throws IOException {
        // Decodes the stored bytes to compare sizes in pixels.
        return ImageIO.read(new ByteArrayInputStream(server.store().file(storeName).bytes)).getWidth();
    }

    /** Whether a row of the user's own feed tab, as its list's adapter makes them, shows the text. */
    private boolean feedShows(User user, String text) {
        ActivityMemster main = startSignedIn(user, ActivityMemster.class);
        ((TabLayout) main.findViewById(R.id.tabs_feed_fragment)).getTabAt(1).select();
        settle();
        ListView list = (ListView) main.findViewById(R.id.lv_slide_content);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).toString().contains(text))
                return true;
        return false;
    }

    @Test
    public void timeCapsuleToAFriendAndAContactIsRefusedUntilCompleteThenReachesThemInTime() {
        Calendar now = Calendar.getInstance();
        // The refusal check below picks 00:01 today, which must already be past, so the test is
        // skipped in the first minutes after midnight.
        Assume.assumeTrue(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) > 10);
        meAndBob();
        friend("+7.9160000003", "Carl", "Ray");
        // A contact whose phone belongs to no user yet.
        PhoneBook.rows.add(new String[]{"7", "Dora Day", "+447700900209"});
        View time = openCapsule(0);
        type(time, "Open me tomorrow");
        click(capsule, "Ready");
        // Ready with no recipient is refused by a toast.
        assertEquals("Choose at least one recipient.", ShadowToast.getTextOfLatestToast());

        // "bo" leaves only Bob among the two friends, and "dor" the contact.
        choose(time, "bo", "dor");
        assertTrue(texts(time).containsAll(Arrays.asList("Bob Fox", "Dora Day +447700900209")));
        pickTime(time, 0, 1);
        click(capsule, "Ready");
        assertEquals("The opening time has already passed.", ShadowToast.getTextOfLatestToast());
        // Switching to tomorrow makes the time 10:30 lie in the future.
        click(time, R.id.rdb_capsule_tomorrow_day);
        pickTime(time, 10, 30);
        assertTrue(texts(time).contains("10:30"));
        click(capsule, "Ready");
        waitFor("sent");

        Post post = lastPost();
        assertEquals("Open me tomorrow", post.text);
        // Only Bob is a user recipient; the contact is kept as one phone.
        assertEquals("[" + server.userByPhone("+7.9160000002").id + "]", post.recipientIds.toString());
        assertEquals(1, post.recipientPhones.size());
        now.add(Calendar.DATE, 1);
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 10, 30, 0);
        // Compared in whole minutes, so seconds and milliseconds do not matter.
        assertEquals(now.getTimeInMillis() / 60000, post.opensAt / 60000);
        User bob = server.userByPhone("+7.9160000002");
        assertFalse(feedShows(bob, "Ann Lee sent a time capsule"));
        // Two days pass on the server, beyond the opening time.
        server.posts().passTime(2L * 24 * 60 * 60 * 1000);
        assertTrue(feedShows(bob, "Ann Lee sent a time capsule"));
        assertTrue(feedShows(me, "Bob Fox received a time capsule"));
        // Dora, chosen from the contacts, gets it when she signs up with that phone (a two-digit country code).
        assertTrue(feedShows(server.makeUser("+44.7700900209", "Dora", "Day"), "Ann Lee sent a time capsule"));
    }

    @Test
    public void geoCapsuleWithPlaceCategoryAndHintIsRefusedOpenToAllThenGoesForYourself() throws IOException {
        me = server.makeUser("+7.9160000001", "Ann", "Lee");
        View geo = openCapsule(1);
        type(geo, "Under the old oak");
        click(geo, R.id.txt_capsule_add_map);
        // A cancelled picker leaves the map label visible for another try.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, geo.findViewById(R.id.txt_capsule_add_map).getVisibility());
        placePicked(geo);
        assertTrue(texts(geo).containsAll(Arrays.asList("Old oak", "Forest road 5", "All users")));
        click(geo, R.id.rel_cat_love);
        // Picking this category sets the cost of a capsule open to all.
        assertEquals("Cost: 5 coins", titleCost());

        // Open to all, with a hint photo (the camera permission asked first): 5 coins short.
        click(capsule, "Ready");
        ((EditText) hintDialog().findViewById(R.id.txt_post_hint_description)).setText("Look up");
        click(hintDialog(), R.id.btn_take_picture);
        // The camera permission is asked first; the test grants it, then delivers the result for
        // that same request with 0, the granted value.
        ShadowActivity.PermissionsRequest asked = shadowOf(capsule).getLastRequestedPermission();
        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        capsule.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        camera(true);
        crop();
        hintDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals("Cost: 5 coins", sendingCost());
        // The server refuses for want of coins, the screen stays open, and the post is kept
        // inactive with its 32 px hint photo.
        waitFor("You do not have enough coins.");
        assertFalse(capsule.isFinishing());
        assertFalse(lastPost().active);
        assertEquals(32, width(lastPost().hintFile.name));

        // For yourself alone it is free; the refused capsule's hint photo is not sent again.
        View everybody = find(geo.findViewById(R.id.rv_recipietz), "All users");
        // The "All users" chip is removed through the close icon beside it.
        click((View) everybody.getParent(), R.id.img_close);
        choose(geo, "myself");
        assertEquals("", titleCost());
        click(capsule, "Ready");
        ((EditText) hintDialog().findViewById(R.id.txt_post_hint_description)).setText("Look up");
        hintDialog().findViewById(R.id.btn_positive).performClick();
        waitFor("sent");
        Post post = lastPost();
        // Sent only to the sender, the capsule is active, not public and carries no files.
        assertTrue(post.active && !post.isPublic && post.files.isEmpty());
        assertEquals(Arrays.asList("Under the old oak", "Old oak", "Forest road 5", "Look up", "[" + me.id + "]"),
                Arrays.asList(post.text, post.geoName, post.geoAddress, post.hintText, post.recipientIds.toString()));
        assertEquals(52.52, post.latitude, 0.0001);
        assertEquals(13.41, post.longitude, 0.0001);
        assertEquals(1, post.categoryId);
        assertNull(post.hintFile);
    }

    @Test
    public void photoAndGalleryPicturesAreCroppedAndComeBackAsTheCapsulesFiles() throws Exception {
        meAndBob();
        View time = openCapsule(0);
        type(time, "Pictures");
        choose(time, "bob");
        grant(WRITE_EXTERNAL_STORAGE, CAMERA);
        click(time, R.id.txt_capsule_add_media);
        menu(capsule, "Take a photo or video");
        // A cancelled shot starts no crop, so no request is left pending.
        camera(false);
        assertNull(shadowOf(capsule).peekNextStartedActivityForResult());
        click(time, R.id.txt_capsule_add_media);
        menu(capsule, "Take a photo or video");
        camera(true);
        crop();

        RecyclerView media = (RecyclerView) time.findViewById(R.id.rv_media);
        // Child 1 of the media list is the plus that adds another picture after the first.
        click(media.getChildAt(1), R.id.img_media_plus);
        menu(capsule, "Choose from the gallery");
        assertEquals(Intent.ACTION_PICK, shadowOf(capsule).peekNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"));
        picture(picked, 48, 0x0000aa);
        // The gallery returns the picked file as the intent's data, which the app then sends to
        // the crop.
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        crop();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the send ends before the main thread goes on, as under load
        click(capsule, "Ready");
        waitFor("sent");

        Post post = lastPost();
        // The server reports two files, and both stored files have the 32 px crop's width.
        assertEquals(2, server.call("post.get/", me, "POST_ID", post.id).getJSONObject("result")
                .getJSONObject("POST").getJSONArray("FILES").length());
        assertEquals(32, width(post.files.get(0).name));
        assertEquals(32, width(post.files.get(1).name));
    }

    @Test
    public void aGiftSetsTheCostAndThePaidCapsuleIsRefusedThenClosingAsks() {
        meAndBob();
        View time = openCapsule(0);
        type(time, "Sweet");
        choose(time, "bob");
        click(time, R.id.txt_capsule_add_media);
        menu(capsule, "Add a gift");
        final ActivityGift gifts = next(capsule, ActivityGift.class);
        final RecyclerView list = (RecyclerView) gifts.findViewById(R.id.rv_slide_content);
        waitFor("the flowers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two items mean the default gift group has loaded.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(Arrays.asList("Flowers", "Sweets", "Toys"), texts(gifts.findViewById(R.id.rdg_gift)));
        click(gifts, "Sweets");
        waitFor("the sweets", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when both prices of the Sweets group show.
                return shows(gifts, "4 coins") && shows(gifts, "1 coins");
            }
        });
        click(list.getChildAt(0), R.id.img_galery);
        // The chosen gift returns through the gift screen's result.
        answer(shadowOf(gifts).getResultCode(), shadowOf(gifts).getResultIntent());
        assertEquals("Cost: 4 coins", titleCost());

        // Clicking without idle lets sendingCost read the dialog before the server's answer is
        // handled.
        find(capsule.getWindow().getDecorView(), "Ready").performClick();
        assertEquals("Cost: 4 coins", sendingCost());
        waitFor("You do not have enough coins.");
        assertFalse(lastPost().active);
        // The refused capsule is stored inactive with the chosen gift.
        assertEquals("Cake", lastPost().gifts.get(0).name);

        // Back asks before closing: No keeps the screen, Yes finishes it.
        capsule.onBackPressed();
        menu(capsule, "No");
        assertFalse(capsule.isFinishing());
        capsule.onBackPressed();
        menu(capsule, "Yes");
        assertTrue(capsule.isFinishing());

        // The next capsule starts with no recipients, also after Back in its chooser.
        View next = openCapsule(0);
        click(next, R.id.txt_capsule_add_time_recipients);
        // A cancelled chooser leaves the recipients label shown, so no recipient was carried over.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, next.findViewById(R.id.txt_capsule_add_time_recipients).getVisibility());
    }

    @Test
    public void aDayNextYearPickedInTheFeedsCalendarIsKept() {
        meAndBob();
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        click(main.getWindow().getDecorView(), R.id.txt_feed_calendar);
        DialogFragment calendar = (DialogFragment) main.getFragmentManager().findFragmentByTag("CalendarDialog");
        // Next year's date is picked in the feed's calendar, and the capsule opened from it must
        // keep that day.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((DatePicker) find(calendar.getView(), DatePicker.class)).updateDate(year, Calendar.MARCH, 15);
        menu(main, "Time capsule");
        capsule = next(main, ActivityCapsule.class);
        View time = page(0);
        settle();
        // The page shows the picked date and no recipient yet.
        assertTrue(texts(time).containsAll(Arrays.asList("15 March " + year, "Choose recipients")));
        type(time, "Next spring");
        choose(time, "bob");
        click(capsule, "Ready");
        waitFor("sent");
        Calendar opens = Calendar.getInstance();
        opens.setTimeInMillis(lastPost().opensAt);
        // Only the day is checked; the time of day is left to the app.
        assertEquals(Arrays.asList(year, Calendar.MARCH, 15),
                Arrays.asList(opens.get(Calendar.YEAR), opens.get(Calendar.MONTH), opens.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void aPrivateGeoCapsuleFromTheMapStartsWithNoRecipientAndCostsTwoCoinsEach() {
        meAndBob();
        friend("+7.9160000003", "Carl", "Ray");
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_ixvivex_map, 0);
        idle();
        // The privacy radio makes the new capsule private, which starts with no recipients.
        main.findViewById(R.id.rdb_map_capsule_privacy).performClick();
        main.findViewById(R.id.btn_new).performClick();
        capsule = next(main, ActivityCapsule.class);
        View geo = page(1);
        settle();
        assertEquals(Collections.emptyList(), texts(geo.findViewById(R.id.rv_recipietz)));
        type(geo, "For two");
        placePicked(geo);
        choose(geo, "bob", "carl");
        // Two recipients at two coins each give 4.
        assertEquals("Cost: 4 coins", titleCost());
    }

    @Test
    public void theBirthdayCardsCapsuleOpensOnTheBirthdayThisYear() {
        meAndBob();
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -28); // 28 years back a 29 February is one too
        // Bob's birthday becomes today's day and month, 28 years back.
        server.call("profile/info.update/", server.userByPhone("+7.9160000002"), "PERSONAL_BIRTHDAY",
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(born.getTime()));
        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        ((TabLayout) main.findViewById(R.id.tabs_feed_fragment)).getTabAt(1).select();
        settle();
        ListView list = (ListView) main.findViewById(R.id.lv_slide_content);
        // The first row after the headers is the birthday card, whose button starts the capsule.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btn_feed_add_capsule).performClick();
        capsule = next(main, ActivityCapsule.class);
        // The time page's date is today's, formatted as the test formats it.
        assertTrue(texts(page(0)).contains(new SimpleDateFormat("d MMMM yyyy", Locale.US).format(new Date())));
    }
}
