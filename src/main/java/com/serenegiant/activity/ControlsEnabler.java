/*
 * Enables or disables every camera control at once, including the lock button, and then sets the
 * record or send icon to match whether the camera client is still recording.
 */
package com.serenegiant.activity;

import com.belmeto.lookntell.R;

class ControlsEnabler implements Runnable {

  private final CameraUsbFragment fragment;
  private final boolean enabled;

  ControlsEnabler(final CameraUsbFragment fragment, boolean enabled) {
    this.fragment = fragment;
    this.enabled = enabled;
  }

  @Override
  public void run() {
    fragment.lockButton.setEnabled(enabled);
    fragment.shareButton.setEnabled(enabled);
    fragment.micButton.setEnabled(enabled);
    fragment.resolutionButton.setEnabled(enabled);
    fragment.recordButton.setEnabled(enabled);
    fragment.sendButton.setEnabled(enabled);
    fragment.captureButton.setEnabled(enabled);
    fragment.pauseButton.setEnabled(enabled);
    fragment.previewButton.setEnabled(enabled);
    fragment.arModeButton.setEnabled(enabled);
    fragment.normalModeButton.setEnabled(enabled);
    fragment.mirrorButton.setEnabled(enabled);
    // The stop icon appears only when enabling while recording; in state 1 it goes on the record
    // button, in state 7 on the send button.
    if (enabled && fragment.cameraClient != null && fragment.cameraClient.isRecording()) {
      if (fragment.recordState == 1) {
        fragment.recordButton.setImageResource(R.drawable.cam_stop_selector);
      } else if (fragment.recordState == 7) {
        fragment.sendButton.setImageResource(R.drawable.cam_stop_selector);
      }
    } else {
      // States other than 1 and 7 leave both icons unchanged.
      if (fragment.recordState == 1) {
        fragment.recordButton.setImageResource(R.drawable.cam_record_selector);
      } else if (fragment.recordState == 7) {
        fragment.sendButton.setImageResource(R.drawable.cam_live_selector);
      }
    }
  }
}
