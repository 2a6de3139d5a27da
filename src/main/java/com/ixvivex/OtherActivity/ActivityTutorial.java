package com.ixvivex.OtherActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.ixvivex.Adapter.SliderAdapter;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.R;
import com.ixvivex.SingUp.FragmentBegin;

/**
 * Shows the slides of the sign-up screen with their captions, paged by the user. The begin button
 * under them opens ActivityMemster.
 */
public class ActivityTutorial extends Activity {

    private AutoScrollViewPager mPager;
    private TextView mTextView;

    private void initSlider() {
        final SliderAdapter adapter = new SliderAdapter(this);
        // onPageSelected does not fire for the first page, so its caption is set here.
        mTextView.setText(adapter.getText(0));
        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTextView.setText(adapter.getText(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_up);
        mTextView = (TextView) findViewById(R.id.txt_slide);
        mPager = (AutoScrollViewPager) findViewById(R.id.scroll_pager);
        initSlider();
        ServiceMethods.changeFragment(this, R.id.lout_sing_up_frame, new FragmentBegin());
    }

    /**
     * Called by the button of FragmentBegin. finish() keeps Back from returning to the tutorial.
     */
    public void onClickBegin(View v) {
        ServiceMethods.pressVibration(this);
        startActivity(new Intent(this, ActivityMemster.class));
        finish();
    }
}
