package com.serenegiant.activity;

import streaming.rtsp.core.client.RtspClient;

class RtspRetryListener implements RtspClient.Listener {
    final UsbLiveFragment fragment;
    RtspRetryListener(UsbLiveFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onRtspUpdate(int message, Exception e) {
        // Every update posts message 305 to the UsbLiveFragment handler after 100 ms.
        fragment.uiHandler.sendEmptyMessageDelayed(305, 100);
    }
}
