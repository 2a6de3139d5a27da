// Stand-in for the Google Play services GCM host's GcmListenerService: a Service whose
// onMessageReceived(from, data) the push host calls with the message bundle (a test or the start
// plays the host: create the service, e.g. Robolectric.setupService, and call it).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
