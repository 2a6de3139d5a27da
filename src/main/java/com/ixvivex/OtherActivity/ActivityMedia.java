/*
 * Full-screen pager over a list of images and videos passed in the intent, opened at a given
 * index. ImageAdapter builds each page. Images are fetched with Picasso on a background thread and
 * handed to a SubsamplingScaleImageView through ImageHandler. Videos play in a VideoView that
 * PrepareVideo starts once it is prepared. A bottom menu offers saving the current item and, when
 * a post id was passed, opening that post; both act on the page the pager shows at the time of the
 * click.
 */
package com.ixvivex.OtherActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.Dialog.DialogMenuListView;
import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

import java.util.List;

public class ActivityMedia extends ActivityRequestMedia implements View.OnClickListener {
    /**
     * Extras: the item list, which is required; the starting page; and an optional post id that
     * enables the post entry in the menu.
     */
    public static final String PUT_EXTRA_ARRAY = "PUT_EXTRA_ARRAY";
    public static final String PUT_EXTRA_INDEX = "PUT_EXTRA_INDEX";
    public static final String PUT_EXTRA_POST_ID = "PUT_EXTRA_POST_ID";
    public static final String PUT_EXTRA_SHOW_MENU = "PUT_EXTRA_SHOW_MENU";

    private ViewPager mPager;
    private List<ImageItem> mListItem;
    private ImageAdapter mAdapter;
    private DialogMenuListView mLvMenu;
    private Toolbar mToolbar;
    private ImageView bottomMenu;

    private String mPostId;
    private ProgressBar mProgress;

