/*
 * Drives one UVC camera. openCamera opens it through a USB control block, stores its name and
 * supported sizes in preferences and applies the saved preview size; startPreview then sends
 * frames to the view's Surface and to onFrame. onFrame may run on another thread, so it copies
 * each frame into mFrame under mSync and, while a muxer is set, encodes it there. captureStill
 * turns that latest copy into a rotated, mirrored JPEG, and startRecording and stopRecording swap
 * the muxer under the same lock. Each saved photo or video is added to MediaStore.
 */
package com.fennolix.usbcamera;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import com.fennolix.usbcamera.activity.MainActivity;
import com.fennolix.usbcamera.encoder.MediaMuxerWrapper;
import com.fennolix.usbcamera.utils.PrefUtil;
import com.fennolix.usbcamera.widget.CameraViewInterface;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 相机：打开、预览、拍照、录像
 */
public class CameraHandler extends Handler implements IFrameCallback {
    private static final String TAG = "CameraHandler";

    private final MainActivity mActivity;
    private final CameraViewInterface mCameraView;
    /**
     * Guards mFrame and mMuxer, which onFrame uses on the frame thread while capture and recording
     * calls come from elsewhere.
     */
    private final Object mSync = new Object();
    private UVCCamera mUVCCamera;
    /**
     * Set by openCamera: true when this device's name equals the name stored by the previous open.
     */
    private boolean mIsSameDevice;
    /**
     * Preview size read from preferences; captureStill and the encoder assume every frame has
     * exactly this size.
     */
    private int mWidth;
    private int mHeight;
    /* 最新一帧 (RGBX) */
    private ByteBuffer mFrame;
    private MediaMuxerWrapper mMuxer;

    private CameraHandler(MainActivity activity, CameraViewInterface cameraView) {
        // Bound to the main looper, so anything posted to this handler runs on the UI thread.
        super(Looper.getMainLooper());
        mActivity = activity;
        mCameraView = cameraView;
    }

    public static CameraHandler createHandler(MainActivity activity, CameraViewInterface cameraView) {
        return new CameraHandler(activity, cameraView);
    }

    public boolean isCameraOpened() {
        return mUVCCamera != null;
    }

    /**
     * 是否与上次打开的是同一设备
     */
    public boolean isSameDevice() {
        return mIsSameDevice;
    }

    public boolean isEqual(UsbDevice device) {
        // False when no camera is open; otherwise compares with the device the camera was opened
        // on.
        return mUVCCamera != null && device.equals(mUVCCamera.getDevice());
    }

