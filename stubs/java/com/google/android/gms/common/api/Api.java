// Stand-in for the Google Play services host's Api: the token of an API a GoogleApiClient is
// built with (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
