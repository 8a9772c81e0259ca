/*
 * Handles the back key on the live fragment's view, and what back means depends on mode and
 * channel. Modes 5 and 10 swallow it. On the "Youtube" channel, modes 6 and 8 cancel the live
 * event, and mode 8 first restores the camera controls and releases media projection. Mode 1 shows
 * the end dialog, and every other case goes to exitController.
 */
package com.serenegiant.activity.social;

import android.view.KeyEvent;
import android.view.View;

import com.belmeto.lookntell.R;

/**
 * Key press event listener.
 */
/*package*/
class UsbKeyListener implements View.OnKeyListener {
    final UsbLiveFragment fragment;

    UsbKeyListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of back is handled, so one press acts once. That press returns true to
        // consume it, while other keys and the back key-down return false and fall through.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (fragment.mode == 5 ||
                fragment.mode == 10) {
                // nothing
            } else if (fragment.channelName.equals("Youtube") && (fragment.mode == 6 || fragment.mode == 8)) {
                // Mode 8 undoes screen-share setup much as the normal-mode button does, stopping
                // the projection and dropping both projection references. Mode 6 goes straight to
                // cancelLiveEvent.
                if (fragment.mode == 8) {
                    fragment.previewButton.setVisibility(View.GONE);
                    fragment.screenViewLayout.setVisibility(View.GONE);
                    fragment.screenDescriptionLayout.setVisibility(View.GONE);
                    fragment.lockButton.setVisibility(View.VISIBLE);
                    fragment.micButton.setVisibility(View.VISIBLE);
                    fragment.resolutionButton.setVisibility(View.VISIBLE);
                    fragment.arModeButton.setImageResource(R.drawable.cam_mode02_nor);
                    fragment.normalModeButton.setImageResource(R.drawable.cam_mode01_sel);
                    fragment.leaveScreenMode();
                    if (fragment.mediaProjection != null) {
                        fragment.mediaProjection.stop();
                        fragment.mediaProjection = null;
                    }
                    fragment.projectionManager = null;
                }
                fragment.cancelLiveEvent();
            } else {
                // Mode 1 asks for confirmation; every other mode goes to exitController.
                if (fragment.mode == 1) {
                    fragment.showEndDialog();
                } else {
                    fragment.exitController.onBackPressed();
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
