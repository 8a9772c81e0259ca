// Stand-in for the UVC camera library's device filter (no registry serves it): reads the
// <usb-device> entries of an XML resource (vendor-id, product-id, class, subclass, protocol; an
// absent attribute matches anything) and matches a device or one of its interfaces against them.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {

    private final int vendorId, productId, deviceClass, subclass, protocol;

    private DeviceFilter(XmlResourceParser parser) {
        vendorId = parser.getAttributeIntValue(null, "vendor-id", -1);
        productId = parser.getAttributeIntValue(null, "product-id", -1);
        deviceClass = parser.getAttributeIntValue(null, "class", -1);
        subclass = parser.getAttributeIntValue(null, "subclass", -1);
        protocol = parser.getAttributeIntValue(null, "protocol", -1);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlRes) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("bad device filter", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(int cls, int sub, int proto) {
        return (deviceClass == -1 || deviceClass == cls) && (subclass == -1 || subclass == sub)
                && (protocol == -1 || protocol == proto);
    }
}
