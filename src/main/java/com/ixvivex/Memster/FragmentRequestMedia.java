/*
 * Lets a fragment capture, pick, crop and download photos and videos into folders under public
 * external storage, and hands the results back through getters and callbacks. Each start method
 * first checks runtime permissions; when a permission has to be requested instead,
 * onRequestPermissionsResult calls the same start method again once it is granted.
 * onActivityResult takes each returned picture through a crop step, then writes a JPEG copy and
 * records its file URI in mUriResult, and videos get a thumbnail saved the same way. mUriCamera is
 * the shared state that carries the current capture, crop or video path between these steps, and
 * getUriMediaFromActivityResult reads whatever the latest result left in it.
 */
package com.ixvivex.Memster;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.commonsware.cwac.cam2.VideoRecorderActivity;
import com.facebook.FacebookSdk;
import com.netcompss.loader.LoadJNI;
import com.soundcloud.android.crop.Crop;
import com.ixvivex.Capsule.ActivityGift;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.OtherActivity.ActivityPhoto;
import com.ixvivex.OtherActivity.ActivityRequestMedia;
import com.ixvivex.R;
import com.ixvivex.Slide.FragmentMemster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class FragmentRequestMedia extends FragmentMemster {

    /**
     * Shared between steps: set to the cache file a capture or crop writes to, or to a picked
     * video's file, and read later by onActivityResult and the background task.
     */
    private Uri mUriCamera;
    /**
     * Background tasks still running, created lazily on first use.
     */
    private List<AsyncTask> mListTask;
    /**
     * Listener held while a contacts permission request is pending, so the grant callback can
     * resume the read.
     */
    private ActivityRequestMedia.OnReadContactListener mOnRead;
    /**
     * Holds the file URI of the last saved result, which is empty after a cancelled or failed
     * result. During downloadMedia it holds the URL to retry once the storage permission is
     * granted.
     */
    private String mUriResult;
    /**
     * Set from the gift screen's result and null until one returns.
     */
    private GiftItem mGift;

    private final String EXP_IMAGE = ".jpg";
    private final String EXP_VIDEO = ".mp4";

    /**
     * Every folder sits under "Ixvivex/Media" in public external storage. Only the Cache
     * subfolder is wiped by clearCache.
     */
    private final String STORAGE_MEDIA = Environment.getExternalStoragePublicDirectory("") + "/Ixvivex/Media/";
    private final String STORAGE_CACHE = STORAGE_MEDIA + "Cache/";
    private final String STORAGE_PHOTO = STORAGE_MEDIA + "IxvivexPhoto/";
    private final String STORAGE_VIDEO = STORAGE_MEDIA + "IxvivexVideo/";
    private final String STORAGE_DOWNLOAD = STORAGE_MEDIA + "IxvivexDownload/";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public final int REQUEST_PHOTO = 100;
    public final int REQUEST_GALLERY = 101;
    public final int REQUEST_VIDEO = 102;
    public final int REQUEST_VIDEO_GALLERY = 103;
    public final int REQUEST_CROP_PHOTO = 104;
    public final int REQUEST_CROP_GALLERY = 105;
    public final int REQUEST_GIFT = 106;

    /**
     * One code per action, so the permission callback knows which action to resume.
     */
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO = 200;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE = 201;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO = 202;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO_GALLERY = 203;
    private final int PERMISSIONS_REQUEST_READ_CONTACT = 204;
    private final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD = 205;

    /**
     * Names files by the current time to the second: "TELE_", then the yyyyMMdd_HHmmss stamp, then
     * the extension. Two calls within the same second produce the same name.
     */
    private String getName(String exp) {
        return "TELE_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + exp;
    }

    /**
     * The capture screen receives the cache file URI to write to, and mUriCamera is set first so
     * the later result knows where the photo landed.
     */
    private Intent getPhotoIntent() {
        mUriCamera = Uri.fromFile(new FileMedia(STORAGE_CACHE, getName(EXP_IMAGE)));
        Intent intent = new Intent(getActivity(), ActivityPhoto.class);
        intent.putExtra("PUT_EXTRA_URI", mUriCamera);
        intent.putExtra("PUT_EXTRA_REQUEST", REQUEST_PHOTO);
        return intent;
    }

    private Intent getGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    /**
     * The recorder writes straight to a new cache file, which mUriCamera remembers for the
     * thumbnail step.
     */
    private Intent getVideoIntent() {
        mUriCamera = Uri.fromFile(new FileMedia(STORAGE_CACHE, getName(EXP_VIDEO)));
        return new VideoRecorderActivity.IntentBuilder(getActivity()).to(mUriCamera).durationLimit(5).build();
    }

    private Intent getVideoGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        return intent;
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. It stops at
     * the first child that fails and returns false, and it also returns false for a path that does
     * not exist.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String str : children) {
                boolean success = deleteDir(new File(dir, str));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Constructing one creates its parent folder as a side effect, so a FileOutputStream can be
     * opened on it right away; the file itself is not created.
     */
    private class FileMedia extends File {
        public FileMedia(String dir, String imageFilename) {
            super(dir, imageFilename);
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }
    }

    /**
     * Only the first grant result counts, since each request asks for a single permission. A
     * nonzero value is a string resource shown in a dialog on denial, while 0 means the denial is
     * silent.
     */
    private boolean checkGrant(int[] grantResults, int value) {
        boolean result = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }

        if (!result && (value != 0)) {
            new AlertDialog.Builder(getActivity()).setMessage(getString(value)).setPositiveButton("Ok", null).show();
        }
        return result;
    }

    /**
     * Returns true only when the permission is already held, which is always the case before
     * Android M. Otherwise it fires an asynchronous request and returns false, leaving the action
     * to be retried from onRequestPermissionsResult.
     */
    private boolean checkPermission(String permission, int request) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, request);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Decodes twice: first the bounds only, then the pixels downsampled by an integer factor
     * against a 720x1280 box, swapped to 1280x720 for landscape. Example: a 3000x4000 portrait
     * gives max(3000/720, 4000/1280) = max(4, 3) = 4, so about 750x1000 is decoded.
     */
    private Bitmap getBitmap(Uri uriFrom) throws IOException {
        int targetW = 720;
        int targetH = 1280;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        InputStream istr = getActivity().getContentResolver().openInputStream(uriFrom);
        BitmapFactory.decodeStream(istr, null, bmOptions);
        istr.close();

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        if (photoW > photoH) {
            targetW = 1280;
            targetH = 720;
        }

        // Because of integer division, a picture less than twice the box in each dimension keeps
        // factor 1; for example, 1500x1000 landscape gives max(1, 1) = 1.
        if ((photoW > targetW) || (photoH > targetH)) {
            int scaleFactor = Math.max(photoW / targetW, photoH / targetH);
            bmOptions.inSampleSize = scaleFactor;
        }
        bmOptions.inJustDecodeBounds = false;

        istr = getActivity().getContentResolver().openInputStream(uriFrom);
        Bitmap bmp = BitmapFactory.decodeStream(istr, null, bmOptions);
        istr.close();

        return bmp;
    }

    /**
     * Resolves a picked video's content URI to its file path by reading the media store's data
     * column from the first row.
     */
    private String getVideoPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * The crop output goes to a new cache file held in mUriCamera. Before cropping, the source
     * file is overwritten with an upright JPEG at full quality. If that fails, for example when
     * the URI path is not a readable file, the error is only logged and the crop starts from the
     * untouched source.
     */
    private void cropImage(Uri source, int request) {
        mUriCamera = Uri.fromFile(new FileMedia(STORAGE_CACHE, getName(EXP_IMAGE)));
        try {
            Bitmap bitmap = getBitmap(source);

            // rotate the image according to its EXIF orientation before cropping
            Matrix matrix = new Matrix();
            ExifInterface ei = new ExifInterface(source.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // EXIF values 3, 6 and 8 map to the rotations below; any other value leaves the matrix
            // as identity.
            switch (orientation) {
                case 3:
                    matrix.postRotate(180);
                    break;

                case 6:
                    matrix.postRotate(90);
                    break;

                case 8:
                    matrix.postRotate(270);
                    break;
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            File file = new File(source.getPath());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The crop result comes back to onActivityResult under the given request code.
        Crop.of(source, mUriCamera).start(getActivity(), request);
    }

    /**
     * Empty after a cancelled or failed result; otherwise the file URI of the saved picture or
     * thumbnail.
     */
    protected String getUriFromActivityResult() {
        return mUriResult;
    }

    public GiftItem getGift(){
        return mGift;
    }

    /**
     * The URL is saved first so a storage grant can call this again with it. The extension is
     * ".mp4" when the lowercased URL contains it, else ".jpg", and the system download manager
     * writes into the download folder and notifies on completion.
     */
    protected void downloadMedia(String media) {
        mUriResult = media;
        if (checkPermission(WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD)) {
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(media));
            File destinationFile = new File(STORAGE_DOWNLOAD, getName(media.toLowerCase().contains(EXP_VIDEO)?EXP_VIDEO:EXP_IMAGE));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(destinationFile));
            downloadManager.enqueue(request);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before anything else, so a cancelled or failed result reads as empty.
        mUriResult = "";
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = null;
                // Only the cropped camera photo goes to the photo folder; gallery crops and video
                // thumbnails stay in cache.
                String strFolder = STORAGE_CACHE;
                switch (requestCode) {
                    // Camera and gallery results return early: they start a crop and are finished
                    // when the crop result arrives.
                    case REQUEST_PHOTO:
                        cropImage(mUriCamera, REQUEST_CROP_PHOTO);
                        return;

                    case REQUEST_CROP_PHOTO:
                        strFolder = STORAGE_PHOTO;
                        bitmap = getBitmap(mUriCamera);
                        break;

                    case REQUEST_GALLERY:
                        cropImage(data.getData(), REQUEST_CROP_GALLERY);
                        return;

                    case REQUEST_CROP_GALLERY:
                        bitmap = getBitmap(mUriCamera);
                        break;

                    // Stores only the parcel; no file is written for a gift.
                    case REQUEST_GIFT:
                        mGift = data.getParcelableExtra("PUT_EXTRA_GIFT");
                        return;

                    case REQUEST_VIDEO:
                        bitmap = ThumbnailUtils.createVideoThumbnail(mUriCamera.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        break;

                    case REQUEST_VIDEO_GALLERY:
                        // Points mUriCamera at the picked file's path so the thumbnail and the
                        // later task act on it.
                        mUriCamera = Uri.fromFile(new File(getVideoPathFromUri(data.getData())));
                        bitmap = ThumbnailUtils.createVideoThumbnail(mUriCamera.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        break;

                    default:
                        return;
                }

                // The picture or thumbnail is saved as a quality-50 JPEG in the chosen folder, and
                // its URI becomes the result.
                FileMedia file = new FileMedia(strFolder, getName(EXP_IMAGE));
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                mUriResult = Uri.fromFile(file).toString();
                out.flush();
                out.close();

                // Only camera photos are announced to the media scanner, so they show up in
                // galleries.
                if (requestCode == REQUEST_CROP_PHOTO) {
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(file)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on a background thread over mUriCamera. On the main thread it asks the media scanner
     * to index the video file and then reports the file's path through the callback.
     */
    public void getUriMediaFromActivityResult(final ActivityRequestMedia.OnGetResultMedia result) {

        if (mListTask == null) {
            mListTask = new LinkedList<>();
        }

        // Tasks are kept so clearCache can cancel them. Each task removes itself when it finishes.
        mListTask.add(new AsyncTask<Void, Void, Boolean>() {
            private File mFile;

            @Override
            protected Boolean doInBackground(Void... params) {
                LoadJNI loadJni = new LoadJNI();
                try {
                    // A file already in the video folder is used as is. Otherwise a new name is
                    // picked in the video folder when the source is in cache, or in cache when it
                    // is not.
                    if (mUriCamera.getPath().contains(STORAGE_VIDEO)) {
                        Log.d("myLog", "finish crop video");
                        mFile = new File(mUriCamera.getPath());
                    } else {
                        mFile = new FileMedia(mUriCamera.getPath().contains(STORAGE_CACHE)?STORAGE_VIDEO:STORAGE_CACHE, getName(EXP_VIDEO));
                        String workFolder = FacebookSdk.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
                        String[] commands = {"ffmpeg", "-i", mUriCamera.getPath(), "-t", "00:00:30.000", "-vf", "scale=640:-1", "-c:a", "copy", mFile.getAbsolutePath()};
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean finish) {
                // The task removes itself from the list before calling back. A task cancelled by
                // clearCache gets onCancelled instead, so this step and the callback are skipped.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(mFile)));
                mListTask.remove(this);
                if (result != null) {
                    result.onResult(mFile.getAbsolutePath());
                }
            }
        }.execute());
    }

    /**
     * Each grant re-enters the action that asked for it. A denial shows the storage message,
     * except for contacts, where the denial is silent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
                if (checkGrant(grantResults, 0)) {
                    startReadContacts(mOnRead);
                    // Cleared because the listener is only needed while the request is pending.
                    mOnRead = null;
                }
                break;

            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_DOWNLOAD:
                if (checkGrant(grantResults, R.string.permission_external_storage)) {
                    downloadMedia(mUriResult);
                }
                break;
        }
    }

    /**
     * Removes the whole cache folder, then cancels the tracked tasks with interruption.
     */
    public void clearCache() {
        deleteDir(new File(STORAGE_CACHE));
        if (mListTask != null) {
            for (AsyncTask task : mListTask) {
                task.cancel(true);
            }
        }
    }

    /**
     * Storage is requested before camera, and both share one code. After the storage grant this
     * method runs again and then asks for the camera.
     */
    public void startActivityPhoto() {
        if (checkPermission(WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO)
                && checkPermission(CAMERA, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_PHOTO)) {
            startActivityForResult(getPhotoIntent(), REQUEST_PHOTO);
        }
    }

    public void startActivityGallery() {
        if (checkPermission(WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_IMAGE)) {
            startActivityForResult(getGalleryIntent(), REQUEST_GALLERY);
        }
    }

    public void startActivityVideo() {
        if (checkPermission(WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO)
                && checkPermission(CAMERA, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO)) {
            startActivityForResult(getVideoIntent(), REQUEST_VIDEO);
        }
    }

    public void startActivityVideoGallery() {
        // Uses the same two-step chain as video capture, with the camera permission included.
        if (checkPermission(WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO_GALLERY)
                && checkPermission(CAMERA, PERMISSIONS_REQUEST_EXTERNAL_STORAGE_VIDEO_GALLERY)) {
            startActivityForResult(getVideoGalleryIntent(), REQUEST_VIDEO_GALLERY);
        }
    }

    /**
     * No permission is needed, and the result only sets the gift.
     */
    public void startActivityGift(){
        startActivityForResult(new Intent(getActivity(), ActivityGift.class), REQUEST_GIFT);
    }

    /**
     * The listener is kept so the permission callback can run it; when the permission is already
     * held it runs at once.
     */
    public void startReadContacts(@NonNull ActivityRequestMedia.OnReadContactListener onReadContactListener) {
        mOnRead = onReadContactListener;
        if (checkPermission(READ_CONTACTS, PERMISSIONS_REQUEST_READ_CONTACT)) {
            mOnRead.onRead();
        }
    }

    /**
     * Callback that receives the path of a finished media file.
     */
    public interface OnGetResultMedia {
        void onResult(String path);
    }

    public interface OnReadContactListener {
        void onRead();
    }
}
