package com.serenegiant.activity;

import com.belmeto.lookntell.location.LocationInfo;
import com.belmeto.lookntell.location.LocationService;

/**
 * Receives LocationService callbacks for the fragment. startTracking stores the info and extends
 * the route through updateRoute. stopTracking keeps the last non-null info and clears the static
 * latitude and longitude text.
 */
class LocationUpdateListener implements LocationService.LocationCallback {

    final CameraFragment fragment;

    LocationUpdateListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void stopTracking(LocationInfo info) {
        if (info != null) {
            fragment.locationInfo = info;
        }
        // These fields are static, so clearing them affects every CameraFragment instance.
        CameraFragment.latText = "";
        CameraFragment.lngText = "";
    }

    @Override
    public void startTracking(LocationInfo info) {
        fragment.locationInfo = info;
        fragment.updateRoute(info);
    }
}
