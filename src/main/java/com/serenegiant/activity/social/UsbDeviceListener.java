/*
 * Reacts to USB monitor events for the fragment's camera. An attach opens the camera only when the
 * camera dialog was not updated and the preview surface exists; a detach tears down the camera
 * client and disables the controls; a cancel only disables the controls; connect and disconnect
 * only log.
 */
package com.serenegiant.activity.social;

import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.serenegiant.usb.USBMonitor;

class UsbDeviceListener implements USBMonitor.OnDeviceConnectListener {
    final UsbLiveFragment fragment;

    UsbDeviceListener(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAttach(final UsbDevice device) {
        Log.v("CameraUSBLiveFragment", "OnDeviceConnectListener#onAttach:");
        // A true result from updateCameraDialog skips opening here; a null surface defers it,
        // since SurfaceCallbackAdapter opens the camera once the surface is created and no client
        // exists.
        if (!fragment.updateCameraDialog() && fragment.cameraView.getSurface() != null) {
            fragment.tryOpenUvcCamera(true);
        }
    }

    @Override
    public void onCancel(final UsbDevice usbDevice) {
        Log.v("CameraUSBLiveFragment", "OnDeviceConnectListener#onCancel:");
        fragment.setControlsEnabled(false);
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        Log.v("CameraUSBLiveFragment", "OnDeviceConnectListener#onConnect:");
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        Log.v("CameraUSBLiveFragment", "OnDeviceConnectListener#onDisconnect:");
    }

    @Override
    public void onDettach(UsbDevice device) {
        Log.v("CameraUSBLiveFragment", "OnDeviceConnectListener#onDettach:");
        Toast.makeText(fragment.appContext, R.string.preview_not_connected_usb_camera, Toast.LENGTH_SHORT).show();
        // The order is detach the surface if any, disconnect, release, then null the field, so
        // later checks for a null cameraClient treat the camera as gone.
        if (fragment.cameraClient != null) {
            if (fragment.cameraView.getSurface() != null) {
                fragment.cameraClient.removeSurface(fragment.cameraView.getSurface());
            }
            fragment.cameraClient.disconnect();
            fragment.cameraClient.release();
            fragment.cameraClient = null;
        }
        fragment.setControlsEnabled(false);
        fragment.updateCameraDialog();
    }
}
