/*
 * Stand-in for the DeviceFilter of serenegiant's UVCCamera library (not served by any registry).
 * Reads the <usb-device> entries of an xml resource and matches devices against them.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    private final int mVendorId;
    private final int mProductId;
    private final int mClass;
    private final int mSubclass;

    /**
     * Only these four attributes are read; the library's filter also reads protocol, manufacturer,
     * product name and serial number.
     */
    private DeviceFilter(XmlResourceParser parser) {
        mVendorId = parser.getAttributeIntValue(null, "vendor-id", -1);
        mProductId = parser.getAttributeIntValue(null, "product-id", -1);
        mClass = parser.getAttributeIntValue(null, "class", -1);
        mSubclass = parser.getAttributeIntValue(null, "subclass", -1);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int type = parser.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            // The library logs a parse error and keeps the filters read so far instead of
            // throwing.
            throw new IllegalArgumentException("bad device filter", e);
        }
        return filters;
    }

    public boolean matches(UsbDevice device) {
        return matches(mVendorId, device.getVendorId()) && matches(mProductId, device.getProductId())
                && matches(mClass, device.getDeviceClass()) && matches(mSubclass, device.getDeviceSubclass());
    }

    private static boolean matches(int wanted, int value) {
        return wanted == -1 || wanted == value;
    }
}
