/*
 * Click handler that takes a CameraUsbFragment from its reconnect layout back to its preview
 * layout, then posts 304 to the fragment's uiHandler.
 */
package com.serenegiant.activity;

import android.view.View;

class ShowControlsClickListener implements View.OnClickListener {

    final CameraUsbFragment fragment;

    ShowControlsClickListener(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Drops any pending 306 before the preview is restored, then posts 304 at once.
        if (fragment.uiHandler.hasMessages(306)) {
            fragment.uiHandler.removeMessages(306);
        }
        fragment.previewLayout.setVisibility(View.VISIBLE);
        // Both layouts are swapped before 304 is queued.
        fragment.reconnectLayout.setVisibility(View.GONE);
        fragment.uiHandler.sendEmptyMessage(304);
    }
}
