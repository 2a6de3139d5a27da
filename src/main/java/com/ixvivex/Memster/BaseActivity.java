package com.ixvivex.Memster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ixvivex.R;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Base of the screens with a toolbar (R.id.toolbar) whose navigation button goes up or back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Size of the toolbar icon, in dp.
    private static final int TOOLBAR_ICON_SIZE = 36;

    /**
     * Picasso keeps only a weak reference to a Target, so the activity holds it while it loads.
     */
    private Target mToolbarIconTarget;

    /**
     * The activity that navigation works on (the subclasses return themselves).
     */
    public abstract Activity getChildActivity();

    /**
     * Looks the toolbar up in the current content view, so call it after setContentView. A toolbar
     * without a navigation icon gets the back arrow, so its navigation listener can be tapped.
     */
    public Toolbar getToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getNavigationIcon() == null)
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        return toolbar;
    }

    /**
     * Shows the image at url, cut to a circle, as the toolbar's logo. A URL that cannot be loaded
     * leaves the toolbar without a logo.
     */
    public void setToolbarIcon(String url) {
        final int size = (int) (TOOLBAR_ICON_SIZE * getResources().getDisplayMetrics().density);
        mToolbarIconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (toolbar != null)
                    toolbar.setLogo(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso rejects an empty path; the error is only logged, as in ServiceMethods.
        try {
            Picasso.with(this).load(url).resize(size, size).centerCrop()
                    .transform(new CropCircleTransformation()).into(mToolbarIconTarget);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to upIntent, or to the parent named in the manifest when upIntent is null. Without
     * either, it acts as the back button, so a subclass's onBackPressed still runs.
     */
    public static void navigateUpOrBack(Activity currentActivity, Intent upIntent) {
        Intent intent = upIntent;
        if (intent == null)
            intent = NavUtils.getParentActivityIntent(currentActivity);

        if (intent == null) {
            currentActivity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(currentActivity, intent)) {
            // The screen was started from outside the app's own stack: build the parents anew.
            TaskStackBuilder.create(currentActivity).addNextIntentWithParentStack(intent).startActivities();
            currentActivity.finish();
        } else {
            NavUtils.navigateUpTo(currentActivity, intent);
        }
    }

    /**
     * Calls super, which hands results of requests made by fragments on to those fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
