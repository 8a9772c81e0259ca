package com.belmeto.lookntell.util;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * What the screens ask of the device: its language and whether a USB camera is attached.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** The language of the device's configuration, such as "en" or "ko". */
    public static String getDeviceLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** True while a USB video class device, or a miscellaneous-class (composite) one as UVC cameras are, is attached. */
    public static boolean hasUsbMiscDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceClass() == UsbConstants.USB_CLASS_MISC || device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }
}
