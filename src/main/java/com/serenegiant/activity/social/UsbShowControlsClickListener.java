/*
 * Cancels any pending reconnect retry (message 306) and shows the preview in place of the
 * reconnect layout. It then posts message 304, which stops the recording stream and the recording.
 */
package com.serenegiant.activity.social;

import android.view.View;

/**
 * Click listener that cancels the pending retry and resets the connection.
 */
/*package*/
class UsbShowControlsClickListener implements View.OnClickListener {
    final UsbLiveFragment fragment;

    UsbShowControlsClickListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.uiHandler.hasMessages(306)) {
            fragment.uiHandler.removeMessages(306);
        }
        fragment.previewLayout.setVisibility(View.VISIBLE);
        fragment.reconnectLayout.setVisibility(View.GONE);
        fragment.uiHandler.sendEmptyMessage(304);
    }
}
