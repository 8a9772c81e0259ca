/*
 * Feeds every touch on the view into a GestureDetector whose callbacks come from
 * DoubleTapGestureListener, which reaches the fragment through this listener's fragment field.
 */
package com.serenegiant.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class CameraGestureTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;
    final CameraFragment fragment;

    CameraGestureTouchListener(CameraFragment fragment) {
        this.fragment = fragment;
        gestureDetector = new GestureDetector(fragment.context, new DoubleTapGestureListener(this));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true for every event keeps the view receiving the rest of the gesture, which
        // the detector needs to see a second tap.
        return true;
    }

}
