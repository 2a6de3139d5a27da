/*
 * Provides a base activity that starts camera, gallery, video-gallery, gift and contact flows and
 * turns what comes back into files under a folder on public external storage. Each start method
 * first calls checkPermission; if a permission is missing, the request code comes back in
 * onRequestPermissionsResult, which replays the same start method. Camera and gallery picks go
 * through cropImage, which rotates the source by EXIF and launches Crop into a fresh cache file.
 * The crop result is re-encoded as a JPEG and its URI kept for getUriFromActivityResult. Video
 * results keep the video in mUriCamera for getUriMediaFromActivityResult to encode with FFmpeg, so
 * a result must be read before the next request overwrites that shared field.
 */
package com.ixvivex.OtherActivity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.soundcloud.android.crop.Crop;
import com.ixvivex.Capsule.ActivityGift;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Класс для запроса и получения фото/видео, старт загрузки фото
 */
public class ActivityRequestMedia extends BaseActivity implements Parcelable {

    // расширение фото
    private final String EXP_IMAGE = ".jpg";
    // расширение видео
    private final String EXP_VIDEO = ".mp4";
    // путь к медиа
    private final String STORAGE_MEDIA = Environment.getExternalStoragePublicDirectory("") + "/Ixvivex/Media/";
    // путь к кэшу
    private final String STORAGE_CACHE = STORAGE_MEDIA + "Cache/";
    // путь к фото
    private final String STORAGE_PHOTO = STORAGE_MEDIA + "IxvivexPhoto/";
    // путь к видео
    private final String STORAGE_VIDEO = STORAGE_MEDIA + "IxvivexVideo/";

    // путь к загруженным медиа
    private final String STORAGE_DOWNLOAD = STORAGE_MEDIA + "IxvivexDownload/";

    /**
     * The codes work out to 100, 101, 103 to 110, and 6969 for video. They are constant
     * expressions, which lets onActivityResult use them as case labels, so they must stay constant
     * and distinct.
     */
    public final int REQUEST_PHOTO = 100;
    public final int REQUEST_GALLERY = REQUEST_PHOTO + 1;
    public final int REQUEST_VIDEO = 6969;
    public final int REQUEST_VIDEO_GALLERY = REQUEST_PHOTO + 3;
    public final int REQUEST_CROP_PHOTO = REQUEST_PHOTO + 4;
    public final int REQUEST_CROP_GALLERY = REQUEST_PHOTO + 5;
    public final int REQUEST_GIFT = REQUEST_PHOTO + 6;
    public final int REQUEST_HINT_PHOTO = REQUEST_PHOTO + 7;
    public final int REQUEST_HINT_CROP_PHOTO = REQUEST_PHOTO + 8;
    public final int REQUEST_HINT_GALLERY = REQUEST_PHOTO + 9;
    public final int REQUEST_HINT_CROP_GALLERY = REQUEST_PHOTO + 10;

    /**
     * Permission request codes run from 200 to 207. They come back in onRequestPermissionsResult,
     * apart from activity results.
     */
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO = REQUEST_PHOTO + 100;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE = REQUEST_PHOTO + 101;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO = REQUEST_PHOTO + 102;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO_GALLERY = REQUEST_PHOTO + 103;
    /**
     * Contacts use the same scheme, but a denial here shows no dialog, because checkGrant is
     * called with message 0.
     */
    private final int PERMISSIONS_REQUEST_READ_CONTACT = REQUEST_PHOTO + 104;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD = REQUEST_PHOTO + 105;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO_HINT = REQUEST_PHOTO + 106;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE_HINT = REQUEST_PHOTO + 107;

    /**
     * Holds the file URI handed between steps: the camera target, then the crop output, or the
     * chosen video. Each new request overwrites it.
     */
    private Uri mUriCamera;
    /**
     * Holds the string URI of the last saved JPEG and is reset to "" on every activity result.
     * downloadMedia also parks its URL here while a permission request is pending.
     */
    private String mUriResult;
    /**
     * Holds encode tasks that are in flight. The list is created lazily on the first call to
     * getUriMediaFromActivityResult.
     */
    private List<AsyncTask> mListTask;

