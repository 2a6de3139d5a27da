/*
 * Lets the user pick a gift. It fetches the gift categories, builds one radio button per category
 * in a segmented row, then checks the first one and loads its gifts into a two-column grid. Each
 * category tap calls load, which empties the list, requests that category's gifts and refills the
 * list, using mLoads to drop answers that arrive after a newer request. Tapping a gift image
 * finishes with RESULT_OK and the gift as an extra under GET_EXTRA_GIFT.
 */
package com.ixvivex.Capsule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixvivex.Adapter.ImageItemAdapter;
import com.ixvivex.Adapter.ImageItemRecyclerAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.ApiLoader.ApiLoader;
import com.ixvivex.ImageItem.GiftItem;
import com.ixvivex.ImageItem.ImageItem;
import com.ixvivex.Other.DecoratorSpace;
import com.ixvivex.Other.SwipeRefreshMemster;
import com.ixvivex.R;
import com.ixvivex.Slide.ActivitySlide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGift extends ActivitySlide {

    public static final String GET_EXTRA_GIFT = "PUT_EXTRA_GIFT";
    private Toolbar mToolbar;
    private RadioGroup mRdgGifts;
    private RecyclerView mRvGifts;
    private SwipeRefreshMemster mSwGifts;

    private ImageItemRecyclerAdapter mAdapter;
    private List<ImageItem> mListGifts;
    /**
     * Counts load requests. Each answer compares its own number with this field to tell whether it
     * is still the latest request.
     */
    private int mLoads;

    private void loadCategory() {
        final ApiClient client = ApiClient.getInstance();
        client.apiSend(client.getUrl("references/gifts_categories.list/"),
                new ApiClient.MapJSON(), new ApiResult.ApiResultListener() {
                    @Override
                    public void onResult(final ApiResult result) {
                        // An error result leaves the row without buttons and loads no gifts.
                        if (!result.isError()) {
                            try {
                                final JSONArray array = result.getJSONResult().getJSONArray("categories");
                                result.getValueFromArray(array, new ApiResult.ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(final JSONObject obj) {
                                        RadioButton rb = new RadioButton(ActivityGift.this);
                                        // The first button gets the left-end background, the last
                                        // gets the right-end one, and the rest get the middle one.
                                        // With a single category, the right-end choice is replaced
                                        // by the left-end one because the child count is 0 for
                                        // both tests.
                                        int res = R.drawable.radio_btn_middle_title;
                                        if (mRdgGifts.getChildCount() == array.length() - 1)
                                            res = R.drawable.radio_btn_right_title;
                                        if (mRdgGifts.getChildCount() == 0)
                                            res = R.drawable.radio_btn_left_title;
                                        rb.setButtonDrawable(0);
                                        rb.setTextSize(11);
                                        rb.setText(result.getString(obj, "NAME"));
                                        rb.setBackgroundResource(res);
                                        rb.setTextColor(ContextCompat
                                                .getColorStateList(ActivityGift.this, R.drawable.radio_btn_text_gray_black));
                                        rb.setPadding(7, 0, 7, 0);
                                        rb.setGravity(Gravity.CENTER);
                                        rb.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                load(result.getString(obj, "CODE"));
                                            }
                                        });
                                        // Weight 1 makes the buttons share the row equally.
                                        mRdgGifts.addView(rb,
                                                new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                                                        RadioGroup.LayoutParams.MATCH_PARENT, 1));
                                    }
                                });
                                // Checks the first button and runs its click, so the first
                                // category's gifts load without a tap. With no categories there is
                                // no child at 0, and the resulting exception is caught and
                                // printed.
                                mRdgGifts.check(mRdgGifts.getChildAt(0).getId());
                                mRdgGifts.getChildAt(0).callOnClick();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * The list is emptied and redrawn before the request, so gifts from the previous category
     * vanish while the spinner runs. The answer to an earlier request that comes late is dropped.
     */
    private void load(String code) {
        // For example, tapping category A and then B issues loads 1 and 2. If A's answer comes
        // back after B was requested, 1 differs from mLoads and it is ignored.
        final int load = ++mLoads;
        mListGifts.clear();
        mSwGifts.setRefreshing(true);
        mAdapter.notifyDataSetChanged();
        final ApiClient client = ApiClient.getInstance();
        client.apiSend(client.getUrlWithUserSession(this,
                "post/gifts.list/"), new ApiClient.MapJSON()
                .putMapJSON("CATEGORY_CODE", code), new ApiResult.ApiResultListener() {
            @Override
            public void onResult(final ApiResult result) {
                try {
                    if (result.isError() || load != mLoads)
                        return;
                    try {
                        result.getValueFromArray(result.getJSONResult().getJSONArray("gifts"),
                                new ApiResult.ApiJsonArrayListener() {
                                    @Override
                                    public void onGetValue(JSONObject obj) {
                                        GiftItem gift = new GiftItem();
                                        gift.setGiftId(result.getInt(obj, "ID"));
                                        gift.setCost(result.getInt(obj, "COST"));
                                        gift.setText(gift.getCost() + " " + getString(R.string.coins));
                                        ApiLoader.loadImage(gift, result, obj);
                                        mListGifts.add(gift);
                                    }
                                });
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    mSwGifts.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected int getColorId() {
        return R.color.gray_light;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.fragment_slide_title_gift;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_slide_content_recycler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = getResources().getDimensionPixelSize(R.dimen.slide_padding);
        mRdgGifts = (RadioGroup) findViewById(R.id.rdg_gift);
        mRvGifts = (RecyclerView) findViewById(R.id.rv_slide_content);
        mSwGifts = (SwipeRefreshMemster) findViewById(R.id.sw_slide_content);
        // Pull-to-refresh is disabled, so the layout only serves as the progress spinner that load
        // turns on and off.
        mSwGifts.setEnabled(false);
        mSwGifts.setProgressViewOffset(false, 0, 300);
        mRvGifts.setPadding(pad, 250, 0, 0);
        // The decoration adds pad on the right and bottom of each cell, which, with the left
        // padding, spaces the two-column grid evenly.
        mRvGifts.addItemDecoration(new DecoratorSpace(new Rect(0, 0, pad, pad)));
        mListGifts = new ArrayList<>();
        mAdapter = new ImageItemRecyclerAdapter(this, R.layout.item_gift, mListGifts);
        mAdapter.getAdapter().setFitAndCrop(true);
        mAdapter.getAdapter().setImgViewId(R.id.img_galery);
        mAdapter.getAdapter().setTxtViewId(R.id.txt_gift_text);
        // Only a tap on the image view selects a gift.
        mAdapter.getAdapter().getMapClick().put(R.id.img_galery, new ClickGift());
        mAdapter.getAdapter().setShowType(ImageItemAdapter.ImageShowType.MEDIUM);
        mRvGifts.setLayoutManager(new GridLayoutManager(this, 2));
        mRvGifts.setAdapter(mAdapter);

        loadCategory();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    /**
     * Finishes without setting a result, so the caller receives the default cancelled result and
     * no gift.
     */
    public void onClickBack(View view) {
        finish();
    }

    /**
     * The chosen item is put into the result intent as a Parcelable extra under GET_EXTRA_GIFT.
     */
    private class ClickGift implements ImageItem.OnItemClickListener {
        @Override
        public void onItemClick(ImageItem item) {
            Intent intent = new Intent();
            intent.putExtra(GET_EXTRA_GIFT, item);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
