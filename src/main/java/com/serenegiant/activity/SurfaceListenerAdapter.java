package com.serenegiant.activity;

import android.view.Surface;

import com.serenegiant.widget.AspectCameraView;

/**
 * A preview surface that appears opens the camera, or goes back to a camera already open (after
 * onPause removed it).
 */
class SurfaceListenerAdapter implements AspectCameraView.CameraViewCallback {
    final CameraUsbFragment fragment;

    SurfaceListenerAdapter(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSurfaceCreated(final Surface surface) {
        if (fragment.cameraClient == null) {
            fragment.tryOpenUvcCamera(true);
        } else {
            fragment.cameraClient.addSurface(surface, false);
            fragment.surfaceAttached = true;
        }
    }

    @Override
    public void onSurfaceChanged(final Surface surface, final int width, final int height) {
    }

    @Override
    public void onSurfaceDestroyed(final Surface surface) {
    }
}
