// Stand-in for the Google Play services maps host's MarkerOptions: position, snippet and icon of a
// marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
