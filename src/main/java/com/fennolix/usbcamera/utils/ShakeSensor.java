/*
 * Reports shakes from the default accelerometer. register listens at game rate, and any reading
 * where one axis exceeds 17 m/s² in magnitude fires the listener, at most once per second;
 * unregister stops listening.
 */
package com.fennolix.usbcamera.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：加速度超过阈值时回调
 */
public class ShakeSensor implements SensorEventListener {
    /* 加速度阈值 (m/s²) */
    private static final float SHAKE_THRESHOLD = 17;
    /* 两次摇动的最短间隔 (ms) */
    private static final long SHAKE_INTERVAL = 1000;

    private final SensorManager mSensorManager;
    private OnShakeListener mShakeListener;
    /**
     * Time in ms of the last reported shake; 0 until the first, so the first strong reading always
     * passes the interval check.
     */
    private long mLastShakeTime;

    public interface OnShakeListener {
        void onShakeComplete(SensorEvent event);
    }

    public ShakeSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void register() {
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregister() {
        mSensorManager.unregisterListener(this);
    }

    public void setShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // One axis is enough, for example -18 on x; gravity alone, about 9.8 on one axis, stays
        // below the threshold.
        for (float value : event.values) {
            // Strong readings within 1000 ms of the last reported shake are ignored.
            if (Math.abs(value) > SHAKE_THRESHOLD && now - mLastShakeTime > SHAKE_INTERVAL) {
                // The interval starts even when no listener is set.
                mLastShakeTime = now;
                if (mShakeListener != null) {
                    mShakeListener.onShakeComplete(event);
                }
                // Returning here reports each event at most once, however many axes exceed the
                // threshold.
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
