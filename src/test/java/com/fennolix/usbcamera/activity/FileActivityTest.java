/*
 * Checks FileActivity's picture and video lists against files and MediaStore rows that the tests
 * create themselves. Each test writes empty files into the camera's folders through saved(), which
 * also inserts the matching row, then starts the activity and reads its ListViews. The tests cover
 * which rows are listed and in what order, the view intent a tap sends, deleting through the swipe
 * menu, and a list growing when a row is inserted after start.
 */
package com.fennolix.usbcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.TestApp;
import com.fennolix.usbcamera.encoder.MediaMuxerWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
    /**
     * Content URIs of the external images and video tables that saved() inserts into.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Before
    public void setUp() {
        TestApp.setUpPhone();
    }

    /** A file as the camera saves it, with its MediaStore row. */
    private static File saved(Uri table, String dirName, String name, long taken) throws IOException {
        // The file goes into the folder getCaptureFile uses for dirName, so only files saved under
        // the camera's folder names end up where the activity looks.
        File file = new File(MediaMuxerWrapper.getCaptureFile(dirName, "").getParentFile(), name);
        // An empty file is enough: the tests only need it to exist, never to hold content.
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_TAKEN drives the order. A higher value is listed earlier.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        TestApp.app().getContentResolver().insert(table, values);
        return file;
    }

    private static FileActivity start() {
        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        // Idles after setup so any list loading the activity posted has filled the adapters.
        TestApp.idle();
        return activity;
    }

    private static String row(ListView list, int position) {
        // Reads the adapter's item rather than a child view, so rows that are not laid out can be
        // read too.
        return list.getAdapter().getItem(position).toString();
    }

    private static void swipeLeft(ListView list, int position) {
        float y = list.getChildAt(position).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // A drag of 250 pixels to the left, from x 300 to x 50, within 100 ms. It starts 5 pixels
        // below the row's top so both events land on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y, 0));
        TestApp.idle();
    }

    /**
     * Child 1 of the row is taken as the delete button, so the row must already be swiped open.
     */
    private static void tapDelete(ListView list, int position) {
        ((ViewGroup) list.getChildAt(position)).getChildAt(1).performClick();
        TestApp.idle();
    }

    @Test
    public void listsTheCamerasPicturesNewestFirstAndItsVideosInTheOtherTab() throws IOException {
        // Only the two timestamp-named pictures in the default folder must list, the 2000 one
        // before the 1000 one. IMG_0001.jpg, despite the latest date, and the file in Download
        // must both be left out.
        saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "2026-12-01-10-00-00.jpg", 1000);
        saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "2026-12-02-10-00-00.jpg", 2000);
        saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "IMG_0001.jpg", 3000);
        saved(IMAGES, "Download", "2026-12-03-10-00-00.jpg", 4000);
        saved(VIDEOS, MediaMuxerWrapper.DEFAULT_VID_DIR_NAME, "2026-12-01-10-00-00.mp4", 1000);
        FileActivity activity = start();
        ListView images = activity.findViewById(R.id.list_view_image);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals("2026-12-02-10-00-00.jpg", row(images, 0));
        assertEquals("2026-12-01-10-00-00.jpg", row(images, 1));

        // The video list is checked after switching to its tab.
        activity.findViewById(R.id.preview_tab_video).performClick();
        ListView videos = activity.findViewById(R.id.list_view_video);
        assertEquals(1, videos.getAdapter().getCount());
        assertEquals("2026-12-01-10-00-00.mp4", row(videos, 0));
    }

    @Test
    public void tapOpensTheFile() throws IOException {
        File file = saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "2026-12-01-10-00-00.jpg", 1000);
        FileActivity activity = start();
        ListView images = activity.findViewById(R.id.list_view_image);
        images.performItemClick(images.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("file://" + file.getPath()), intent.getData());
        assertEquals("image/*", intent.getType());
    }

    @Test
    public void swipeMenuDeletesTheFileAndItsRow() throws IOException {
        File file = saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "2026-12-01-10-00-00.jpg", 1000);
        File gone = saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "2026-12-02-10-00-00.jpg", 2000);
        // This row keeps its MediaStore entry while its file is gone from disk. With the later
        // date it is listed as row 0.
        gone.delete();
        FileActivity activity = start();
        ListView images = activity.findViewById(R.id.list_view_image);

        // Row 1 is the older picture, whose file exists. Deleting it must remove the file, its
        // list row and its MediaStore row, leaving just one of each.
        swipeLeft(images, 1);
        tapDelete(images, 1);
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, images.getAdapter().getCount());
        assertEquals(1, activity.getContentResolver().query(IMAGES, null, null, null, null).getCount());

        // Row 0 now refers to the file that is already gone. The delete must fail, toast so, and
        // leave the row in the list.
        swipeLeft(images, 0);
        tapDelete(images, 0);
        assertEquals(activity.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, images.getAdapter().getCount());
    }

    @Test
    public void aNewPictureInMediaStoreShowsUp() throws IOException {
        FileActivity activity = start();
        ListView images = activity.findViewById(R.id.list_view_image);
        assertEquals(0, images.getAdapter().getCount());
        // Inserting notifies observers of the images URI. After idling, the already open list must
        // show the new row.
        saved(IMAGES, MediaMuxerWrapper.DEFAULT_PIC_DIR_NAME, "2026-12-01-10-00-00.jpg", 1000);
        TestApp.idle();
        assertEquals(1, images.getAdapter().getCount());
    }
}
