package com.serenegiant.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.belmeto.lookntell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBMonitorTest {

    /** A device as the platform describes it: a composite device whose interface has the given class. */
    public static UsbDevice device(String name, int interfaceClass) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        UsbInterface intf = new UsbInterface(0, 0, "intf", interfaceClass, 1, 0);
        intf.setEndpoints(new UsbInterface[0]);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder(name, 0x046d, 0x0825, 239, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[] {config}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private static void broadcast(Application app, String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoClassDevicesReachTheListenerThroughTheFilter() {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice attachedBefore = device("/dev/bus/usb/001/002", 14);
        shadowOf(usbManager).addOrUpdateUsbDevice(attachedBefore, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 8), true);

        final List<String> events = new ArrayList<>();
        USBMonitor monitor = new USBMonitor(app, new USBMonitor.OnDeviceConnectListener() {
            public void onAttach(UsbDevice device) { events.add("attach " + device.getDeviceName()); }
            public void onDettach(UsbDevice device) { events.add("detach " + device.getDeviceName()); }
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock block, boolean createNew) { }
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock block) { }
            public void onCancel(UsbDevice device) { }
        });
        monitor.setDeviceFilter(DeviceFilter.getDeviceFilters(app, R.xml.device_filter));
        monitor.register();
        assertEquals(1, monitor.getDeviceList().size());

        UsbDevice camera = device("/dev/bus/usb/001/004", 14);
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        broadcast(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        broadcast(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, device("/dev/bus/usb/001/005", 8));
        broadcast(app, UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        monitor.unregister();
        broadcast(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);

        assertEquals("[attach /dev/bus/usb/001/002, attach /dev/bus/usb/001/004, detach /dev/bus/usb/001/004]",
                events.toString());
    }
}
