/*
 * Static helpers that play the system and the user around the app under Robolectric. They register
 * the media provider, add an accelerometer, grant storage, send sensor events, build and attach
 * USB devices, start MainActivity and hand its preview a surface. The helpers that send, start or
 * attach something end by idling the main looper, so callers can assert as soon as they return.
 * CameraHandlerTest calls setUpPhone, plugIn, startMain and surfaceAvailable in that order to get
 * an open camera.
 */
package com.fennolix.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.android.providers.media.MediaProvider;
import com.fennolix.usbcamera.activity.MainActivity;
import com.fennolix.usbcamera.widget.UVCCameraTextureView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** What the system and the user do around the app in the tests: storage, sensors, USB, the camera's surface. */
public final class TestApp {
    /**
     * Never instantiated; every member is static.
     */
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone as the app finds it: MediaStore, an accelerometer, storage permission granted. */
    public static void setUpPhone() {
        // Creates MediaProvider and registers it under the authority "media", which MediaStore's
        // content URIs use. Inserts and queries from both the app and the tests therefore reach
        // its tables.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, getDefaultSensor in accelerate would find no sensor
        // to build events for.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The phone moves: an accelerometer event (m/s²). */
    public static void accelerate(float x, float y, float z) {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Delivers the three values to every registered listener. The idle that follows runs any
        // work they posted before the caller asserts.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
        idle();
    }

    public static UsbDevice device(String name, int deviceClass) {
        // Every device built here shares the same ids, strings and serial "1". Only the name and
        // class differ between calls, so tests tell devices apart by their bus path and class.
        return new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, 2, 1, "Fennolix", "UVC Camera", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Plugs a device in as the system would. */
    public static UsbDevice plugIn(String name, int deviceClass, boolean permission) {
        UsbDevice device = device(name, deviceClass);
        // Records in UsbManager's shadow whether the app already holds permission for this device,
        // then broadcasts the attach as the system would.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void send(Intent intent) {
        // Receivers run on the main looper, so idling here delivers the intent before send
        // returns.
        app().sendBroadcast(intent);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MainActivity> startMain() {
        // setup runs create, start and resume and makes the window visible. The extra idle runs
        // anything the activity posted while starting.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The preview's surface becomes available: the app opens the camera that is plugged in. */
    public static void surfaceAvailable(MainActivity activity) {
        UVCCameraTextureView view = activity.findViewById(R.id.camera_view);
        // The view is given a texture before its listener is called, as the framework would do.
        // The listener then gets the 640×480 size the capture tests expect in their pictures.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        idle();
    }
}
