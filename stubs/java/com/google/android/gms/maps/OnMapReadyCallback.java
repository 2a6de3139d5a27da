// Stand-in for the Google Play services maps host's OnMapReadyCallback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
