/*
 * Locks or unlocks the camera controls: enabled false disables them and shows one lock icon, true
 * re-enables them and shows the other, with an optional toast either way.
 */
package com.serenegiant.activity;

import android.widget.Toast;

import com.belmeto.lookntell.R;

class LockStateUpdater implements Runnable {
  final CameraUsbFragment fragment;
  private final boolean enabled;
  private final boolean showToast;

  LockStateUpdater(final CameraUsbFragment fragment, boolean enabled, boolean showToast) {
    this.fragment = fragment;
    this.enabled = enabled;
    this.showToast = showToast;
  }

  @Override
  public void run() {
    // The lock button itself is never disabled here, so it stays usable to unlock the controls
    // again.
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
    if (!enabled) {
      if (showToast) {
        Toast.makeText(fragment.context, R.string.preview_lock, Toast.LENGTH_SHORT).show();
      }
      // showToast only decides whether the toast appears; the icon changes in both cases.
      fragment.lockButton.setImageResource(R.drawable.cam_left01_selector02);
    } else {
      if (showToast) {
        Toast.makeText(fragment.context, R.string.preview_unlock, Toast.LENGTH_SHORT).show();
      }
      fragment.lockButton.setImageResource(R.drawable.cam_left01_selector01);
    }
  }
}
