/*
 * Serves as the entry screen for phone login and sign-up. onCreate picks the API base from a
 * dev-mode preference, restores the client from preferences, starts tracking and fetches a push
 * token if none is stored, and moves on at once when a user and session id are already saved.
 * Otherwise one frame swaps between a begin fragment with an auto-scrolling slider, a phone entry
 * fragment and a code confirm fragment, the last two sharing one Phone object. onClickNext drives
 * the flow: on the phone screen it requests an SMS code, on the confirm screen it logs in, stores
 * the ids and routes the user; back steps from confirm to phone to begin.
 */
package com.ixvivex.SingUp;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixvivex.Adapter.SliderAdapter;
import com.ixvivex.Api.ApiClient;
import com.ixvivex.Api.ApiResult;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.Api.Phone;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.Other.ServiceMethods;
import com.ixvivex.Push.RegistrationIntentService;
import com.ixvivex.R;

public class ActivitySingUp extends Activity {
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = ActivitySingUp.class.getName();
    private ApiClient mApiClient;
    private AutoScrollViewPager mPager;
    private Fragment mFrgBegin;
    private FragmentPhone mFrgPhone;
    private FragmentPhoneConfirm mFrgPhoneConfirm;
    private Phone mPhone;
    private TextView mTextView;

    /**
     * Routing: not active goes to ActivityProfile; active right after code login goes to
     * ActivityAddFriends; active otherwise goes to ActivityMemster. finish() removes this screen
     * from the back stack in every case.
     */
    private void startMemster(boolean active, boolean afterPhoneCode) {
        if (!active)
            startActivity(new Intent(this, ActivityProfile.class));
        else if (afterPhoneCode)
            startActivity(new Intent(this, ActivityAddFriends.class));
        else
            startActivity(new Intent(this, ActivityMemster.class));
        finish();
    }

