package com.ixvivex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvivex.ActivityResultLoader.ActivityResultBus;
import com.ixvivex.ActivityResultLoader.ActivityResultEvent;
import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Memster.FragmentProfileInfoNew;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

/**
 * Shows FragmentProfileInfoNew for the profile in PUT_EXTRA_PROFILE.
 */
public class ActivityProfileInfo extends BaseActivity {
    public static final String PUT_EXTRA_PROFILE = "PUT_EXTRA_PROFILE";

    private Toolbar mToolbar;
    private ProfileItem mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_toolbar);

        // PUT_EXTRA_PROFILE is required: the fragment reads the profile without a null check.
        mProfile = getIntent().getParcelableExtra(PUT_EXTRA_PROFILE);

        // The toolbar must be in place before the fragment's view is made, because the fragment
        // adds its save item to it.
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(mProfile.getProfileType() == ProfileItem.ProfileType.MINE ? R.string.navigation_info : R.string.menu_info);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateUpOrBack(getChildActivity(), null);
            }
        });

        ServiceMethods.changeFragment(this, R.id.lout_frame, FragmentProfileInfoNew.newInstance(mProfile));
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that reach the activity (the crop started by the fragment's media requests)
        // are posted to ActivityResultBus, where the fragment listens for them.
        ActivityResultBus.getInstance().postQueue(new ActivityResultEvent(requestCode, resultCode, data));
    }
}
