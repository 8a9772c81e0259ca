package com.serenegiant.activity.social;

import android.view.Surface;

import com.serenegiant.widget.AspectCameraView;

/**
 * All surface callbacks do nothing. Other code here reads the surface through
 * cameraView.getSurface() instead.
 */
class SurfaceCallbackAdapter implements AspectCameraView.CameraViewCallback {
    final UsbLiveFragment fragment;

    SurfaceCallbackAdapter(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSurfaceCreated(final Surface surface) {

    }

    @Override
    public void onSurfaceChanged(final Surface surface, final int width, final int height) {
    }

    @Override
    public void onSurfaceDestroyed(final Surface surface) {
    }
}
