// Stand-in for the Google Play services GCM host's GoogleCloudMessaging: the token scope the app
// asks InstanceID for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
