// Stand-in for the Google Play services host's LocationServices: the API token and the fused
// location provider, which hands on to the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
