/*
 * Screen with only a titled toolbar over the shared frame layout. onCreate sets the content view
 * before getToolbar, because getToolbar looks the toolbar up in that view. It then makes the
 * toolbar the support action bar, so the title set next applies to it.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.R;

/**
 * The screen of the profile's "children" row: its title and back. Nothing is loaded into it.
 */
public class ActivityChildren extends BaseActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_toolbar);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.profile_children);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null upIntent makes navigateUpOrBack use the parent declared in the manifest,
                // and fall back to onBackPressed when there is none.
                navigateUpOrBack(getChildActivity(), null);
            }
        });
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }
}
