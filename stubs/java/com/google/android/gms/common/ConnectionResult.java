// Stand-in for the Google Play services host's ConnectionResult: the result code the app compares
// GoogleApiAvailability's answer with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
