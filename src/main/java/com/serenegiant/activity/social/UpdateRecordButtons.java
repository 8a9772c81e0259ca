/*
 * Enables or disables eleven of the fragment's controls together, then picks the record-related
 * button image from the mode and from whether the camera client reports that it is recording. It
 * changes views, so it must run on the UI thread.
 */
package com.serenegiant.activity.social;

import com.belmeto.lookntell.R;

class UpdateRecordButtons implements Runnable {
    final UsbLiveFragment fragment;
    final boolean enabled;

    UpdateRecordButtons(UsbLiveFragment fragment, boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        fragment.lockButton.setEnabled(enabled);
        fragment.shareButton.setEnabled(enabled);
        fragment.micButton.setEnabled(enabled);
        fragment.resolutionButton.setEnabled(enabled);
        fragment.readyButton.setEnabled(enabled);
        fragment.sendButton.setEnabled(enabled);
        fragment.captureButton.setEnabled(enabled);
        fragment.pauseButton.setEnabled(enabled);
        fragment.previewButton.setEnabled(enabled);
        fragment.arModeButton.setEnabled(enabled);
        fragment.normalModeButton.setEnabled(enabled);
        // mode 1 uses the record button, mode 7 the live button
        if (enabled && fragment.cameraClient != null && fragment.cameraClient.isRecording()) {
            if (fragment.mode == 1) {
                fragment.readyButton.setImageResource(R.drawable.cam_stop_selector);
            } else if(fragment.mode == 7){
                fragment.sendButton.setImageResource(R.drawable.cam_stop_selector);
            }
        } else {
            // For any mode other than 1 or 7, neither branch changes an image.
            if (fragment.mode == 1){
                fragment.readyButton.setImageResource(R.drawable.cam_record_selector);
            } else if (fragment.mode == 7){
                fragment.sendButton.setImageResource(R.drawable.cam_live_selector);
            }
        }
    }
}
