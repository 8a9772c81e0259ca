package com.serenegiant.activity;

import android.util.Log;

import com.serenegiant.serviceclient.ICameraClientCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives camera service events for a CameraUsbFragment. A connected camera gets the preview
 * surface and turns the controls on; the sizes it reports choose the preview size.
 */
class CameraClientCallback implements ICameraClientCallback {
    final CameraUsbFragment fragment;

    CameraClientCallback(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnect() {
        Log.v("CameraUSBFragment", "onConnect:");
        if (fragment.cameraClient != null) fragment.cameraClient.addSurface(fragment.cameraView.getSurface(), false);
        fragment.surfaceAttached = true;
        fragment.updateLiveUi(true);
    }

    @Override
    public void onDisconnect() {
        Log.v("CameraUSBFragment", "onDisconnect:");
        fragment.updateLiveUi(false);
    }

    /**
     * The file the camera records into; the timer tick splits it once it grows too large.
     */
    @Override
    public void onOutputPath(String path) {
        fragment.outputPath = path;
    }

    @Override
    public void onRTMPConnect() {
        Log.v("CameraUSBFragment", "onRTMPConnect:");
    }

    @Override
    public void onRTMPFail() {
        Log.v("CameraUSBFragment", "onRTMPFail:");
    }

    @Override
    public void onRTMPTerminate() {
        Log.v("CameraUSBFragment", "onRTMPTerminate:");
        // Code 305 speaks the network error and polls for the network to come back.
        fragment.uiHandler.sendEmptyMessageDelayed(305, 100);
    }

    @Override
    public void onSizeReceived(String supportedSize) {
        Log.v("CameraUSBFragment", "onSizeReceived:");
        // A malformed payload only prints the stack trace; the sizes parsed before it still count.
        try {
            JSONArray formats = new JSONObject(supportedSize).getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                JSONArray size = formats.getJSONObject(i).getJSONArray("size");
                for (int j = 0; j < size.length(); j++) {
                    fragment.parseResolution(size.getString(j));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.applyResolution();
    }
}
