// Stand-in for the Google Play services places host's PlacePicker. The picker screen is the
// host's: IntentBuilder builds the Intent that starts it (action ACTION_PICK_PLACE; no activity of
// the app answers it), and the picker returns the chosen place in its result Intent's extras,
// under the EXTRA_* keys below, which getPlace reads back. A result without a latitude and a
// longitude holds no place (getPlace answers null).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    /** String: the place id. */
    public static final String EXTRA_PLACE_ID = "place_id";
    /** String: the place name. */
    public static final String EXTRA_PLACE_NAME = "place_name";
    /** String: the place address. */
    public static final String EXTRA_PLACE_ADDRESS = "place_address";
    /** double: the latitude. */
    public static final String EXTRA_PLACE_LATITUDE = "place_latitude";
    /** double: the longitude. */
    public static final String EXTRA_PLACE_LONGITUDE = "place_longitude";
    /** int[]: the place types. */
    public static final String EXTRA_PLACE_TYPES = "place_types";

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_PLACE_LATITUDE) || !intent.hasExtra(EXTRA_PLACE_LONGITUDE))
            return null;
        final String id = intent.getStringExtra(EXTRA_PLACE_ID);
        final String name = intent.getStringExtra(EXTRA_PLACE_NAME);
        final String address = intent.getStringExtra(EXTRA_PLACE_ADDRESS);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        final List<Integer> types = new ArrayList<>();
        int[] typeArray = intent.getIntArrayExtra(EXTRA_PLACE_TYPES);
        if (typeArray != null)
            for (int type : typeArray)
                types.add(type);
        return new Place() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public List<Integer> getPlaceTypes() {
                return types;
            }
        };
    }
}
