/*
 * Ties a CameraUsbFragment to LocationService: connecting stores the service from its local binder
 * and registers the fragment's location callback. Disconnecting drops the reference.
 */
package com.serenegiant.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belmeto.lookntell.location.LocationService;

class LocationServiceConnection implements ServiceConnection {

    final CameraUsbFragment fragment;

    LocationServiceConnection(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The callback is attached as soon as the service is bound.
        fragment.locationService = ((LocationService.LocalBinder) iBinder).getService();
        fragment.locationService.setCallback(fragment.locationCallback);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // From here until the next connect, fragment.locationService is null, so any code using it
        // must check for null first.
        fragment.locationService = null;
    }
}
