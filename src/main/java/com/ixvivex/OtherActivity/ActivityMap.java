/*
 * Shows the map fragment for a single feed item passed in the intent, with the item's text and
 * small image in the toolbar. Going back returns RESULT_OK with the item and with whether the
 * fragment reports its capsule as opened.
 */
package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvivex.ImageItem.FeedItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Memster.FragmentSlideMap;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

public class ActivityMap extends BaseActivity {
    public static final String PUT_EXTRA_FEED_ITEM = "PUT_EXTRA_FEED_ITEM";
    public static final String PUT_EXTRA_STOCK_ID = "PUT_EXTRA_STOCK_ID";
    public static final String PUT_EXTRA_OPENED = "PUT_EXTRA_OPENED";

    private FeedItem mFeedItem;
    private Toolbar mToolbar;

    private FragmentSlideMap mFrgMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_toolbar);

        // The feed item extra is required, because its text and image are read right away.
        mFeedItem = getIntent().getParcelableExtra(PUT_EXTRA_FEED_ITEM);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(mFeedItem.getText());
        setToolbarIcon(mFeedItem.getImageUrlSmall());
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.navigateUpOrBack(getChildActivity(), null);
            }
        });

        // The fragment is kept so onBackPressed can ask it for the capsule state.
        mFrgMap = FragmentSlideMap.newInstance(mFeedItem);
        ServiceMethods.changeFragment(this, R.id.lout_frame, mFrgMap);
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    /**
     * Replaces the default back handling: the result is always set before finishing, and it relies
     * on mFrgMap, which onCreate has already created.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(PUT_EXTRA_OPENED, mFrgMap.isFeedOpenCapsule());
        intent.putExtra(PUT_EXTRA_FEED_ITEM, mFeedItem);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
