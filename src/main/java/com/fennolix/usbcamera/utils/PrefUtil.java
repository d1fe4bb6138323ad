/*
 * Saves and reads camera settings in one private SharedPreferences file named by CONFIG, with a
 * setter and getter pair for each key constant. Each method reopens that file from the given
 * Context and keeps the handle in the static fields, so no state carries between calls. Setters
 * write through commit, which finishes before returning. Getters return a fixed default when a key
 * was never saved: 0 for view mode, 640 by 480 for the preview, MediaMuxerWrapper defaults for the
 * directories, and an empty string otherwise.
 */
package com.fennolix.usbcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolix.usbcamera.encoder.MediaMuxerWrapper;

/**
 * Preview viewmode、Picture path、*uvcCamera.sizeSupported を保存
 *
 * 
 */
public class PrefUtil {
    /**
     * Overwritten at the start of every method before use, so it only holds the preferences object
     * from the latest call.
     */
    private static SharedPreferences pref;
    /**
     * Created fresh by each setter; a setter commits only the one key it just put.
     */
    private static SharedPreferences.Editor edit;
    /**
     * File name shared by every method; all keys live in this single file, opened with
     * MODE_PRIVATE.
     */
    private static final String CONFIG = "config";
    // preferenceのキーたち
    public static final String VIEW_MODE = "VIEW_MODE";
    public static final String PIC_DIR_NAME = "PIC_DIR_NAME";
    public static final String VID_DIR_NAME = "VID_DIR_NAME";
    public static final String PREVIEW_WIDTH = "PREVIEW_WIDTH";
    public static final String PREVIEW_HEIGHT = "PREVIEW_HEIGHT";
    public static final String SUPPORTED_SIZE = "SUPPORTED_SIZE";
    public static final String DEVICE_NAME = "DEVICE_NAME";



    public static void setViewMode(Context context, int mode) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        // commit saves to storage before the method returns, so an immediate getter call sees the
        // new value.
        edit.putInt(VIEW_MODE, mode);
        edit.commit();
    }

    public static int getViewMode(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Returns 0 when no mode has been saved yet.
        return pref.getInt(VIEW_MODE, 0);
    }

    public static void setPicDirName(Context context, String dir) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        edit.putString(PIC_DIR_NAME, dir);
        edit.commit();
    }

    public static String getPicDirName(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Falls back to the default picture directory name from MediaMuxerWrapper until
        // setPicDirName is called.
        return pref.getString(PIC_DIR_NAME, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME);
    }

    public static void setVidDirName(Context context, String dir) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        edit.putString(VID_DIR_NAME, dir);
        edit.commit();
    }

    public static String getVidDirName(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return pref.getString(VID_DIR_NAME, MediaMuxerWrapper.DEFAULT_VID_DIR_NAME);
    }

    public static void setPreviewWidth(Context context, int width) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        edit.putInt(PREVIEW_WIDTH, width);
        edit.commit();
    }

    public static int getPreviewWidth(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Width and height have separate keys, so saving one leaves the other unchanged; with
        // neither saved, the preview size reads as 640 by 480.
        return pref.getInt(PREVIEW_WIDTH, 640);
    }

    public static void setPreviewHeight(Context context, int height) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        edit.putInt(PREVIEW_HEIGHT, height);
        edit.commit();
    }

    public static int getPreviewHeight(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return pref.getInt(PREVIEW_HEIGHT, 480);
    }

    public static void setSupportedSize(Context context, String supportedSize) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        // Stored as one string; this class does not parse or check its format.
        edit.putString(SUPPORTED_SIZE, supportedSize);
        edit.commit();
    }

    public static String getSupportedSize(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been stored.
        return pref.getString(SUPPORTED_SIZE, "");
    }

    public static void setDeviceName(Context context, String deviceName) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        edit = pref.edit();

        edit.putString(DEVICE_NAME, deviceName);
        edit.commit();
    }

    public static String getDeviceName(Context context) {
        pref = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Returns an empty string when no device name has been stored.
        return pref.getString(DEVICE_NAME, "");
    }
}
