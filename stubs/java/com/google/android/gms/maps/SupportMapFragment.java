// Stand-in for the Google Play services maps host's SupportMapFragment (a support-v4 Fragment, used
// from layouts): its view is the GoogleMap stand-in's view; getMapAsync hands the map to the
// callback on the main thread (posted).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    private GoogleMap getMap(Context context) {
        if (map == null)
            map = new GoogleMap(context);
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap(inflater.getContext()).getView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        getMap(getActivity()).postReady(callback);
    }
}
