/*
 * Immutable holder for the three arguments of onActivityResult. An activity builds one and posts
 * it on ActivityResultBus, and fragments read the request code, result code and intent back
 * through the getters.
 */
package com.ixvivex.ActivityResultLoader;

import android.content.Intent;

/**
 * One activity result as it travels on ActivityResultBus.
 */
public class ActivityResultEvent {

    private int mRequestCode;
    private int mResultCode;
    private Intent mData;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mData = data;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