    private void generateToken() {
        // Copies the "token" preference into the client on the first "registrationComplete"
        // broadcast, then unregisters itself so it runs once.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mApiClient.setToken(ApiSharedPreferences.openKey(ActivitySingUp.this, "token"));
                LocalBroadcastManager.getInstance(ActivitySingUp.this).unregisterReceiver(this);
            }
        };
        if (checkPlayServices())
            startService(new Intent(this, RegistrationIntentService.class));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("registrationComplete"));
    }

    /**
     * Returns true only when Play services reports SUCCESS; otherwise it shows the resolution
     * dialog for a user-fixable error or finishes the activity, and returns false.
     */
    private boolean checkPlayServices() {
        boolean bResult = true;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode))
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else finish();
            bResult = false;
        }
        return bResult;
    }

    private void getPhoneCode(ApiResult.ApiResultListener listener) {
        // No request is sent for an empty number; onClickRepeat passes a null listener, so its
        // result is not handled.
        if (!mPhone.getNumber().isEmpty())
            mApiClient.apiSend(
                    mApiClient.getUrl("auth/sms_code.send/"),
                    new ApiClient.MapJSON().putMapJSON("PHONE", mPhone.toString()),
                    listener);
    }

    private void initSlider() {
        final SliderAdapter adapter = new SliderAdapter(this);
        // The first caption is set here because onPageSelected does not fire for the initial page.
        mTextView.setText(adapter.getText(0));
        mPager.setAdapter(adapter);
        // With this interval the pager moves to the next slide every 3000 ms.
        mPager.setInterval(3000);
        mPager.startAutoScroll();
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTextView.setText(adapter.getText(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_up);
        // The static base URL is set before the client is fetched and used in this method.
        SharedPreferences settings = getSharedPreferences("DEV_MODE_STATUS", 0);
        if (settings.getBoolean(getString(R.string.dev_mode_status), false))
            ApiClient.URL_API = "https://dev.app.example/api/";
        else
            ApiClient.URL_API = "https://app.example/api/";
        mApiClient = ApiClient.getInstance();
        ApiSharedPreferences.initApiClient(this);
        setAppTracker();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Both stored ids non-empty counts as already logged in; afterPhoneCode is false, so an
        // active user goes straight to ActivityMemster.
        if (!mApiClient.getUserId().equals("") && !mApiClient.getSessionId().equals(""))
            startMemster(ApiSharedPreferences.openBoolKey(this, "active"), false);
        // A token is requested only when none is stored.
        if (mApiClient.getToken().isEmpty())
            generateToken();
        // The same Phone instance goes to both fragments: fillPhone writes into it, the confirm
        // screen shows it, and getPhoneCode and login send it.
        mPhone = new Phone();
        mFrgBegin = new FragmentBegin();
        mFrgPhone = FragmentPhone.newInstance(mPhone);
        mFrgPhoneConfirm = FragmentPhoneConfirm.newInstance(mPhone);
        ServiceMethods.changeFragment(this, R.id.lout_sing_up_frame, mFrgBegin);
        mTextView = (TextView) findViewById(R.id.txt_slide);
        mPager = (AutoScrollViewPager) findViewById(R.id.scroll_pager);
        initSlider();
    }

    public void onClickRepeat(View v) {
        ServiceMethods.pressVibration(this);
        getPhoneCode(null);
    }

    public void onClickNext(View view) {
        final Button button = (Button) view;
        // The visible fragment selects the step: phone entry requests a code, otherwise the
        // confirm screen logs in.
        if (mFrgPhone.isVisible()) {
            // Must run before getPhoneCode, whose empty check reads the number filled in here.
            mFrgPhone.fillPhone();
            getPhoneCode(new ApiResult.ApiResultListener() {
                @Override
                public void onResult(ApiResult result) {
                    // Moves to the confirm screen only when the code request produced no error
                    // dialog.
                    if (!result.showErrorAlertDialog(ActivitySingUp.this))
                        ServiceMethods.changeFragment(ActivitySingUp.this, R.id.lout_sing_up_frame, mFrgPhoneConfirm,
                                R.animator.slide_from_right, R.animator.slide_to_left);
                }
            });
        } else {
            // An empty code sends nothing.
            if (mFrgPhoneConfirm.getCode().length() != 0)
                mApiClient.apiSend(mApiClient.getUrl("auth.login/"),
                        mApiClient.getMapJsonWithToken()
                                .putMapJSON("PHONE", mPhone.toString())
                                .putMapJSON("CODE", mFrgPhoneConfirm.getCode()),
                        new ApiResult.ApiResultListener() {
                            @Override
                            public void onResult(ApiResult result) {
                                if (!result.showErrorAlertDialog(ActivitySingUp.this)) {
                                    // The ids are held by the client and also saved, so the next
                                    // launch skips login through the check in onCreate.
                                    mApiClient.setUserId(result.getString("user_id"));
                                    mApiClient.setSessionId(result.getString("session_id"));
                                    ApiSharedPreferences.putKey(ActivitySingUp.this, "userId", mApiClient.getUserId());
                                    ApiSharedPreferences.putKey(ActivitySingUp.this, "sessionId", mApiClient.getSessionId());
                                    // The saved "active" flag reflects only the profile_full
                                    // lookup.
                                    boolean active = result.getString("N", "profile_full").equals("Y");
                                    ApiSharedPreferences.putBoolKey(ActivitySingUp.this, "active", active);
                                    // The routing value also needs the first_login lookup to be
                                    // "N": full profile and not first login goes to
                                    // ActivityAddFriends, any other case to ActivityProfile.
                                    active = active &&
                                            result.getString("Y", "first_login").equals("N");
                                    startMemster(active, true);
                                }
                            }
                        });
        }
    }

    /**
     * Leaving the begin screen hides the slide caption and stops auto-scroll; onBackPressed
     * restores both.
     */
    public void onClickBegin(View v) {
        ServiceMethods.changeFragment(this, R.id.lout_sing_up_frame, mFrgPhone, R.animator.slide_from_up,
                R.animator.slide_to_up);
        mTextView.setVisibility(View.GONE);
        mPager.stopAutoScroll();
    }

    @Override
    public void onBackPressed() {
        // Back from the confirm screen returns to phone entry, sliding the other way.
        if (mFrgPhoneConfirm.isVisible())
            ServiceMethods.changeFragment(this, R.id.lout_sing_up_frame, mFrgPhone,
                    R.animator.slide_from_left, R.animator.slide_to_right);
        else if (mFrgPhone.isVisible()) {
            // The begin fragment is shown again only if it is not currently being removed; a back
            // press on the phone screen never leaves the activity.
            if (!mFrgBegin.isRemoving()) {
                ServiceMethods.changeFragment(this, R.id.lout_sing_up_frame, mFrgBegin,
                        R.animator.slide_from_bottom, R.animator.slide_to_bottom);
                mTextView.setVisibility(View.VISIBLE);
                mPager.startAutoScroll();
            }
        } else super.onBackPressed();
    }

    /**
     * Starts tracking using the project number and developer id from string resources.
     */
    private void setAppTracker() {
        AppsFlyerLib.getInstance().setGCMProjectNumber(getString(R.string.project_number));
        AppsFlyerLib.getInstance().startTracking(getApplication(), getString(R.string.app_tracker_dev_id));
    }
}
