/*
 * Plays the fragment's click sound when the shutter fires, at volume 0.2 on both channels,
 * priority 0, no loop and normal rate.
 */
package com.serenegiant.activity;

import android.hardware.Camera;

class CameraShutterSoundCallback implements Camera.ShutterCallback {

    final CameraFragment fragment;

    CameraShutterSoundCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShutter() {
        fragment.soundPool.play(fragment.clickSoundId, 0.2f, 0.2f, 0, 0, 1.0f);
    }
}
