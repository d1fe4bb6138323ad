/*
 * TextureView that shrinks itself to the aspect ratio given through setAspectRatio and asks its
 * listener to open the camera once its SurfaceTexture becomes available. onResume, onPause and the
 * size and update callbacks do nothing here.
 */
package com.fennolix.usbcamera.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 保持宽高比的预览视图，Surface可用时通知打开相机
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface, TextureView.SurfaceTextureListener {
    /**
     * -1 means no ratio has been set yet, so onMeasure keeps the size it is offered.
     */
    private double mRequestedAspect = -1.0;
    private onOpenCameraListener mOnOpenCameraListener;

    public interface onOpenCameraListener {
        void openCamera();
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnOpenCameraListener(onOpenCameraListener listener) {
        mOnOpenCameraListener = listener;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        // Only a changed ratio triggers a new layout pass.
        if (mRequestedAspect != aspectRatio) {
            mRequestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero size, such as from an unspecified measure spec, leaves measuring unchanged.
        if (mRequestedAspect > 0 && width > 0 && height > 0) {
            // The side that is too long is cut: at 4:3, 2000x1000 becomes 1333x1000 and 1080x1920
            // becomes 1080x810, so the result is never larger than offered.
            if (width > height * mRequestedAspect) {
                width = (int) (height * mRequestedAspect);
            } else {
                height = (int) (width / mRequestedAspect);
            }
            // EXACTLY makes the parent measurement use the computed size unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a listener the camera isn't opened when the surface appears.
        if (mOnOpenCameraListener != null) {
            mOnOpenCameraListener.openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
