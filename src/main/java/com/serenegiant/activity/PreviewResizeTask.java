package com.serenegiant.activity;

/**
 * Disconnects, resizes the camera to the fragment's preview size, updates the view's aspect ratio
 * and reconnects.
 */
class PreviewResizeTask implements Runnable {
    final CameraUsbFragment fragment;

    PreviewResizeTask(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.cameraClient.disconnect();
        fragment.cameraClient.resize(fragment.previewWidth, fragment.previewHeight);
        // The float cast avoids integer division: 1920/1080 gives 1.777f instead of 1.
        fragment.cameraView.setAspectRatio((float) fragment.previewWidth / fragment.previewHeight, 0);
        fragment.cameraClient.connect();
    }
}
