package com.ixvivex.SingUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvivex.AppTestBase;
import com.ixvivex.R;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up steps the tests share, done on the real screens from the app's start. */
abstract class SignUpSteps extends AppTestBase {
    static final String PHONE = "+7.9161234567";

    /** The shown view whose text is text, or null. */
    static View view(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(Activity activity, String text) {
        View view = view(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on " + texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        pass(1000);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper's clock on (fragment animations, the slider). */
    static void pass(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Callable<Boolean> shown(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id) != null;
            }
        };
    }

    /** Whether the activity has started the next one. */
    static Callable<Boolean> goesOn(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        };
    }

    /** The message of the alert shown since the last call, or null. */
    static String alert() {
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** On the first screen: Begin, PHONE typed, Next; returns on the code screen. */
    static ActivitySingUp askCode(ActivitySingUp activity) {
        click(activity, activity.getString(R.string.sing_up_begin));
        type(activity, R.id.edt_sing_up_phone_code_country, "7");
        type(activity, R.id.edt_profile_phone_number, "9161234567");
        click(activity, "Next");
        waitFor("the code screen", shown(activity, R.id.edt_sing_up_phone_code_confirm));
        pass(1000);
        return activity;
    }

    /** Types the SMS code the server sent to PHONE, sends it and returns the screen it goes on to. */
    <T extends Activity> T logIn(ActivitySingUp activity, Class<T> expected) {
        type(activity, R.id.edt_sing_up_phone_code_confirm, server.smsCodeFor(PHONE));
        click(activity, "Next");
        waitFor("the login", goesOn(activity));
        return next(activity, expected);
    }
}
