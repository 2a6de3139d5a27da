/*
 * Keeps two process-wide static references: the application context, taken in onCreate, and the
 * activity last passed to setCurrentActivity. Both read as null until they are set, and nothing
 * here clears currentActivity.
 */
package com.ixvivex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class ApplicationMemster extends Application {

    private static Context context;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
