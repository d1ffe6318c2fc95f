/*
 * Stand-in for the UVC camera library's camera helper (the library, with the camera's native
 * driver and video encoder beneath it, is not served by any registry here). The camera is
 * simulated: it opens on a granted control block, offers a fixed set of frame sizes, gives grey
 * frames, writes a grey JPEG of the preview size for a capture, and records to the record path +
 * ".mp4" with no encoded frames. Every call is safe before init and with no camera open.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;

import com.jiangdg.usbcamera.utils.FileUtils;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCameraHelper {
    public static final String ROOT_PATH = FileUtils.ROOT_PATH;

    // The simulated camera's frame sizes.
    private static final Size[] CAMERA_SIZES = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};

    private static UVCCameraHelper mCameraHelper;

    private AbstractUVCCameraHandler.CameraCallback mCameraCallback;
    private AbstractUVCCameraHandler.OnPreViewResultListener mPreviewListener;
    private OnMyDevConnectListener mButtonListener;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private int mPreviewWidth = 640;
    private int mPreviewHeight = 480;
    private boolean isPreviewing;
    private boolean isPushing;
    private String mRecordPath;
    private OutputStream mRecordStream;
    private AbstractUVCCameraHandler.OnEncodeResultListener mEncodeListener;
    private boolean isReleased = true;

    public interface OnMyDevConnectListener {
        void onMultipleDeviceSelect(List<UsbDevice> deviceList);

        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean isConnected);

        void onDisConnectDev(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock);

        void onButtonEvent(int button, int state);
    }

    public static synchronized UVCCameraHelper getInstance() {
        if (mCameraHelper == null) {
            mCameraHelper = new UVCCameraHelper();
        }
        return mCameraHelper;
    }

    public void setDefaultFrameFormat(int format) {
        // The simulated camera gives the same frames in every format.
    }

    public synchronized void initUVCCameraHelper(Activity activity, CameraViewInterface cameraView, AbstractUVCCameraHandler.CameraCallback callback, OnMyDevConnectListener listener) {
        mCameraCallback = callback;
        mButtonListener = listener;
        mCtrlBlock = null;
        isPreviewing = false;
        isPushing = false;
        isReleased = false;
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        mPreviewListener = listener;
    }

    public void setButtonCallBack(OnMyDevConnectListener listener) {
        mButtonListener = listener;
    }

    /**
     * Presses the camera's own button, as the device does.
     */
    public void pressButton(int button) {
        if (mButtonListener != null && isCameraOpened()) {
            mButtonListener.onButtonEvent(button, 1);
        }
    }

    public synchronized void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        if (mCameraCallback == null) {
            return;
        }
        mCtrlBlock = ctrlBlock;
        isReleased = false;
        mCameraCallback.onOpen();
    }

    public synchronized boolean isCameraOpened() {
        return mCtrlBlock != null;
    }

    public List<Size> getSupportedPreviewSizes() {
        return isCameraOpened() ? new ArrayList<>(Arrays.asList(CAMERA_SIZES)) : null;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void resizeResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public synchronized void startPreview(CameraViewInterface cameraView) {
        if (!isCameraOpened() || isPreviewing) {
            return;
        }
        isPreviewing = true;
        mCameraCallback.onStartPreview();
        if (mPreviewListener != null) {
            // One grey NV21 frame of the preview size.
            byte[] frame = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            // Called once for each startPreview in this stub, whereas the library's helper passes
            // every frame the camera delivers to this listener while previewing.
            mPreviewListener.onPreviewResult(frame);
        }
    }

    public synchronized void stopPreview() {
        if (isPreviewing) {
            isPreviewing = false;
            mCameraCallback.onStopPreview();
        }
    }

    public synchronized void capturePicture(String savePath, AbstractUVCCameraHandler.OnCaptureListener listener) {
        if (!isCameraOpened()) {
            return;
        }
        File file = new File(savePath);
        file.getParentFile().mkdirs();
        Bitmap frame = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            mCameraCallback.onError(e);
            return;
        }
        listener.onCaptureResult(savePath);
    }

    public void startPusher(AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        startPusher(null, listener);
    }

    /**
     * Records to the params' record path + ".mp4"; without params nothing is saved.
     */
    public synchronized void startPusher(RecordParams params, AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        if (!isCameraOpened() || isPushing) {
            return;
        }
        mEncodeListener = listener;
        mRecordPath = params != null ? params.getRecordPath() + ".mp4" : null;
        if (mRecordPath != null) {
            try {
                new File(mRecordPath).getParentFile().mkdirs();
                mRecordStream = new FileOutputStream(mRecordPath);
            } catch (IOException e) {
                mCameraCallback.onError(e);
                return;
            }
        }
        isPushing = true;
        // onEncodeResult is never called in this stub, whereas the library's helper hands it the
        // encoded stream data while recording.
        mCameraCallback.onStartRecording();
    }

    public synchronized void stopPusher() {
        if (!isPushing) {
            return;
        }
        isPushing = false;
        if (mRecordStream != null) {
            try {
                mRecordStream.close();
            } catch (IOException e) {
                mCameraCallback.onError(e);
            }
            mRecordStream = null;
        }
        mCameraCallback.onStopRecording();
        if (mRecordPath != null && mEncodeListener != null) {
            mEncodeListener.onRecordResult(mRecordPath);
        }
    }

    public synchronized void closeCamera() {
        if (isCameraOpened()) {
            stopPusher();
            stopPreview();
            mCtrlBlock = null;
            mCameraCallback.onClose();
        }
    }

    public synchronized void release() {
        closeCamera();
        isReleased = true;
    }

    public boolean isRelease() {
        return isReleased;
    }
}
