/*
 * Turns eleven controls of a CameraLiveFragment, the lock button included, on or off together,
 * with no image or toast changes; it touches views, so it must run on the UI thread.
 */
package com.serenegiant.activity.social;

class SetControlsEnabled implements Runnable {
    final CameraLiveFragment owner;
    /**
     * Every button gets this same flag; no button is set on its own.
     */
    final boolean enabled;

    SetControlsEnabled(CameraLiveFragment owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        owner.lockButton.setEnabled(enabled);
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
    }
}
