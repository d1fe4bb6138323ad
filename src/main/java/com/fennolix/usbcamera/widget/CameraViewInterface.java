/*
 * The preview view: CameraHandler sets its aspect ratio after opening the camera, and it exposes
 * the SurfaceTexture the preview is drawn into.
 */
package com.fennolix.usbcamera.widget;

import android.graphics.SurfaceTexture;

/**
 * 预览视图
 */
public interface CameraViewInterface {
    void onResume();

    void onPause();

    void setAspectRatio(double aspectRatio);

    SurfaceTexture getSurfaceTexture();
}
