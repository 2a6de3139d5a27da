// Stand-in for the Google Play services maps host's Marker: a marker on the map stand-in, shown
// as a tappable ImageView (its icon; content description = its snippet; tag = this Marker) in the
// map fragment's view. GoogleMap makes it and routes a tap on the view to the app's listener.
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {

    private final ImageView view;
    private final LatLng position;
    private final String snippet;

    public Marker(ImageView view, MarkerOptions options) {
        this.view = view;
        this.position = options.position;
        this.snippet = options.snippet;
        view.setTag(this);
        view.setContentDescription(snippet);
        setIcon(options.icon);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon != null)
            view.setImageResource(icon.resourceId);
    }

    public void remove() {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
