/*
 * Runs a USB UVC camera screen. Setup waits until the runtime permissions are granted. Then it
 * builds the layout and registers USB monitoring and the camera helpers through CameraManager. The
 * first surface of the texture view starts device selection. The connect callback opens the
 * camera, and the open callback picks a resolution and starts preview. Capture and record results
 * go to one handler bound to the UI thread, which also shows or hides the no-device tip.
 * currentStatus selects photo (0) or video (1) mode and currentVideoStatus marks a running
 * recording; takePic acts on both, whether triggered by the shutter view or the device's hardware
 * button. With intent type "1" the video switch is hidden and each photo opens a confirm or cancel
 * preview, and confirming returns the path to the caller.
 */
package com.renvenix.uvccamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.renvenix.uvccamera.glide.GlideCircleTransform;
import com.renvenix.uvccamera.video.PhotoActivity;
import com.renvenix.uvccamera.video.VideoActivity;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.jiangdg.usbcamera.utils.FileUtils;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UVC Camera相机Activity
 */
public class UvcCameraActivity extends PermissionBaseActivity implements View.OnClickListener {
    private static final String TAG = UvcCameraActivity.class.getSimpleName();

    /**
     * Passed to isNeedPermission and handed back to every PermissionCallBack method as
     * requestCode.
     */
    private static final int PERMISSION_REQUEST_CODE = 64;

    private Context mContext;
    private UVCCameraTextureView mUVCCameraView;
    private String packname;
    private String clsname;
    private ImageView takePic;
    private ImageView videoSwitch;
    /**
     * 0 means photo mode and 1 means video mode. Only the video_switch click changes it, and only
     * while no recording runs. It is also returned to the caller as the "resulType" extra.
     */
    public int currentStatus = 0;
    /**
     * 1 while a recording is in progress, 0 otherwise. A value of 1 blocks the mode switch and
     * makes the next takePic stop recording.
     */
    public int currentVideoStatus = 0;
    private TextView videoTime;
    private Timer timer;
    /**
     * Seconds since recording started. The timer thread increments it, and getStrTime formats it
     * on the UI thread.
     */
    private int time = 0;
    private ImageView imgTakePhoto;
    /**
     * Set by onConnectDev. onSurfaceDestroy stops preview only while this is true, then clears it.
     */
    private boolean isPreview;

    private MyUVCOnPreViewResultListener myUVCOnPreViewResultListener;

    /**
     * An empty value means nothing has been captured yet. sendCameraResultAndFinish then reports
     * RESULT_CANCELED, and the thumbnail click opens no viewer. Whether the path contains ".jpg"
     * decides between the photo and video viewers.
     */
    private String filePath;//视频或照片文件路径
    private TextView noEndscopic;
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * finishes with a result.
     */
    private long exitTime = 0;

    /**
     * Message codes for handler: a captured file path, hide the no-device tip, show the no-device
     * tip.
     */
    public static final int SHOW_TAKE_PHOTO = 1;
    public static final int SHOW_NO_TIP = 3;
    public static final int SHOW_YES_TIP = 4;
    RelativeLayout rl_camera_view;
    RelativeLayout rl_uvc_image_preview_view;
    ImageView uvc_image_preview_view;

