/*
 * Runs sign-in end to end against a local ApiServer: request an SMS code, read the code the server
 * issued, log in with it, store the returned user and session ids, wipe the client's copies and
 * restore them from storage, then make a profile request with the session. A second test logs in
 * with a code that cannot match and expects the text of error 10111. Each test starts a fresh
 * server and resets the shared ApiClient singleton first.
 */
package com.ixvivex.Api;

import android.content.Context;

import com.ixvivex.ApplicationMemster;
import com.ixvivex.R;
import com.ixvivex.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in through ApiClient, ApiResult and ApiSharedPreferences as ActivitySingUp calls them,
 * against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSignInTest {
    private static final String PHONE = "+7.9161234567";
    private ApiServer mServer;
    private ApiClient mClient;
    private Context mContext;

    @Before
    public void setUp() {
        mServer = new ApiServer().start();
        // URL_API is a static shared by all tests, so it is pointed at this test's server every
        // time, before any request is built.
        ApiClient.URL_API = mServer.url();
        mContext = ApplicationMemster.getContext();
        mClient = ApiClient.getInstance();
        // The singleton keeps its ids across tests; clearing them stops one test's session from
        // leaking into the next.
        mClient.setUserId("");
        mClient.setSessionId("");
        ApiSharedPreferences.initApiClient(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Sends like the app and waits for the answer, idling the main looper that delivers it. */
    static ApiResult send(ApiClient client, String url, ApiClient.MapJSON map) throws InterruptedException {
        // A one-element array, because the anonymous listener can only capture final locals yet
        // must hand the result out.
        final ApiResult[] answer = new ApiResult[1];
        client.apiSend(url, map, new ApiResult.ApiResultListener() {
            @Override
            public void onResult(ApiResult result) {
                answer[0] = result;
            }
        });
        // Answers are posted to the main looper, so each round idles it and sleeps 10 ms, giving
        // up after 1000 rounds (about 10 seconds of sleep) and failing the assertion below.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer from " + url, answer[0]);
        return answer[0];
    }

    @Test
    public void signInStoresTheSessionThatInitApiClientRestores() throws Exception {
        ApiResult sent = send(mClient, mClient.getUrl("auth/sms_code.send/"),
                new ApiClient.MapJSON().putMapJSON("PHONE", PHONE));
        assertFalse(sent.getMessage(), sent.isError());
        // The server remembers the code it issued for this phone, which replaces reading the SMS.
        String code = mServer.smsCodeFor(PHONE);
        assertNotNull(code);

        ApiResult login = send(mClient, mClient.getUrl("auth.login/"),
                mClient.getMapJsonWithToken().putMapJSON("PHONE", PHONE).putMapJSON("CODE", code));
        assertFalse(login.getMessage(), login.isError());
        assertEquals("N", login.getString("N", "profile_full"));
        assertEquals("Y", login.getString("Y", "first_login"));
        ApiSharedPreferences.putKey(mContext, "userId", login.getString("user_id"));
        ApiSharedPreferences.putKey(mContext, "sessionId", login.getString("session_id"));

        // Clearing the client first makes the following asserts prove the ids came from storage,
        // not from memory.
        mClient.setUserId("");
        mClient.setSessionId("");
        ApiSharedPreferences.initApiClient(mContext);
        assertEquals(login.getString("user_id"), mClient.getUserId());
        assertEquals(login.getString("session_id"), mClient.getSessionId());

        ApiResult profile = send(mClient, mClient.getUrlWithUserSession(mContext, "profile/info.get/"),
                new ApiClient.MapJSON().putMapJSON("REL_USER_ID", mClient.getUserId()));
        assertFalse(profile.getMessage(), profile.isError());
        assertEquals(mClient.getUserId(), profile.getString("ID"));
    }

    @Test
    public void aRefusedCodeShowsItsErrorText() throws Exception {
        send(mClient, mClient.getUrl("auth/sms_code.send/"), new ApiClient.MapJSON().putMapJSON("PHONE", PHONE));
        // Picks whichever of two codes differs from the issued one, so the login is refused
        // whatever code the server chose.
        String wrong = "0000".equals(mServer.smsCodeFor(PHONE)) ? "1111" : "0000";

        ApiResult login = send(mClient, mClient.getUrl("auth.login/"),
                mClient.getMapJsonWithToken().putMapJSON("PHONE", PHONE).putMapJSON("CODE", wrong));

        assertTrue(login.isError());
        assertEquals(mContext.getString(R.string.error_10111), login.getMessage());
    }
}
