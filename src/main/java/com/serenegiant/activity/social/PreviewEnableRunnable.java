/*
 * Locks or unlocks the camera screen's controls together: run on the UI thread, it sets the
 * enabled state of ten buttons, optionally shows a toast, and swaps the lock button's icon to
 * match.
 */
package com.serenegiant.activity.social;

import android.widget.Toast;

import com.belmeto.lookntell.R;

class PreviewEnableRunnable implements Runnable {
    final CameraLiveFragment owner;
    final boolean enabled;
    final boolean showToast;

    PreviewEnableRunnable(final CameraLiveFragment owner, final boolean enable, final boolean show_toast) {
        this.owner = owner;
        enabled = enable;
        showToast = show_toast;
    }

    @Override
    public void run() {
        // lockButton is not in this list, so it stays usable while every other control here is
        // locked.
        owner.shareButton.setEnabled(enabled);
        owner.micButton.setEnabled(enabled);
        owner.resolutionButton.setEnabled(enabled);
        owner.readyButton.setEnabled(enabled);
        owner.sendButton.setEnabled(enabled);
        owner.captureButton.setEnabled(enabled);
        owner.pauseButton.setEnabled(enabled);
        owner.previewButton.setEnabled(enabled);
        owner.arModeButton.setEnabled(enabled);
        owner.normalModeButton.setEnabled(enabled);
        // showToast governs only the message; the icon changes in both branches, e.g.
        // enabled=false with showToast=false silently sets selector02.
        if (enabled) {
            if (showToast)
                Toast.makeText(owner.activity, R.string.preview_unlock,
                        Toast.LENGTH_SHORT).show();
            owner.lockButton.setImageResource(R.drawable.cam_left01_selector01);
        } else {
            if (showToast)
                Toast.makeText(owner.activity,
                        R.string.preview_lock, Toast.LENGTH_SHORT)
                        .show();
            owner.lockButton.setImageResource(R.drawable.cam_left01_selector02);
        }
    }
}
