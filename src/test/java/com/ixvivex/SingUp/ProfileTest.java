/*
 * Exercises the profile screen of a newly logged-in user: typed names, a date set through the
 * calendar dialog, the gender radio, and a photo from the gallery or the camera that is then
 * cropped. It checks what the server stores afterwards. The private helpers play the other side of
 * each activity the screen starts for a result. They take its intent, write a real PNG where that
 * intent asks, and deliver the answer with receiveResult, so the screen's own result handling
 * runs. The order is fixed: gallery or camera first, then crop, and the upload is awaited before
 * the profile is read back.
 */
package com.ixvivex.SingUp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvivex.OtherActivity.ActivityPhoto;
import com.ixvivex.OtherActivity.ActivityPrivacyInfo;
import com.ixvivex.R;
import com.ixvivex.server.User;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up profile: fields, date picker, gender, photo through the host's camera or gallery and the cropper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends SignUpSteps {

    /**
     * A PHONE user with no profile lands on ActivityProfile after login; the storage and camera
     * permissions the photo steps use are granted before any test touches them.
     */
    private ActivityProfile profile() {
        ActivityProfile activity = logIn(askCode(startApp().get()), ActivityProfile.class);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return activity;
    }

    /** A real small picture, as a camera, a gallery or the cropper leaves it. */
    private static File picture(File file) throws IOException {
        // Parent directories are created first because the cache or cropper output path may not
        // exist yet; a 40 by 30 red bitmap saved as PNG gives the screen a file it can actually
        // decode.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Taps the photo icon, then the menu's item (0 camera, 1 gallery); returns what it started. */
    private static ShadowActivity.IntentForResult photoMenu(Activity activity, int item) {
        activity.findViewById(R.id.img_profile_photo).performClick();
        idle();
        // The photo icon opens a menu fragment tagged MenuListView; the idle before this line lets
        // that fragment transaction run, so its view exists when the item is clicked.
        View menu = activity.getFragmentManager().findFragmentByTag("MenuListView").getView();
        ((ListView) menu.findViewById(R.id.lv_fragment_menu)).performItemClick(null, item, item);
        idle();
        return started(activity);
    }

    /** What the activity started last for a result, as the host takes it. */
    private static ShadowActivity.IntentForResult started(Activity activity) {
        // An activity started for a result is queued both as a plain start and as a for-result
        // start; the plain entry is popped too, so later goesOn and next checks see only the
        // screen that follows.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays the cropper: writes its output picture and answers as CropImageActivity does. */
    private static void crop(Activity activity) throws IOException {
        ShadowActivity.IntentForResult crop = started(activity);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper is told where to write through EXTRA_OUTPUT; the picture must exist at that
        // path before the result arrives, because the screen reads it from there.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private Callable<Boolean> hasPhoto(final User user) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds once the server's record of the user has a non-empty photo URL, that is,
                // once an upload has been stored.
                return !user.photoUrl.isEmpty();
            }
        };
    }

    @Test
    public void theProfileAndAGalleryPhotoAreSavedAndReadyGoesToAddFriends() throws Exception {
        ActivityProfile activity = profile();
        type(activity, R.id.edt_profile_name, "Ann");
        type(activity, R.id.edt_profile_lastname, "Lee");
        activity.findViewById(R.id.edt_profile_birthday).performClick();
        idle();
        View calendar = activity.getFragmentManager().findFragmentByTag("CalendarDialog").getView();
        ((DatePicker) ((ViewGroup) calendar.findViewById(android.R.id.tabcontent)).getChildAt(0)).updateDate(1990, 4, 17);
        calendar.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("17.05.1990", ((TextView) activity.findViewById(R.id.edt_profile_birthday)).getText().toString());
        // The female radio is expected to reach the server as PERSONAL_GENDER "F".
        activity.findViewById(R.id.rdb_profile_female).performClick();

        ShadowActivity.IntentForResult gallery = photoMenu(activity, 1);
        // Menu item 1 starts a pick intent, which is answered with a file URI to a picture in the
        // cache directory, as a gallery would return it.
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = picture(new File(activity.getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the gallery result, the screen starts the cropper; answering it is what leads to
        // the upload.
        crop(activity);
        User user = server.userByPhone(PHONE);
        waitFor("the photo upload", hasPhoto(user));

        click(activity, "Next");
        // Next must start another activity, and that activity must be ActivityAddFriends.
        waitFor("the next screen", goesOn(activity));
        next(activity, ActivityAddFriends.class);
        // The profile is read back through the API as the user, and each typed or picked value
        // must match, including the picture source equal to the stored photo URL.
        JSONObject info = server.call("profile/info.get/", user).getJSONObject("result");
        assertEquals("Ann", info.getString("NAME"));
        assertEquals("Lee", info.getString("LAST_NAME"));
        assertEquals("17.05.1990", info.getString("PERSONAL_BIRTHDAY"));
        assertEquals("F", info.getString("PERSONAL_GENDER"));
        assertEquals(user.photoUrl, info.getJSONObject("PICTURE").getString("SRC"));
    }

    /** The camera, as ActivityPhoto hands it on: the photo written where asked, RESULT_OK. */
    private static void camera(Activity activity) throws IOException {
        ShadowActivity.IntentForResult camera = photoMenu(activity, 0);
        assertEquals(ActivityPhoto.class.getName(), camera.intent.getComponent().getClassName());
        // The camera is sent the target URI in PUT_EXTRA_URI, so the picture is written there and
        // RESULT_OK carries no data.
        picture(new File(((Uri) camera.intent.getParcelableExtra(ActivityPhoto.PUT_EXTRA_URI)).getPath()));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void aCameraPhotoCountsOnlyOnceCropped() throws Exception {
        ActivityProfile activity = profile();
        camera(activity);
        // The camera result starts the cropper, and cancelling it must leave the screen without a
        // photo. The gender click then still chooses the female drawable, which shows that no
        // photo was taken in.
        shadowOf(activity).receiveResult(started(activity).intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.rdb_profile_female).performClick();
        ImageView photo = (ImageView) activity.findViewById(R.id.img_sing_up_profile_photo);
        assertEquals("no photo yet: the gender picks the picture", R.drawable.img_female,
                shadowOf(photo.getDrawable()).getCreatedFromResId());
        // A second camera round, this time cropped, is what finally uploads a photo.
        camera(activity);
        crop(activity);
        waitFor("the photo upload", hasPhoto(server.userByPhone(PHONE)));
    }

    @Test
    public void theRulesAndPrivacyLinksOpenTheirPages() {
        ActivityProfile activity = profile();
        TextView line = (TextView) activity.findViewById(R.id.txt_web_rule);
        Spanned text = (Spanned) line.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The rules line must hold exactly two clickable spans, rules first and then privacy.
        assertEquals(2, links.length);
        int[] titles = {R.string.web_rules, R.string.web_privacy};
        for (int i = 0; i < 2; i++) {
            // Each span must cover exactly its page title, and clicking it opens
            // ActivityPrivacyInfo with that title in the action bar; next consumes each start, so
            // the second round sees the second page.
            assertEquals(activity.getString(titles[i]),
                    text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(line);
            ActivityPrivacyInfo page = next(activity, ActivityPrivacyInfo.class);
            assertEquals(activity.getString(titles[i]), page.getSupportActionBar().getTitle());
        }
    }
}
