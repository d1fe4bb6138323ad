/*
 * Plain stand-in for a UVC camera and the UVCCamera class of serenegiant's library (native libuvc,
 * not served by any registry). While it previews, it makes RGBX frames of a moving test pattern at
 * about 30 frames a second and hands them to its frame callback.
 */
package com.serenegiant.usb;

import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public static final int UVC_VS_FORMAT_UNCOMPRESSED = 4;
    private static final String SUPPORTED_SIZE =
            "{\"formats\":[{\"type\":4,\"size\":[\"640x480\",\"1280x720\",\"320x240\"]}]}";

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mWidth = 640;
    private int mHeight = 480;
    private Surface mSurface;
    private IFrameCallback mFrameCallback;
    private Thread mPreviewThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
    }

    public android.hardware.usb.UsbDevice getDevice() {
        return mCtrlBlock != null ? mCtrlBlock.getDevice() : null;
    }

    public String getSupportedSize() {
        // Always the same three uncompressed sizes in this stub, whatever device was opened,
        // unlike the library, which reports the formats and sizes the camera itself supports.
        return SUPPORTED_SIZE;
    }

    /** The sizes of the given format in a string such as {@link #getSupportedSize()} gives. */
    public static List<Size> getSupportedSize(int type, String supportedSize) {
        List<Size> result = new ArrayList<>();
        try {
            JSONArray formats = new JSONObject(supportedSize).getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                JSONObject format = formats.getJSONObject(i);
                if (format.getInt("type") != type) continue;
                JSONArray sizes = format.getJSONArray("size");
                for (int j = 0; j < sizes.length(); j++) {
                    String[] wh = sizes.getString(j).split("x");
                    result.add(new Size(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    public void setPreviewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    public void setFrameCallback(IFrameCallback callback) {
        mFrameCallback = callback;
    }

    public synchronized void startPreview() {
        if (mPreviewThread != null || mSurface == null) return;
        mPreviewThread = new Thread(this::preview, "UVCCamera");
        mPreviewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = mPreviewThread;
            mPreviewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        mCtrlBlock = null;
        mSurface = null;
    }

    /**
     * In this stub the frames are a generated test pattern and nothing is drawn to the preview
     * Surface, unlike the library, where startPreview shows the camera's picture on the Surface
     * given to setPreviewDisplay.
     */
    private void preview() {
        ByteBuffer frame = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
            frame.clear();
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    frame.put((byte) (x * 255 / mWidth)).put((byte) (y * 255 / mHeight))
                            .put((byte) (((x + n * 8) & 0x40) != 0 ? 255 : 0)).put((byte) 255);
                }
            }
            frame.flip();
            IFrameCallback callback = mFrameCallback;
            if (callback != null) callback.onFrame(frame);
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
