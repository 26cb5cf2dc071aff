/*
 * Uploads each location fix through TextileApi for the connected device's address and skips the
 * upload while the activity has no connection. Every fix is logged either way. The gpsLat, gpsLng,
 * refLat and refLng fields only appear in the log text and hold 0.0 until some code sets them.
 */
package tw.org.taltalix.smartthings.texttile;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class LocationUpdateListener implements LocationListener {
    final MainActivity activity;

    LocationUpdateListener(MainActivity a){
        this.activity = a;
    }

    @Override
    public void onLocationChanged(Location location) {

        if(activity.connection!=null) {
            TextileApi.uploadLocation(this.activity,this.activity.connection.getAddress(),location);
        }
        String log = location.getLatitude() + "," + location.getLongitude()+ 	"GPS -- Lat:" + gpsLat + ",Lng:" + gpsLng 	+ "\n" + 	"KAL -- Lat:" + refLat + ",Lng:" + refLng + "location.getProvider:" + location.getProvider();

        Log.e("GPS", log);
    }

    @Override
    public void onProviderDisabled(String provider){

    }

    @Override
    public void onProviderEnabled(String provider){

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){

    }

    double gpsLat, gpsLng, refLat, refLng;
}
