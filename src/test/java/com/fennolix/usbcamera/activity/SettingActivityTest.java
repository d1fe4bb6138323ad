/*
 * Tests SettingActivity as reached from MainActivity's settings button, with or without a camera
 * opened first. main() builds the main screen and, if asked, plugs in and opens a camera.
 * settings() taps the button and builds SettingActivity from the intent the tap started. The tests
 * check that spinner choices are saved through PrefUtil and used by the main screen, that the
 * resolution list follows the connected camera, that the picture folder comes from the directory
 * chooser dialog, and that the about screen shows the app's name and version.
 */
package com.fennolix.usbcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.usbcamera.CameraHandler;
import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.TestApp;
import com.fennolix.usbcamera.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        TestApp.setUpPhone();
    }

    /** MainActivity, with a camera connected or not, opens the settings. */
    private static MainActivity main(boolean withCamera) {
        // Plugs in a camera-class device that already has permission.
        if (withCamera) {
            TestApp.plugIn("/dev/bus/usb/001/002", 239, true);
        }
        MainActivity main = TestApp.startMain().get();
        // A tap on the preview is what opens the camera; attaching alone leaves it closed.
        if (withCamera) {
            main.findViewById(R.id.camera_view).performClick();
            TestApp.idle();
        }
        return main;
    }

    private static SettingActivity settings(MainActivity main) {
        main.findViewById(R.id.ib_setting).performClick();
        // Robolectric records the started intent instead of launching the activity, so
        // SettingActivity is built by hand from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        TestApp.idle();
        return settings;
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idles so that the selection listener runs before the caller asserts, even if the spinner
        // tells it only on a later layout.
        TestApp.idle();
    }

    @Test
    public void viewModeIsSavedAndMainActivityFitsByIt() {
        MainActivity main = main(true);
        View preview = main.findViewById(R.id.camera_view);
        // The scale in the default mode, kept to compare with the scale after switching to
        // fit-to-view.
        float fitWindow = preview.getScaleX();
        Spinner mode = settings(main).findViewById(R.id.spinner_view_mode);
        assertEquals(2, mode.getCount());
        select(mode, SettingActivity.FIT_TO_VIEW);
        assertEquals(SettingActivity.FIT_TO_VIEW, PrefUtil.getViewMode(main));

        ((CameraHandler) ReflectionHelpers.getField(main, "mHandler")).closeCamera();
        // Reconnecting applies the saved mode. The fit-to-view scale must come out below the
        // default one.
        preview.performClick();
        TestApp.idle();
        assertTrue(preview.getScaleX() < fitWindow);
    }

    @Test
    public void resolutionListsTheCamerasSizesAndKeepsTheChoiceForTheSameDevice() {
        MainActivity main = main(true);
        Spinner resolution = settings(main).findViewById(R.id.spinner_resolution);
        // The connected camera offers three sizes, with 1280x720 at position 1.
        assertEquals(3, resolution.getCount());
        assertEquals("1280x720", resolution.getItemAtPosition(1));
        select(resolution, 1);
        // The choice is saved as a separate width and height.
        assertEquals(1280, PrefUtil.getPreviewWidth(main));
        assertEquals(720, PrefUtil.getPreviewHeight(main));

        ((CameraHandler) ReflectionHelpers.getField(main, "mHandler")).closeCamera();
        main.findViewById(R.id.camera_view).performClick(); // the same camera again
        TestApp.idle();
        // A fresh settings screen for the same camera must preselect the saved size.
        resolution = settings(main).findViewById(R.id.spinner_resolution);
        assertEquals(1, resolution.getSelectedItemPosition());
    }

    @Test
    public void withoutACameraResolutionSaysSo() {
        Spinner resolution = settings(main(false)).findViewById(R.id.spinner_resolution);
        // With no camera, the spinner holds a single item, the no-camera message.
        assertEquals(1, resolution.getCount());
        assertEquals(TestApp.app().getString(R.string.no_usb_camera_found), resolution.getItemAtPosition(0));
    }

    @Test
    public void pictureFolderIsChosenInTheDirectoryChooser() {
        SettingActivity settings = settings(main(false));
        settings.findViewById(R.id.item_pic_dir).performClick();
        TestApp.idle();
        // The chooser is found by its TAG_PIC tag. Confirming the folder it preselected must save
        // that folder and show it as the item's description.
        DialogFragment chooser = (DialogFragment) settings.getFragmentManager().findFragmentByTag(SettingActivity.TAG_PIC);
        String folder = ((TextView) chooser.getDialog().findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder)).getText().toString();
        chooser.getDialog().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        TestApp.idle();
        assertEquals(folder, PrefUtil.getPicDirName(settings));
        assertEquals(folder, ((TextView) settings.findViewById(R.id.item_pic_dir).findViewById(R.id.tv_desc)).getText().toString());

        // Without storage permission, the video folder item only toasts the request and opens no
        // chooser under TAG_VID.
        shadowOf(settings.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.item_vid_dir).performClick();
        assertEquals(settings.getString(R.string.permission_request), ShadowToast.getTextOfLatestToast());
        assertNull(settings.getFragmentManager().findFragmentByTag(SettingActivity.TAG_VID));
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        SettingActivity settings = settings(main(false));
        settings.findViewById(R.id.item_about).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The about screen is built from the intent the settings screen started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("USB Camera 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }
}
