/*
 * Relays events from the USB camera service client into UsbLiveFragment's state and UI. A connect
 * attaches the preview surface, enables the controls and reapplies the lock state, while a
 * disconnect disables the controls again. An RTMP connect starts the live UI and a failure is
 * reported to the fragment. A termination is handed to the fragment's handler as message 305. The
 * supported-size JSON is parsed into resolutions, and an ApplyResolutionRunnable then runs on the
 * UI thread.
 */
package com.serenegiant.activity.social;

import android.util.Log;

import com.serenegiant.serviceclient.ICameraClientCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/
class CameraClientCallback implements ICameraClientCallback {
    final UsbLiveFragment fragment;

    CameraClientCallback(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnect() {
        Log.v("CameraUSBLiveFragment", "onConnect:");
        // The surface is added only when a client exists, but surfaceAttached and the enabled
        // controls are set either way.
        if (fragment.cameraClient != null) fragment.cameraClient.addSurface(fragment.cameraView.getSurface(), false);
        fragment.surfaceAttached = true;
        fragment.setControlsEnabled(true);
        // Reapplies the stored lock state once the controls are enabled. It passes false as the
        // second argument, where the lock button passes true.
        fragment.applyLockState(fragment.controlsUnlocked, false);
    }

    @Override
    public void onDisconnect() {
        Log.v("CameraUSBLiveFragment", "onDisconnect:");
        fragment.setControlsEnabled(false);
    }

    @Override
    public void onOutputPath(String path) { }

    @Override
    public void onRTMPConnect() {
        fragment.onLiveStart();
        Log.v("CameraUSBLiveFragment", "onRTMPConnect:");
    }

    @Override
    public void onRTMPFail() {
        fragment.onCameraRtmpFailed();
        Log.v("CameraUSBLiveFragment", "onRTMPFail:");
    }

    @Override
    public void onRTMPTerminate() {
        Log.v("CameraUSBLiveFragment", "onRTMPTerminate:");
        // Stopping and reconnecting happen in handler code 305, posted 100 ms later rather than
        // done inside this callback.
        fragment.uiHandler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onSizeReceived(String supportedSize) {
        Log.v("CameraUSBLiveFragment", "onSizeReceived:");
        try {
            // Expects JSON shaped as {"formats":[{"type":...,"size":["...",...]}]}. Every size
            // string of every format goes to parseResolution in order. A JSONException stops
            // parsing at that point, and entries parsed before it are left in place.
            JSONObject jsonObject = new JSONObject(supportedSize);
            JSONArray jsonArray = jsonObject.getJSONArray("formats");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject format = jsonArray.getJSONObject(i);
                String type = format.getString("type");

                JSONArray size = format.getJSONArray("size");
                for (int j = 0; j < size.length(); j++) {
                    String resolution = size.getString(j);
                    fragment.parseResolution(resolution);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs even after a parse error, so the runnable sees whatever parseResolution
        // recorded before the failure.
        fragment.getActivity().runOnUiThread(new ApplyResolutionRunnable(this));
    }
}
