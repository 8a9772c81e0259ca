/*
 * Binds the fragment to the local LocationService: on connect it stores the service and registers
 * the fragment's location listener, and on disconnect it clears the reference.
 */
package com.serenegiant.activity.social;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belmeto.lookntell.location.LocationService;

class UsbLocationServiceConnection implements ServiceConnection {
    final UsbLiveFragment fragment;

    UsbLocationServiceConnection(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast needs an in-process LocationService.LocalBinder; any other binder throws
        // ClassCastException.
        fragment.locationService = ((LocationService.LocalBinder) service).getService();
        fragment.locationService.setCallback(fragment.locationListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        fragment.locationService = null;
    }
}
