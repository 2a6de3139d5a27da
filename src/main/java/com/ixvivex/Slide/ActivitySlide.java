/*
 * Abstract base activity that builds a two-part slide screen. onCreate inflates the shared slide
 * layout, paints the title and content frames with the color resource the subclass returns, and
 * inflates the subclass's title and content layouts into them. While resumed, the activity
 * registers itself as the application's current activity, and it clears that registration on
 * pause.
 */
package com.ixvivex.Slide;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;

import com.ixvivex.ApplicationMemster;
import com.ixvivex.Memster.BaseActivity;
import com.ixvivex.R;

public abstract class ActivitySlide extends BaseActivity {

    private FrameLayout mTitle;

    /**
     * Changes only the title frame. That frame is assigned in onCreate, so calling this before
     * onCreate throws a NullPointerException.
     */
    protected void setAlpha( float alpha ){
        mTitle.setAlpha( alpha );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_slide);

        mTitle = (FrameLayout) findViewById(R.id.frm_slide_title);
        final FrameLayout frmContent = (FrameLayout) findViewById(R.id.frm_slide_content);

        final int color = ContextCompat.getColor(ActivitySlide.this, getColorId());

        mTitle.setBackgroundColor(color);
        frmContent.setBackgroundColor(color);

        getLayoutInflater().inflate(getTitleLayout(), mTitle);
        getLayoutInflater().inflate(getContentLayout(), frmContent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationMemster.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationMemster.setCurrentActivity(null);
    }


    protected abstract int getTitleLayout() ;

    protected abstract int getContentLayout() ;

    protected abstract int getColorId();
}
