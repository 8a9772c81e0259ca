/*
 * When the shutter fires, it plays the fragment's loaded click sound at volume 0.2 on both
 * channels, with no loop and at normal rate.
 */
package com.serenegiant.activity;

import android.hardware.Camera;

class ShutterSoundCallback implements Camera.ShutterCallback {
    final CameraUsbFragment fragment;
    ShutterSoundCallback(CameraUsbFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onShutter() {
        fragment.soundPool.play(fragment.clickSoundId, 0.2f, 0.2f, 0, 0, 1);
    }
}
