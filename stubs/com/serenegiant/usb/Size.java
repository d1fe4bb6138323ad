/*
 * Stand-in for the Size of serenegiant's UVCCamera library (not served by any registry).
 */
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
