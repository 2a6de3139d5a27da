// Stand-in for the Google Play services maps host's GoogleMap. It draws no tiles: its view (the
// map fragment's view) is a plain FrameLayout holding one ImageView per marker the app adds
// (content description = the marker's snippet, tag = the Marker). A tap on a marker's view goes to
// the app's OnMarkerClickListener; a tap elsewhere on the map view goes to the OnMapClickListener
// with the camera target. Camera moves set the target and zoom it keeps.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }

    private final FrameLayout view;
    private final LinearLayout markerLayer;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(229, 227, 223));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null)
                    mapClickListener.onMapClick(cameraTarget);
            }
        });
        markerLayer = new LinearLayout(context);
        markerLayer.setOrientation(LinearLayout.VERTICAL);
        view.addView(markerLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The map's view, taken off its old parent so that a new fragment view can hold it. */
    View getView() {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /** Hands this map to the callback on the main thread, after the current message. */
    void postReady(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(view.getContext());
        final Marker marker = new Marker(markerView, options);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    cameraTarget = marker.getPosition();
            }
        });
        markerLayer.addView(markerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void clear() {
        markerLayer.removeAllViews();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null)
            cameraZoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
