/*
 * Ends a route preview that the preview button started. In state 4 or 9 it removes the route line,
 * hides the overlay, shows the description and buttons again, and turns 4 back into 3 and 9 into
 * 8. In any other state it stops recording instead.
 */
package com.serenegiant.activity;

import android.view.View;

class PreviewStateRunnable implements Runnable {
    final CameraUsbFragment fragment;
    PreviewStateRunnable(CameraUsbFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.recordState == 4 || fragment.recordState == 9) {
            fragment.routePolyline.remove();
            fragment.screenViewLayout.setVisibility(View.GONE);
            fragment.logoView.setVisibility(View.GONE);
            fragment.descriptionLayout.setVisibility(View.VISIBLE);
            if (fragment.recordState == 4) {
                fragment.previewButton.setVisibility(View.VISIBLE);
                fragment.recordButton.setVisibility(View.VISIBLE);
                fragment.recordState = 3;
            } else if (fragment.recordState == 9) {
                fragment.sendButton.setVisibility(View.VISIBLE);
                fragment.recordState = 8;
            }
        } else {
            fragment.stopRecording();
        }
    }
}
