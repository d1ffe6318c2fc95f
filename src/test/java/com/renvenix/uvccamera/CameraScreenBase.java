/*
 * Shared setup for the camera screen tests. It builds UVC camera devices, adds them to the shadow
 * UsbManager with or without USB permission, starts a screen with the runtime permissions already
 * granted, hands the texture view a surface, and delivers broadcasts and clicks. surface, send and
 * click each run the main looper afterwards, so the work they queue is done before a test asserts.
 * Tests plug a camera before start when it should be found at start-up, or after start and then
 * select it. After each test the screen is destroyed and the next test waits until the camera has
 * closed.
 */
package com.renvenix.uvccamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;

import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The camera screen as a user meets it: stand-in UVC cameras plugged into Robolectric's
 * UsbManager, the runtime permissions granted, and the preview surface made available.
 */
public abstract class CameraScreenBase {
    /**
     * The runtime permissions the screen asks for; PermissionTest pairs its results with the
     * leading entries of this array, in this order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Action of the broadcast that carries the USB permission answer; tests send it themselves
     * with EXTRA_PERMISSION_GRANTED set.
     */
    static final String USB_PERMISSION = "com.jiangdg.usbcamera.USB_PERMISSION";

    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    ActivityController<? extends UvcCameraActivity> controller;
    UvcCameraActivity activity;

    /** External storage stays where the camera library found it when the process started. */
    @Before
    public void keepExternalStorage() {
        // Tests check that saved photos and videos start with ROOT_PATH, so the shadow's storage
        // must point there.
        ShadowEnvironment.setExternalStorageDirectory(new File(UVCCameraHelper.ROOT_PATH).toPath());
    }

    /** A UVC camera: one video-class interface. */
    static UsbDevice camera(int number) {
        UsbInterface video = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        video.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "uvc", 0, 250);
        configuration.setInterfaces(new UsbInterface[]{video});
        // The number goes into both the device path and the product id, so camera(1) is
        // /dev/bus/usb/001/001 with product id 0x6301. Two devices built with the same number
        // match, which lets a test rebuild a plugged device to unplug it. Numbers of 10 or more
        // would make a four-character last path segment.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + number, 0x0c45, 0x6300 + number, UsbConstants.USB_CLASS_MISC, 2, 1,
                "maker", "endoscope", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    UsbDevice plug(int number, boolean permitted) {
        UsbDevice device = camera(number);
        // The flag is the USB permission the shadow reports for this device; false leaves the
        // screen waiting for a USB_PERMISSION broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    void start(Class<? extends UvcCameraActivity> type, Intent intent) {
        // Granted before setup, so the screen builds its camera view at once instead of waiting
        // for a permission result, the path PermissionTest drives.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // setup runs the screen through create, start and resume, so it is in the foreground when
        // this returns.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
    }

    /** The compositor hands the texture view its surface. */
    void surface() {
        ((TextureView) activity.findViewById(R.id.camera_view)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        idle();
    }

    /**
     * One permitted camera plugged before start, then the surface: the order that leaves the
     * camera open for the tests that use it.
     */
    void connected(Intent intent) {
        plug(1, true);
        start(UvcCameraActivity.class, intent);
        surface();
    }

    void send(Intent intent, UsbDevice device) {
        // The device travels in EXTRA_DEVICE as the screen's receivers read it; putExtra also
        // changes the caller's intent.
        app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs only tasks already posted to the main looper; work on other threads, such as
        // closing the camera or loading the thumbnail, needs its own wait, as destroy and the
        // photo test do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int logged(String message) {
        // Counts exact matches of the message over every log line ShadowLog holds; tests compare
        // it with how often a camera callback should have fired.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    /** onDestroy closes the camera on a worker thread: the next test waits for it. */
    @After
    public void destroy() throws InterruptedException {
        // A test that already destroyed the screen itself is not destroyed a second time.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        // Waits at most 200 × 10 ms = 2 s; if the camera is still open then, the loop gives up and
        // the next test starts with it open.
        for (int i = 0; i < 200 && CameraManager.isUVCOpen(); i++) {
            Thread.sleep(10);
        }
    }
}