    /**
     * Requests storage, camera and audio permissions. The layout and camera setup in initalAppLoad
     * run only once all of them are granted. Denied permissions get a rationale request, and
     * cancelling the settings step finishes the activity.
     */
    void permissionCheck() {
        isNeedPermission(PERMISSION_REQUEST_CODE, new PermissionCallBack() {
            @Override
            public void onAllSuccessful(int requestCode) {
                if (DeviceLog.MYLOG_SWITCH) {
                    DeviceLog.d(TAG, "onAllSuccessful ");
                }
                initalAppLoad();
            }

            @Override
            public void allPermissionDialogsNotShow(int requestCode, List<String> permissions) {
                if (DeviceLog.MYLOG_SWITCH) {
                    DeviceLog.d(TAG, "allPermissionDialogsNotShow permissions.size() = " + permissions.size());
                }
                requestPermissionRationales(permissions);
            }

            @Override
            public void otherPermissionNotGet(int requestCode, List<String> permissions) {
                if (DeviceLog.MYLOG_SWITCH) {
                    DeviceLog.d(TAG, "otherPermissionNotGet permissions.size() = " + permissions.size());
                }
                requestPermissionRationales(permissions);
            }

            @Override
            public void cannelSetting() {
                finish();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onNewIntent");
        }
        super.onNewIntent(intent);
        // Re-reads the "type" extra so a relaunch into the running activity can switch between the
        // normal mode and the result-returning mode.
        changeRunTypeWithIntent(intent);
    }

    /**
     * runType becomes 1 only when the "type" extra is exactly the string "1". A null intent, a
     * missing extra or any other value all give 0.
     */
    private void changeRunTypeWithIntent(Intent intent) {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "hangeRunTypeWithIntent Intent=" + intent);
        }
        if (intent != null) {
            String intentType = intent.getStringExtra("type");
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "intent.getStringExtra(\"type\")=" + intentType);
            }
            if (intentType != null) {
                if (intentType.equals("1")) {
                    runType = 1;
                } else {
                    runType = 0;
                }
            } else {
                runType = 0;
            }
        } else {
            runType = 0;
        }

        // Looked up here as well because this method also runs from onNewIntent. In mode 1 the
        // switch is hidden, so currentStatus keeps its initial 0 and only photos are taken.
        videoSwitch = findViewById(R.id.video_switch);

        if (runType == 1) {
            videoSwitch.setVisibility(View.INVISIBLE);
        } else if (videoSwitch != null) {
            videoSwitch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, " onCreate ");
        super.onCreate(savedInstanceState);
        // This must come before setContentView, which runs later in initalAppLoad after the
        // permissions are granted.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionCheck();
    }

    /**
     * True between onStart and onStop. onButtonEvent ignores the hardware button while false.
     */
    private boolean isActive;

    /**
     * Ensures device selection happens only on the first surface creation after the surface was
     * last destroyed. onResume also checks it before restarting preview.
     */
    boolean hasSurface;

    /**
     * 1 makes each captured photo open the confirm or cancel preview. 0 keeps the camera view.
     */
    private int runType;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Handles both photo and video results. It asks the media scanner to index the
                // file, shows a circular thumbnail, and remembers the path for the thumbnail click
                // and the activity result.
                case SHOW_TAKE_PHOTO:
                    String imgpath = (String) msg.obj;
                    if (DeviceLog.MYLOG_SWITCH) {
                        DeviceLog.d(TAG, "imgpath：" + imgpath);
                    }
                    File file = new File(imgpath);//将要保存图片的路径
                    //保存照片完成后更新相册
                    Uri localUri = Uri.fromFile(file);
                    Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                    sendBroadcast(localIntent);
                    Glide.with(UvcCameraActivity.this).load(imgpath).transform(new GlideCircleTransform(UvcCameraActivity.this)).into(imgTakePhoto);
                    filePath = imgpath;

                    // In mode 1 the video switch is hidden, so the path here is a photo, and it is
                    // shown full screen for confirmation.
                    if (runType == 1) {
                        displayImagePreviewView();
                    }
                    break;
                case SHOW_NO_TIP://隐藏没有内窥镜设备的提示
                    // The visibility checks make repeated tip messages harmless.
                    if (noEndscopic.getVisibility() == View.VISIBLE) {
                        noEndscopic.setVisibility(View.GONE);
                    }
                    break;
                case SHOW_YES_TIP://显示没有内窥镜设备的提示
                    if (noEndscopic.getVisibility() == View.GONE) {
                        noEndscopic.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    private CameraViewInterface.Callback mCameraViewInterfaceCallback = new CameraViewInterface.Callback() {
        @Override
        public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "CameraViewInterface surfaceCreated ");
            }
            // first time show
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "CameraViewInterface surfaceCreated  selectUVCUsbDevice");
            }
            // Only the first surface creation selects a device. Later creations rely on onResume,
            // which restarts preview on an already open camera.
            if (!hasSurface) {
                hasSurface = true;
                CameraManager.selectUVCUsbDevice();
            }
        }

        @Override
        public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "CameraViewInterface onSurfaceChanged ");
            }
        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "CameraViewInterface surfaceDestroyed ");
            }
            // Preview is stopped only when a device connected and the camera is still open.
            // Clearing hasSurface lets the next surface creation select a device again.
            if (isPreview && CameraManager.isUVCOpen()) {
                CameraManager.stopPreviewForUVC();
                isPreview = false;
            }
            hasSurface = false;
        }
    };

    private UVCCameraHelper.OnMyDevConnectListener mOnMyDevConnectListener = new UVCCameraHelper.OnMyDevConnectListener() {
        @Override
        public void onMultipleDeviceSelect(List<UsbDevice> deviceList) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "onMultipleDeviceSelect");
            }
            // A cancelled dialog does nothing. A chosen device goes through onAttachDev, the same
            // path as a single attached device.
            CameraDialog.CameraDialogListener cameraDialogListener = new CameraDialog.CameraDialogListener() {
                @Override
                public void onDialogResult(boolean canceled, UsbDevice item) {
                    if (!canceled) {
                        onAttachDev(item);
                    }
                }

                @Override
                public List<UsbDevice> getUpdateDevices() {
                    // Lets the dialog refresh its list from the devices CameraManager currently
                    // reports.
                    return CameraManager.getUVCUsbDeviceList();
                }
            };

            CameraDialog.showDialog(UvcCameraActivity.this, null, cameraDialogListener);
        }

        @Override
        public void onAttachDev(final UsbDevice device) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "UVCCamera onAttachDev ");
            }
            CameraManager.requestPermissionForUVC(device);
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "UVCCamera onDettachDev");
            }
            // Closes the camera only if it is open, then names the removed device in a toast and
            // shows the no-device tip.
            if (CameraManager.isUVCOpen()) {
                CameraManager.closeCameraForUVC();
            }
            showMsg(getResources().getString(R.string.device) + " " + device.getDeviceName() + " " + getResources().getString(R.string.bepullout));
            handler.sendEmptyMessage(SHOW_YES_TIP);
        }

        @Override
        public void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean isConnected) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "UVCCamera onConnectDev isConnected=" + isConnected);
            }
            // On a failed connection preview is marked off and the tip shown. On success the
            // camera is opened, and preview is started later from mCameraCallback.onOpen.
            if (!isConnected) {
                isPreview = false;
                handler.sendEmptyMessage(SHOW_YES_TIP);
            } else {
                isPreview = true;
                handler.sendEmptyMessage(SHOW_NO_TIP);
                showMsg(getResources().getString(R.string.consuccess));
                CameraManager.openCameraForUVC(ctrlBlock);
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "UVCCamera onDisConnectDev");
            }
            handler.sendEmptyMessage(SHOW_YES_TIP);
        }

        @Override
        public void onButtonEvent(int button, int state) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "onButtonEvent state=" + state);
            }
            // Called from the device's hardware button. The catch keeps a failed capture from
            // propagating out of the callback.
            if (isActive) {
                //只有当前页面在运行，才响应事件
                try {
                    takePic();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AbstractUVCCameraHandler.CameraCallback mCameraCallback = new AbstractUVCCameraHandler.CameraCallback() {
        @Override
        public void onOpen() {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onOpen");
            }
            // A null size list becomes an empty Point list, so resizeResolutionUVC still receives
            // a non-null argument.
            List<Size> sizes = CameraManager.getSupportedPreviewSizesForUVC();
            if (DeviceLog.MYLOG_SWITCH) {
                // The size string is built only when logging is enabled.
                final StringBuilder previewSizesString = new StringBuilder();
                if (sizes != null) {
                    for (final Size supportedPreviewSize : sizes) {
                        previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(' ');
                    }
                    DeviceLog.d(TAG, "UVCCamera Supported preview sizes: " + previewSizesString);
                }
            }
            List<Point> rawSupportedSizes = new ArrayList<>();
            if (sizes != null) {
                for (final Size supportedPreviewSize : sizes) {
                    rawSupportedSizes.add(new Point(supportedPreviewSize.width, supportedPreviewSize.height));
                }
            }
            CameraManager.resizeResolutionUVC(mContext, rawSupportedSizes);

            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onOpen startPreviewForUVC  uvcCameraTextureView=" + mUVCCameraView);
            }
            // The button callback is set before preview starts, in the same order as onResume.
            CameraManager.setButtonCallBack(mOnMyDevConnectListener);
            CameraManager.startPreviewForUVC(mUVCCameraView);

        }

        @Override
        public void onClose() {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onClose");
            }

        }

        @Override
        public void onStartPreview() {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onStartPreview");
            }
        }

        @Override
        public void onStopPreview() {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onStopPreview");
            }
        }

        @Override
        public void onStartRecording() {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onStartRecording");
            }
        }

        @Override
        public void onStopRecording() {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onStopRecording");
            }
        }

        @Override
        public void onError(final Exception e) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "AbstractUVCCameraHandler.CameraCallback onError");
            }
        }
    };


    /**
     * Order matters. The layout is set before any findViewById, including the one in
     * changeRunTypeWithIntent. The USB monitor is initialized and registered before the camera
     * helper is set up. The view callback is attached before the helper receives the view.
     */
    void initalAppLoad() {
        AppCrashHandler.getInstance().init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 锁定横屏
        setContentView(R.layout.activity_uvccmera);
        mContext = this;
        hasSurface = false;

        Intent intent = getIntent();
        changeRunTypeWithIntent(intent);

        CameraManager.initUVCUSBMonitorHelperForUVC(mContext, mOnMyDevConnectListener);
        CameraManager.registerUSBForUVC();

        mUVCCameraView = findViewById(R.id.camera_view);
        // From here the first surface creation calls selectUVCUsbDevice.
        mUVCCameraView.setCallback(mCameraViewInterfaceCallback);

        myUVCOnPreViewResultListener = new MyUVCOnPreViewResultListener();
        CameraManager.initUVCCameraHelperForUVC(this, mUVCCameraView, mOnMyDevConnectListener, myUVCOnPreViewResultListener, mCameraCallback);

        takePic = findViewById(R.id.take_pic);
        takePic.setOnClickListener(this);

        videoSwitch = findViewById(R.id.video_switch);
        videoSwitch.setOnClickListener(this);

        videoTime = findViewById(R.id.video_time);

        imgTakePhoto = findViewById(R.id.img_take_photo);

        noEndscopic = findViewById(R.id.no_endoscopic_find);

        imgTakePhoto.setOnClickListener(this);

        rl_camera_view = findViewById(R.id.rl_camera_view);
        rl_uvc_image_preview_view = findViewById(R.id.rl_uvc_image_preview_view);
        uvc_image_preview_view = findViewById(R.id.uvc_image_preview_view);
        // Both preview buttons are null-checked, so a layout without the preview panel still
        // loads.
        ImageButton preview_confirm_button = findViewById(R.id.preview_confirm_button);
        if (preview_confirm_button != null) {
            preview_confirm_button.setOnClickListener(this);
        }

        ImageButton preview_cancel_button = findViewById(R.id.preview_cancel_button);
        if (preview_cancel_button != null) {
            preview_cancel_button.setOnClickListener(this);
        }
        SoundPlayUtils.init(this);
        // Looks for an installed gallery app to open from the thumbnail.
        loadApps();
    }

    /**
     * 加载使用的App图库
     */
    private void loadApps() {

        // Scans all launcher activities. The last one whose package name contains "gallery" wins.
        // If none matches, packname and clsname stay null and the thumbnail falls back to the
        // in-app viewers.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo info = apps.get(i);
            String package_name = info.activityInfo.packageName;
            CharSequence activityName = info.activityInfo.name;

            info.activityInfo.loadLabel(getPackageManager());
            if (package_name.contains("gallery")) {
                packname = package_name;
                clsname = activityName.toString();
            }
        }
    }

    @Override
    protected void onStart() {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onStart");
        }
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onStop");
        }
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onResume() {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onResume");
        }
        super.onResume();
        // Covers returning from onPause, which stopped preview. The first start goes through
        // onSurfaceCreated instead.
        if (hasSurface) {
            if (DeviceLog.MYLOG_SWITCH) {
                DeviceLog.d(TAG, "surfaceViewInit hasSurface startPreviewForUVC");
            }
            if (CameraManager.isUVCOpen()) {
                if (DeviceLog.MYLOG_SWITCH) {
                    DeviceLog.d(TAG, "surfaceViewInit hasSurface startPreviewForUVC  uvcCameraTextureView=" + mUVCCameraView);
                }
                CameraManager.setButtonCallBack(mOnMyDevConnectListener);
                CameraManager.startPreviewForUVC(mUVCCameraView);
            }
        }

    }

    @Override
    protected void onPause() {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onPause");
        }
        super.onPause();
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onPauseAction cameraManager.isUVCOpen()=" + CameraManager.isUVCOpen());
        }

        // Preview is stopped only if the camera is open. The camera itself stays open until
        // onDestroy or device detach.
        if (CameraManager.isUVCOpen()) {
            CameraManager.stopPreviewForUVC();
        }
    }

    @Override
    protected void onDestroy() {
        if (DeviceLog.MYLOG_SWITCH) {
            DeviceLog.d(TAG, "onDestroy");
        }
        super.onDestroy();
        // Unregisters USB, releases the file helper and cancels the recording timer before closing
        // the camera.
        CameraManager.unregisterUSBForUVC();
        FileUtils.releaseFile();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Closing runs on a separate thread, so onDestroy returns without waiting for it.
        new Thread() {
            public void run() {
                if (CameraManager.isUVCOpen()) {
                    CameraManager.closeCameraForUVC();
                }
            }
        }.start();

    }

    /**
     * Hides the camera layer and shows the preview layer. The image is decoded from filePath at
     * full size.
     */
    private void displayImagePreviewView() {
        if (rl_camera_view != null)
            rl_camera_view.setVisibility(View.INVISIBLE);

        if (rl_uvc_image_preview_view != null)
            rl_uvc_image_preview_view.setVisibility(View.VISIBLE);

        if (uvc_image_preview_view != null && !TextUtils.isEmpty(filePath)) {
            uvc_image_preview_view.setImageBitmap(BitmapFactory.decodeFile(filePath));
        }
    }

    /**
     * Reverses displayImagePreviewView and returns to the live camera.
     */
    private void displayCameraView() {
        if (rl_camera_view != null)
            rl_camera_view.setVisibility(View.VISIBLE);

        if (rl_uvc_image_preview_view != null)
            rl_uvc_image_preview_view.setVisibility(View.GONE);

        // Also reloads the last image into the now hidden preview view.
        if (uvc_image_preview_view != null && !TextUtils.isEmpty(filePath)) {
            uvc_image_preview_view.setImageBitmap(BitmapFactory.decodeFile(filePath));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_take_photo:
                // A found gallery app takes precedence. Otherwise a ".jpg" path is inserted into
                // the MediaStore and opened in PhotoActivity, and any other path is treated as
                // video and opened in VideoActivity.
                if (!TextUtils.isEmpty(packname) && !TextUtils.isEmpty(clsname)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cn = new ComponentName(packname, clsname);
                    intent.setComponent(cn);
                    startActivity(intent);
                } else {
                    try {
                        if (!TextUtils.isEmpty(filePath)) {
                            if (filePath.contains(".jpg")) {
                                // Any exception, including a failed insert or parse, lands in the
                                // catch below and shows the openalbum toast.
                                Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), filePath, null, null));
                                if (uri != null) {
                                    Intent intent = new Intent(UvcCameraActivity.this, PhotoActivity.class);
                                    intent.putExtra("Uri", uri);
                                    startActivity(intent);
                                }
                            } else {
                                Uri videoUri;
                                File file = new File(filePath);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // The authority is the package name plus ".FileProvider" and
                                    // must match the provider declared in the manifest.
                                    videoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".FileProvider", file);
                                } else {
                                    videoUri = Uri.fromFile(file);
                                }
                                Intent intent = new Intent(UvcCameraActivity.this, VideoActivity.class);
                                intent.putExtra("Uri", videoUri);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(UvcCameraActivity.this, R.string.openalbum, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.take_pic:
                takePic();
                break;
            case R.id.video_switch:
                // Switching needs an open camera and no running recording. While
                // currentVideoStatus is 1 neither branch matches and the click does nothing.
                if (CameraManager.isUVCOpen()) {
                    if (currentStatus == 1 && currentVideoStatus == 0) {
                        //点击切换到拍照模式
                        imgTakePhoto.setVisibility(View.VISIBLE);
                        videoSwitch.setImageResource(R.mipmap.camera);
                        takePic.setImageResource(R.mipmap.takephto);
                        currentStatus = 0;
                    } else if (currentStatus == 0 && currentVideoStatus == 0) {
                        //点击切换到录像模式
                        imgTakePhoto.setVisibility(View.VISIBLE);
                        videoSwitch.setImageResource(R.mipmap.video);
                        takePic.setImageResource(R.mipmap.star_video);
                        currentStatus = 1;
                    }
                }
                break;
            case R.id.preview_confirm_button:
                // Returns the current filePath as the result and closes the screen.
                sendCameraResultAndFinish();
                break;
            case R.id.preview_cancel_button:
                // Discards the preview but keeps filePath, so a later back press still returns
                // that photo.
                displayCameraView();
                break;
            default:
                break;
        }
    }

    /**
     * 执行拍照动作
     */
    private void doTakePicture() {
        // The file name is the current millisecond count plus ".jpg" under the helper's root path.
        // The result goes through the handler because the capture listener's thread is not
        // controlled here.
        if (CameraManager.isUVCOpen()) {
            SoundPlayUtils.play();
            String picPath = UVCCameraHelper.ROOT_PATH + System.currentTimeMillis() + ".jpg";
            CameraManager.capturePictureForUVC(picPath, new AbstractUVCCameraHandler.OnCaptureListener() {
                @Override
                public void onCaptureResult(String path) {
                    Message m = handler.obtainMessage();
                    m.obj = path;
                    m.what = SHOW_TAKE_PHOTO;
                    handler.sendMessage(m);
                    showMsg(getResources().getString(R.string.path) + " " + path);
                }
            });
        } else {
            showMsg(getResources().getString(R.string.opencamerafailed));

        }
    }

    /**
     * 执行摄像动作
     */
    private boolean doRecordVideo(boolean start) {
        // Returns true whenever the camera is open, whether starting or stopping. takePic flips
        // currentVideoStatus only on true.
        boolean isCorrect = false;// 判断是否可以执行拍照或者摄像动作
        if (CameraManager.isUVCOpen()) {
            isCorrect = true;
            if (start) {
                // This base path has no extension. The path stored later is the one passed to
                // onRecordResult, and a path without ".jpg" opens in the video viewer.
                String videoPath = UVCCameraHelper.ROOT_PATH + System.currentTimeMillis();
                FileUtils.createfile(FileUtils.ROOT_PATH + "test666.h264");
                RecordParams params = new RecordParams();
                params.setRecordPath(videoPath);
                params.setRecordDuration(0);
                params.setVoiceClose(false);

                CameraManager.startPusherForUVC(params, new AbstractUVCCameraHandler.OnEncodeResultListener() {
                    @Override
                    public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
                    }

                    @Override
                    public void onRecordResult(String videoPath) {
                        Message m = handler.obtainMessage();
                        m.obj = videoPath;
                        m.what = SHOW_TAKE_PHOTO;
                        handler.sendMessage(m);
                        showMsg(getResources().getString(R.string.videopath) + " " + videoPath);
                    }

                });
            } else {
                // Stopping releases the file helper and then stops the pusher.
                FileUtils.releaseFile();
                CameraManager.stopPusherForUVC();
            }
        } else {
            showMsg(getResources().getString(R.string.opencamerafailed));
        }
        return isCorrect;

    }

    /**
     * If nothing was captured, the result is RESULT_CANCELED. Otherwise it returns an intent with
     * action "uvc_camera_result", the mode as a string ("0" photo, "1" video) under "resulType",
     * and the path under "resultPath". Callers must use these exact key spellings.
     */
    private void sendCameraResultAndFinish() {
        if (TextUtils.isEmpty(filePath)) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent resultIntent = new Intent("uvc_camera_result");
            Bundle extras = new Bundle();
            extras.putString("resulType", String.format("%d", currentStatus));
            extras.putString("resultPath", filePath);
            resultIntent.putExtras(extras);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Presses at 0 ms and 1500 ms finish the screen. Presses at 0 ms and 2500 ms show the
        // toast again and reset exitTime.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), R.string.exit, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            sendCameraResultAndFinish();
        }
    }

    /**
     * 拍照或摄像
     */
    public void takePic() {
        //判断是否是拍照状态
        if (this.currentStatus == 0) {
            doTakePicture();
        } else {
            if (currentVideoStatus == 0) {
                // A failed start, meaning the camera is not open, leaves currentVideoStatus at 0,
                // so the next press tries to start again.
                boolean isCorrect = doRecordVideo(true);
                if (isCorrect) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgTakePhoto.setVisibility(View.GONE);
                            takePic.setImageResource(R.mipmap.stop_video);
                            //显示视频录制的时间
                            showTime();
                        }
                    });
                    currentVideoStatus = 1;
                }
            } else {
                // A failed stop leaves currentVideoStatus at 1 and the mode switch stays blocked.
                boolean isCorrect = doRecordVideo(false);
                if (isCorrect) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgTakePhoto.setVisibility(View.VISIBLE);
                            takePic.setImageResource(R.mipmap.star_video);
                            //隐藏视频录制的时间
                            hideTime();
                        }
                    });
                    currentVideoStatus = 0;
                }
            }
        }
    }

    /**
     * 显示视频录制的时间
     */
    private void showTime() {
        // Any earlier timer is cancelled first so only one timer counts. The first tick fires
        // after 1000 ms and then every 1000 ms, so the display reads 00:00:01 one second in.
        videoTime.setVisibility(View.VISIBLE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        time = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                time++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoTime.setText(getStrTime(time));
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * 隐藏视频录制的时间
     */
    private void hideTime() {
        // Cancels the timer and resets the counter. The text keeps its last value but is
        // invisible.
        videoTime.setVisibility(View.INVISIBLE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        time = 0;
    }

    /**
     * 得到时间的对应文本
     */
    private String getStrTime(int t) {
        // Each part is zero-padded to two digits. For example, 3725 gives h=1, m=2, s=5 and so
        // "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
        String strTime = "";
        int h = t / 3600;
        int m = t % 3600 / 60;
        int s = t % 60;
        strTime += h >= 10 ? "" + h : "0" + h;
        strTime += ":";
        strTime += m >= 10 ? "" + m : "0" + m;
        strTime += ":";
        strTime += s >= 10 ? "" + s : "0" + s;
        return strTime;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from USB and capture callbacks.
     */
    private void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UvcCameraActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示异常信息
     */
    public void displayFrameworkBugMessageAndExit() {
        // Both the confirm button and cancelling the dialog finish this activity through one
        // FinishListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        FinishListener finishListener = new FinishListener(this);
        builder.setPositiveButton(R.string.text_confirm, finishListener);
        builder.setOnCancelListener(finishListener);
        builder.show();
    }

    /**
     * Used as both click and cancel listener, so every way of leaving the dialog finishes the
     * given activity.
     */
    public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        private final Activity activityToFinish;

        public FinishListener(Activity activityToFinish) {
            this.activityToFinish = activityToFinish;
        }

        @Override
        public void onCancel(DialogInterface d) {
            run();
        }

        @Override
        public void onClick(DialogInterface d, int i) {
            run();
        }

        private void run() {
            activityToFinish.finish();
        }
    }

    /**
     * Preview frames handed over as NV21 bytes are ignored. The listener only satisfies the
     * helper's setup call.
     */
    private class MyUVCOnPreViewResultListener implements AbstractUVCCameraHandler.OnPreViewResultListener {

        public MyUVCOnPreViewResultListener() {
        }

        @Override
        public void onPreviewResult(byte[] nv21Yuv) {
        }
    }

}
