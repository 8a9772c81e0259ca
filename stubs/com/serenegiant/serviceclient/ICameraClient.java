// Stand-in for the UVC camera service client's interface (no registry serves it); CameraClient
// implements it.
package com.serenegiant.serviceclient;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

public interface ICameraClient {
    void select(UsbDevice device);

    void connect();

    void disconnect();

    void release();

    void addSurface(Surface surface, boolean isRecordable);

    void removeSurface(Surface surface);

    void resize(int width, int height);

    String supportedSize();

    void startRecording(boolean bluetoothMic);

    void stopRecording();

    void restartRecording();

    void pauseRecording();

    void resumeRecording();

    boolean isRecording();

    void captureStill(String path);

    void setMirror();

    void startSending(String rtspUrl, boolean bluetoothMic);

    void restartSending();

    void startRtmpSending(String rtmpUrl, boolean bluetoothMic);

    void restartRtmpSending();

    void stopRtmpSending();
}
