/*
 * Robolectric tests drive the gallery screens as a finger would: each test seeds the shared server
 * fake with users and capsules, starts an activity signed in, taps through the drawer, tabs, tiles
 * and the viewer's menu, and then waits on the grid adapter's item count. The helpers fall into
 * three groups. Data seeding builds capsule JSON or walks the post endpoints for a video. Finger
 * actions find and click views, scroll and swipe. Screen reading returns the grid adapter, a tile
 * or the last download address. Activities are chained through next(), so each step acts on the
 * screen the previous tap opened.
 */
package com.ixvivex.Gallery;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.AppTestBase;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityFeedContent;
import com.ixvivex.OtherActivity.ActivityMedia;
import com.ixvivex.Profile.ActivityGalery;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.R;
import com.ixvivex.server.Post;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery (drawer item Gallery, another user's ActivityGalery) and the media viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    /**
     * Each tab is checked in turn: pictures, then videos, then gifts, then back to pictures, which
     * the test expects to show only its first page of 20 again rather than the 21 already loaded.
     */
    @Test
    public void galleryListsPicturesVideosAndGiftsByTab() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        // Twenty-one pictures, one more than the first page of 20 the test waits for, so the last
        // one only arrives after a scroll.
        byte[][] pictures = new byte[21][];
        for (int i = 0; i < pictures.length; i++)
            pictures[i] = Reference.png(8, 8, 0x100000 * i);
        Post post = server.posts().makePost(me, capsule(bob, "[]"), pictures);
        Post.PostFile video = videoPost(me, bob);
        // As in the profile test, the sender gets coins before a capsule carrying gifts is made.
        me.coins = 100;
        Reference.Gift rose = server.posts().reference().gifts.get(0);
        // Builds a JSON array of 21 copies of one gift id. With an id of 3 this gives
        // "[3,3,...,3]". Twenty-one gifts make the gifts tab page just as the pictures do.
        server.posts().makePost(me, capsule(bob, "[" + String.join(",", Collections.nCopies(21, "" + rose.id)) + "]"));

        final ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        RecyclerView grid = openGallery(main);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs_gallery_fragment);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        waitForTiles(main, 20);
        // 5000 pixels is far more than the grid's height, so the scroll reaches the end and asks
        // for the next page.
        grid.scrollBy(0, 5000);
        waitForTiles(main, 21);
        // Tile order must match the order in which the files were added to the post.
        for (int i = 0; i < 21; i++)
            assertEquals(server.posts().fileUrl(post.files.get(i).name), tile(main, i).getImageUrl());

        // Tab 1 lists videos. A video tile carries the video file as its media address and the
        // preview picture as its image.
        tabs.getTabAt(1).select();
        waitForTiles(main, 1);
        assertEquals(server.posts().fileUrl(video.name), tile(main, 0).getMediaUrl());
        assertEquals(server.posts().fileUrl(video.previewName), tile(main, 0).getImageUrl());
        assertEquals("the row stays", View.VISIBLE, tabs.getVisibility());

        // Tab 2 lists gifts. Its tiles are GiftItem instances that show the reference gift's
        // picture.
        tabs.getTabAt(2).select();
        waitForTiles(main, 20);
        assertTrue(tile(main, 0) instanceof GiftItem);
        assertEquals(server.posts().fileUrl(rose.picture), tile(main, 0).getImageUrl());
        ((RecyclerView) main.findViewById(R.id.rv_slide_content)).scrollBy(0, 5000);
        waitForTiles(main, 21);

        tabs.getTabAt(0).select();
        waitForTiles(main, 20);
    }

    /**
     * A picture tile opens a zoomable image view. A video tile opens a VideoView whose progress
     * bar stays up until the player reports it is prepared.
     */
    @Test
    public void aTileOpensTheViewerWithTheZoomablePictureOrThePlayingVideo() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        server.posts().makePost(me, capsule(bob, "[]"), Reference.png(30, 20, 0xff0000));
        Post.PostFile video = videoPost(me, bob);

        final ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        openGallery(main);
        waitForTiles(main, 1);
        tapTile(main, 0);
        ActivityMedia media = next(main, ActivityMedia.class);
        final SubsamplingScaleImageView picture = (SubsamplingScaleImageView) media.findViewById(R.id.img_galery);
        // The image loads asynchronously, so the check waits for it. The source width of 30 then
        // matches the 30 by 20 picture.
        waitFor("the picture", picture::hasImage);
        assertEquals(30, picture.getSWidth());
        assertTrue(picture.isZoomEnabled());

        ((TabLayout) main.findViewById(R.id.tabs_gallery_fragment)).getTabAt(1).select();
        waitForTiles(main, 1);
        tapTile(main, 0);
        media = next(main, ActivityMedia.class);
        VideoView player = (VideoView) media.findViewById(R.id.video_media);
        assertEquals(server.posts().fileUrl(video.name), shadowOf(player).getVideoPath());
        assertEquals(View.VISIBLE, media.findViewById(R.id.pb_media).getVisibility());
        // The platform's player opens the path, hands itself to the controller and is prepared.
        ((MediaController) ReflectionHelpers.getField(player, "mMediaController")).setMediaPlayer(player);
        // The prepared callback is fired with a null MediaPlayer. The screen is expected to start
        // playback and hide the progress bar in response.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(View.GONE, media.findViewById(R.id.pb_media).getVisibility());
    }

    /**
     * Saving first asks for the storage permission and downloads only after the result comes back
     * granted. "Go to the capsule" opens the capsule, and its pictures open a pager viewer.
     */
    @Test
    public void viewerMenuSavesTheItemAndLeadsToItsCapsuleWhosePicturesItSwipes() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        Post post = server.posts().makePost(me, capsule(bob, "[]"), Reference.png(8, 8, 0xff0000),
                Reference.png(8, 8, 0xff00), Reference.png(8, 8, 0xff));

        ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        openGallery(main);
        waitForTiles(main, 3);
        tapTile(main, 1);
        ActivityMedia media = next(main, ActivityMedia.class);
        List<String> entries = menu(media);
        assertEquals(Arrays.asList("Save to the device", "Go to the capsule", "Cancel"), entries);
        tapMenu(media, entries, "Save to the device");
        // No toast appears before the permission result, which shows the download waits for it.
        assertNull("nothing saved while storage is asked for", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = shadowOf(media).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not deliver the permission answer itself, so the test grants it and
        // calls the result callback by hand with the request's own code.
        media.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The tapped tile was position 1, so the download must be the post's second file.
        assertEquals(server.posts().fileUrl(post.files.get(1).name), lastDownload(media));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        tapMenu(media, menu(media), "Go to the capsule");
        // Lets the capsule screen finish loading before its text is checked.
        settle();
        ActivityFeedContent content = next(media, ActivityFeedContent.class);
        assertTrue(shows(content, "For you"));

        // The capsule's second picture opens the viewer over all three; a swipe shows the third.
        RecyclerView pictures = (RecyclerView) content.findViewById(R.id.rv_media);
        pictures.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_galery).performClick();
        ActivityMedia viewer = next(content, ActivityMedia.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager_media);
        // The pager holds all three pictures of the capsule and starts on the one that was tapped.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        entries = menu(viewer);
        // A viewer opened from inside the capsule leaves out "Go to the capsule", since the user
        // is already in it.
        assertEquals(Arrays.asList("Save to the device", "Cancel"), entries);
        tapMenu(viewer, entries, "Save to the device");
        assertEquals(server.posts().fileUrl(post.files.get(2).name), lastDownload(viewer));
    }

    /**
     * Only capsules the other user made public show up in their gallery. The second, private
     * capsule with one picture must stay out, so two picture tiles are expected and not three.
     */
    @Test
    public void anotherUsersGalleryFromTheirProfileShowsTheirPublicItemsByTab() throws Exception {
        User me = server.makeUser("+7.9160000001", "Ann", "Lee");
        User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        // friends.add/ is called in both directions to make the two users mutual friends.
        server.call("friends.add/", bob, "REL_USER_ID", me.id);
        server.call("friends.add/", me, "REL_USER_ID", bob.id);
        bob.coins = 100;
        Reference.Gift rose = server.posts().reference().gifts.get(0);
        Post shared = server.posts().makePost(bob, capsule(me, "[" + rose.id + "]"),
                Reference.png(8, 8, 0xff0000), Reference.png(8, 8, 0xff00));
        server.call("post.public/", bob, "POST_ID", shared.id, "PUBLIC", "Y");
        server.posts().makePost(bob, capsule(me, "[]"), Reference.png(8, 8, 0xff));

        final ActivityMemster main = startSignedIn(me, ActivityMemster.class);
        openFromDrawer(main, R.id.nav_ixvivex_friends);
        waitFor("Bob", () -> shows(main, "Bob"));
        ((ViewGroup) main.findViewById(R.id.rv_slide_content)).getChildAt(0).findViewById(R.id.img_friend_photo).performClick();
        ActivityProfileFriend profile = next(main, ActivityProfileFriend.class);
        settle();
        // Looks for the "Gallery" label anywhere in the profile window.
        View section = find(profile.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Gallery"));
        // The label itself has no click listener, so the loop climbs to the nearest ancestor that
        // has one.
        while (!section.hasOnClickListeners())
            section = (View) section.getParent();
        section.performClick();
        final ActivityGalery gallery;
        // Holding the store's monitor keeps the server from answering until the Videos tab has
        // been chosen. That lets the check below see an empty Videos list before any pictures
        // arrive.
        synchronized (server.store()) { // the pictures come after the videos tab is chosen
            gallery = next(profile, ActivityGalery.class);
            gallery.findViewById(R.id.rb_galery_video).performClick();
        }
        assertEquals("Gallery", gallery.getSupportActionBar().getTitle());
        settle();
        // The tiles of the video tab are read here with no tile yet expected.
        assertEquals("no pictures under Videos", 0, grid(gallery).getItemCount());
        gallery.findViewById(R.id.rb_galery_image).performClick();
        waitForTiles(gallery, 2);
        assertEquals(server.posts().fileUrl(shared.files.get(0).name), tile(gallery, 0).getImageUrl());

        gallery.findViewById(R.id.rb_galery_gift).performClick();
        // The shared capsule carried one gift id, so exactly one gift tile appears.
        waitForTiles(gallery, 1);
        assertEquals(server.posts().fileUrl(rose.picture), tile(gallery, 0).getImageUrl());
        // A gift is not saved: its viewer offers only the way to its capsule.
        tapTile(gallery, 0);
        ActivityMedia media = next(gallery, ActivityMedia.class);
        assertEquals(Arrays.asList("Go to the capsule", "Cancel"), menu(media));
    }

    // ---------------------------------------------------------------- data

    /** A capsule with one video, made through post.add/, post/files.add/ and post.activate/. */
    private Post.PostFile videoPost(User from, User to) throws Exception {
        // post.add/ answers with the new id under result.POST_ID, and the later calls use that id.
        String id = server.call("post.add/", from, "TYPE", Post.TIME, "DATE_ACTIVATED", "2020-01-01 10:00",
                "TIME_ZONE", "UTC", "RECIPIENTS_IDS", "[" + to.id + "]").getJSONObject("result").getString("POST_ID");
        // The file is a short byte array sent base64-encoded as a video, with an 8 by 8 PNG as its
        // preview picture.
        server.call("post/files.add/", from, "POST_ID", id, "TYPE", "video",
                "DATA_FILE", Base64.getEncoder().encodeToString(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}),
                "PREVIEW_PICTURE", Base64.getEncoder().encodeToString(Reference.png(8, 8, 0xff)));
        // The post is activated after its file is attached, so it already carries the video when
        // it becomes visible.
        server.call("post.activate/", from, "POST_ID", id);
        // The server's own record of the post supplies the stored file and preview names that the
        // tests compare with tile addresses.
        return server.posts().post(id).files.get(0);
    }

    /**
     * The gifts argument is parsed as a JSON array, so "[]" means a capsule without gifts. Every
     * capsule gets the same text, activation date and zone.
     */
    private static JSONObject capsule(User to, String gifts) throws Exception {
        return new JSONObject().put("TYPE", Post.TIME).put("TEXT", "For you")
                .put("DATE_ACTIVATED", "2020-01-01 10:00").put("TIME_ZONE", "UTC")
                .put("RECIPIENTS_IDS", new JSONArray().put(to.id)).put("GIFTS_IDS", new JSONArray(gifts));
    }

    // ---------------------------------------------------------------- what a finger does

    private static RecyclerView openGallery(ActivityMemster main) {
        openFromDrawer(main, R.id.nav_ixvivex_gallery);
        return (RecyclerView) main.findViewById(R.id.rv_slide_content);
    }

    /**
     * The NavigationView's first child holds the menu rows. The row whose item id matches is
     * searched for, and if it is not laid out yet the menu scrolls by half its height and looks
     * again, up to ten times.
     */
    private static void openFromDrawer(ActivityMemster main, int itemId) {
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
        Predicate<View> item = v -> v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData() != null
                && ((MenuView.ItemView) v).getItemData().getItemId() == itemId;
        View row = find(menu, item);
        for (int i = 0; row == null && i < 10; i++) {
            menu.scrollBy(0, menu.getHeight() / 2);
            idle();
            row = find(menu, item);
        }
        row.performClick();
        idle();
    }

    /**
     * Depth-first, pre-order search that checks the given view itself first. It returns the first
     * match, or null when no view in the tree matches.
     */
    private static View find(View view, Predicate<View> what) {
        if (what.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }

    private static void tapTile(Activity activity, int i) {
        // The tile must be scrolled to and laid out before a view holder for its position exists
        // to click.
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_slide_content);
        grid.scrollToPosition(i);
        idle();
        grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_galery).performClick();
        idle();
    }

    /** A finger moving right to left over most of the view. */
    private static void swipeLeft(View view) {
        // The finger goes down at 90% of the width and moves 8% of the width left every 10 ms over
        // ten steps. It reaches 10% at t+100 and lifts there at t+110. All events stay on the
        // vertical middle.
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        idle();
    }

    /** Opens the viewer's menu and returns its entries. */
    private static List<String> menu(ActivityMedia media) {
        // The entries are read from the list's adapter items as ImageItem text, in display order.
        media.findViewById(R.id.bottom_menu).performClick();
        idle();
        ListView list = menuList(media);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((ImageItem) list.getAdapter().getItem(i)).getText().toString());
        return out;
    }

    /** Taps the entry of the menu that {@link #menu} opened. */
    private static void tapMenu(ActivityMedia media, List<String> entries, String entry) {
        int i = entries.indexOf(entry);
        // The click is sent by position, with no row view; the id passed is the same position.
        menuList(media).performItemClick(null, i, i);
        idle();
    }

    // ---------------------------------------------------------------- reading the screens

    /** The address of the last download handed to the platform's DownloadManager. */
    private static String lastDownload(Context context) {
        // The shadow's static queue counter is read as the id of the latest enqueued request, and
        // that request's address is returned.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        return ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(id))).getUri().toString();
    }

    private static ImageItemRecyclerAdapter grid(Activity activity) {
        return (ImageItemRecyclerAdapter) ((RecyclerView) activity.findViewById(R.id.rv_slide_content)).getAdapter();
    }

    private static ImageItem tile(Activity activity, int i) {
        return grid(activity).get(i);
    }

    private static void waitForTiles(final Activity activity, final int count) {
        // The wait succeeds only when the count is exactly the one given, not when it is greater.
        waitFor(count + " tiles", () -> grid(activity).getItemCount() == count);
    }
}
