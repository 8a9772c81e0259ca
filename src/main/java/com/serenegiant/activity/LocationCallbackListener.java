package com.serenegiant.activity;

import com.belmeto.lookntell.location.LocationInfo;
import com.belmeto.lookntell.location.LocationService;

class LocationCallbackListener implements LocationService.LocationCallback {

    final CameraUsbFragment fragment;

    LocationCallbackListener(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void stopTracking(LocationInfo info) {
        // A null info keeps the last known location. The static address texts are cleared either
        // way.
        if (info != null) {
            fragment.locationInfo = info;
        }
        CameraUsbFragment.currentAddress = "";
        CameraUsbFragment.currentRegion = "";
    }

    @Override
    public void startTracking(LocationInfo info) {
        fragment.locationInfo = info;
        fragment.onLocationUpdate(info);
    }
}
