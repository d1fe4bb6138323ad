/*
 * Main screen of a USB (UVC) camera app: it shows the live preview on a texture view, takes stills
 * from a button or a shake, records video with an on-screen stopwatch, and rotates or mirrors the
 * preview. onStart registers the USBMonitor; once the user grants USB permission, onConnect opens
 * the camera through CameraHandler, starts preview on a Surface that wraps the view's
 * SurfaceTexture, and scales the view. onStop closes the camera and unregisters the monitor.
 * Recording start and stop go through the main-thread Handler, so the record button, CameraHandler
 * and stopwatch change together. The accelerometer turns the control buttons to stay upright.
 */
package com.fennolix.usbcamera.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.usbcamera.CameraHandler;
import com.fennolix.usbcamera.R;
import com.fennolix.usbcamera.utils.PrefUtil;
import com.fennolix.usbcamera.utils.ShakeSensor;
import com.fennolix.usbcamera.utils.ToastUtil;
import com.fennolix.usbcamera.widget.CameraViewInterface;
import com.fennolix.usbcamera.widget.UVCCameraTextureView;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, CameraDialog.CameraDialogParent {
    private static final boolean DEBUG = false;
    private final String TAG = MainActivity.class.getSimpleName() + " ";

    /* 权限请求码 */
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0;

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10;
    /**
     * Static, so one pool is shared by every instance of this class and outlives any single
     * activity.
     */
    protected static final ThreadPoolExecutor EXECUTER = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /* 布局 */
    private ImageView ivTemp;
    private ImageView ibRotation;
    /**
     * Rotation toolbar holding the flip and turn buttons; ibRotation toggles it between VISIBLE
     * and INVISIBLE.
     */
    private View tabRotation;
    private ImageButton ibHorz;
    private ImageButton ibVerz;
    private ImageButton ibRight90;
    private ImageButton ibFile;
    private ImageButton ibCapture;
    private ImageButton ibRecord;
    private ImageButton ibSetting;

    /**
     * Always a UVCCameraTextureView in practice, since the code casts it to that type for clicks,
     * rotation, scaling and the open-camera callback.
     */
    private CameraViewInterface mUVCCameraView;//主显
    /**
     * Wraps the view's SurfaceTexture for CameraHandler preview; created in onConnect and released
     * only when the camera's own device disconnects.
     */
    private Surface mPreviewSurface;
    private LinearLayout llRecord;
    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvSecond;
    private TextView tvMSecond;

    /**
     * One timer thread runs both the tick counter and the display task; cancelled in onDestroy,
     * after which nothing more can be scheduled on it.
     */
    private Timer timer = new Timer();//计时器
    /**
     * Adds one to tenMSecs every 10 ms while recording; null when the stopwatch is stopped.
     */
    private TimerTask timerTask = null;
    private TimerTask showTimeTask = null;
    /**
     * Elapsed recording time in hundredths of a second; written on the timer thread and read on
     * the main thread when the time is shown.
     */
    private int tenMSecs = 0;//1/100s

    /**
     * Camera worker that owns open, preview, capture and recording; not to be confused with the
     * Android Handler field named handler.
     */
    private CameraHandler mHandler;
    private ShakeSensor mShakeSensor;//摇一摇
    private USBMonitor mUSBMonitor;

    //带宽设置值
    private static final float[] BANDWIDTH_FACTORS = {0.67f, 0.67f};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown, so preview and recording are not cut off
        // by the display sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        activitieList.add(this);

        // Must run before onStart, which uses mUSBMonitor and mUVCCameraView created here.
        initView();

        // Runtime permission exists only from API 23, and is requested only when it is not yet
        // granted; the answer comes back to onRequestPermissionsResult with code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }

        addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started, so attach and connect callbacks arrive
        // only then; onStop undoes this.
        mUSBMonitor.register();
        if (mUVCCameraView != null) {
            mUVCCameraView.onResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mShakeSensor.register();
        // The listener is set again on every resume; a completed shake takes a picture exactly as
        // the capture button does.
        mShakeSensor.setShakeListener(new ShakeSensor.OnShakeListener() {
            @Override
            public void onShakeComplete(SensorEvent event) {
                capture();
            }
        });
        // Registered in onResume and removed in onPause, so orientation tracking runs only while
        // the screen is in front.
        sm.registerListener(gravityListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        // Stopping is posted rather than done at once, so it runs on the main thread after onPause
        // has returned.
        if (mHandler.isRecording()) {
            handler.sendEmptyMessage(MSG_STOP_RECORD);
        }
        mShakeSensor.unregister();
        sm.unregisterListener(gravityListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The camera is released each time the activity leaves the screen; opening it again goes
        // through the USB permission and onConnect path.
        mHandler.closeCamera();
        if (mUVCCameraView != null) {
            mUVCCameraView.onPause();
        }
        mUSBMonitor.unregister();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        // Drops queued stopwatch and record messages so none reach handleMessage after the fields
        // below are cleared.
        handler.removeCallbacksAndMessages(null);
        // Only the reference is dropped here; the camera itself was closed in onStop.
        if (mHandler != null) {
            mHandler = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
        ibRecord = null;

        deleteActivity(this);

        super.onDestroy();
    }

    /**
     * 检查SDCARD权限
     */
    private boolean myCheckSelfPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * 继续下一步操作
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Toasts only when the first result is a denial; an empty result array, as from a
            // cancelled request, shows nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showToast(this, R.string.permission_request);
            }
        }
    }

    private void initView() {
        ivTemp = findViewById(R.id.iv_temp);
        ibRotation = findViewById(R.id.ib_rotation);
        tabRotation = findViewById(R.id.tab_rotation);
        ibHorz = findViewById(R.id.ib_horz);
        ibVerz = findViewById(R.id.ib_verz);
        ibRight90 = findViewById(R.id.ib_right90);
        ibRotation.setOnClickListener(this);
        ibHorz.setOnClickListener(this);
        ibVerz.setOnClickListener(this);
        ibRight90.setOnClickListener(this);

        ibFile = findViewById(R.id.ib_file);
        ibCapture = findViewById(R.id.ib_capture);
        ibRecord = findViewById(R.id.ib_record);
        ibSetting = findViewById(R.id.ib_setting);

        ibFile.setOnClickListener(this);
        ibCapture.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibSetting.setOnClickListener(this);

        llRecord = findViewById(R.id.ll_record);
        tvHour = findViewById(R.id.tvHour);
        tvMinute = findViewById(R.id.tvMinute);
        tvSecond = findViewById(R.id.tvSecond);
        tvMSecond = findViewById(R.id.tvMSceond);

        mUVCCameraView = findViewById(R.id.camera_view);
        // 640 / 480f gives 1.333, a 4:3 frame.
        mUVCCameraView.setAspectRatio(640 / 480f);
        ((UVCCameraTextureView) mUVCCameraView).setOnClickListener(this);
        ((UVCCameraTextureView) mUVCCameraView).setRotation(90);
        ((UVCCameraTextureView) mUVCCameraView).setOnOpenCameraListener(new UVCCameraTextureView.onOpenCameraListener() {
            @Override
            public void openCamera() {
                initData();
            }
        });

        // USBMonitor初始化
        mHandler = CameraHandler.createHandler(this, mUVCCameraView);
        // mOnDeviceConnectListener is a field initializer, so it already exists when this runs
        // inside onCreate.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);

        mShakeSensor = new ShakeSensor(this);

        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE); //获取传感器管理器实例
        // The accelerometer serves as the gravity source; its values drive setViewRotation in
        // gravityListener.
        gravitySensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//获取重力传感器

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_view:
                // Tapping the preview only acts while no camera is open; once one is open the tap
                // does nothing.
                if (!mHandler.isCameraOpened()) {
                    // Requires device_filter to define at least one filter, since only the first
                    // is used.
                    List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter);
                    final List<UsbDevice> list = mUSBMonitor.getDeviceList(filter.get(0));
                    // With exactly one matching device, permission is asked directly and onConnect
                    // follows on grant; with none or several, the chooser dialog lets the user
                    // pick.
                    if (list.size() == 1) {
                        mUSBMonitor.requestPermission(list.get(0));
                    } else {
                        CameraDialog.showDialog(MainActivity.this);
                    }
                    break;
                }
                break;
            case R.id.ib_rotation://设置工具
                if (tabRotation.getVisibility() == View.VISIBLE)
                    tabRotation.setVisibility(View.INVISIBLE);
                else tabRotation.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_file://缩略图
                startActivity(new Intent(MainActivity.this, FileActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.ib_setting://设置
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                // The settings screen gets the current camera state as extras.
                intent.putExtra("isCameraOpened", mHandler.isCameraOpened());
                intent.putExtra("isSameDevice", mHandler.isSameDevice());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.ib_capture://拍照
                capture();
                break;
            case R.id.ib_record://录像
                record();
                break;
            case R.id.ib_right90:
                ((UVCCameraTextureView) mUVCCameraView).setRotation(((UVCCameraTextureView) mUVCCameraView).getRotation() + 90);
                break;
            case R.id.ib_verz:
                ((UVCCameraTextureView) mUVCCameraView).setRotationX(((UVCCameraTextureView) mUVCCameraView).getRotationX() + 180);
                break;
            case R.id.ib_horz:
                ((UVCCameraTextureView) mUVCCameraView).setRotationY(((UVCCameraTextureView) mUVCCameraView).getRotationY() + 180);
                break;
        }
    }

    /**
     * 拍照
     */
    private void capture() {
        // From API 23 storage permission is checked at use time; below that it was granted at
        // install, so both branches act the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (myCheckSelfPermission()) {
                // With no camera open, the first press starts opening one instead of capturing; a
                // later press takes the still.
                if (!mHandler.isCameraOpened())
                    initData();
                else
                    mHandler.captureStill();
            } else {
                ToastUtil.showToast(this, R.string.permission_request);
            }
        } else {
            if (!mHandler.isCameraOpened())
                initData();
            else
                mHandler.captureStill();
        }
    }

    /**
     * 录像
     */
    private void record() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (myCheckSelfPermission()) {
                // Three-way toggle: open the camera if needed, else start recording if idle, else
                // stop.
                if (!mHandler.isCameraOpened())
                    initData();
                else if (!mHandler.isRecording())
                    handler.sendEmptyMessage(MSG_START_RECORD);
                else
                    handler.sendEmptyMessage(MSG_STOP_RECORD);
            } else {
                ToastUtil.showToast(this, R.string.permission_request);
            }
        } else {
            if (!mHandler.isCameraOpened())
                initData();
            else if (!mHandler.isRecording())
                handler.sendEmptyMessage(MSG_START_RECORD);
            else
                handler.sendEmptyMessage(MSG_STOP_RECORD);
        }
    }

    /**
     * 重置计时器
     */
    private void reSetStopWatch() {
        tvHour.setText("00");
        tvMinute.setText("00");
        tvSecond.setText("00");
        tvMSecond.setText("00");
        // Clears the tick count as well as the display, so each recording's time starts at zero.
        tenMSecs = 0;
    }

    /**
     * 开始计时
     */
    private void startStopWatch() {
        reSetStopWatch();
        llRecord.setVisibility(View.VISIBLE);
        // Only one counter task may exist, so starting again cannot make the count run twice as
        // fast.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    tenMSecs++;
                }
            };
            // First tick after 10 ms, then every 10 ms.
            timer.schedule(timerTask, 10, 10);
        }
        showTimeTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_WHAT_SHOW_TIME);
            }
        };
        // Refreshes the display five times a second, so the hundredths field moves in steps of
        // about 20.
        timer.schedule(showTimeTask, 200, 200);
    }

    /**
     * 停止计时
     */
    private void stopStopWatch() {
        llRecord.setVisibility(View.INVISIBLE);
        if (timerTask != null) {
            timerTask.cancel();
            // Cleared so the next start creates a new counter task; a cancelled TimerTask cannot
            // be scheduled again.
            timerTask = null;
        }
        if (showTimeTask != null) {
            showTimeTask.cancel();
            showTimeTask = null;
        }
    }

    /**
     * 填充窗口
     */
    private void fitWindow() {
        // Fill mode: picks the larger scale so the preview covers the whole window and its
        // overflow is cut off.
        int windowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int windowHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        //视频宽高
        int cameraViewWidth = ((UVCCameraTextureView) mUVCCameraView).getWidth();
        int cameraViewHeight = ((UVCCameraTextureView) mUVCCameraView).getHeight();
        //缩放
        float scaleWidth = windowWidth * 1.0f / cameraViewHeight;
        float scaleHeight = windowHeight * 1.0f / cameraViewWidth;

        //视频方向与手机方向不同，宽是高，高是宽
        if (scaleWidth >= scaleHeight) {
            ((UVCCameraTextureView) mUVCCameraView).setScaleX(scaleWidth);
            ((UVCCameraTextureView) mUVCCameraView).setScaleY(scaleWidth);
        } else {
            ((UVCCameraTextureView) mUVCCameraView).setScaleX(scaleHeight);
            ((UVCCameraTextureView) mUVCCameraView).setScaleY(scaleHeight);
        }
    }

    /**
     * 填充视图
     */
    private void fitView() {
        // Fit mode: picks the smaller scale so the whole preview stays inside the window.
        int windowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        int windowHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        //视频宽高
        int cameraViewWidth = ((UVCCameraTextureView) mUVCCameraView).getWidth();
        int cameraViewHeight = ((UVCCameraTextureView) mUVCCameraView).getHeight();
        //缩放
        float scaleWidth = windowWidth * 1.0f / cameraViewHeight;
        float scaleHeight = windowHeight * 1.0f / cameraViewWidth;

        //视频方向与手机方向不同，宽是高，高是宽
        if (scaleWidth >= scaleHeight) {
            ((UVCCameraTextureView) mUVCCameraView).setScaleX(scaleHeight);
            ((UVCCameraTextureView) mUVCCameraView).setScaleY(scaleHeight);
        } else {
            ((UVCCameraTextureView) mUVCCameraView).setScaleX(scaleWidth);
            ((UVCCameraTextureView) mUVCCameraView).setScaleY(scaleWidth);
        }
    }

    private void initData() {
        // Runs through CameraHandler, so the open check below is made when the task runs, not when
        // it was posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mHandler.isCameraOpened()) {
                    List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(MainActivity.this, R.xml.device_filter);
                    final List<UsbDevice> list = mUSBMonitor.getDeviceList(filter.get(0));
                    // Same device choice as a tap on the preview: one device asks permission
                    // directly, otherwise the chooser dialog opens.
                    if (list.size() == 1) {
                        mUSBMonitor.requestPermission(list.get(0));
                    } else {
                        CameraDialog.showDialog(MainActivity.this);
                    }
                }
            }
        });
    }

    /**
     * 设置视图方向
     *
     * @param rotation 方向角度(0/90/-90/180)，按照时针方向计算
     */
    private void setViewRotation(int rotation) {
        // Turns only the control buttons; the preview keeps its own rotation.
        ibFile.setRotation(rotation);
        ibCapture.setRotation(rotation);
        ibRecord.setRotation(rotation);
        ibSetting.setRotation(rotation);
        ibRotation.setRotation(rotation);
    }

    /**
     * 获取UVCCameraView的角度
     */
    public float getViewRotation() {
        // These return the preview's current transform, which onClick changes in steps of 90 or
        // 180 degrees.
        return ((UVCCameraTextureView) mUVCCameraView).getRotation();
    }

    public float getViewRotationX() {
        return ((UVCCameraTextureView) mUVCCameraView).getRotationX();
    }

    public float getViewRotationY() {
        return ((UVCCameraTextureView) mUVCCameraView).getRotationY();
    }

    /**
     * 临时显示更改后的图片，使用动画消失
     */
    public void showTempView(final Bitmap bitmap) {
        // Posted to the UI thread so callers on any thread may pass the bitmap in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivTemp.setImageBitmap(bitmap);
                ivTemp.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.tempview_show);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden only after the animation has run, so the image shows for the
                        // animation's full length.
                        ivTemp.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ivTemp.startAnimation(animation);
            }
        });
    }

    /****************USB部分*******************/
    private static final int MSG_WHAT_SHOW_TIME = 0x01;
    private static final int MSG_START_RECORD = 0x02;
    private static final int MSG_STOP_RECORD = 0x03;
    /**
     * Created while the activity is built on the main thread, so every message is handled there
     * and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_SHOW_TIME:
                    // Splits tenMSecs into two-digit fields. Example: 367512 gives 3675 s, so 01
                    // h, 01 min, 15 s and 12 hundredths; hours above 99 print three digits.
                    tvHour.setText(tenMSecs / 100 / 60 / 60 < 10 ? "0" + tenMSecs / 100 / 60 / 60 : tenMSecs / 100 / 60 / 60 + "");
                    tvMinute.setText(tenMSecs / 100 / 60 % 60 < 10 ? "0" + tenMSecs / 100 / 60 % 60 : tenMSecs / 100 / 60 % 60 + "");
                    tvSecond.setText(tenMSecs / 100 % 60 < 10 ? "0" + tenMSecs / 100 % 60 : tenMSecs / 100 % 60 + "");
                    tvMSecond.setText(tenMSecs % 100 < 10 ? "0" + tenMSecs % 100 : tenMSecs % 100 + "");
                    break;
                case MSG_START_RECORD:

                    ibRecord.setImageResource(R.drawable.record);

                    // Recording starts before the stopwatch, so the shown time begins once the
                    // start call has returned.
                    mHandler.startRecording();
                    startStopWatch();
                    break;
                case MSG_STOP_RECORD:
                    ibRecord.setImageResource(R.drawable.record);
                    mHandler.stopRecording();
                    stopStopWatch();
                    break;
            }
        }
    };
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Toast.makeText(MainActivity.this, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // A new connection opens a camera only when none is open, so a second device never
            // replaces the current one.
            if (!mHandler.isCameraOpened()) {
                mHandler.openCamera(ctrlBlock);
                // Preview needs the view's texture; if it is not ready, the camera stays open with
                // no preview, and only an error is logged.
                SurfaceTexture st = mUVCCameraView.getSurfaceTexture();

                if (st == null) {
                    Log.e(TAG, "onConnect: SurfaceTexture = null");
                } else {
                    mPreviewSurface = new Surface(st);
                    mHandler.startPreview(mPreviewSurface);
                }
            }

            // View mode 0 fills the window and any other value fits the view; the scaling runs on
            // every connect, even when no camera was opened.
            if (PrefUtil.getViewMode(MainActivity.this) == 0) {
                fitWindow();
            } else {
                fitView();
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            // Only the device the camera is using closes it; other devices leave the camera alone.
            if ((mHandler != null) && mHandler.isEqual(device)) {
                mHandler.closeCamera();
                if (mPreviewSurface != null) {
                    mPreviewSurface.release();
                    mPreviewSurface = null;
                }
            }
            if (mHandler.isRecording()) {
                handler.sendEmptyMessage(MSG_STOP_RECORD);
            }
            // Any disconnect sends the user to the splash screen.
            startActivity(new Intent(MainActivity.this, SplashActivity.class));
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.usb_device_detached), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    private SensorManager sm;
    private Sensor gravitySensor;
    /**
     * Chooses the button angle from gravity in m/s^2, with roughly 9.8 on the axis pointing down.
     * The first matching test wins, and readings that match none keep the last angle.
     */
    final SensorEventListener gravityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            // Example: phone on its side gives x about 9.8 and y near 0, so 90; held upright gives
            // y about 9.8, so 0; lying flat needs z above 9.8 to force 0.
            if (sensorEvent.values[0] > 8 && sensorEvent.values[1] < 4) {
                //横向顺时针
                setViewRotation(90);
            } else if (sensorEvent.values[0] < -8 && sensorEvent.values[1] < 4) {
                //横向逆时针
                setViewRotation(-90);
            } else if ((sensorEvent.values[0] < 4 && sensorEvent.values[1] > 8) || sensorEvent.values[2] > 9.8) {
                //竖向
                setViewRotation(0);
            } else if (sensorEvent.values[0] < 4 && sensorEvent.values[1] < -8) {
                //反向
                setViewRotation(180);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

}
