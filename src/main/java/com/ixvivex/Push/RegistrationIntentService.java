package com.ixvivex.Push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ixvivex.Api.ApiSharedPreferences;
import com.ixvivex.R;

/**
 * Gets the push token for the app's sender id, stores it under "token" and tells the waiting
 * screen with the local broadcast "registrationComplete".
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.project_number),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            ApiSharedPreferences.putKey(this, ApiSharedPreferences.SHARE_TOKEN, token);
        } catch (Exception e) {
            // Without a token nothing is stored; the broadcast still goes out, and the listener
            // reads the stored value ("" when there is none).
            Log.e(TAG, "Failed to get the push token", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ApiSharedPreferences.REGISTRATION_COMPLETE));
    }
}