    /**
     * Keeps the listener across a pending contacts permission request so the grant can replay it.
     */
    private OnReadContactListener mOnRead;

    /**
     * Stays null until the gift picker returns a result.
     */
    private GiftItem mGift;

    /**
     * Creates the parent directory chain when it is constructed, so a FileOutputStream on it can
     * open. The file itself is not created here.
     */
    private class FileMedia extends File {

        public FileMedia(String dirPath, String name) {
            super(dirPath, name);

            File file = new File(dirPath);

            if (!file.exists()) {

                file.mkdirs();
            }
        }
    }

    /**
     * The timestamp has one-second resolution. Two names made with the same extension in the same
     * second are equal, so the later write replaces the earlier file.
     */
    private String getName(String exp) {
        return "TELE_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + exp;
    }

    private Intent getPhotoIntent() {

        // The camera activity is expected to write to this empty cache path. The path is kept in
        // mUriCamera because onActivityResult reads the photo from there, not from the returned
        // intent.
        mUriCamera = Uri.fromFile(new FileMedia(STORAGE_CACHE, getName(EXP_IMAGE)));

        Intent intentPhoto = new Intent(this, ActivityPhoto.class);
        intentPhoto.putExtra("PUT_EXTRA_URI", mUriCamera);
        intentPhoto.putExtra("PUT_EXTRA_REQUEST", REQUEST_PHOTO);

        return intentPhoto;
    }

    private void getVideoIntent() {
    }

    private Intent getGalleryIntent() {

        Intent intentGallery = new Intent(Intent.ACTION_PICK);
        intentGallery.setType("image/*");
        return intentGallery;
    }

    private Intent getVideoGalleryIntent() {
        Intent intentGallery = new Intent(Intent.ACTION_PICK);
        intentGallery.setType("video/*");
        return intentGallery;
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * rest. A plain file goes straight to delete(), and a missing path returns false.
     */
    private boolean deleteDir(File dir) {

        boolean bRes = true;

        if (dir.isDirectory() && dir.list() != null) {

            String[] children = dir.list();

            for (String child : children) {

                if (!(bRes = deleteDir(new File(dir, child)))) {
                    break;
                }
            }
        }

        return bRes && dir.delete();
    }

    /**
     * Only the first entry is checked, since every request here asks for one permission. An empty
     * array counts as denied.
     */
    private boolean checkGrant(int[] grantResults, int alertDialogMessage) {

        boolean bRes = false;

        // при прерванном запросе массив результатов пуст
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            bRes = true;
        }

        if (!bRes && alertDialogMessage != 0) {

            new AlertDialog.Builder(this).setMessage(getString(alertDialogMessage)).
                    setPositiveButton("Ok", null).show();
        }

        return bRes;
    }