    /**
     * Clears the dialog's items first, so entries from a previous opening don't pile up.
     */
    private void showListMenu(final ImageItem media) {
        mLvMenu.clear();
        // Gift items get no save entry. Saving passes the video URL for video items and the image
        // URL for every other type to downloadMedia.
        if (!(media instanceof GiftItem)){
            mLvMenu.addItem(
                    new ImageItem(R.drawable.ic_menu_save, getString(R.string.menu_save), new ImageItem.OnItemClickListener() {
                        @Override
                        public void onItemClick(ImageItem item) {
                            downloadMedia(media.getType() == ImageItem.ItemType.VIDEO ? media.getMediaUrl() : media.getImageUrl());
                        }
                    })
            );
        }
        // Offered only when a post id was passed in. It loads that post into a FeedItem and opens
        // its content screen. An error answer is shown as a toast; a parse failure is only printed.
        if (mPostId != null) {
            mLvMenu.addItem(
                    new ImageItem(R.drawable.ic_menu_capsule, getString(R.string.menu_to_capsule), new ImageItem.OnItemClickListener() {
                        @Override
                        public void onItemClick(ImageItem item) {
                            ApiClient client = ApiClient.getInstance();
                            client.apiSend(client.getUrlWithUserSession(ActivityMedia.this, "post.get/"), new ApiClient.MapJSON().putMapJSON("POST_ID", mPostId), new ApiResult.ApiResultListener() {
                                @Override
                                public void onResult(ApiResult result) {
                                    if (!result.showErrorToast(ActivityMedia.this)) {
                                        try {
                                            FeedItem item = new FeedItem();
                                            ApiLoader.loadPost(ActivityMedia.this, item, result, result.getJSONResult().getJSONObject("POST"));
                                            startActivity(ServiceMethods.getIntentFeedContent(ActivityMedia.this, item));
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    })
            );
        }

        // The cancel entry has no listener.
        mLvMenu.addItem(new ImageItem(R.drawable.ic_close, getString(R.string.menu_cancel)));
        mLvMenu.show(this.getFragmentManager());
    }


    /**
     * Every options item, including the home arrow, is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        bottomMenu = (ImageView) findViewById(R.id.bottom_menu);
        mLvMenu = new DialogMenuListView();
        mProgress = (ProgressBar) findViewById(R.id.pb_media);
        mPager = (ViewPager) findViewById(R.id.pager_media);

        // The index defaults to 0, and mPostId stays null when no post id was passed.
        int index = getIntent().getIntExtra(PUT_EXTRA_INDEX, 0);
        mPostId = getIntent().getStringExtra(PUT_EXTRA_POST_ID);
        // mListItem must be set before the adapter is built, since ImageAdapter's constructor
        // sizes mBitmaps from it.
        mListItem = getIntent().getParcelableArrayListExtra(PUT_EXTRA_ARRAY);
        mAdapter = new ImageAdapter(LayoutInflater.from(this));
        mPager.setAdapter(mAdapter);
        // Called after setAdapter so the pager already has pages to jump to.
        mPager.setCurrentItem(index);
        mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.feed_media_divide));

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        mToolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The back arrow is loaded as a vector through the support library and wrapped with
        // DrawableCompat before it becomes the navigation icon.
        Drawable up = VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_black_24dp, getTheme());
        Drawable wrapped = DrawableCompat.wrap(up);
        mToolbar.setNavigationIcon(wrapped);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.navigateUpOrBack(ActivityMedia.this, null);
            }
        });

        bottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the page shown at the moment of the click.
                showListMenu(mListItem.get(mPager.getCurrentItem()));
            }
        });
    }

    public void onClickClose(View view) {
        onBackPressed();
    }

    public void onClickMenu(View view) {
        showListMenu(mListItem.get(mPager.getCurrentItem()));
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; only the bottom menu id is handled, and other ids do nothing.
        switch (view.getId()) {
            case R.id.bottom_menu:
                onClickMenu(view);
                break;
        }
    }

    /**
     * Built in instantiateItem on the main thread, so the no-argument Handler binds to the main
     * looper. handleMessage therefore runs there and may touch the view; the message's obj must be
     * a Bitmap.
     */
    private static class ImageHandler extends Handler{
        private SubsamplingScaleImageView mImage;
        public ImageHandler(SubsamplingScaleImageView image){
            mImage = image;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mImage.setImage(ImageSource.bitmap((Bitmap) msg.obj));
        }
    }

    /**
     * Starts the VideoView the adapter last created, hides the spinner that instantiateItem showed
     * and shows the controls.
     */
    private class PrepareVideo implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mAdapter.mVideo.start();
            mProgress.setVisibility(View.GONE);
            mAdapter.mCtrl.show();
        }
    }

    /**
     * A shown MediaController receives key events, so the back key is caught here and closes the
     * whole screen; the event is still passed to the base class.
     */
    private class VideoController extends MediaController {
        public VideoController(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                ActivityMedia.this.finish();
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Each page's inflated view is also its key object.
     */
    private class ImageAdapter extends PagerAdapter {
        private LayoutInflater mLayoutInflater;
        /**
         * mCtrl and mVideo are overwritten by each video page the pager instantiates, so they
         * point at the most recent one.
         */
        private VideoController mCtrl;
        private VideoView mVideo;
        private Bitmap[] mBitmaps;

        public ImageAdapter(LayoutInflater inflate) {
            mLayoutInflater = inflate;
            // One slot per item, filled by the image loader threads.
            mBitmaps = new Bitmap[mListItem.size()];
        }

        @Override
        public int getCount() {
            return mListItem.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final ImageItem item = mListItem.get(position);
            View view;
            if (item.getType() == ImageItem.ItemType.IMAGE) {
                view = mLayoutInflater.inflate(R.layout.item_media_image, container, false);
                final RequestCreator request = Picasso.with(ActivityMedia.this).load(mListItem.get(position).getImageUrl());
                final ImageHandler handler = new ImageHandler((SubsamplingScaleImageView) view.findViewById(R.id.img_galery));

                // Load the bitmap off the main thread and hand it to the view through the handler
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Message mes = new Message();
                            mes.obj = request.get();
                            handler.sendMessage(mes);

                            // The bitmap is also kept in mBitmaps at its position. A failed load
                            // only prints the trace, leaving the view without an image and the
                            // slot null.
                            mBitmaps[position] = request.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else {
                view = mLayoutInflater.inflate(R.layout.item_media_video, container, false);
                mVideo = (VideoView) view.findViewById(R.id.video_media);
                mCtrl = new VideoController(ActivityMedia.this);
                // The spinner stays visible until PrepareVideo runs.
                mProgress.setVisibility(View.VISIBLE);

                mCtrl.setAnchorView(mVideo);
                mVideo.setMediaController(mCtrl);
                Log.e("myTag", item.getMediaUrl());
                mVideo.setVideoPath(item.getMediaUrl());
                // Playback doesn't start here; PrepareVideo starts it once the player is ready.
                mVideo.setOnPreparedListener(new PrepareVideo());

            }
            // The view is added to the container and returned as the key that isViewFromObject
            // compares against.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView from instantiateItem.
            container.removeView((View) object);
        }
    }

}
