package com.serenegiant.activity;

import streaming.rtsp.core.client.RtspClient;

class RtspRetryListener implements RtspClient.Listener {
    final LiveFragment fragment;
    RtspRetryListener(LiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onRtspUpdate(int message, Exception e) {
        // Every update posts message 305 to the LiveFragment handler after 100 ms.
        fragment.handler.sendEmptyMessageDelayed(305, 100);
    }
}
