// Stand-in for the UVC camera service client's callback (no registry serves it); CameraClient
// calls it on the main thread.
package com.serenegiant.serviceclient;

public interface ICameraClientCallback {
    void onConnect();

    void onDisconnect();

    void onOutputPath(String path);

    void onRTMPConnect();

    void onRTMPFail();

    void onRTMPTerminate();

    // {"formats":[{"type":..,"size":["1280x720",..]}]}
    void onSizeReceived(String json);
}
