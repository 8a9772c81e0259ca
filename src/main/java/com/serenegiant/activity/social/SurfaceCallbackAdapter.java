package com.serenegiant.activity.social;

import android.view.Surface;

import com.serenegiant.widget.AspectCameraView;

/**
 * A preview surface that appears opens the camera (attached before the surface existed), or goes
 * back to the camera already open (after onPause removed it). Other code here reads the surface
 * through cameraView.getSurface().
 */
class SurfaceCallbackAdapter implements AspectCameraView.CameraViewCallback {
    final UsbLiveFragment fragment;

    SurfaceCallbackAdapter(UsbLiveFragment fragment) {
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
