/*
 * Stand-in for KalmanLocationManager (a location library that can't be had here): it registers the
 * listener with the system's GPS and network providers and forwards their fixes. It predicts no
 * locations of its own, so the filter time is taken and not used.
 */
package com.villoren.android.kalmanlocationmanager.lib;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

public class KalmanLocationManager {
    private final LocationManager locationManager;

    public enum UseProvider {
        // Fixes from both the GPS and the network provider
        GPS_AND_NET
    }

    public KalmanLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @param filterTime             time between two predicted locations, in ms
     * @param gpsTime                shortest time between two GPS fixes, in ms
     * @param netTime                shortest time between two network fixes, in ms
     * @param forwardProviderUpdates whether the providers' own fixes reach the listener too
     *
     * Registering the same listener again replaces its earlier request. Runs on the main thread.
     */
    public void requestLocationUpdates(UseProvider useProvider, long filterTime, long gpsTime, long netTime,
                                       LocationListener listener, boolean forwardProviderUpdates) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsTime, 0, listener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netTime, 0, listener);
    }
}
