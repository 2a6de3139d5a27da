package com.ixvivex.ActivityResultLoader;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * One Otto bus for activity results. An activity that receives a result posts it here, and the
 * fragments registered between onStart and onStop get it.
 */
public class ActivityResultBus extends Bus {

    private static ActivityResultBus instance;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static ActivityResultBus getInstance() {
        if (instance == null)
            instance = new ActivityResultBus();
        return instance;
    }

    /**
     * Posts on the main thread after the current message, so a fragment that registers in onStart
     * (which runs after onActivityResult) still receives the event.
     */
    public void postQueue(final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ActivityResultBus.getInstance().post(obj);
            }
        });
    }
}
