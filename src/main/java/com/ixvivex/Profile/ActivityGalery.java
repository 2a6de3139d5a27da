/*
 * Shows a three-column grid of one user's gallery, switching between image, video and gift pages
 * with a radio group. Each switch runs loadGallery or loadGift, which empty the shared mListMedia,
 * reset the RecyclerLoader and install a new next-page listener that posts to the matching
 * endpoint with PAGE and REL_USER_ID. Replies are turned into ImageItem or GiftItem objects
 * through loadItem and appended to the list. A reply is ignored when the checked tab no longer
 * matches the one that sent it. The swipe layout has gestures turned off and is used only as a
 * loading spinner.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ApiLoader.RecyclerLoader;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.R;
import com.ixvivex.Slide.ActivitySlide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityGalery extends ActivitySlide {
    /**
     * Intent extra key for the gallery owner's id, sent as REL_USER_ID with every request.
     */
    public static final String PUT_EXTRA_USER_ID = "PUT_EXTRA_USER_ID";

    private Toolbar mToolbar;
    private RadioGroup mRdgMedia;


    /**
     * One list behind mAdapterMedia for all three tabs; each tab switch clears it before paging
     * starts again.
     */
    private List<ImageItem> mListMedia;
    private RecyclerLoader mRvMedia;
    private SwipeRefreshMemster mSwGallery;

    private ImageItemRecyclerAdapter mAdapterMedia;

    private String mUserID;
    private ApiClient mApiClient;

    @Override
    protected int getTitleLayout() {
        return R.layout.fragment_slide_title_galery;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_slide_content_recycler;
    }

    @Override
    protected int getColorId() {
        return R.color.gray_light;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.profile_galery));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.navigateUpOrBack(getChildActivity(), null);
            }
        });

        mUserID = getIntent().getStringExtra(PUT_EXTRA_USER_ID);

        mRvMedia = (RecyclerLoader) findViewById(R.id.rv_slide_content);
        mSwGallery = (SwipeRefreshMemster) findViewById(R.id.sw_slide_content);
        mRdgMedia = (RadioGroup) findViewById(R.id.rdg_galery);

        // Swiping is turned off, but setRefreshing is still used below to show a spinner while the
        // first page loads. The top padding (250) and the spinner offset (300) are raw pixels,
        // unlike pad.
        mSwGallery.setEnabled(false);
        mSwGallery.setProgressViewOffset(false, 0, 300);
        int pad = getResources().getDimensionPixelSize(R.dimen.slide_padding_gallery);
        mRvMedia.setPadding(pad, 250, 0, 0);
        mRvMedia.addItemDecoration(new DecoratorSpace(new Rect(0, 0, pad, pad)));

        mListMedia = new ArrayList<>();
        mAdapterMedia = new ImageItemRecyclerAdapter(this, R.layout.item_galery, mListMedia);
        mAdapterMedia.getAdapter().setFitAndCrop(true);
        mAdapterMedia.getAdapter().setImgViewId(R.id.img_galery);
        mAdapterMedia.getAdapter().setImgBtnId(R.id.img_galery_play);
        mAdapterMedia.getAdapter().setPrgBarId(R.id.prg_bar, ContextCompat.getColor(this, R.color.purple));
        mAdapterMedia.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        // The picture and the play icon both go to GalleryClick, so tapping either one has the
        // same effect.
        mAdapterMedia.getAdapter().getMapClick().put(R.id.img_galery, new GalleryClick());
        mAdapterMedia.getAdapter().getMapClick().put(R.id.img_galery_play, new GalleryClick());

        mRvMedia.setLayoutManager(new GridLayoutManager(this, 3));
        mRvMedia.setAdapter(mAdapterMedia);

        mApiClient = ApiClient.getInstance();

        mRdgMedia.setOnCheckedChangeListener(new GalleryChange());
        // Loads whichever tab is checked at start; if neither image nor video is checked, the
        // installed listener returns without sending anything.
        loadGallery();
    }

    private class GalleryChange implements android.widget.RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Any checked id other than gifts routes here. loadGallery then reads the checked id
            // again on every page to choose image or video.
            if (checkedId == R.id.rb_galery_gift) loadGift();
            else loadGallery();
        }
    }

    /**
     * Empties the list and redraws the adapter, then resets paging and installs a listener that
     * asks profile/gallery.gifts/ for each page, so items from the previous tab are gone before
     * gift pages arrive.
     */
    private void loadGift() {
        mListMedia.clear();
        mAdapterMedia.notifyDataSetChanged();
        mRvMedia.reset();
        mSwGallery.setRefreshing(true);
        mRvMedia.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int currentPage) {
                // The session URL is built for each page, and PAGE is sent as a string, so page 3
                // becomes "3".
                String url = mApiClient.getUrlWithUserSession(ActivityGalery.this, "profile/gallery.gifts/");
                mApiClient.apiSend(url, new ApiClient.MapJSON().
                        putMapJSON("PAGE", currentPage + "").
                        putMapJSON("REL_USER_ID", mUserID), new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(final ApiResult result) {

                        mSwGallery.setRefreshing(false);

                        // The user may have switched tabs while the request was running
                        if (mRdgMedia.getCheckedRadioButtonId() != R.id.rb_galery_gift
                                || result.isError()) return;

                        try {
                            // Gifts take the page count from the top level of the reply and the
                            // items from its gifts array. A missing key throws, the stack trace is
                            // printed, and the adapter is not notified.
                            mRvMedia.setMaxPage(result.getInt("pages"));
                            result.getValueFromArray(result.getJSONResult().getJSONArray("gifts"),
                                    new ApiResult.ApiJsonArrayListener() {
                                        @Override
                                        public void onGetValue(JSONObject obj) {
                                            GiftItem gift = new GiftItem();
                                            loadItem(gift, result, obj);
                                            mListMedia.add(gift);
                                        }
                                    });
                            mAdapterMedia.notifyDataSetChanged();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same reset as loadGift, but the listener reads the checked button on every page to choose
     * TYPE image or video, and posts to profile/gallery.files/.
     */
    private void loadGallery() {
        mListMedia.clear();
        mAdapterMedia.notifyDataSetChanged();
        mRvMedia.reset();
        mSwGallery.setRefreshing(true);
        mRvMedia.setOnLoadNextListener(new RecyclerLoader.OnLoadNextListener() {
            @Override
            public void onLoadNext(int currentPage) {

                String type = "";
                // Kept final so the reply can compare it with the button checked at reply time.
                // Example: a page requested under image whose reply arrives after video was picked
                // has a different id and is discarded.
                final int checkedId = mRdgMedia.getCheckedRadioButtonId();
                switch (checkedId) {
                    case R.id.rb_galery_image:
                        type = "image";
                        break;
                    case R.id.rb_galery_video:
                        type = "video";
                        break;
                    // With the gift tab or no tab checked, this page sends no request.
                    default:
                        return;
                }

                String url = mApiClient.getUrlWithUserSession(ActivityGalery.this, "profile/gallery.files/");
                mApiClient.apiSend(url, new ApiClient.MapJSON().
                        putMapJSON("PAGE", currentPage + "").
                        putMapJSON("TYPE", type).
                        putMapJSON("REL_USER_ID", mUserID), new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(final ApiResult result) {
                        // The spinner is hidden before the tab check, so a discarded reply still
                        // stops it.
                        mSwGallery.setRefreshing(false);

                        // A response is dropped if another tab was selected meanwhile.
                        if (mRdgMedia.getCheckedRadioButtonId() != checkedId
                                || result.isError()) return;

                        try {
                            // Here the item array is named media, not gifts, and the page count
                            // comes from the top level of the reply as it does for gifts.
                            mRvMedia.setMaxPage(result.getInt("pages"));
                            result.getValueFromArray(result.getJSONResult().getJSONArray("media"),
                                    new ApiResult.ApiJsonArrayListener() {
                                        @Override
                                        public void onGetValue(JSONObject obj) {
                                            ImageItem media = new ImageItem();
                                            loadItem(media, result, obj);
                                            mListMedia.add(media);
                                        }
                                    });
                            mAdapterMedia.notifyDataSetChanged();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills image from obj through ApiLoader.loadImage and attaches a click that opens the media
     * viewer on a one-item list at index 0, passing the entry's POST_ID. obj is captured, so
     * POST_ID is read at click time; if it is missing, the JSONException is printed and no viewer
     * is started.
     */
    private void loadItem(ImageItem image, final ApiResult result, final JSONObject obj) {
        ApiLoader.loadImage(image, result, obj);
        image.setOnItemClickListener(new ImageItem.OnItemClickListener() {
            @Override
            public void onItemClick(ImageItem item) {
                try {
                    List<ImageItem> list = new ArrayList<>();
                    list.add(item);
                    ServiceMethods.startActivityMedia(ActivityGalery.this,
                            list, 0, true, obj.getString("POST_ID"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Used by both the picture and the play views; passes the tap on to the item's own click.
     */
    private class GalleryClick implements ImageItem.OnItemClickListener {

        @Override
        public void onItemClick(ImageItem imageItem) {
            imageItem.click();
        }
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    /**
     * Vibrates, then performs the normal back action.
     */
    public void onClickBack(View view) {
        ServiceMethods.pressVibration(this);
        onBackPressed();
    }
}
