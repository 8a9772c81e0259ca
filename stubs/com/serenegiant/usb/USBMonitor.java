// Stand-in for the UVC camera library's USB monitor (no registry serves it): reports the attached
// USB devices that match the device filters, through the platform's UsbManager and its
// attach/detach broadcasts.
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    // The opened device's control block; the stand-in camera opens no real device.
    public static class UsbControlBlock {
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private List<DeviceFilter> filters = new ArrayList<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters = filters;
    }

    // Listens for attach and detach, and reports the matching devices already attached.
    public synchronized void register() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !matches(device)) return;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttach(device);
                } else {
                    listener.onDettach(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        for (UsbDevice device : getDeviceList()) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    public synchronized boolean isRegistered() {
        return receiver != null;
    }

    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) devices.add(device);
        }
        return devices;
    }

    private boolean matches(UsbDevice device) {
        if (filters.isEmpty()) return true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }
}
