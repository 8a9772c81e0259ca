/*
 * When run, it makes the fragment's pause button visible and changes nothing else.
 */
package com.serenegiant.activity;

import android.view.View;

class ShowViewRunnable implements Runnable {
    final CameraUsbFragment fragment;
    ShowViewRunnable(CameraUsbFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.pauseButton.setVisibility(View.VISIBLE);
    }
}
