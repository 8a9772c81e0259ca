/*
 * Receives location callbacks for the camera fragment and stores each reported location on it.
 */
package com.serenegiant.activity.social;

import com.belmeto.lookntell.location.LocationInfo;
import com.belmeto.lookntell.location.LocationService;

class LocationUpdateListener implements LocationService.LocationCallback {
    final CameraLiveFragment owner;

    LocationUpdateListener(CameraLiveFragment owner) {
        this.owner = owner;
    }

    @Override
    public void stopTracking(LocationInfo _locationInfo) {
        // On stop, a null location keeps the last stored one; the shared static name and address
        // are cleared either way.
        if (_locationInfo != null) {
            owner.locationInfo = _locationInfo;
        }

        CameraLiveFragment.locationName = "";
        CameraLiveFragment.locationAddress = "";
    }

    @Override
    public void startTracking(LocationInfo _locationInfo) {
        // On start, the location is stored and passed on for a name lookup without a null check.
        owner.locationInfo = _locationInfo;
        owner.fetchLocationName(_locationInfo);
    }
}
