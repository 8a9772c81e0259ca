package com.serenegiant.activity;

import android.view.View;

/**
 * Shows the pause button when it is posted to a handler or view.
 */
class ShowViewRunnable2 implements Runnable {

    final CameraFragment activity;

    ShowViewRunnable2(CameraFragment activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pauseButton.setVisibility(View.VISIBLE);
    }
}
