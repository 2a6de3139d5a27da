/*
 * Covers the first sign-up screen from a fresh app start: the caption slider and its pause while
 * the phone form is open, and phone-number and SMS-code checks against the server. It also covers
 * recreation on the code screen, where a login leads depending on whether the user already has a
 * name, and the push token reaching the server. Results are read from server state, from the
 * stored preferences and from which activity is started next.
 */
package com.ixvivex.SingUp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.ApplicationMemster;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Push.RegistrationIntentService;
import com.ixvivex.R;
import com.ixvivex.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first screen, the phone and code steps, the push token, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends SignUpSteps {
    /**
     * The application context reads the keys the login stores in the preferences.
     */
    private final Context context = ApplicationMemster.getContext();

    @Test
    public void theSliderAdvancesAndBeginShowsThePhoneScreenUntilBack() {
        ActivitySingUp activity = startApp().get();
        String[] captions = activity.getResources().getStringArray(R.array.slider_message);
        View caption = activity.findViewById(R.id.txt_slide);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.scroll_pager);
        assertTrue(shows(activity, captions[0]));
        // Three seconds of looper time move the slider exactly one page, from 0 to 1.
        pass(3000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shows(activity, captions[1]));

        click(activity, activity.getString(R.string.sing_up_begin));
        assertNotNull(activity.findViewById(R.id.edt_profile_phone_number));
        // Begin opens the phone form, hides the caption and stops the slider, so six more seconds
        // leave it on page 1.
        assertEquals(View.GONE, caption.getVisibility());
        pass(6000);
        assertEquals("the slider stopped", 1, pager.getCurrentItem());

        // Back removes the phone form and brings Begin back, and the slider resumes from page 1,
        // so caption 2 shows three seconds later.
        activity.onBackPressed();
        pass(1000);
        assertNull(activity.findViewById(R.id.edt_profile_phone_number));
        assertTrue(shows(activity, activity.getString(R.string.sing_up_begin)));
        assertTrue(shows(activity, captions[1]));
        pass(3000);
        assertTrue(shows(activity, captions[2]));
    }

    @Test
    public void thePhoneScreenSendsOnlyANumberAndRepeatAsksAgain() {
        ActivitySingUp activity = startApp().get();
        click(activity, activity.getString(R.string.sing_up_begin));
        click(activity, "Next");
        // Next with no number shows no alert and stays on the phone form.
        assertNull("an empty number sends nothing", alert());
        assertNotNull(activity.findViewById(R.id.edt_profile_phone_number));

        type(activity, R.id.edt_sing_up_phone_code_country, "7");
        type(activity, R.id.edt_profile_phone_number, "123");
        click(activity, "Next");
        // A three-digit number reaches the server and comes back as the error_10101 alert, and the
        // form stays open.
        assertEquals(activity.getString(R.string.error_10101), alert());
        assertNotNull(activity.findViewById(R.id.edt_profile_phone_number));

        type(activity, R.id.edt_profile_phone_number, "9161234567");
        click(activity, "Next");
        waitFor("the code screen", shown(activity, R.id.edt_sing_up_phone_code_confirm));
        // The ten digits typed are shown formatted on the code screen.
        assertTrue(shows(activity, "+7 (916) 123-45-67"));
        String first = server.smsCodeFor(PHONE);
        assertNotNull(first);
        // Send again is pressed until the server's code for PHONE differs from the first one, at
        // most 20 times; the assertion after the loop requires that it changed.
        for (int i = 0; i < 20 && first.equals(server.smsCodeFor(PHONE)); i++) {
            click(activity, "Send again");
            settle();
        }
        assertFalse("Repeat sends a new code", first.equals(server.smsCodeFor(PHONE)));
        assertNull(alert());
    }

    @Test
    public void theAppRecreatedOnTheCodeScreenGoesOn() {
        ActivityController<ActivitySingUp> start = startApp();
        askCode(start.get());
        // The activity is rebuilt while on the code screen, and the API URL is set to the server
        // again before the phone steps are repeated on the new instance.
        start.recreate();
        ApiClient.URL_API = server.url();
        askCode(start.get());
        assertTrue(shows(start.get(), "+7 (916) 123-45-67"));
    }

    @Test
    public void theCodeLogsANewUserInToTheProfileAndTheStartThenGoesStraightOn() {
        ActivitySingUp activity = askCode(startApp().get());
        click(activity, "Next");
        assertNull("an empty code sends nothing", alert());
        String code = server.smsCodeFor(PHONE);
        // Any code other than the one sent will do; if the sent code is 0000, 1111 is typed.
        type(activity, R.id.edt_sing_up_phone_code_confirm, code.equals("0000") ? "1111" : "0000");
        click(activity, "Next");
        // A wrong code brings the error_10111 alert and leaves the activity open.
        assertEquals(activity.getString(R.string.error_10111), alert());
        assertFalse(activity.isFinishing());

        logIn(activity, ActivityProfile.class);
        User user = server.userByPhone(PHONE);
        // Login stores the server's user id and session id; active stays false for a user with no
        // profile yet.
        assertEquals(user.id, ApiSharedPreferences.openKey(context, "userId"));
        assertEquals(user.lastSessionId, ApiSharedPreferences.openKey(context, "sessionId"));
        assertFalse(ApiSharedPreferences.openBoolKey(context, "active"));

        // With those keys stored, a second start skips sign-up and goes straight to the profile.
        next(startApp().get(), ActivityProfile.class);
    }

    @Test
    public void aUserWithAFullProfileWhoLoggedInBeforeGoesToAddFriends() {
        server.makeUser(PHONE, "Ann", "Lee");
        ActivitySingUp activity = askCode(startApp().get());
        logIn(activity, ActivityAddFriends.class);
        // A user who already has a name is stored as active, so the next start opens
        // ActivityMemster directly.
        assertTrue(ApiSharedPreferences.openBoolKey(context, "active"));
        next(startApp().get(), ActivityMemster.class);
    }

    @Test
    public void thePushTokenIsStoredAndSentWithTheLogin() {
        ActivitySingUp activity = startApp().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The start launches RegistrationIntentService, and the test runs it by hand because
        // Robolectric only records started services and does not run them; the token it stores
        // must be non-empty.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        waitFor("the token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ApiSharedPreferences.openKey(context, "token").isEmpty();
            }
        });
        String token = ApiSharedPreferences.openKey(context, "token");

        askCode(activity);
        logIn(activity, ActivityProfile.class);
        // The token saved before login must be the device token the server holds for the user.
        assertEquals(token, server.userByPhone(PHONE).deviceToken);
    }
}
