/*
 * Shows a friend search screen: ActivitySlide hooks supply the layouts and colour, and onCreate
 * hands the search field and list to ApiFriendListSearch. The last flag passed to it is true only
 * when the "caller" extra names FragmentSlideSubsriptions.
 */
package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvivex.ApiLoader.ApiFriendListSearch;
import com.ixvivex.Memster.FragmentSlideSubsriptions;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;
import com.ixvivex.Slide.ActivitySlide;

/**
 * Поиск друзей, мемстеров
 */

public class ActivitySearch extends ActivitySlide {

    private EditText mEdtSearch;
    private ListView mLvSearch;
    private boolean mJuridical = false;

    @Override
    public Activity getChildActivity() {
        return null;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.fragment_slide_title_search;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_slide_content_listview;
    }

    @Override
    protected int getColorId() {
        return android.R.color.white;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.add_capsule_fab).setVisibility(View.GONE);

        // Checked only when the extra exists, because getIntentCaller dereferences the string and
        // would throw on a missing extra.
        if (getIntent().hasExtra("caller")) {
            mJuridical = getIntentCaller();
        }

        if (mJuridical) {
            Log.e("myTag", String.valueOf(getIntentCaller()));
        }

        mEdtSearch = (EditText) findViewById(R.id.edt_slide_title_search);
        mLvSearch = (ListView) findViewById(R.id.lv_slide_content);
        // The 150 top padding is in raw pixels, not dp.
        mLvSearch.setPadding(0, 150, 0, 0);
        // Disables the swipe container from the content layout.
        findViewById(R.id.sw_slide_content).setEnabled(false);

        new ApiFriendListSearch(this, mLvSearch, mEdtSearch, true, mJuridical);
    }

    /**
     * Compares the "caller" extra with the fully qualified class name of
     * FragmentSlideSubsriptions.
     */
    @Nullable
    public boolean getIntentCaller() {
        String caller = getIntent().getStringExtra("caller");
        return caller.equals(FragmentSlideSubsriptions.class.getName());
    }

    /**
     * Vibrates, then leaves the screen the same way the back key does.
     */
    public void onClickClose(View v) {

        ServiceMethods.pressVibration(this);

        onBackPressed();
    }
}
