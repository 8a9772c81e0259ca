/*
 * Restarts the camera client at a new preview size: it detaches the view's surface and
 * disconnects, resizes, sets the aspect ratio, then reconnects.
 */
package com.serenegiant.activity.social;

class ResizePreviewRunnable implements Runnable {
    final UsbLiveFragment fragment;
    final int width;
    final int height;

    ResizePreviewRunnable(UsbLiveFragment fragment, int width, int height) {
        this.fragment = fragment;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        fragment.cameraClient.removeSurface(fragment.cameraView.getSurface());
        fragment.cameraClient.disconnect();
        fragment.cameraClient.resize(width, height);
        // The cast avoids integer division; 1280 / 720 gives 1.78, not 1.
        fragment.cameraView.setAspectRatio((float) width / height, 0);
        fragment.cameraClient.connect();
    }
}
