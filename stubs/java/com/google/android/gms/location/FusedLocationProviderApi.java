// Stand-in for the Google Play services host's fused location provider: hands on to the
// platform LocationManager's GPS provider (which Robolectric's ShadowLocationManager lets a test
// or the start feed). Every fix the platform reports goes to the listener on the main thread; the
// last known GPS fix answers getLastLocation. Like the host, each call needs a connected client and
// throws IllegalStateException otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new IdentityHashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        android.location.LocationListener platformListener = listeners.get(listener);
        if (platformListener == null) {
            platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, platformListener);
        }
        getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null)
            getLocationManager(client).removeUpdates(platformListener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return getLocationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
