package com.serenegiant.activity;

import android.widget.Toast;

import com.belmeto.lookntell.R;

/**
 * Applies a lock state to the camera controls. The ten listed controls follow the flag, but
 * lockButton's enabled state is left as it is, so the lock can still be toggled back. The lock
 * icon, and optionally a toast, show the new state.
 */
class PreviewLockUpdater implements Runnable {

    final CameraFragment fragment;
    final boolean enabled;
    /**
     * When false, the icon still changes but no toast appears.
     */
    final boolean showToast;

    PreviewLockUpdater(CameraFragment fragment, boolean enabled, boolean showToast) {
        this.fragment = fragment;
        this.enabled = enabled;
        this.showToast = showToast;
    }

    @Override
    public void run() {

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

        // enabled true means unlocked, which shows the selector01 icon and the unlock toast; false
        // shows selector02 and the lock toast.
        if (enabled) {
            if (showToast) {
                Toast.makeText(fragment.context, R.string.preview_unlock, Toast.LENGTH_SHORT).show();
            }
            fragment.lockButton.setImageResource(R.drawable.cam_left01_selector01);
        } else {
            if (showToast) {
                Toast.makeText(fragment.context, R.string.preview_lock, Toast.LENGTH_SHORT).show();
            }
            fragment.lockButton.setImageResource(R.drawable.cam_left01_selector02);
        }
    }
}
