/*
 * Stand-in for the IFrameCallback of serenegiant's UVCCamera library (not served by any registry).
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /** One preview frame, RGBX, width * height * 4 bytes. */
    void onFrame(ByteBuffer frame);
}
