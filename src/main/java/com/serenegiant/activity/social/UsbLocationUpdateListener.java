/*
 * Receives tracking callbacks from LocationService and keeps the fragment's location in step.
 */
package com.serenegiant.activity.social;

import com.belmeto.lookntell.location.LocationInfo;
import com.belmeto.lookntell.location.LocationService;

class UsbLocationUpdateListener implements LocationService.LocationCallback {
    final UsbLiveFragment fragment;

    UsbLocationUpdateListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void stopTracking(LocationInfo locationInfo) {
        // A null final location keeps the last known one; the static name and detail strings are
        // cleared either way.
        if (locationInfo != null) {
            fragment.locationInfo = locationInfo;
        }
        UsbLiveFragment.locationName = "";
        UsbLiveFragment.locationDetail = "";
    }

    @Override
    public void startTracking(LocationInfo locationInfo) {
        // Unlike stopTracking, a null value here is stored and passed on unchecked.
        fragment.locationInfo = locationInfo;
        fragment.onLocationUpdate(locationInfo);
    }
}
