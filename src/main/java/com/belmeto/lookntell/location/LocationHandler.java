/*
 * Turns the status codes posted by the service's polling thread into service actions. FAIL and
 * SUCCESS pass the service's listener to the stop or start tracking callback. FIX_START resets
 * tracking and launches a new polling thread.
 */
package com.belmeto.lookntell.location;

import android.os.Handler;
import android.os.Message;

class LocationHandler extends Handler {

    final LocationService service;

    LocationHandler(LocationService srv) {
        service = srv;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case LocationTag.FAIL:
                service.stopTracking(service.listener);
                break;

            case LocationTag.SUCCESS:
                service.startTracking(service.listener);
                break;

            // The old thread has already left its loop; startThread replaces the tracker and
            // starts polling again.
            case LocationTag.FIX_START:
                if (service.listener != null) {
                    service.stopTracking(service.listener);
                    service.listener.reset();
                }
                service.startThread();
                break;
        }
    }
}
