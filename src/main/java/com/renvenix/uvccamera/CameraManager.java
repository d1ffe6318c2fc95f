/*
 * Gives static entry points to two singleton helpers. UVCCameraHelper opens the UVC camera, runs
 * its preview, captures stills and records; UVCUSBMonitorHelper watches USB devices and requests
 * permission for them. Methods marked synchronized share the class lock, so initialization,
 * preview start and stop, camera open and close, and USB register and unregister never run at the
 * same time as each other; capture and record calls take no lock. Closing the camera and
 * unregistering USB each end with release of the matching helper. resizeResolutionUVC reads the
 * screen size, picks a preview size with findBestCameraSizeValue and getBestSize, and applies it
 * to UVCCameraHelper.
 */
package com.renvenix.uvccamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.jiangdg.usbcamera.UVCUSBMonitorHelper;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraManager {

    private final static String TAG = CameraManager.class.getSimpleName();

    // 预览最小像素
    private static final int MIN_PREVIEW_PIXELS = 480 * 320;
    // 最大宽高比偏差
    private static final double MAX_ASPECT_DISTORTION = 0.15;

    /******************************************USB_UVC相关调用接口******************************************/

    public static synchronized void initUVCCameraHelperForUVC(final Activity activity, final CameraViewInterface uvcCameraView, final UVCCameraHelper.OnMyDevConnectListener listener,
                                                              final AbstractUVCCameraHandler.OnPreViewResultListener onPreViewResultListener, final AbstractUVCCameraHandler.CameraCallback cameraCallback) {
        // 初始化选用的视频格式
        UVCCameraHelper.getInstance().setDefaultFrameFormat(0);
        UVCCameraHelper.getInstance().initUVCCameraHelper(activity, uvcCameraView, cameraCallback, listener);
        // 注册预览
        UVCCameraHelper.getInstance().setOnPreviewFrameListener(onPreViewResultListener);
    }

    /**
     * The screen size comes from the default display, and the helper's current preview width and
     * height serve as the fallback size. That fallback is a new Point, never null, so
     * findBestCameraSizeValue cannot throw from this call.
     */
    public static void resizeResolutionUVC(final Context context, List<Point> rawSupportedSizes) {

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point theScreenResolution = new Point();
        // Display.getSize exists from API level 13; older releases use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(theScreenResolution);
        } else {
            theScreenResolution.set(display.getWidth(), display.getHeight());
        }

        DeviceLog.d(TAG, "Screen resolution: " + theScreenResolution);

        // rawSupportedSizes is copied before sorting, so the caller's list keeps its order and
        // contents.
        Point bestPreviewSize = findBestCameraSizeValue(rawSupportedSizes, new Point(UVCCameraHelper.getInstance().getPreviewWidth(), UVCCameraHelper.getInstance().getPreviewHeight()), 0, theScreenResolution);

        // Applied as width x and height y, in the candidate's own orientation, not the
        // landscape-flipped one.
        UVCCameraHelper.getInstance().resizeResolution(bestPreviewSize.x, bestPreviewSize.y);
    }

    /**
     * 获取设备支持的视频分辨率
     */
    public static List<Size> getSupportedPreviewSizesForUVC() {

        // Returns the helper's Size objects; resizeResolutionUVC takes Point values, so callers
        // convert between the two.
        return UVCCameraHelper.getInstance().getSupportedPreviewSizes();
    }


    public static synchronized void startPreviewForUVC(final CameraViewInterface uvcCameraView) {
        // 开启预览
        UVCCameraHelper.getInstance().startPreview(uvcCameraView);
    }

    /**
     * 停止预览
     */
    public static synchronized void stopPreviewForUVC() {
        // 停止预览
        UVCCameraHelper.getInstance().stopPreview();
    }

    /**
     * 判断当前UVC拍照对象是否是打开状态
     */
    public static synchronized boolean isUVCOpen() {

        return UVCCameraHelper.getInstance().isCameraOpened();
    }

    /**
     * 打开USB-UVC摄像头
     */
    public static synchronized void openCameraForUVC(USBMonitor.UsbControlBlock ctrlBlock) {
        UVCCameraHelper.getInstance().openCamera(ctrlBlock);
    }

    /**
     * 释放USB-UVC摄像头
     */
    public static synchronized void closeCameraForUVC() {
        // 关闭摄像头
        UVCCameraHelper.getInstance().closeCamera();
        // 释放USB-UVC摄像头
        UVCCameraHelper.getInstance().release();
    }

    /**
     * UVC抓拍单张照片，传入的param保存路径
     */
    public static void capturePictureForUVC(String savePath, AbstractUVCCameraHandler.OnCaptureListener listener) {

        // Not synchronized, unlike open and close, so a capture can be requested while another
        // thread holds the class lock.
        UVCCameraHelper.getInstance().capturePicture(savePath, listener);
    }

    /**
     * UVC开启录像功能功能
     */
    public static void startPusherForUVC(AbstractUVCCameraHandler.OnEncodeResultListener listener) {

        UVCCameraHelper.getInstance().startPusher(listener);
    }

    public static void startPusherForUVC(RecordParams recordParams, AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        UVCCameraHelper.getInstance().startPusher(recordParams, listener);
    }

    /**
     * UVC停止录像功能功能
     */
    public static void stopPusherForUVC() {

        UVCCameraHelper.getInstance().stopPusher();
    }


    // USB设置监控操作

    /**
     * 初始化USB设备操作
     */
    public static synchronized void initUVCUSBMonitorHelperForUVC(Context context, UVCCameraHelper.OnMyDevConnectListener listener) {
        // Hands the connect listener to the USB monitor singleton; registerUSBForUVC and
        // unregisterUSBForUVC act on the same instance.
        UVCUSBMonitorHelper.getInstance().initUSBMonitor(context, listener);
    }

    /**
     * 注册USB设备操作
     */
    public static synchronized void registerUSBForUVC() {
        UVCUSBMonitorHelper.getInstance().registerUSB();
    }

    /**
     * 注销USB设备操作
     */
    public static synchronized void unregisterUSBForUVC() {
        UVCUSBMonitorHelper.getInstance().unregisterUSB();

        // Release follows unregistering within the same lock, so no other synchronized method here
        // runs between the two.
        UVCUSBMonitorHelper.getInstance().release();
    }

    // 选择UVC USB设备
    public static void selectUVCUsbDevice() {
        DeviceLog.d(TAG, "selectUVCUsbDevice");
        UVCUSBMonitorHelper.getInstance().selectUVCUsbDevice();
    }

    /**
     * 请求获取UVC权限设备
     */
    public static void requestPermissionForUVC(final UsbDevice item) {
        // item.toString() runs before the helper call, so a null item throws NullPointerException
        // here.
        DeviceLog.d(TAG, "requestPermissionForUVC item=" + item.toString());
        UVCUSBMonitorHelper.getInstance().requestPermission(item);
    }

    /**
     * USB设备插入数量
     */
    public static int getNewUsbDeviceCount() {
        return UVCUSBMonitorHelper.getInstance().getNewUsbDeviceCount();
    }

    // 获取当前插入的新USB设备
    public static List<UsbDevice> getUVCUsbDeviceList() {
        return UVCUSBMonitorHelper.getInstance().getNewUsbDeviceList();
    }

    /**
     * Picks the camera size that best matches the screen resolution.
     */
    private static Point findBestCameraSizeValue(List<Point> rawSupportedSizes, Point defaultSize, int buttMode, Point screenResolution) {

        // Stays null until an exact match, the closest-ratio pick or the default sets it just
        // before returning.
        Point theCameraResolution = null;

        if (rawSupportedSizes != null) {
            // Sort by size, descending
            List<Point> supportedCameraSizes = new ArrayList<Point>(rawSupportedSizes);
            // Sorts the copy by pixel count, largest first, so the exact-match scan and
            // getBestSize both meet bigger sizes before smaller ones.
            Collections.sort(supportedCameraSizes, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    // Equal pixel counts compare as 0 and, because Collections.sort is stable,
                    // keep their input order.
                    int aPixels = a.y * a.x;
                    int bPixels = b.y * b.x;
                    if (bPixels < aPixels) {
                        return -1;
                    }
                    if (bPixels > aPixels) {
                        return 1;
                    }
                    return 0;
                }
            });

            if (DeviceLog.MYLOG_SWITCH) {
                StringBuilder cameraSizesString = new StringBuilder();
                for (Point supportedCameraSize : supportedCameraSizes) {
                    cameraSizesString.append(supportedCameraSize.x).append('x').append(supportedCameraSize.y)
                            .append(' ');
                }

                // buttMode 0 selects preview wording in logs and exceptions and any other value
                // picture wording; the selection itself does not change.
                if (buttMode == 0) {
                    DeviceLog.d(TAG, "Supported preview sizes: " + cameraSizesString);
                } else {
                    DeviceLog.d(TAG, "Supported picture sizes: " + cameraSizesString);
                }
            }

            // A portrait screen is compared in landscape, like the candidate sizes below.
            if (screenResolution.x < screenResolution.y) {
                screenResolution = new Point(screenResolution.y, screenResolution.x);
            }
            // Ratio is long side over short side; for example, a 1080x1920 portrait screen becomes
            // 1920x1080 with ratio 1.7778.
            double screenAspectRatio = screenResolution.x / (double) screenResolution.y;
            DeviceLog.d(TAG, "screenResolution: " + screenResolution);

            Iterator<Point> it = supportedCameraSizes.iterator();
            while (it.hasNext()) {
                Point supportedPreviewSize = it.next();
                int realWidth = supportedPreviewSize.x;
                int realHeight = supportedPreviewSize.y;

                int newResolution = realWidth * realHeight;

                // MIN_PREVIEW_PIXELS is 480*320 = 153600, so 320x240 (76800) is dropped while
                // 640x480 (307200) stays. Removing through the iterator also keeps it out of the
                // list getBestSize sees.
                if (newResolution < MIN_PREVIEW_PIXELS) {
                    it.remove();
                    continue;
                }

                // Portrait sizes are flipped to landscape before comparing, as the screen was.
                boolean isCandidatePortrait = realWidth < realHeight;
                int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
                int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
                double aspectRatio = maybeFlippedWidth / (double) maybeFlippedHeight;
                // Distortion is the absolute ratio gap; for example, 640x480 gives 1.3333 against
                // 1.7778, a gap of 0.4444.
                double distortion = Math.abs(aspectRatio - screenAspectRatio);
                DeviceLog.d(TAG, String.format("screenAspectRatio:%f  aspectRatio:%f  distortion:%f ", screenAspectRatio, aspectRatio, distortion));

                // Drop sizes with too much distortion or a width of 2000 and above
                if (distortion > MAX_ASPECT_DISTORTION || maybeFlippedWidth >= 2000) {
                    // Rejects a gap over MAX_ASPECT_DISTORTION, 0.15, or a landscape width of 2000
                    // or more, so 2592x1944 goes however close its ratio is.
                    it.remove();
                    continue;
                }

                boolean supportedPreviewSizeExactlyMatchesScreen = maybeFlippedWidth == screenResolution.x
                        && maybeFlippedHeight == screenResolution.y;
                if (supportedPreviewSizeExactlyMatchesScreen) {
                    // Matching uses flipped values, but the result keeps the candidate's
                    // orientation, so 1080x1920 on a 1920x1080 screen is returned as 1080x1920.
                    theCameraResolution = new Point(realWidth, realHeight);
                    if (DeviceLog.MYLOG_SWITCH) {
                        if (buttMode == 0) {
                            DeviceLog.d(TAG,
                                    "Found preview size exactly matching screen size: " + theCameraResolution);

                        } else {
                            DeviceLog.d(TAG,
                                    "Found picture size exactly matching screen size: " + theCameraResolution);

                        }
                    }
                    // Returns at once, leaving later candidates unfiltered; nothing uses them
                    // afterwards.
                    return theCameraResolution;
                }
            }

            // If no exact match, use the size whose aspect ratio is closest to the screen's
            if (!supportedCameraSizes.isEmpty()) {
                // Reached only after every candidate was checked, so the list holds only sizes
                // that passed both filters. For example, on a 1024x600 screen with ratio 1.7067,
                // 1280x720 passes with a gap of 0.0711 and is chosen when nothing matches exactly.
                Point bestCameraSize = getBestSize(supportedCameraSizes, screenAspectRatio);
                theCameraResolution = new Point(bestCameraSize.x, bestCameraSize.y);
                if (DeviceLog.MYLOG_SWITCH) {
                    if (buttMode == 0) {
                        DeviceLog.d(TAG,
                                "Using last suitable preview size: " + theCameraResolution);

                    } else {
                        DeviceLog.d(TAG,
                                "Using last suitable picture size: " + theCameraResolution);

                    }
                }
                return theCameraResolution;
            }

            // If there is nothing at all to suggest, throw
            if (defaultSize == null) {

                if (buttMode == 0) {
                    // Reached only when every candidate was filtered out and no default was given.
                    throw new IllegalStateException("Parameters contained no preview size!");
                } else {
                    throw new IllegalStateException("Parameters contained no picture size!");
                }
            }

            // Copies the default into a new Point, whereas the branch for a null list returns the
            // caller's defaultSize object itself.
            theCameraResolution = new Point(defaultSize.x, defaultSize.y);
            if (DeviceLog.MYLOG_SWITCH) {
                if (buttMode == 0) {
                    DeviceLog.d(TAG,
                            "No suitable preview sizes, using default: " + theCameraResolution);

                } else {
                    DeviceLog.d(TAG,
                            "No suitable picture sizes, using default: " + theCameraResolution);
                }
            }

            return theCameraResolution;

        } else {

            if (DeviceLog.MYLOG_SWITCH) {
                if (buttMode == 0) {
                    DeviceLog.d(TAG,
                            "Device returned no supported preview sizes; using default");
                } else {
                    DeviceLog.d(TAG,
                            "Device returned no supported picture sizes; using default");
                }
            }

            if (defaultSize == null) {

                if (buttMode == 0) {
                    throw new IllegalStateException("Parameters contained no preview size!");
                } else {
                    throw new IllegalStateException("Parameters contained no picture size!");
                }
            }

            return defaultSize;
        }
    }

    /**
     * Returns the size whose long-side-to-short-side ratio is closest to aspectRatio. index starts
     * at 0, and the strict less-than keeps the first of equal gaps, which after the descending
     * sort is the largest such size. An empty list would fail at sizes.get(0); the caller prevents
     * this by checking isEmpty first.
     */
    private static Point getBestSize(List<Point> sizes, double aspectRatio) {

        double disparity = 100;
        double diffRatio = 0;
        int size = sizes.size();
        int index = 0;

        for (int i = 0; i < size; i++) {
            Point cur = sizes.get(i);

            double ratio = 0.0;
            boolean isCandidatePortrait = cur.x < cur.y;
            if (isCandidatePortrait) {
                // Portrait sizes are measured as height over width, matching the
                // landscape-normalized screen ratio.
                ratio = cur.y / (double) cur.x;

            } else {
                ratio = cur.x / (double) cur.y;

            }
            diffRatio = Math.abs(aspectRatio - ratio);
            if (diffRatio < disparity) {
                disparity = diffRatio;
                index = i;
            }
        }
        return sizes.get(index);
    }

    /**
     * 获取USB连接设备信息
     */
    public static void setButtonCallBack(final UVCCameraHelper.OnMyDevConnectListener listener) {
        // 获取USB连接设备信息
        UVCCameraHelper.getInstance().setButtonCallBack(listener);
    }

    /**
     * 判断UVC帮助类是否已经释放
     */
    public static boolean isRelease() {
        // 判断UVC帮助类是否已经释放
        return UVCCameraHelper.getInstance().isRelease();
    }
}
