/*
 * Handles gestures that UsbTouchListener's detector recognises, reaching the fragment through that
 * listener. A double tap in mode 10 releases Bluetooth SCO and stops screen recording, screen
 * capture and recording, in that order. In any other mode it cancels the timer, removes the route
 * polyline, hides the screen view and logo, shows the description and mode layouts, and moves mode
 * 4 to 3 or any other mode to 8.
 */
package com.serenegiant.activity.social;

import android.media.AudioManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture event listener.
 */
/*package*/
class UsbDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final UsbTouchListener touchListener;

    UsbDoubleTapListener(UsbTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // Returning false leaves single taps unconsumed; only the double tap acts.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d("CameraUSBLiveFragment", "onDoubleTap ");

        if (touchListener.fragment.mode == 10) {
            //stop screen recording
            AudioManager audioManager = touchListener.fragment.audioManager;
            // SCO is turned off before the recordings stop, in the same order as handler code 313.
            if (audioManager != null && audioManager.isBluetoothScoOn()) {
                touchListener.fragment.audioManager.setBluetoothScoOn(false);
                touchListener.fragment.audioManager.stopBluetoothSco();
                Log.v("CameraUSBLiveFragment", "stopBluetoothSco");
            }

            touchListener.fragment.stopScreenRecording();
            touchListener.fragment.stopScreenCapture();
            touchListener.fragment.stopRecording();
        } else {
            if (touchListener.fragment.uiHandler.hasMessages(301)) {
                touchListener.fragment.uiHandler.removeMessages(UsbLiveFragment.HANDLER_MESSAGE_TIMER);
            }
            touchListener.fragment.routePolyline.remove();
            // 화면 노출 안되도록 숨김
            touchListener.fragment.screenViewLayout.setVisibility(View.GONE);
            touchListener.fragment.logoView.setVisibility(View.GONE);

            touchListener.fragment.screenDescriptionLayout.setVisibility(View.VISIBLE);
            touchListener.fragment.modeLayout.setVisibility(View.VISIBLE);

            // Mode 4 falls back to mode 3 and shows the preview and ready buttons again. Any other
            // mode becomes 8 with the send button shown, which the send click then treats as
            // screen-share setup.
            if (touchListener.fragment.mode == 4) {
                touchListener.fragment.previewButton.setVisibility(View.VISIBLE);
                touchListener.fragment.readyButton.setVisibility(View.VISIBLE);
                touchListener.fragment.mode = 3;
            } else {
                touchListener.fragment.sendButton.setVisibility(View.VISIBLE);
                touchListener.fragment.mode = 8;
            }
        }
        // The superclass returns false, so this listener does not report the double tap as
        // consumed.
        return super.onDoubleTap(e);
    }
}
