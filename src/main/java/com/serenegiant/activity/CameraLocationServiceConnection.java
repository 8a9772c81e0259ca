/*
 * Connects the fragment to LocationService. On connect it takes the service from the local binder
 * and registers the fragment's locationListener as its callback. On disconnect it sets
 * locationService back to null, so fragment code must expect null.
 */
package com.serenegiant.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belmeto.lookntell.location.LocationService;

class CameraLocationServiceConnection implements ServiceConnection {

    final CameraFragment fragment;

    CameraLocationServiceConnection(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast only works for a binder returned by LocationService itself.
        fragment.locationService = ((LocationService.LocalBinder) iBinder).getService();
        fragment.locationService.setCallback(fragment.locationListener);

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        fragment.locationService = null;
    }
}
