/*
 * Sets eleven of the camera fragment's controls, the lock button included, to one enabled value
 * that is fixed when the instance is built. Being a Runnable, it can be posted and applied later
 * instead of changing the views inline.
 */
package com.serenegiant.activity;

class ButtonsEnabler implements Runnable {

    final CameraFragment fragment;
    /**
     * The single value every listed control receives; an instance never changes it.
     */
    final boolean enabled;

    ButtonsEnabler(CameraFragment fragment, boolean enabled) {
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
    }
}
