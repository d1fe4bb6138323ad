/*
 * Drives MainActivity under Robolectric with a class-239 USB device plugged in, an H.264 encoder
 * whose callback copies each input buffer to its output, and the preview surface available. Before
 * each test it waits for the camera handler's first frame. The tests press the capture and record
 * buttons or shake the phone, then list the picture or video folder resolved through PrefUtil and
 * MediaMuxerWrapper.getCaptureFile and look for each file's MediaStore row. They also check that
 * the stopwatch handler stops posting once recording ends or the activity is recreated, and that
 * capture without storage permission only asks for it.
 */
package com.fennolix.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import com.fennolix.usbcamera.activity.MainActivity;
import com.fennolix.usbcamera.encoder.MediaMuxerWrapper;
import com.fennolix.usbcamera.utils.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {
    /**
     * 640×480 pixels at 1.5 bytes each, 460800 bytes. It sizes the codec's buffers and is the
     * lower bound for a recorded file's length.
     */
    private static final int FRAME_SIZE = 640 * 480 * 3 / 2;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        TestApp.setUpPhone();
        // the phone's H.264 encoder, with buffers that fit a frame
        ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> out.put(in)));
        // The device is attached before the activity starts, so it is already plugged in when
        // surfaceAvailable hands the preview its surface.
        TestApp.plugIn("/dev/bus/usb/001/002", 239, true);
        controller = TestApp.startMain();
        activity = controller.get();
        TestApp.surfaceAvailable(activity);
        Object handler = ReflectionHelpers.getField(activity, "mHandler");
        // Polls the private mFrame field up to 500 times, 10 ms apart, about 5 s in all. The loop
        // stops as soon as a frame exists, so the tests start with a frame or after the cap.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(handler, "mFrame") == null; i++) {
            Thread.sleep(10); // the camera's first frame
        }
    }

    @After
    public void tearDown() {
        // Runs the activity through pause, stop and destroy in that order, as leaving the screen
        // would.
        controller.pause().stop().destroy();
    }

    private File[] saved(String dirName) {
        // The parent of getCaptureFile's result is the folder for dirName, so listing it gives
        // every file saved there. listFiles returns null when the folder is missing; that becomes
        // an empty array so counts start at zero.
        File[] files = MediaMuxerWrapper.getCaptureFile(dirName, "").getParentFile().listFiles();
        return files == null ? new File[0] : files;
    }

    private void assertInMediaStore(Uri uri, File file) {
        // Matches rows on the _data column against the file's path. Exactly one row must exist, so
        // both a missing insert and a duplicated one fail.
        try (Cursor cursor = activity.getContentResolver().query(uri, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void captureSavesTheFrameTurnedAsTheView() throws InterruptedException {
        activity.findViewById(R.id.ib_capture).performClick();
        File[] pictures = saved(PrefUtil.getPicDirName(activity));
        assertEquals(1, pictures.length);
        // A dash at index 4 fits timestamp names like those FileActivityTest creates, which begin
        // with a four-digit year.
        assertEquals('-', pictures[0].getName().charAt(4));
        Bitmap bitmap = BitmapFactory.decodeFile(pictures[0].getPath());
        assertEquals(480, bitmap.getWidth()); // the preview is turned by 90°
        assertEquals(640, bitmap.getHeight());
        assertInMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures[0]);
        // Idles the main looper first, so any UI update posted by the capture has run before
        // iv_temp is checked.
        TestApp.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_temp).getVisibility());

        // The names carry seconds, so waiting a second keeps the second capture from reusing the
        // first file's name. Without the wait the folder would not hold two files.
        Thread.sleep(1000); // a new name
        // A further 90° turn brings the total to 180°, so the next picture keeps the frame's
        // 640-pixel width instead of 480.
        activity.findViewById(R.id.ib_right90).performClick();
        activity.findViewById(R.id.ib_capture).performClick();
        pictures = saved(PrefUtil.getPicDirName(activity));
        assertEquals(2, pictures.length);
        // listFiles gives no order, so lastModified picks the second capture.
        File newest = pictures[0].lastModified() > pictures[1].lastModified() ? pictures[0] : pictures[1];
        assertEquals(640, BitmapFactory.decodeFile(newest.getPath()).getWidth());
    }

    @Test
    public void aHardShakeTakesAPicture() {
        // The magnitudes are √(96.04+9+1) ≈ 10.3 m/s², about gravity alone, and √(625+9+1) ≈ 25.2
        // m/s². The first event must save nothing and the second exactly one picture.
        TestApp.accelerate(9.8f, 3f, 1f);
        assertEquals(0, saved(PrefUtil.getPicDirName(activity)).length);
        TestApp.accelerate(25f, 3f, 1f);
        assertEquals(1, saved(PrefUtil.getPicDirName(activity)).length);
    }

    @Test
    public void recordTwiceWritesAnMp4() throws InterruptedException {
        // ll_record is the stopwatch that is visible only while recording.
        View stopwatch = activity.findViewById(R.id.ll_record);
        activity.findViewById(R.id.ib_record).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, stopwatch.getVisibility());
        // Lets the recording run about 300 ms of wall time before the second tap stops it.
        Thread.sleep(300);
        activity.findViewById(R.id.ib_record).performClick();
        TestApp.idle();
        assertEquals(View.INVISIBLE, stopwatch.getVisibility());
        Thread.sleep(300); // a stopped stopwatch posts no more times
        // This is the activity's own handler field, separate from mHandler. No pending message
        // 0x01 means no stopwatch update is left queued.
        assertFalse(((Handler) ReflectionHelpers.getField(activity, "handler")).hasMessages(0x01));
        File[] videos = saved(PrefUtil.getVidDirName(activity));
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        // A file longer than one frame's bytes holds more than an empty container.
        assertTrue(videos[0].length() > FRAME_SIZE);
        assertInMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos[0]);
    }

    @Test
    public void aRestartWhileRecordingKeepsTheVideo() throws InterruptedException {
        activity.findViewById(R.id.ib_record).performClick();
        TestApp.idle();
        // The old activity's handler is kept, because recreate replaces the activity along with
        // its fields.
        Handler handler = ReflectionHelpers.getField(activity, "handler");
        // Recreating while recording must still leave exactly one video in the folder, and the old
        // handler must stop ticking.
        controller.recreate();
        TestApp.idle();
        Thread.sleep(300); // the old screen's stopwatch is gone with it
        assertFalse(handler.hasMessages(0x01));
        assertEquals(1, saved(PrefUtil.getVidDirName(activity)).length);
    }

    @Test
    public void withoutStoragePermissionCaptureAsksForIt() {
        // Revokes storage permission after setup. Capture must then toast the request text and
        // write no file.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.ib_capture).performClick();
        assertEquals(activity.getString(R.string.permission_request), ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved(PrefUtil.getPicDirName(activity)).length);
    }
}
