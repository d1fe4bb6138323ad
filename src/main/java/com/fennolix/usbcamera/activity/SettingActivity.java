/*
 * Settings screen where the user picks a preview view mode, a camera preview resolution and the
 * folders for pictures and videos, and each choice is stored through PrefUtil. onCreate reads two
 * flags from the launching intent and builds the views in initView. On Android M and later it also
 * asks for write-storage permission if that is not yet granted. Both spinners save to preferences
 * from their selection listeners, so the selections restored from preferences go through the same
 * path. One directory chooser fragment serves both folder items, and the tag it was shown with
 * decides which preference onSelectDirectory updates.
 */
package com.fennolix.usbcamera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.utils.PrefUtil;
import com.fennolix.usbcamera.utils.ToastUtil;
import com.fennolix.usbcamera.view.SettingItemView;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingActivity extends Activity implements View.OnClickListener, DirectoryChooserFragment.OnFragmentInteractionListener {

    private static final String TAG = "SettingActivity";
    /**
     * Set from the "isCameraOpened" extra; when false the resolution spinner shows only a
     * placeholder entry and gets no listener.
     */
    private boolean isCameraOpened;
    /**
     * Parsed sizes in the same order as the resolutions labels, so one spinner position indexes
     * both arrays.
     */
    private ArrayList<Size> sizeLists;
    /**
     * Shared by both folder items; it is created once in initView and shown with TAG_PIC or
     * TAG_VID to mark which item opened it.
     */
    private DirectoryChooserFragment mDialog;
    /**
     * Request code that doNext matches to recognise the storage permission result.
     */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0;
    public static final int FIT_TO_WINDOW = 0;
    public static final int FIT_TO_VIEW = 1;

    public static final String TAG_PIC = "PIC";
    public static final String TAG_VID = "VID";

    private String[] resolutions;
    private String[] viewModes;
    private Spinner resolutionSpinner;
    private Spinner modeSpinner;
    /**
     * Set from the "isSameDevice" extra; the saved resolution is restored only when this is true.
     */
    private boolean isSameDevice;
    private SettingItemView picDirItem;
    private SettingItemView vidDirItem;
    private SettingItemView aboutItem;
    /**
     * Stores the spinner position itself as the view mode, so the order of the view_mode string
     * array fixes which number each mode is saved as.
     */
    AdapterView.OnItemSelectedListener modeItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            PrefUtil.setViewMode(SettingActivity.this, position);
            ((TextView) view).setTextColor(getResources().getColor(R.color.gray_5));
            modeSpinner.setPrompt(viewModes[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    AdapterView.OnItemSelectedListener resolutionItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Width and height are saved separately from the same entry; choosing "1280x720"
            // stores 1280 and 720.
            PrefUtil.setPreviewWidth(SettingActivity.this, sizeLists.get(position).width);
            PrefUtil.setPreviewHeight(SettingActivity.this, sizeLists.get(position).height);

            ((TextView) view).setTextColor(getResources().getColor(R.color.gray_5));
            resolutionSpinner.setPrompt(resolutions[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        // Both flags default to false when the extra is absent.
        isCameraOpened = getIntent().getExtras().getBoolean("isCameraOpened", false);
        isSameDevice = getIntent().getExtras().getBoolean("isSameDevice", false);
        initView();

        // Runtime permissions exist only from Android M; older versions grant it at install, so no
        // request is made there, and the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    public void initView() {
        modeSpinner = findViewById(R.id.spinner_view_mode);
        viewModes = getResources().getStringArray(R.array.view_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, viewModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);
        // The listener is attached before setViewModeSelected, so the restored selection is also
        // reported to it and written back to preferences.
        modeSpinner.setOnItemSelectedListener(modeItemSelectedListener);

        setViewModeSelected();

        resolutionSpinner = findViewById(R.id.spinner_resolution);
        if (isCameraOpened) {
            // Only the uncompressed-format sizes are parsed out of the stored supported-size
            // string.
            String supportedSize = PrefUtil.getSupportedSize(this);
            if (!TextUtils.isEmpty(supportedSize)) {
                sizeLists = (ArrayList<Size>) UVCCamera.getSupportedSize(UVCCamera.UVC_VS_FORMAT_UNCOMPRESSED, supportedSize);
                if (sizeLists != null) {
                    resolutions = new String[sizeLists.size()];
                    for (int i = 0; i < sizeLists.size(); i++) {
                        Size size = sizeLists.get(i);
                        // Each label is width, "x", then height; a size of 1280 by 720 gives
                        // "1280x720".
                        resolutions[i] = size.width + "x" + size.height;
                    }
                }
            }
            ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(this, android.R.layout
                    .simple_spinner_item, resolutions);
            resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(resolutionAdapter);
            // As with the mode spinner, the listener is attached before the saved selection is
            // applied, so that selection is saved again through it.
            resolutionSpinner.setOnItemSelectedListener(resolutionItemSelectedListener);
            setResolutionSelected();
        } else {
            // With no open camera the spinner holds one placeholder item and has no listener, so
            // it never writes a resolution to preferences.
            resolutions = new String[]{getResources().getString(R.string.no_usb_camera_found)};

            ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(this, android.R.layout
                    .simple_spinner_item, resolutions);
            resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(resolutionAdapter);
        }

        aboutItem = findViewById(R.id.item_about);
        aboutItem.setOnClickListener(this);

        picDirItem = findViewById(R.id.item_pic_dir);
        picDirItem.setDesc(PrefUtil.getPicDirName(this));
        picDirItem.setOnClickListener(this);

        vidDirItem = findViewById(R.id.item_vid_dir);
        vidDirItem.setDesc(PrefUtil.getVidDirName(this));
        vidDirItem.setOnClickListener(this);

        // The chooser offers "DialogSample" as the default name when the user creates a new
        // folder.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("DialogSample")
                .build();
        mDialog = DirectoryChooserFragment.newInstance(config);

    }

    private void setResolutionSelected() {
        //如果是同一支设备，则选择用户最后选择的分辨率
        if (isSameDevice) {
            // Matches on width only, so the first size with the saved width wins; with 640x480
            // listed before 640x360 and a saved width of 640, the 640x480 entry is selected. If no
            // width matches, the spinner keeps its first entry.
            for (int i = 0; i < sizeLists.size(); i++) {
                if (sizeLists.get(i).width == PrefUtil.getPreviewWidth(this)) {
                    resolutionSpinner.setSelection(i);
                    return;
                }
            }
        }
    }

    private void setViewModeSelected() {
        // The stored value is used directly as a spinner position, so it must lie within the range
        // of viewModes.
        int viewMode = PrefUtil.getViewMode(this);
        modeSpinner.setSelection(viewMode);
    }

    /**
     * Returns true only when write-storage permission is currently granted.
     */
    private boolean myCheckSelfPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }


    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only the first result is read because exactly one permission is requested; a denial
            // shows a toast, but the screen stays usable.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showToast(this, R.string.permission_request);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_pic_dir:
                // On M and later the permission is checked at click time; if it is denied, only a
                // toast appears and no new request is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (myCheckSelfPermission()) {
                        mDialog.show(getFragmentManager(), TAG_PIC);
                    } else {
                        ToastUtil.showToast(this, R.string.permission_request);
                    }
                } else {
                    mDialog.show(getFragmentManager(), TAG_PIC);
                }
                break;
            case R.id.item_vid_dir:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (myCheckSelfPermission()) {
                        mDialog.show(getFragmentManager(), TAG_VID);
                    } else {
                        ToastUtil.showToast(this, R.string.permission_request);
                    }
                } else {
                    mDialog.show(getFragmentManager(), TAG_VID);
                }
                break;
            case R.id.item_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // The tag passed to show() tells which item opened the chooser; any tag other than TAG_PIC
        // is treated as the video folder.
        String tag = mDialog.getTag();
        if (TextUtils.equals(tag, TAG_PIC)) {
            picDirItem.setDesc(path);
            PrefUtil.setPicDirName(this, path);
        } else {
            vidDirItem.setDesc(path);
            PrefUtil.setVidDirName(this, path);
        }
        // The dialog is dismissed after saving so the same instance can be shown again for either
        // item.
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        // Cancelling leaves both saved folders unchanged.
        mDialog.dismiss();
    }
}
