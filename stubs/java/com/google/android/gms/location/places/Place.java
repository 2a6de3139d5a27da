// Stand-in for the Google Play services places host's Place: the place the picker returns.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    List<Integer> getPlaceTypes();
}
