/*
 * Handles the Back key for the camera fragment: on key-up it shows the end dialog, hands the press
 * to the exit controller, or does nothing, depending on recordState.
 */
package com.serenegiant.activity;

import android.view.KeyEvent;
import android.view.View;

class CameraBackKeyListener implements View.OnKeyListener {

    final CameraFragment fragment;

    CameraBackKeyListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        boolean consumed = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ACTION_UP only
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // In states 5 and 10 the press is swallowed with no action. In state 1 it asks
                // through showEndDialog, and in any other state it goes to
                // exitController.onBackPressed.
                if (fragment.recordState != 5
                        && fragment.recordState != 10) {
                        if (fragment.recordState == 1) {
                            fragment.showEndDialog();
                        } else {
                            fragment.exitController.onBackPressed();
                        }
                }
                // Every Back key-up is reported as consumed, so default Back handling never sees
                // it; key-down and other keys return false.
                consumed = true;
            }
        }

        return consumed;
    }
}
