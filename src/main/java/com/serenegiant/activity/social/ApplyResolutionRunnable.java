package com.serenegiant.activity.social;

/**
 * Applies the sizes the camera reported. It touches views, so it must run on the UI thread.
 */
class ApplyResolutionRunnable implements Runnable {
    final CameraClientCallback wrapper;

    ApplyResolutionRunnable(CameraClientCallback wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.fragment.applyResolution();
    }
}
