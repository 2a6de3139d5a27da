/*
 * A pull-to-refresh layout that sets its spinner colour and offsets, and gives up a gesture once
 * the finger moves sideways past the system touch slop. Sideways drags then go to horizontally
 * scrolling children, while other moves follow the normal refresh handling.
 */
package com.ixvivex.Other;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixvivex.R;

public class SwipeRefreshMemster extends SwipeRefreshLayout {

    private int mTouchSlop;
    private float mPrevX;


    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setColorSchemeResources(R.color.title_gray_dark);
        // The spinner moves from offset 0 to 200 pixels, and the first argument, false, means it
        // is not scaled during the pull.
        setProgressViewOffset(false, 0 , 200);
    }

    public SwipeRefreshMemster(Context context) {
        super(context);
        init(context);
    }

    public SwipeRefreshMemster(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Horizontal drags beyond the touch slop are left to child views
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down event records x, so later moves measure their distance from the
                // start of the touch.
                mPrevX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float evX = ev.getX();
                float xDiff = Math.abs(evX - mPrevX);

                // Returning false leaves the gesture with the child views rather than the refresh
                // layout.
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }


}
