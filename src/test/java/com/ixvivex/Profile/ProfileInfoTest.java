/*
 * Open the drawer's Info screen for a user seeded on the server, and check that its fields show
 * that user's profile. Edits saved through the toolbar's Ready button must reach the server, and a
 * photo taken from the camera or gallery must pass through the cropper and be uploaded. The tests
 * also cover the rules, privacy and help links and two ways of signing out. Native graphics mode
 * gives real bitmap encoding, which the PNG files written by picture and the loaded profile
 * picture depend on. The helpers in the lower part play the other activities' side of each
 * request: they answer camera, gallery and cropper requests with a written file.
 */
package com.ixvivex.Profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.AppTestBase;
import com.ixvivex.ApplicationMemster;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityPhoto;
import com.ixvivex.OtherActivity.ActivityPrivacyInfo;
import com.ixvivex.OtherActivity.ActivityTutorial;
import com.ixvivex.R;
import com.ixvivex.SingUp.ActivitySingUp;
import com.ixvivex.server.ApiServer;
import com.ixvivex.server.Reference;
import com.ixvivex.server.User;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Info: one's own profile to read and edit, the photo, the links, signing out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileInfoTest extends AppTestBase {
    private User me;
    private ActivityMemster main;

    @Before
    public void makeMe() {
        me = server.makeUser("+7.9160000001", "Ann", "Lee");
    }

    /**
     * The screen counts as loaded only once the name field exists and is non-empty, meaning the
     * profile has arrived.
     */
    private void openInfo() {
        main = startSignedIn(me, ActivityMemster.class);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_ixvivex_info, 0);
        waitFor("the info", () -> main.findViewById(R.id.edt_profile_name) != null && !text(R.id.edt_profile_name).isEmpty());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Saving is checked only through the confirming Snackbar text, so the assertions after it can
     * read the server's user.
     */
    private void ready() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btn_ready, 0);
        waitFor("the Snackbar", () -> shows(main, "Your profile has been saved"));
    }

    @Test
    public void infoShowsTheProfileAndReadySavesTheEditsWithoutTheUnchangedPhoto() {
        final List<Integer> uploads = new ArrayList<>();
        // Records the body length of each photo upload; an empty list at the end proves no upload
        // happened.
        server.on("profile/photo.update/", true, request -> uploads.add(request.body.length));
        me.gender = "M";
        me.birthday = "17.05.1990";
        me.profession = "Baker";
        me.education = "College";
        me.city = "Riga";
        me.notes = "Hi";
        me.photoUrl = server.addFile(Reference.png(8, 8, 0xff0000));
        openInfo();
        assertEquals(Arrays.asList("Ann", "Lee", "17.05.1990", "Baker", "College", "Riga", "Hi", "+7.9160000001"),
                Arrays.asList(text(R.id.edt_profile_name), text(R.id.edt_profile_lastname), text(R.id.edt_profile_birthday),
                        text(R.id.edt_profile_profession), text(R.id.edt_profile_education), text(R.id.edt_profile_city),
                        text(R.id.edt_profile_about_self), text(R.id.edt_profile_phone_number)));
        assertTrue("a man", ((CompoundButton) main.findViewById(R.id.rdb_profile_male)).isChecked());
        // Each poll advances the main looper by 250 ms until the image view holds a drawable from
        // the served file.
        waitFor("the picture", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) main.findViewById(R.id.img_profile)).getDrawable() != null;
        });

        ((TextView) main.findViewById(R.id.edt_profile_city)).setText("Oslo ");
        // The trailing space in "Oslo " must be trimmed on save, and the untouched gender and
        // profession must be sent unchanged.
        ready();
        assertEquals(Arrays.asList("Oslo", "M", "Baker"), Arrays.asList(me.city, me.gender, me.profession));
        assertEquals("no upload of the unchanged photo", Arrays.asList(), uploads);
    }

    @Test
    public void aNewPhotoFromTheCameraOrTheGalleryIsCroppedAndUploadedOnReady() throws Exception {
        openInfo();
        // Both permissions are granted up front, so the menu items start their activities
        // directly.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent camera = photo(0);
        assertEquals(ActivityPhoto.class.getName(), camera.getComponent().getClassName());
        // Writes a real picture at the Uri the camera activity was asked to fill, before its
        // result is delivered.
        picture((Uri) camera.getParcelableExtra(ActivityPhoto.PUT_EXTRA_URI));
        result(camera, new Intent());
        Intent gallery = photo(1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answer points at a PNG written into the cache dir.
        result(gallery, new Intent().setData(picture(Uri.fromFile(new File(main.getCacheDir(), "picked.png")))));
        ready();
        waitFor("the upload", () -> !me.photoUrl.isEmpty());
        byte[] served = new byte[4];
        new URL(me.photoUrl).openStream().read(served);
        // Only the first four bytes are read to sniff the type; although every input was PNG, the
        // uploaded file must be JPEG.
        assertEquals("image/jpeg", ApiServer.contentType(served));
    }

    @Test
    public void theRulesPrivacyAndHelpLinksOpenTheirPagesAndLogoutSignsOut() {
        openInfo();
        main.findViewById(R.id.txt_web_rule).performClick();
        assertEquals("terms of use", next(main, ActivityPrivacyInfo.class).getSupportActionBar().getTitle());
        main.findViewById(R.id.txt_web_privacy).performClick();
        assertEquals("privacy policy", next(main, ActivityPrivacyInfo.class).getSupportActionBar().getTitle());
        main.findViewById(R.id.app_help).performClick();
        next(main, ActivityTutorial.class);
        main.findViewById(R.id.txt_logout).performClick();
        signedOut();
    }

    @Test
    public void elevenTapsOnTheNameFlipTheDevModeAndSignOut() {
        openInfo();
        // Exactly eleven clicks are made; the toast, the stored flag and the sign-out that follow
        // are all expected from this count.
        for (int i = 0; i < 11; i++)
            main.findViewById(R.id.secrete_god_mode_button).performClick();
        assertEquals("Developer mode is on", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSharedPreferences("DEV_MODE_STATUS", Context.MODE_PRIVATE).getBoolean("dev_mode_status", false));
        signedOut();
    }

    /**
     * Advances two seconds of looper time, then waits until an activity is started. That activity
     * must be sign-up, and the stored session id must be empty.
     */
    private void signedOut() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor("the first screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, ActivitySingUp.class);
        assertEquals("", ApiSharedPreferences.openKey(ApplicationMemster.getContext(), "sessionId"));
    }

    // ---------------------------------------------------------------- the hosts' part

    /** Taps the photo icon, then the menu's item (0 camera, 1 gallery); returns what it started. */
    private Intent photo(int item) {
        // The idle lets the photo menu fragment attach before it is looked up by its tag.
        main.findViewById(R.id.img_profile_photo).performClick();
        idle();
        ((ListView) main.getFragmentManager().findFragmentByTag("MenuListView").getView()
                .findViewById(R.id.lv_fragment_menu)).performItemClick(null, item, item);
        idle();
        // Consumes the started-for-result intent, so the next call sees only what comes after it.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The host's answer to the camera or gallery, then the cropper's (its output written). */
    private void result(Intent request, Intent data) throws Exception {
        // Delivers an OK result to the camera or gallery request; the screen must then start the
        // cropper.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The cropper's output Uri is filled with a picture before its OK result is returned, so
        // the app finds a real file there.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, picture(output)));
        idle();
    }

    /** A real small picture where the camera, the gallery or the cropper leaves it. */
    private static Uri picture(Uri uri) throws Exception {
        // Only the Uri's path is used. The parent directories are created because the camera,
        // gallery and crop targets may not exist yet.
        File file = new File(uri.getPath());
        file.getParentFile().mkdirs();
        // A 40 by 30 bitmap in one solid colour, written as PNG at quality 100.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return uri;
    }
}
