package com.serenegiant.activity;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.serenegiant.usb.USBMonitor;

/**
 * USB camera events for a CameraUsbFragment. Attach opens the camera; detach and a refused
 * permission are broadcast to the fragment's CameraUsbReceiver.
 */
class UsbDeviceConnectListener implements USBMonitor.OnDeviceConnectListener {
    final CameraUsbFragment fragment;

    UsbDeviceConnectListener(CameraUsbFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAttach(final UsbDevice device) {
        Log.v("CameraUSBFragment", "OnDeviceConnectListener#onAttach:");
        // Opens the camera only if no device dialog is showing and a preview surface already
        // exists; otherwise the surface callback opens it.
        if (!fragment.updateCameraDialog() && fragment.cameraView.getSurface() != null) {
            fragment.tryOpenUvcCamera(true);
        }
    }

    @Override
    public void onCancel(final UsbDevice device) {
        Log.v("CameraUSBFragment", "OnDeviceConnectListener#onCancel:");
        fragment.context.sendBroadcast(new Intent("com.belmeto.lookntell.USB_PERMISSION_CANCEL_ACTION"));
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        Log.v("CameraUSBFragment", "OnDeviceConnectListener#onConnect:");
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        Log.v("CameraUSBFragment", "OnDeviceConnectListener#onDisconnect:");
    }

    @Override
    public void onDettach(UsbDevice device) {
        Log.v("CameraUSBFragment", "OnDeviceConnectListener#onDettach:");
        fragment.context.sendBroadcast(new Intent("com.belmeto.lookntell.USB_DETACH_ACTION"));
    }
}
