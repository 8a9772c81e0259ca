package com.serenegiant.activity;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;

/**
 * Handles double taps on the camera view. Outside states 5 and 10, a double tap closes the preview
 * screen that the preview button opened. The timer stops, the route line is removed, the mode
 * controls come back, and recordState returns to 3 or 8. In state 5 or 10 it instead turns off
 * Bluetooth SCO if it is on, shows the matching stop toast and calls stopRecording, with
 * stopSending first for state 10.
 */
class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    final CameraGestureTouchListener touchListener;

    DoubleTapGestureListener(CameraGestureTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {

        // Single taps are not handled, and returning false leaves them unconsumed.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {

        Log.d("CameraFragment", "onDoubleTap ");
        if (touchListener.fragment.recordState != 5
                && touchListener.fragment.recordState != 10) {
            if (touchListener.fragment.handler.hasMessages(CameraFragment.MSG_TIMER_TICK)) {
                touchListener.fragment.handler.removeMessages(CameraFragment.MSG_TIMER_TICK);
            }
            // routeLine is the polyline the preview button added, so it must be non-null here.
            touchListener.fragment.routeLine.remove();
            touchListener.fragment.screenViewLayout.setVisibility(View.GONE);
            touchListener.fragment.logoView.setVisibility(View.GONE);
            touchListener.fragment.descriptionLayout.setVisibility(View.VISIBLE);
            touchListener.fragment.modeLayout.setVisibility(View.VISIBLE);

            // State 4 came from 3 through preview, so it goes back to 3 with preview and record
            // shown again. Any other state, such as 9, goes to 8 with send shown.
            if (touchListener.fragment.recordState == 4) {
                touchListener.fragment.previewButton.setVisibility(View.VISIBLE);
                touchListener.fragment.recordButton.setVisibility(View.VISIBLE);
                touchListener.fragment.recordState = 3;
            } else {
                touchListener.fragment.sendButton.setVisibility(View.VISIBLE);
                touchListener.fragment.recordState = 8;
            }

        } else {
            if (touchListener.fragment.audioManager != null && touchListener.fragment.audioManager.isBluetoothScoOn()) {
                touchListener.fragment.audioManager.setBluetoothScoOn(false);
                touchListener.fragment.audioManager.stopBluetoothSco();
                Log.v("CameraFragment","stopBluetoothSco");
            }

            // State 5 ends a recording. State 10 ends a live send, which also calls stopSending.
            if (touchListener.fragment.recordState == 5) {
                Toast.makeText(touchListener.fragment.context, touchListener.fragment.getString(R.string.preview_stop_recording_msg), Toast.LENGTH_SHORT).show();
            } else {
                touchListener.fragment.stopSending();
                Toast.makeText(touchListener.fragment.context, touchListener.fragment.getString(R.string.preview_stop_sending_msg), Toast.LENGTH_SHORT).show();
            }
            touchListener.fragment.stopRecording();
        }

        // SimpleOnGestureListener returns false here, so the double tap is reported as not
        // consumed.
        return super.onDoubleTap(event);
    }
}
