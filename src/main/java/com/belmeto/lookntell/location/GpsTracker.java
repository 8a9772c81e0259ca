/*
 * Feeds location fixes and checksum-checked NMEA sentences from the system LocationManager to one
 * LocationInfo receiver. start fetches the LocationManager once, then registerListeners removes
 * any earlier registration and adds the NMEA listener plus GPS and network updates. Fixes reach
 * the receiver through onLocationChanged, and provider on/off changes arrive as onLocation(null).
 * NMEA sentences pass through NmeaSentenceListener, which calls dispatchNmea only after the
 * checksum matches. stop removes all three registrations.
 */
package com.belmeto.lookntell.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class GpsTracker implements LocationListener {
    private Context context = null;
    private LocationManager locationManager = null;
    private String provider = null;
    private LocationInfo listener = null;

    /**
     * One shared instance, so removeNmeaListener removes the same object that addNmeaListener
     * registered.
     */
    OnNmeaMessageListener nmeaListener = new NmeaSentenceListener(this);

    public GpsTracker(Context context, LocationInfo listener) {
        this.context = context;
        this.listener = listener;
    }

    private Boolean registerListeners() {
        // Clearing first keeps a repeated start from registering the same callbacks twice.
        unregisterListeners();

        Log.e("Test", "AddListener");

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
        }

        if (locationManager != null) {
            locationManager.addNmeaListener(nmeaListener);
            // A minimum time and distance of zero ask for every update each provider produces.
            // With no Looper argument, callbacks arrive on the calling thread's Looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }

        // The manager is non-null whenever this runs, so start returns false only when the
        // location service is unavailable.
        return true;
    }

    private void unregisterListeners() {
        Log.e("Test", "RemoveListener");

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
        }

        // The manager is null until start has run, so calling stop before start does nothing.
        if (locationManager != null) {
            locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeUpdates(this);
        }
    }

    public void stop() {
        unregisterListeners();
    }

    public boolean start() {
        Log.e("Test", "GPS client start");

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager == null) {
            return false;
        }

        return registerListeners();
    }

    /**
     * A null sentence or a null receiver drops the call.
     */
    final void dispatchNmea(String nmeaSentence) {
        if (nmeaSentence != null && listener != null) {
            listener.onNmea(nmeaSentence);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null)
            listener.onLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // The receiver gets null for both enable and disable, so it cannot tell the two apart.
        if (listener != null)
            listener.onLocation(null);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null)
            listener.onLocation(null);
    }
}
