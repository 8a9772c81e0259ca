/*
 * Click handler on a CameraFragment that switches from the reconnect layout back to the preview
 * layout and posts 304 to the fragment's handler.
 */
package com.serenegiant.activity;

import android.view.View;

class CameraShowControlsClickListener implements View.OnClickListener {

    final CameraFragment fragment;

    CameraShowControlsClickListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Drops any pending 306 before the preview is restored, then posts 304 at once.
        if (fragment.handler.hasMessages(306)) {
            // The hasMessages guard means a click with no 306 queued only swaps layouts and posts.
            fragment.handler.removeMessages(306);
        }
        fragment.previewLayout.setVisibility(View.VISIBLE);
        fragment.reconnectLayout.setVisibility(View.GONE);
        fragment.handler.sendEmptyMessage(304);
    }
}