    /**
     * Below API 23, permissions are granted at install, so this returns true. On newer versions a
     * missing permission fires an async request and returns false, and the caller must stop and
     * wait for onRequestPermissionsResult.
     */
    private boolean checkPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{permission}, requestCode);
                return false;
            }
        }

        return true;
    }

    /**
     * Decodes in two passes: the first reads bounds only, and the second decodes with a sample
     * size. For example, a 3000x4000 portrait photo against 720x1280 gives max(3000/720,
     * 4000/1280) = max(4, 3) = 4, so it decodes at about 750x1000.
     */
    private Bitmap getBitmap(Uri uri) throws IOException {
        int targetWidth = 720;
        int targetHeight = 1280;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        // Landscape sources swap the target box, so a wide photo is measured against 1280x720.
        if (photoWidth > photoHeight) {
            targetWidth = 1280;
            targetHeight = 720;
        }
        // Images already inside the box keep the default sample size of 1.
        if (photoWidth > targetWidth || photoHeight > targetHeight) {
            options.inSampleSize = Math.max(photoWidth / targetWidth, photoHeight / targetHeight);
        }
        options.inJustDecodeBounds = false;
        // The stream is reopened because the bounds pass consumed the first one.
        stream = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        return bitmap;
    }

    private String getVideoPathFromUri(Uri uri) {
        // The images DATA constant names the same "_data" column that video rows carry. If the
        // cursor is null or empty, this throws, and the REQUEST_VIDEO_GALLERY branch catches it.
        String[] elementList = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, elementList, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    private void cropImage(Uri uri, int request) {
        // The crop target is allocated first, so mUriCamera is replaced even if the rotation below
        // fails.
        mUriCamera = Uri.fromFile(new FileMedia(STORAGE_CACHE, getName(EXP_IMAGE)));
        try {
            Bitmap bitmap = getBitmap(uri);
            Matrix matrix = new Matrix();
            // EXIF is read from the URI's path as a plain file path.
            ExifInterface ei = new ExifInterface(uri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Other orientation values, such as flips or transposes, leave the matrix as the
            // identity.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is overwritten at quality 100. The compressed output carries no EXIF
            // orientation, so the cropper does not rotate the image a second time.
            File file = new File(uri.getPath());
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Crop reads from the source and writes to mUriCamera. Its result returns under the given
        // request code, and the crop cases in onActivityResult read from mUriCamera.
        Crop.of(uri, mUriCamera).start(this, request);
    }

    protected String getUriFromActivityResult() {
        // Returns "" after a cancelled or unhandled result, and null before the first result.
        return mUriResult;
    }

    public GiftItem getGift() {
        return mGift;
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    protected void downloadMedia(String url) {

        mUriResult = url;
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD)) {

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // Uses ".mp4" if the lowercased URL contains it anywhere, otherwise ".jpg". For
            // example, "…/clip.MP4?x=1" becomes a .mp4 file.
            File destinationFile = new File(STORAGE_DOWNLOAD, getName(url.toLowerCase().contains(EXP_VIDEO) ? EXP_VIDEO : EXP_IMAGE));

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(destinationFile));

            downloadManager.enqueue(request);
            // The toast shows as soon as the download is enqueued, not when it finishes.
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so a stale path is never reported for a cancelled or failed result.
        mUriResult = "";
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            Bitmap bitmap;
            String path;
            switch (requestCode) {
                // Raw camera and gallery picks are only forwarded to cropImage. Saving happens
                // when the crop returns under its own code.
                case REQUEST_PHOTO:
                    cropImage(mUriCamera, REQUEST_CROP_PHOTO);
                    return;
                // Each crop case loads the cropped image from mUriCamera. Camera crops are saved
                // to the photo folder and gallery crops to the cache.
                case REQUEST_CROP_PHOTO:
                    path = STORAGE_PHOTO;
                    bitmap = getBitmap(mUriCamera);
                    break;
                case REQUEST_GALLERY:
                    cropImage(data.getData(), REQUEST_CROP_GALLERY);
                    return;
                case REQUEST_HINT_GALLERY:
                    cropImage(data.getData(), REQUEST_HINT_CROP_GALLERY);
                    path = STORAGE_PHOTO;
                    bitmap = getBitmap(mUriCamera);
                    break;
                case REQUEST_CROP_GALLERY:
                    path = STORAGE_CACHE;
                    bitmap = getBitmap(mUriCamera);
                    break;
                case REQUEST_HINT_PHOTO:
                    cropImage(mUriCamera, REQUEST_HINT_CROP_PHOTO);
                    return;
                case REQUEST_HINT_CROP_PHOTO:
                    path = STORAGE_PHOTO;
                    bitmap = getBitmap(mUriCamera);
                    break;
                case REQUEST_HINT_CROP_GALLERY:
                    path = STORAGE_CACHE;
                    bitmap = getBitmap(mUriCamera);
                    break;
                case REQUEST_GIFT:
                    mGift = data.getParcelableExtra("PUT_EXTRA_GIFT");
                    return;
                case REQUEST_VIDEO:
                    // Keeps the video URI for getUriMediaFromActivityResult and saves a frame as
                    // the thumbnail. getFrameAtTime with no argument picks a representative frame.
                    mUriCamera = data.getData();
                    path = STORAGE_CACHE;
                    Log.e("myTag", data.getDataString());
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(data.getData().getPath());
                    bitmap = mmr.getFrameAtTime();
                    mmr.release();
                    break;
                case REQUEST_VIDEO_GALLERY:
                    path = STORAGE_CACHE;
                    Uri selectVideo = data.getData();
                    try {
                        // The media row is resolved to a real file path so FFmpeg and
                        // ThumbnailUtils can open it.
                        mUriCamera = Uri.fromFile(new File(getVideoPathFromUri(selectVideo)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No path, so no result: mUriCamera still names an earlier file.
                        return;
                    }
                    bitmap = ThumbnailUtils.createVideoThumbnail(mUriCamera.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    break;
                default:
                    return;
            }
            // Every branch that breaks instead of returning arrives here: the bitmap is saved as a
            // new timestamped JPEG at quality 50 in the chosen folder.
            FileMedia file = new FileMedia(path, getName(EXP_IMAGE));
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            mUriResult = Uri.fromFile(file).toString();
            fileOutputStream.flush();
            fileOutputStream.close();
            // Only camera crops are announced to the media scanner, so they appear in galleries.
            // Cache files are not announced.
            if (requestCode == REQUEST_CROP_PHOTO) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the file at mUriCamera with FFmpeg. Each task is kept in mListTask so clearCache can
     * cancel it. The callback runs once: from onPostExecute when no encode is needed, or from
     * onFinish after FFmpeg ends.
     */
    public void getUriMediaFromActivityResult(final OnGetResultMedia onResult) {

        if (mListTask == null) {

            mListTask = new LinkedList<>();
        }

        mListTask.add(new AsyncTask<Void, Void, Boolean>() {

            private File mFile;

            @Override
            protected Boolean doInBackground(Void... params) {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    // If mUriCamera is already in the video folder, it needs no encode. Returning
                    // false makes onPostExecute deliver it directly.
                    if (mUriCamera.getPath().contains(STORAGE_VIDEO)) {

                        Log.d("myLog", "finish crop video");

                        mFile = new File(mUriCamera.getPath());

                        return false;

                    } else {

                        // Output goes to the video folder when the source is in the cache, and to
                        // the cache otherwise.
                        mFile = new FileMedia(mUriCamera.getPath().contains(STORAGE_CACHE) ?
                                STORAGE_VIDEO : STORAGE_CACHE, getName(EXP_VIDEO));

                        // Encodes at most the first 15 seconds to H.264 at 704 kbit/s and
                        // overwrites the output with -y. Each space-separated token becomes one
                        // argument, so neither path may contain a space.
                        String[] command =
                                ("-re -y -i " + mUriCamera.getPath() +
                                        " -t 00:00:15.000 -c:v libx264 -c:a aac -b:v 704k -threads 16" +
                                        " -thread_type frame -strict experimental" +
                                        " -preset ultrafast -hls_time 10" +
                                        " -hls_list_size 6 -hls_wrap 60 -start_number 1" +
                                        " -c:a copy " +
                                        mFile.getAbsolutePath()).split(" ");

                        FFmpeg ffmpeg = FFmpeg.getInstance(ActivityRequestMedia.this);

                        // The true returned below leaves onPostExecute idle, so this handler's
                        // onFinish alone delivers the encoded file.
                        ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(String message) {
                            }

                            @Override
                            public void onFailure(String message) {
                            }

                            @Override
                            public void onSuccess(String message) {
                            }

                            @Override
                            public void onFinish() {

                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(mFile)));
                                mListTask.remove(this);
                                if (onResult != null) {

                                    onResult.onResult(mFile.getAbsolutePath());
                                }
                            }
                        });
                    }
                } catch (FFmpegCommandAlreadyRunningException e) {

                    Log.i("myFFMpeg", "doInBackground: Exception + Device is not supported");
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // False marks the no-encode case chosen in doInBackground.
                if (!aBoolean) {

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(mFile)));
                    mListTask.remove(this);
                    if (onResult != null) {

                        onResult.onResult(mFile.getAbsolutePath());
                    }
                }
            }

        }.execute());
    }

    public interface OnGetResultMedia {

        /**
         * Receives an absolute file path.
         */
        void onResult(String uri);
    }

    /**
     * Each grant replays the action under that code. The hint variants have codes of their own,
     * so a grant resumes the hint variant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    startActivityPhoto();
                }

                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    startActivityGallery();
                }

                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO_HINT:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    startActivityPhotoHint();
                }

                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE_HINT:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    startActivityGalleryHint();
                }

                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    startActivityVideo();
                }

                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO_GALLERY:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    startActivityVideoGallery();
                }

                break;

            case PERMISSIONS_REQUEST_READ_CONTACT:

                // After a grant, the stored listener is replayed and dropped. After a denial it
                // stays set until the next startReadContacts.
                if (checkGrant(grantResults, 0)) {

                    startReadContacts(mOnRead);

                    mOnRead = null;
                }

                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD:

                if (checkGrant(grantResults, R.string.permission_external_storage)) {

                    // Replays the download with the URL that downloadMedia parked in mUriResult.
                    downloadMedia(mUriResult);
                }

                break;
        }
    }

    /**
     * Removes the whole cache folder first, then cancels every tracked task with interruption. The
     * tasks stay in the list.
     */
    public void clearCache() {

        deleteDir(new File(STORAGE_CACHE));

        if (mListTask != null) {

            for (AsyncTask task : mListTask) {

                task.cancel(true);
            }
        }
    }

    public void startActivityPhoto() {

        // Both checks share one request code. A storage grant replays this method, which then asks
        // for the camera, and a camera grant replays it again to launch.
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO)) {

            if (checkPermission(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO)) {

                startActivityForResult(getPhotoIntent(), REQUEST_PHOTO);
            }
        }
    }

    public void startActivityPhotoHint() {

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO_HINT)) {

            if (checkPermission(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO_HINT)) {

                startActivityForResult(getPhotoIntent(), REQUEST_HINT_PHOTO);
            }
        }
    }

    /**
     * The gallery pick needs only storage access, since the crop writes into the cache folder.
     */
    public void startActivityGallery() {

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE)) {

            startActivityForResult(getGalleryIntent(), REQUEST_GALLERY);
        }
    }

    public void startActivityGalleryHint() {

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE_HINT)) {

            startActivityForResult(getGalleryIntent(), REQUEST_HINT_GALLERY);
        }
    }

    public void startActivityVideo() {

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO)) {

            getVideoIntent();
        }
    }

    public void startActivityVideoGallery() {

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO_GALLERY)) {

            startActivityForResult(getVideoGalleryIntent(), REQUEST_VIDEO_GALLERY);
        }

    }

    public void startActivityGift() {

        // Needs no permission. The chosen gift arrives under REQUEST_GIFT and is read with
        // getGift.
        startActivityForResult(new Intent(this, ActivityGift.class), REQUEST_GIFT);

    }

    public void startReadContacts(@NonNull OnReadContactListener onRead) {

        // Stored before the check so a later grant can replay it. When permission is already held,
        // onRead runs at once and the field is not cleared.
        mOnRead = onRead;

        if (checkPermission(Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACT)) {

            mOnRead.onRead();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public interface OnReadContactListener {

        void onRead();

    }
}
