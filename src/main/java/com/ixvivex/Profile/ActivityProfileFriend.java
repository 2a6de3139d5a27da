/*
 * Hosts a single profile screen: it reads the profile from the intent, titles the toolbar with its
 * full name and puts one fragment into lout_frame. Juridical profiles, followed or not, get
 * FragmentProfileBrand; every other type gets FragmentProfile.
 */
package com.ixvivex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.Memster.FragmentProfile;
import com.ixvivex.Memster.FragmentProfileBase;
import com.ixvivex.Memster.FragmentProfileBrand;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;

public class ActivityProfileFriend extends BaseActivity implements FragmentProfileBase.OnFragmentInteractionListener {
    public static final String PUT_EXTRA_PROFILE = "PUT_EXTRA_PROFILE";
    private Toolbar mToolbar;

    private ProfileItem mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        Intent intent = getIntent();
        // The extra is required; the profile is dereferenced on the next lines without a null
        // check.
        mProfile = intent.getParcelableExtra(PUT_EXTRA_PROFILE);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(mProfile.getFullName());

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUpOrBack(getChildActivity(), null);
            }
        });
        // Both JURIDICAL and JURIDICAL_FOLLOWING count as brands here; any other profile type
        // falls to the personal profile fragment.
        if (mProfile.getProfileType() == ProfileItem.ProfileType.JURIDICAL_FOLLOWING || mProfile.getProfileType() == ProfileItem.ProfileType.JURIDICAL) {
            ServiceMethods.changeFragment(this, R.id.lout_frame, FragmentProfileBrand.newInstance(mProfile));
        } else {
            ServiceMethods.changeFragment(this, R.id.lout_frame, FragmentProfile.newInstance(mProfile));
        }
    }

    @Override
    public Activity getChildActivity() {
        return this;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
