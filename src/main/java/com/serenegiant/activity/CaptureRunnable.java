package com.serenegiant.activity;

/**
 * Takes the picture. The capture click sets capturePending before posting this, and nothing here
 * clears it.
 */
class CaptureRunnable implements Runnable {

    final ControlClickListener listener;

    CaptureRunnable(ControlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.cameraView.takePicture(listener.fragment.shutterCallback, listener.fragment.pictureCallback);
    }
}