    public void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        mUVCCamera = new UVCCamera();
        mUVCCamera.open(ctrlBlock);
        String deviceName = ctrlBlock.getDeviceName();
        // Compared before the name is overwritten on the next line, otherwise the result would
        // always be true.
        mIsSameDevice = deviceName.equals(PrefUtil.getDeviceName(mActivity));
        PrefUtil.setDeviceName(mActivity, deviceName);
        PrefUtil.setSupportedSize(mActivity, mUVCCamera.getSupportedSize());
        // For example 1280 and 720 give the view an aspect ratio of about 1.78.
        mWidth = PrefUtil.getPreviewWidth(mActivity);
        mHeight = PrefUtil.getPreviewHeight(mActivity);
        mUVCCamera.setPreviewSize(mWidth, mHeight);
        mCameraView.setAspectRatio(mWidth / (double) mHeight);
    }

    /**
     * openCamera must have run first, since mUVCCamera is used without a null check.
     */
    public void startPreview(Surface surface) {
        mUVCCamera.setPreviewDisplay(surface);
        // The callback is set before preview starts so the first frames already reach onFrame.
        mUVCCamera.setFrameCallback(this);
        mUVCCamera.startPreview();
    }

    public void closeCamera() {
        // Finishes and registers any recording while the muxer still exists, before the camera
        // goes away.
        stopRecording();
        if (mUVCCamera != null) {
            mUVCCamera.destroy();
            mUVCCamera = null;
        }
        // With no frame kept, a later captureStill returns without saving anything.
        synchronized (mSync) {
            mFrame = null;
        }
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        synchronized (mSync) {
            // A new direct buffer is made only when the frame size changes; a 640x480 RGBX frame
            // is 1,228,800 bytes and reuses the same buffer every time.
            if (mFrame == null || mFrame.capacity() != frame.remaining()) {
                mFrame = ByteBuffer.allocateDirect(frame.remaining());
            }
            mFrame.clear();
            // put consumes the source frame; flip leaves position 0 and limit at the frame length
            // for the readers.
            mFrame.put(frame).flip();
            if (mMuxer != null) {
                // Encoding inside the lock keeps stopRecording from stopping the muxer in the
                // middle of a frame.
                mMuxer.encodeFrame(mFrame);
            }
        }
    }

    /**
     * 拍照：按预览视图的方向旋转、镜像最新一帧后保存
     */
    public void captureStill() {
        // ARGB_8888 uses 4 bytes per pixel, the same size as the RGBX frame, so
        // copyPixelsFromBuffer can read it directly.
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        synchronized (mSync) {
            // No frame yet, or the camera was closed: nothing is saved or shown.
            if (mFrame == null) {
                return;
            }
            frame.copyPixelsFromBuffer(mFrame);
            // copyPixelsFromBuffer advances the position; rewinding lets the next reader see the
            // whole frame.
            mFrame.rewind();
        }
        Matrix matrix = new Matrix();
        // A Y rotation of 180 gives an x scale of -1, a horizontal mirror, while an X rotation of
        // 0 keeps the y scale at 1; the view rotation is applied after the scaling.
        matrix.setScale(mirror(mActivity.getViewRotationY()), mirror(mActivity.getViewRotationX()));
        matrix.postRotate(mActivity.getViewRotation());
        Bitmap bitmap = Bitmap.createBitmap(frame, 0, 0, mWidth, mHeight, matrix, true);

        // A relative folder name ends up under the public DCIM folder; see getCaptureFile.
        File file = MediaMuxerWrapper.getCaptureFile(PrefUtil.getPicDirName(mActivity), ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "captureStill: ", e);
            // On a write failure the picture is neither added to MediaStore nor shown.
            return;
        }
        addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg");
        mActivity.showTempView(bitmap);
    }

    private static float mirror(float rotation) {
        // 0, 360 and -360 give 1; 90 or 180 give -1, so any rotation that isn't a whole turn
        // mirrors that axis.
        return rotation % 360 == 0 ? 1 : -1;
    }

    public boolean isRecording() {
        synchronized (mSync) {
            return mMuxer != null;
        }
    }

    public void startRecording() {
        File file = MediaMuxerWrapper.getCaptureFile(PrefUtil.getVidDirName(mActivity), ".mp4");
        try {
            // Built outside the lock and published only once fully constructed; on IOException
            // recording simply stays off.
            MediaMuxerWrapper muxer = new MediaMuxerWrapper(file.getPath(), mWidth, mHeight);
            synchronized (mSync) {
                mMuxer = muxer;
            }
        } catch (IOException e) {
            Log.e(TAG, "startRecording: ", e);
        }
    }

    public void stopRecording() {
        MediaMuxerWrapper muxer;
        synchronized (mSync) {
            // Taking and clearing the field under the lock stops onFrame from encoding; stop also
            // runs under the lock so no encodeFrame overlaps it.
            muxer = mMuxer;
            mMuxer = null;
            if (muxer == null) {
                return;
            }
            muxer.stop();
        }
        // Registration happens after the lock is released, once the file is closed.
        addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(muxer.getOutputPath()), "video/mp4");
    }

    private void addToMediaStore(Uri uri, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // The DATA column holds the file's path.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The time recorded is the moment of registration, not the file's own time.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        mActivity.getContentResolver().insert(uri, values);
    }
}
