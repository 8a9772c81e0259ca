/*
 * Applies a new capture size to a CameraUsbFragment's camera client and sets the view's aspect
 * ratio to match. Width and height are fixed when the task is built.
 */
package com.serenegiant.activity;

class SurfaceResizeTask implements Runnable {
    final CameraUsbFragment fragment;
    final int width;
    final int height;

    SurfaceResizeTask(CameraUsbFragment fragment, int width, int height) {
        this.fragment = fragment;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Detach and disconnect before resizing, then reconnect so the new size takes effect.
        fragment.cameraClient.removeSurface(fragment.cameraView.getSurface());
        fragment.cameraClient.disconnect();
        fragment.cameraClient.resize(width, height);
        // The float cast keeps the fraction: 1280/720 gives about 1.78, not 1.
        fragment.cameraView.setAspectRatio((float) width / height, 0);
        fragment.cameraClient.connect();
    }
}
