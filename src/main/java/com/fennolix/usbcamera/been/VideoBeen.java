/*
 * Immutable name and path of one file in a list; toString gives the name, so ArrayAdapter-based
 * lists show it as the row text.
 */
package com.fennolix.usbcamera.been;

/**
 * 文件列表项：名称、路径
 */
public class VideoBeen {
    private final String name;
    private final String path;

    public VideoBeen(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return name;
    }
}
