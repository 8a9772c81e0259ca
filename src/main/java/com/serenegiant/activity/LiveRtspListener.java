/*
 * Forwards every RTSP client update, whatever its message or exception, to the LiveCameraFragment
 * handler as message 305 after 100 ms.
 */
package com.serenegiant.activity;

import streaming.rtsp.core.client.RtspClient;

class LiveRtspListener implements RtspClient.Listener {
    final LiveCameraFragment fragment;
    LiveRtspListener(LiveCameraFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onRtspUpdate(int message, Exception e) {
        fragment.handler.sendEmptyMessageDelayed(305, 100);
    }
}
