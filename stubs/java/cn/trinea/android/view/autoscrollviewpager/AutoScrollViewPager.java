// Stand-in for Trinea's AutoScrollViewPager: a support ViewPager (made from XML) that, once
// started, moves one page forward every interval, back to page 0 after the last, until stopped.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1500;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0)
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        handler.removeCallbacks(scrollStep);
        handler.postDelayed(scrollStep, interval);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scrollStep);
    }
}
