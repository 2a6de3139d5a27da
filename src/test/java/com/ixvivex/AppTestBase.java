package com.ixvivex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.Profile.ActivityProfileFriend;
import com.ixvivex.SingUp.ActivitySingUp;
import com.ixvivex.server.ApiServer;
import com.ixvivex.server.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the API server stand-in, the app's start as the host makes it, waiting
 * for answers while the main looper runs, and reading what a screen shows.
 */
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() {
        server = new ApiServer().start();
    }

    /**
     * AppsFlyer (started by ActivitySingUp) has no manifest switch; its own opt-out keeps it from
     * contacting its hosts, as design.md asks of every run.
     */
    @Before
    public void stopTracking() {
        AppsFlyerLib.getInstance().stopTracking(true, ApplicationMemster.getContext());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The host's start: creates the launcher, points the API at the server, shows the screen. */
    protected ActivityController<ActivitySingUp> startApp() {
        ActivityController<ActivitySingUp> controller = Robolectric.buildActivity(ActivitySingUp.class).create();
        ApiClient.URL_API = server.url();
        controller.start().resume().visible();
        idle();
        return controller;
    }

    /** Stores the user's session as a finished sign-up leaves it, so the start goes past sign-up. */
    protected void signIn(User user) {
        ApiSharedPreferences.putKey(ApplicationMemster.getContext(), "userId", user.id);
        ApiSharedPreferences.putKey(ApplicationMemster.getContext(), "sessionId", user.lastSessionId);
        ApiSharedPreferences.putBoolKey(ApplicationMemster.getContext(), "active", true);
    }

    /** Starts the app signed in as the user and returns the main screen it goes on to. */
    protected <T extends Activity> T startSignedIn(User user, Class<T> expected) {
        signIn(user);
        return next(startApp().get(), expected);
    }

    /** Creates and shows the activity that {@code from} started last, as the host would. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (server answers come on other threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets pending server answers arrive and be handled. */
    protected static void settle() {
        for (int i = 0; i < 30; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts of the shown TextViews (buttons and fields too) under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The list of the shown bottom menu (the DialogMenuListView tagged "MenuListView"). */
    protected static ListView menuList(Activity activity) {
        idle();
        return activity.getFragmentManager().findFragmentByTag("MenuListView").getView().findViewById(R.id.lv_fragment_menu);
    }

    /** The texts of the shown bottom menu's items, in order. */
    protected static List<String> menu(Activity activity) {
        ListView list = menuList(activity);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /** Taps the shown bottom menu's item that reads label and lets its answers arrive. */
    protected static void pick(Activity activity, String label) {
        ListView list = menuList(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(label)) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        fail("no menu item " + label + " in " + menu(activity));
    }

    /** Taps the photo on the row of the screen's people list that shows name; returns the profile it opens. */
    protected ActivityProfileFriend tapPhoto(final Activity activity, String name) {
        waitFor(name, () -> activity.findViewById(R.id.rv_slide_content) != null
                && texts(activity.findViewById(R.id.rv_slide_content)).contains(name));
        ViewGroup list = activity.findViewById(R.id.rv_slide_content);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(name))
                list.getChildAt(i).findViewById(R.id.img_friend_photo).performClick();
        return next(activity, ActivityProfileFriend.class);
    }

    /** Whether the screen shows the text anywhere. */
    protected static boolean shows(Activity activity, String text) {
        for (String t : texts(activity.getWindow().getDecorView()))
            if (t.contains(text)) return true;
        return false;
    }
}
