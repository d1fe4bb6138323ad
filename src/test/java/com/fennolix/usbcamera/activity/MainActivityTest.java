/*
 * Exercises MainActivity together with the splash screen and USB events. The tests cover which
 * plugged devices are offered, when the camera handler opens a camera, how the rotation buttons
 * and the accelerometer turn the views, and how detaching and the back key end the screen. Each
 * test starts from setUpPhone with BaseActivity's static activity list cleared. The camera handler
 * is read from the private mHandler field and asked for isCameraOpened and isSameDevice.
 */
package com.fennolix.usbcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.fennolix.usbcamera.CameraHandler;
import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.TestApp;
import com.fennolix.usbcamera.utils.PrefUtil;
import com.serenegiant.usb.USBMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The device class the tests give cameras. Class 8, used below for a storage device, is never
     * offered.
     */
    private static final int UVC = 239;

    @Before
    public void setUp() {
        // The list is static and lives across tests, so screens left from an earlier test would
        // otherwise still be in it when the splash finishes the screens.
        BaseActivity.activitieList.clear();
        TestApp.setUpPhone();
    }

    private static CameraHandler handler(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "mHandler");
    }

    @Test
    public void splashFinishesTheScreensAndStartsMainActivityAfterTwoSeconds() {
        MainActivity old = TestApp.startMain().get();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Starting the splash must finish the MainActivity that is already running.
        assertTrue(old.isFinishing());
        // Advancing the looper clock by 1900 ms starts nothing yet. 100 ms more reaches 2000 ms,
        // and then MainActivity must be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds the next screen from the intent the splash sent, to check that its preview
        // actually shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.camera_view).isShown());
    }

    @Test
    public void tapOnThePreviewConnectsTheCameraThatHasPermission() {
        TestApp.plugIn("/dev/bus/usb/001/002", UVC, true);
        MainActivity activity = TestApp.startMain().get();
        // Permission plus attach does not open the camera by itself; the tap on the preview does.
        assertFalse(handler(activity).isCameraOpened());
        activity.findViewById(R.id.camera_view).performClick();
        TestApp.idle();
        assertTrue(handler(activity).isCameraOpened());
        // Opening also saves the camera's supported sizes, among them 640x480.
        assertTrue(PrefUtil.getSupportedSize(activity).contains("640x480"));
    }

    @Test
    public void permissionBroadcastConnectsTheCameraWhenItsSurfaceIsAvailable() {
        UsbDevice device = TestApp.plugIn("/dev/bus/usb/001/002", UVC, false);
        MainActivity activity = TestApp.startMain().get();
        TestApp.surfaceAvailable(activity);
        // Without permission the camera stays closed even though the surface is ready.
        assertFalse(handler(activity).isCameraOpened());
        // The permission-granted broadcast on USBMonitor's action is what opens the camera here.
        TestApp.send(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(handler(activity).isCameraOpened());
        handler(activity).closeCamera(); // ends the camera's preview thread
    }

    @Test
    public void onlyUvcDevicesAreOfferedAndTwoCamerasArePickedInTheDialog() {
        TestApp.plugIn("/dev/bus/usb/001/002", 8, true);
        TestApp.plugIn("/dev/bus/usb/001/003", UVC, true);
        MainActivity activity = TestApp.startMain().get();
        activity.findViewById(R.id.camera_view).performClick();
        TestApp.idle();
        // The class-8 device is filtered out, so the single camera opens at once and no picker
        // dialog appears.
        assertTrue("the storage device is no camera: the one camera connects at once", handler(activity).isCameraOpened());
        assertNull(ShadowDialog.getLatestDialog());

        handler(activity).closeCamera();
        // With two cameras plugged in, the tap brings up a dialog listing both, and picking item 1
        // opens that camera.
        TestApp.plugIn("/dev/bus/usb/001/004", UVC, true);
        activity.findViewById(R.id.camera_view).performClick();
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        TestApp.idle();
        assertTrue(handler(activity).isCameraOpened());
    }

    @Test
    public void isSameDeviceTellsWhetherTheCameraWasTheOneOpenedLastTime() {
        TestApp.plugIn("/dev/bus/usb/001/002", UVC, true);
        MainActivity activity = TestApp.startMain().get();
        activity.findViewById(R.id.camera_view).performClick();
        TestApp.idle();
        // On the first opening there is no earlier camera to match, so the answer is false.
        assertFalse(handler(activity).isSameDevice());
        handler(activity).closeCamera();
        activity.findViewById(R.id.camera_view).performClick();
        TestApp.idle();
        // Closing and reopening the same device must report true.
        assertTrue(handler(activity).isSameDevice());
    }

    @Test
    public void rotationButtonsTurnAndMirrorThePreview() {
        MainActivity activity = TestApp.startMain().get();
        View tab = activity.findViewById(R.id.tab_rotation);
        activity.findViewById(R.id.ib_rotation).performClick();
        assertEquals(View.VISIBLE, tab.getVisibility());
        activity.findViewById(R.id.ib_right90).performClick();
        activity.findViewById(R.id.ib_verz).performClick();
        activity.findViewById(R.id.ib_horz).performClick();
        // The angles are read through MainActivity's getters rather than from the view.
        assertEquals(180f, activity.getViewRotation(), 0);
        assertEquals(180f, activity.getViewRotationX(), 0);
        assertEquals(180f, activity.getViewRotationY(), 0);
        // A second tap on ib_rotation hides the tab again, so the button toggles it.
        activity.findViewById(R.id.ib_rotation).performClick();
        assertEquals(View.INVISIBLE, tab.getVisibility());
    }

    @Test
    public void buttonsTurnWithThePhone() {
        MainActivity activity = TestApp.startMain().get();
        View capture = activity.findViewById(R.id.ib_capture);
        // Each event puts gravity's whole 9.8 m/s² on one axis and sets the capture button's
        // rotation: +x gives 90°, −x gives −90°, −y gives 180° and +y gives 0°.
        TestApp.accelerate(9.8f, 0, 0);
        assertEquals(90f, capture.getRotation(), 0);
        TestApp.accelerate(-9.8f, 0, 0);
        assertEquals(-90f, capture.getRotation(), 0);
        TestApp.accelerate(0, -9.8f, 0);
        assertEquals(180f, capture.getRotation(), 0);
        TestApp.accelerate(0, 9.8f, 0);
        assertEquals(0f, capture.getRotation(), 0);
    }

    @Test
    public void detachingTheCameraClosesItAndGoesBackToTheSplash() {
        MainActivity activity = TestApp.startMain().get();
        UsbDevice device = TestApp.plugIn("/dev/bus/usb/001/002", UVC, true);
        // The attach broadcast must show a toast with the action's short name.
        assertEquals("USB_DEVICE_ATTACHED", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.camera_view).performClick();
        TestApp.idle();
        assertTrue(handler(activity).isCameraOpened());

        // The device is removed from UsbManager before the detach broadcast, as the system would
        // do.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        TestApp.send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertFalse(handler(activity).isCameraOpened());
        assertEquals(activity.getString(R.string.usb_device_detached), ShadowToast.getTextOfLatestToast());
        // After the detach the activity must start SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() throws InterruptedException {
        MainActivity activity = TestApp.startMain().get();
        // Passes a null KeyEvent. The first press only shows the press_to_quit toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(activity.getString(R.string.press_to_quit), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // BaseActivity reads the wall clock
        // After more than 2 s this press counts as a new first press and only toasts again. The
        // press right after it quits.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }
}
