package com.serenegiant.activity.social;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch event listener.
 */
/*package*/
class UsbTouchListener implements View.OnTouchListener {
    private GestureDetector gestureDetector;
    final UsbLiveFragment fragment;

    UsbTouchListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
        // The detector reports back through a UsbDoubleTapListener that holds this listener.
        gestureDetector = new GestureDetector(fragment.appContext, new UsbDoubleTapListener(this));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch. Otherwise the view would stop receiving events
        // after ACTION_DOWN and double taps would never be detected.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
