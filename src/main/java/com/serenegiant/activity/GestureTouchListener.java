package com.serenegiant.activity;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.R;

/**
 * A double tap on the logo leaves the route preview, or ends the screen session when recordState
 * is 5 or 10.
 */
class GestureTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    final CameraUsbFragment fragment;

    GestureTouchListener(CameraUsbFragment fragment) {
        this.fragment = fragment;
        gestureDetector = new GestureDetector(fragment.context, this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always true, so the view keeps getting the whole gesture and sees the second tap.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.d("CameraUSBFragment", "onDoubleTap ");
        if (fragment.recordState != 5 && fragment.recordState != 10) {
            // Reverses ib_preview: 4 returns to 3 with the preview and record buttons, and any
            // other state goes to 8 with the send button.
            if (fragment.uiHandler.hasMessages(301)) {
                fragment.uiHandler.removeMessages(301);
            }
            fragment.routePolyline.remove();
            fragment.screenViewLayout.setVisibility(View.GONE);
            fragment.logoView.setVisibility(View.GONE);
            fragment.descriptionLayout.setVisibility(View.VISIBLE);
            fragment.modeLayout.setVisibility(View.VISIBLE);
            if (fragment.recordState == 4) {
                fragment.previewButton.setVisibility(View.VISIBLE);
                fragment.recordButton.setVisibility(View.VISIBLE);
                fragment.recordState = 3;
            } else {
                fragment.sendButton.setVisibility(View.VISIBLE);
                fragment.recordState = 8;
            }
        } else {
            if (fragment.audioManager != null && fragment.audioManager.isBluetoothScoOn()) {
                fragment.audioManager.setBluetoothScoOn(false);
                fragment.audioManager.stopBluetoothSco();
                Log.v("CameraUSBFragment", "stopBluetoothSco");
            }
            // State 5 ends a recording. State 10 ends the screen's live send first.
            if (fragment.recordState == 5) {
                Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_recording_msg), Toast.LENGTH_SHORT).show();
            } else {
                fragment.stopScreenSending();
                Toast.makeText(fragment.context, fragment.getString(R.string.preview_stop_sending_msg), Toast.LENGTH_SHORT).show();
            }
            fragment.stopRecording();
        }
        return super.onDoubleTap(event);
    }
}
