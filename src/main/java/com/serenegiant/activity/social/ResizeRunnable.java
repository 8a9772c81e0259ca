package com.serenegiant.activity.social;

/**
 * Runnable for resize camera.
 * Disconnects, resizes, updates the view's aspect ratio and reconnects.
 */
/*package*/
class ResizeRunnable implements Runnable {
    final UsbLiveFragment fragment;

    ResizeRunnable(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Disconnects before resizing and reconnects only after the view ratio is updated.
        fragment.cameraClient.disconnect();
        fragment.cameraClient.resize(fragment.previewWidth, fragment.previewHeight);
        // The float cast avoids integer division: 1920/1080 gives 1.777f instead of 1.
        fragment.cameraView.setAspectRatio((float) fragment.previewWidth / fragment.previewHeight, 0);
        fragment.cameraClient.connect();
    }
}
