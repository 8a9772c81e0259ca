/*
 * Sets ten of the fragment's controls to one enabled flag and swaps the lock button's image to
 * match, with an optional short toast. It changes views, so it must run on the Android UI thread.
 */
package com.serenegiant.activity.social;

import android.widget.Toast;

import com.belmeto.lookntell.R;

class ApplyLockState implements Runnable {
    final UsbLiveFragment fragment;
    final boolean enabled;
    /**
     * When false, the same state is applied without a toast.
     */
    final boolean showToast;

    ApplyLockState(UsbLiveFragment fragment, boolean enabled, boolean showToast) {
        this.fragment = fragment;
        this.enabled = enabled;
        this.showToast = showToast;
    }

    @Override
    public void run() {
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
        // The lock button is not among the controls disabled here, so it stays usable while the
        // rest are locked; only its image changes.
        if (enabled) {
            if (showToast) {
                Toast.makeText(fragment.appContext, R.string.preview_unlock, Toast.LENGTH_SHORT).show();
            }
            fragment.lockButton.setImageResource(R.drawable.cam_left01_selector01);
        } else {
            if (showToast) {
                Toast.makeText(fragment.appContext, R.string.preview_lock, Toast.LENGTH_SHORT).show();
            }
            fragment.lockButton.setImageResource(R.drawable.cam_left01_selector02);
        }
    }
}
