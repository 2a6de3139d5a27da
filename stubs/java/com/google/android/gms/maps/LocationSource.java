// Stand-in for the Google Play services maps host's LocationSource: only its listener type, which
// the app implements.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
