/*
 * Shows two swipeable lists, one of photos and one of videos, built from MediaStore queries and
 * kept to the directories named in preferences; two tab buttons switch between them. On API 23 and
 * later, data loading waits for the write-storage permission, either in onCreate or after the
 * permission result. initData must run before any list refresh, because it sets the content
 * resolver and creates the adapters. Tapping a row opens the file in an external viewer, and the
 * swipe menu's delete item removes the file and its MediaStore row. Content observers, registered
 * in onCreate and removed in onDestroy, reload a list whenever its media collection changes.
 */
package com.fennolix.usbcamera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.adapter.ImageAdapter;
import com.fennolix.usbcamera.adapter.VideoAdapter;
import com.fennolix.usbcamera.been.ImageBeen;
import com.fennolix.usbcamera.been.VideoBeen;
import com.fennolix.usbcamera.utils.PrefUtil;
import com.fennolix.usbcamera.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class FileActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "FilePager";
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0;

    /**
     * Directory name fragments read from preferences in onCreate; a media row is listed only if
     * its path contains the matching one.
     */
    private String picDirName;
    private String vidDirName;
    /**
     * True while the picture tab is shown, so onClick ignores a press on the tab that is already
     * active.
     */
    private boolean isPrePic = true;
    private Button prePic;
    private Button preVideo;

    private SwipeMenuListView imageListView, videoListView;
    private ImageAdapter mImageAdapter;
    private VideoAdapter mVideoAdapter;

    /**
     * Backing lists shared with the adapters created in initData. The load methods clear and
     * refill them in place, so each adapter keeps the same list object and only needs
     * notifyDataSetChanged.
     */
    private ArrayList<ImageBeen> mImageLists = new ArrayList<>();
    private ArrayList<VideoBeen> mVideoLists = new ArrayList<>();

    /**
     * Shared by both load methods, and closed and set to null at the end of each load.
     */
    private Cursor cursor;
    private ContentResolver contentResolver;
    /**
     * Scratch fields overwritten for every cursor row.
     */
    private String imageName, imagePath;
    private String videoName, videoPath;
    private PicMediaObserver mPicObserver;
    private VideoMediaObserver mVideoObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_file);
        picDirName = PrefUtil.getPicDirName(this);
        vidDirName = PrefUtil.getVidDirName(this);
        initView();
        initListener();
        // Runtime permissions exist only from API 23; below that, data loads at once. On later
        // versions, when the grant is missing, loading is deferred to doNext after the user
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            } else {
                initData();
            }
        }else {
            initData();
        }

        /**
         * dir file change
         */
        Handler handler = new Handler();
        mPicObserver = new PicMediaObserver(handler);
        // notifyForDescendants is true, so changes to single item URIs under the collection also
        // call onChange.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , true, mPicObserver);
        mVideoObserver = new VideoMediaObserver(handler);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                , true, mVideoObserver);
    }

    @Override
    protected void onDestroy() {
        // Both observers are unregistered before super.onDestroy, so media changes stop reloading
        // lists for this activity.
        if (mPicObserver != null) {
            getContentResolver().unregisterContentObserver(mPicObserver);
        }
        if (mVideoObserver != null) {
            getContentResolver().unregisterContentObserver(mVideoObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Only the request code used in onCreate is handled. An empty grant array, which Android
     * delivers when the request is interrupted, counts as a denial and shows a toast instead of
     * loading.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initData();
            } else {
                ToastUtil.showToast(this, R.string.permission_request);
            }
        }
    }

    public void initView() {
        prePic = findViewById(R.id.preview_tab_picture);
        preVideo = findViewById(R.id.preview_tab_video);
        imageListView = findViewById(R.id.list_view_image);
        videoListView = findViewById(R.id.list_view_video);

        initSwipeMenu();
    }

    /**
     * One creator serves both lists, so every row gets a single delete item at menu index 0, which
     * the click listeners switch on.
     */
    private void initSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(
                        0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(120));
                // set item icon and title
                deleteItem.setIcon(R.drawable.ic_delete);
                deleteItem.setTitle(R.string.delete);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        imageListView.setMenuCreator(creator);
        videoListView.setMenuCreator(creator);
        imageListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                                                   int index) {
                        // The file is deleted first, and the row is removed from mImageLists only
                        // on success, so list positions stay in step with what the adapter shows.
                        switch (index) {
                            case 0:
                                ImageBeen imageBeen = mImageLists.get(position);
                                String path = imageBeen.getPath();
                                if (deleteSDFile(path, "IMG")) {
                                    ToastUtil.showToast(FileActivity.this, R.string.delete_success);
                                    mImageLists.remove(position);
                                    mImageAdapter.notifyDataSetChanged();
                                }else {
                                    ToastUtil.showToast(FileActivity.this, R.string.delete_failed);
                                }
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
        videoListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu,
                                                   int index) {
                        // Same steps as the image listener, against mVideoLists and the video
                        // collection.
                        switch (index) {
                            case 0:
                                VideoBeen videoBeen = mVideoLists.get(position);
                                String path = videoBeen.getPath();
                                if (deleteSDFile(path, "VID")) {
                                    ToastUtil.showToast(FileActivity.this, R.string.delete_success);
                                    mVideoLists.remove(position);
                                    mVideoAdapter.notifyDataSetChanged();
                                }else {
                                    ToastUtil.showToast(FileActivity.this, R.string.delete_failed);
                                }
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
    }

    private void initListener() {
        prePic.setOnClickListener(this);
        preVideo.setOnClickListener(this);
        // Positions map straight to mImageLists, because the adapter shows that list in order. The
        // URI is built from the absolute path stored in MediaStore's DATA column.
        imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String path = mImageLists.get(position).getPath();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + path), "image/*");
                startActivity(intent);
            }
        });
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String path = mVideoLists.get(position).getPath();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + path), "video/*");
                startActivity(intent);
            }
        });
    }

    /**
     * init picture and video data
     */
    public void initData () {
        // contentResolver must be set first, because both load methods and deleteSDFile read it.
        // Loading before the adapters are created means each adapter starts with filled lists.
        contentResolver = FileActivity.this.getContentResolver();
        loadImageData();
        loadVideoData();

        mImageAdapter = new ImageAdapter(FileActivity.this, mImageLists);
        imageListView.setAdapter(mImageAdapter);
        mVideoAdapter = new VideoAdapter(FileActivity.this, mVideoLists);
        videoListView.setAdapter(mVideoAdapter);
    }

    private void loadImageData() {
        // Clearing rather than replacing keeps the list object that the adapter already holds.
        mImageLists.clear();

        // Asks only for the display name and file path, newest first by DATE_TAKEN.
        cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
        while (cursor.moveToNext()) {
            imageName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // keep only files in the picture dir whose name has "-" at index 4
            if (imagePath.contains(picDirName) && imageName.substring(4, 5).equals("-")) {
                mImageLists.add(new ImageBeen(imageName, imagePath));
            }
        }
        // Closing and clearing the shared cursor field leaves it free for the next load.
        cursor.close();
        cursor = null;
    }

    /**
     * Mirrors loadImageData against the video collection, using vidDirName and mVideoLists.
     */
    private void loadVideoData() {
        mVideoLists.clear();

        cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA},
                null, null, MediaStore.Video.Media.DATE_TAKEN + " desc");
        while (cursor.moveToNext()) {
            videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
            videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            // keep only files in the video dir whose name has "-" at index 4
            if (videoPath.contains(vidDirName) && videoName.substring(4, 5).equals("-")) {
                mVideoLists.add(new VideoBeen(videoName, videoPath));
            }
        }
        cursor.close();
        cursor = null;
    }

    /**
     * Reports whether write-storage permission is currently granted; onClick checks it before
     * reloading a tab.
     */
    private boolean myCheckSelfPermission() {
        if (ContextCompat.checkSelfPermission(FileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }else return true;
    }

    @Override
    public void onClick(View view) {
        // Each branch acts only when switching away from the other tab. It disables the pressed
        // tab's button, swaps which list is visible and flips isPrePic. It then reloads that tab's
        // data and refreshes its adapter if permission is held; otherwise a toast asks for
        // permission and the list keeps its previous contents.
        switch (view.getId()){
            case R.id.preview_tab_picture:
                if (!isPrePic) {
                    prePic.setEnabled(false);
                    preVideo.setEnabled(true);
                    imageListView.setVisibility(View.VISIBLE);
                    videoListView.setVisibility(View.INVISIBLE);
                    isPrePic = true;
                    // Before API 23 no runtime check exists, so the list is reloaded directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (myCheckSelfPermission()) {
                            loadImageData();
                            mImageAdapter.notifyDataSetChanged();
                        }else {
                            ToastUtil.showToast(FileActivity.this, R.string.permission_request);
                        }
                    }else {
                        loadImageData();
                        mImageAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.preview_tab_video:
                if (isPrePic) {
                    prePic.setEnabled(true);
                    preVideo.setEnabled(false);
                    imageListView.setVisibility(View.INVISIBLE);
                    videoListView.setVisibility(View.VISIBLE);
                    isPrePic = false;
                    // Same permission gate as the picture branch, reloading the video list
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (myCheckSelfPermission()) {
                            loadVideoData();
                            mVideoAdapter.notifyDataSetChanged();
                        }else {
                            ToastUtil.showToast(FileActivity.this, R.string.permission_request);
                        }
                    }else {
                        loadVideoData();
                        mVideoAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Scales by screen density and truncates the float result; for example, 120 dp at density
     * 2.625 gives 315.0, which becomes 315.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Holds the File for the current delete call and is set back to null once an existing file has
     * been handled.
     */
    private File file = null;
    /**
     * Returns false when the path does not exist or names a directory, and true otherwise,
     * whatever File.delete reports. type selects which MediaStore collection is cleaned up.
     */
    public boolean deleteSDFile(String filePath, String type) {
        boolean isDelete = true;
        file = new File(filePath);
        if (!file.exists() || file.isDirectory()) {
            isDelete = false;
        }else {
            if (TextUtils.equals(type, "IMG")) {
                // The MediaStore row, matched by its DATA path, is deleted only after the file
                // itself is gone. That change also wakes the image observer.
                if (file.delete()) {
                    contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", new String[]{filePath});
                }
            }else if (TextUtils.equals(type, "VID")){
                // Same order for videos: file first, then the row in the video collection.
                if (file.delete()) {
                    contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
                }
            }
            file = null;
        }

        return isDelete;
    }

    /**
     * Runs on the main-thread handler. Any change under the image collection, including deletes
     * made by deleteSDFile, re-queries the whole list and refreshes the adapter.
     */
    class PicMediaObserver extends ContentObserver{
        public PicMediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadImageData();
            mImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Video counterpart of PicMediaObserver, reloading mVideoLists on any change under the video
     * collection.
     */
    class VideoMediaObserver extends ContentObserver{
        public VideoMediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadVideoData();
            mVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On a menu opening, isPrePic decides whether the position indexes the image or the video
     * list. The row's file is deleted and a toast reports the result. Any exception, such as a
     * position outside the list, is shown as a failed delete, and the lists themselves are not
     * edited here.
     */
    private SwipeMenuListView.OnMenuStateChangeListener mMenuStateChangeListener = new SwipeMenuListView.OnMenuStateChangeListener() {
        @Override
        public void onMenuOpen(int position) {
            if (isPrePic) {
                try {
                    ImageBeen imageBeen = mImageLists.get(position);
                    String path = imageBeen.getPath();
                    if (deleteSDFile(path, "IMG")) {
                        ToastUtil.showToast(FileActivity.this, R.string.delete_success);
                    }else {
                        ToastUtil.showToast(FileActivity.this, R.string.delete_failed);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(FileActivity.this, R.string.delete_failed);
                }
            }else {
                try {
                    VideoBeen videoBeen = mVideoLists.get(position);
                    String path = videoBeen.getPath();
                    if (deleteSDFile(path, "VID")) {
                        ToastUtil.showToast(FileActivity.this, R.string.delete_success);
                    }else {
                        ToastUtil.showToast(FileActivity.this, R.string.delete_failed);
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(FileActivity.this, R.string.delete_failed);
                }
            }
        }

        @Override
        public void onMenuClose(int position) {

        }
    };
}
