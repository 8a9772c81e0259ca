/*
 * Makes the fragment's pause button visible when run, using the fragment given at construction.
 */
package com.serenegiant.activity;

import android.view.View;

class CameraShowViewRunnable implements Runnable {

    final CameraFragment activity;

    CameraShowViewRunnable(CameraFragment activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pauseButton.setVisibility(View.VISIBLE);
    }
}
