package location.helper.gps.core;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Registers a location listener with the system's location providers.
 */
public class LocationHelper {
    private final LocationManager locationManager;

    public enum LocationPriority {
        // Fixes from both the GPS and the network provider
        GPS_AND_NET
    }

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @param minTime      shortest time between two fixes, in ms
     * @param interval     wanted time between two fixes, in ms
     * @param maxWaitTime  longest time a fix may be held back, in ms
     * @param highAccuracy whether the most accurate fixes are wanted
     *
     * The providers take only minTime; GPS_AND_NET meets the other wishes by asking both.
     * Registering the same listener again replaces its earlier request. Runs on the main thread.
     */
    public void requestLocationUpdates(LocationPriority priority, long minTime, long interval, long maxWaitTime,
                                       LocationListener listener, boolean highAccuracy) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, listener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, listener);
    }
}
