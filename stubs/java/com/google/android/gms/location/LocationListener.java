// Stand-in for the Google Play services host's fused-location LocationListener.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
