/*
 * Drives the main camera screen through what a user does on a 640x360 landscape screen: start-up
 * state, USB permission, attach and detach broadcasts, choosing among several cameras, photo and
 * video capture, the thumbnail, capture for a result, back presses, lifecycle and the failure
 * dialog. Tests build on the CameraScreenBase helpers and read the outcome through view
 * visibility, drawable resource ids, toasts, log lines and CameraManager.isUVCOpen. Some steps
 * sleep or poll because saving, thumbnails and the recording clock finish off the main looper.
 */
package com.renvenix.uvccamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.renvenix.uvccamera.video.PhotoActivity;
import com.renvenix.uvccamera.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CameraScreenTest extends CameraScreenBase {

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The shadow remembers the resource a drawable came from, so icon changes are compared as
     * R.mipmap ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String takePhoto() {
        click(R.id.take_pic);
        String toast = ShadowToast.getTextOfLatestToast();
        // The saved path is taken as the last space-separated word of the toast, so a path holding
        // a space would come back cut short.
        return toast.substring(toast.lastIndexOf(' ') + 1);
    }

    @Test
    public void startSetsUpTheCameraScreen() {
        // A null intent carries no "type" extra, so the screen opens in its normal mode rather
        // than for a result.
        start(UvcCameraActivity.class, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Starting the screen installs the crash handler as the process default.
        assertSame(AppCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // The detach receiver is registered while the screen lives; the lifecycle test checks that
        // it is gone after destroy.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
        assertEquals(View.GONE, visibility(R.id.no_endoscopic_find));
        assertEquals(View.INVISIBLE, visibility(R.id.video_time));
        assertEquals(View.GONE, visibility(R.id.rl_uvc_image_preview_view));
        assertEquals(R.mipmap.takephto, icon(R.id.take_pic));
    }

    @Test
    public void oneCameraConnectsAfterUsbPermissionAndPreviews() {
        // Plugged without USB permission, so the camera stays closed until the permission
        // broadcast grants it.
        UsbDevice device = plug(1, false);
        start(UvcCameraActivity.class, null);
        surface();
        assertFalse(CameraManager.isUVCOpen());
        send(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), device);
        assertEquals("connected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.no_endoscopic_find));
        assertTrue(CameraManager.isUVCOpen());
        // 640x360 screen: 1920x1080 has its aspect ratio; 640x480 is too distorted.
        assertEquals(1920, UVCCameraHelper.getInstance().getPreviewWidth());
        assertEquals(1080, UVCCameraHelper.getInstance().getPreviewHeight());
        // Exactly one start-preview line: connecting starts the preview once, not twice.
        assertEquals(1, logged("AbstractUVCCameraHandler.CameraCallback onStartPreview"));
    }

    @Test
    public void noCameraOrRefusedPermissionShowsTheTip() {
        start(UvcCameraActivity.class, null);
        surface();
        // With no device at all, the tip shows once the surface exists.
        assertEquals(View.VISIBLE, visibility(R.id.no_endoscopic_find));

        UsbDevice device = plug(1, false);
        // An attach followed by a refused permission keeps the camera closed and the tip showing.
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
        send(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false), device);
        assertFalse(CameraManager.isUVCOpen());
        assertEquals(View.VISIBLE, visibility(R.id.no_endoscopic_find));
    }

    @Test
    public void severalCamerasArePickedInADialog() {
        plug(1, true);
        plug(2, true);
        start(UvcCameraActivity.class, null);
        surface();
        // Two permitted cameras at start-up give a chooser with one list row per device.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Cancelling the chooser opens neither camera.
        dialog.cancel();
        idle();
        assertFalse(CameraManager.isUVCOpen());

        // Selecting again shows a new chooser; clicking row 1, the second camera, opens it.
        CameraManager.selectUVCUsbDevice();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(CameraManager.isUVCOpen());
    }

    @Test
    public void unplugClosesTheCamera() {
        connected(null);
        // A freshly built camera(1) has the same path as the plugged one, so it serves for both
        // the removal and the detach broadcast.
        UsbDevice device = camera(1);
        // Removed from the manager first, so it is no longer listed when the detach broadcast
        // arrives.
        shadowOf(usbManager).removeUsbDevice(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
        assertFalse(CameraManager.isUVCOpen());
        assertEquals("device /dev/bus/usb/001/001 pulled out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takePhotoWritesAJpeg() throws InterruptedException {
        start(UvcCameraActivity.class, null);
        // With no camera open, the shutter only shows the failure toast.
        click(R.id.take_pic);
        assertEquals("open camera failed", ShadowToast.getTextOfLatestToast());

        surface();
        // Plugged after start-up, so the camera is opened by selecting it rather than when the
        // screen starts.
        plug(1, true);
        CameraManager.selectUVCUsbDevice();
        idle();
        String path = takePhoto();
        assertTrue(path.startsWith(UVCCameraHelper.ROOT_PATH) && path.endsWith(".jpg"));
        assertTrue(new File(path).length() > 0);
        // The thumbnail is the photo cropped to a circle.
        ImageView thumbnail = activity.findViewById(R.id.img_take_photo);
        // Polls up to 100 × 20 ms = 2 s, running the main looper each round so the loaded
        // thumbnail can be set on the view.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // Drawn at 100x100, the circle has centre (50,50) and radius 50: pixel (1,1) lies about 69
        // from the centre, outside it and transparent, while the centre pixel is opaque.
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        thumbnail.getDrawable().setBounds(0, 0, 100, 100);
        thumbnail.getDrawable().draw(new Canvas(shown));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
        assertEquals(255, Color.alpha(shown.getPixel(50, 50)));
        // Each photo also plays the shutter sound.
        assertTrue(shadowOf(SoundPlayUtils.mSoundPlayer).wasResourcePlayed(R.raw.camera_click));
        // The last broadcast sent asks the media scanner to index the new file, whose path must
        // match the saved one.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(path, scan.getData().getPath());
    }

    @Test
    public void cameraButtonTakesPhotosOnlyInTheForeground() {
        connected(null);
        // A button press reported by the camera itself takes a photo while the screen is in the
        // foreground, which the .jpg toast shows.
        UVCCameraHelper.getInstance().pressButton(1);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(".jpg"));

        controller.pause().stop();
        // Clearing the toasts makes a zero count below mean the press in the background showed
        // nothing.
        ShadowToast.reset();
        UVCCameraHelper.getInstance().pressButton(1);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void modeSwitchesOnlyWithTheCameraOpenAndNotRecording() {
        start(UvcCameraActivity.class, null);
        click(R.id.video_switch);
        // currentStatus 0 is the photo mode; the switch is ignored while no camera is open.
        assertEquals(0, activity.currentStatus);

        surface();
        plug(1, true);
        CameraManager.selectUVCUsbDevice();
        idle();
        click(R.id.video_switch);
        // Status 1 is video mode, and the shutter icon turns into the start-recording one.
        assertEquals(1, activity.currentStatus);
        assertEquals(R.mipmap.video, icon(R.id.video_switch));
        assertEquals(R.mipmap.star_video, icon(R.id.take_pic));

        // The first shutter click in video mode starts recording, and the switch is ignored while
        // it runs.
        click(R.id.take_pic);
        click(R.id.video_switch);
        assertEquals(1, activity.currentStatus);
        // The second click stops recording, after which the switch returns to photo mode and its
        // icons.
        click(R.id.take_pic);
        click(R.id.video_switch);
        assertEquals(0, activity.currentStatus);
        assertEquals(R.mipmap.camera, icon(R.id.video_switch));
        assertEquals(R.mipmap.takephto, icon(R.id.take_pic));
    }

    @Test
    public void recordVideoCountsTimeAndSavesAnMp4() throws InterruptedException {
        connected(null);
        click(R.id.video_switch);
        click(R.id.take_pic);
        // While recording, the shutter shows the stop icon and the timer becomes visible.
        assertEquals(R.mipmap.stop_video, icon(R.id.take_pic));
        assertEquals(View.VISIBLE, visibility(R.id.video_time));
        Thread.sleep(1500);
        idle();
        // The timer shows whole seconds as hours:minutes:seconds, so after 1.5 s it reads
        // 00:00:01.
        assertEquals("00:00:01", ((TextView) activity.findViewById(R.id.video_time)).getText().toString());

        // In video mode this click stops recording, and the toast names the saved .mp4.
        String path = takePhoto();
        assertTrue(path.startsWith(UVCCameraHelper.ROOT_PATH) && path.endsWith(".mp4"));
        assertTrue(new File(path).exists());
        assertEquals(R.mipmap.star_video, icon(R.id.take_pic));
        assertEquals(View.INVISIBLE, visibility(R.id.video_time));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailOpensTheLastCapture() {
        connected(null);
        String photo = takePhoto();
        click(R.id.img_take_photo);
        // After a photo, the thumbnail opens PhotoActivity with the capture's Uri.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), shown.getComponent().getClassName());
        assertNotNull(shown.getParcelableExtra("Uri"));

        // Once the file is gone, the click only toasts that the album could not be opened.
        new File(photo).delete();
        click(R.id.img_take_photo);
        assertEquals("Could not open the album", ShadowToast.getTextOfLatestToast());

        // After a recording, the thumbnail opens VideoActivity with a content Uri.
        click(R.id.video_switch);
        click(R.id.take_pic);
        click(R.id.take_pic);
        click(R.id.img_take_photo);
        shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("content", ((android.net.Uri) shown.getParcelableExtra("Uri")).getScheme());
    }

    @Test
    public void thumbnailOpensAGalleryAppWhenThereIsOne() {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Main";
        // With no capture taken yet, the thumbnail starts the launcher activity registered here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), gallery);
        start(UvcCameraActivity.class, null);
        click(R.id.img_take_photo);
        assertEquals(new ComponentName("com.example.gallery", "com.example.gallery.Main"), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void captureForAResultConfirmsOrGoesBack() {
        // A "type" of "1" opens the screen for a result: the mode switch is hidden and each photo
        // goes to a preview.
        connected(new Intent().putExtra("type", "1"));
        assertEquals(View.INVISIBLE, visibility(R.id.video_switch));
        takePhoto();
        assertEquals(View.VISIBLE, visibility(R.id.rl_uvc_image_preview_view));
        assertEquals(View.INVISIBLE, visibility(R.id.rl_camera_view));
        // Cancelling the preview brings the camera view back and keeps the screen open.
        click(R.id.preview_cancel_button);
        assertEquals(View.GONE, visibility(R.id.rl_uvc_image_preview_view));
        assertEquals(View.VISIBLE, visibility(R.id.rl_camera_view));

        String path = takePhoto();
        // Confirming finishes with RESULT_OK and an intent giving the action, the type "0" for a
        // photo and the saved path.
        click(R.id.preview_confirm_button);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("uvc_camera_result", result.getAction());
        assertEquals("0", result.getStringExtra("resulType"));
        assertEquals(path, result.getStringExtra("resultPath"));
    }

    @Test
    public void backExitsOnASecondPressWithinTwoSeconds() throws InterruptedException {
        start(UvcCameraActivity.class, null);
        // The first press only shows the toast.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2.1 s the window has passed, so the next press counts as a first press again; the
        // one after it, within two seconds, finishes with RESULT_CANCELED.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void lifecycleStopsAndRestartsThePreview() throws InterruptedException {
        connected(null);
        // Pausing stops the preview once; resuming makes the second start, after the one from
        // connecting.
        controller.pause();
        assertEquals(1, logged("AbstractUVCCameraHandler.CameraCallback onStopPreview"));
        controller.resume();
        assertEquals(2, logged("AbstractUVCCameraHandler.CameraCallback onStartPreview"));
        ((android.view.TextureView) activity.findViewById(R.id.camera_view)).getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertEquals(2, logged("AbstractUVCCameraHandler.CameraCallback onStopPreview"));
        // Losing the surface stops the preview again and clears hasSurface.
        assertFalse(activity.hasSurface);

        // Destroying the screen unregisters the detach receiver.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)));
        // Calling destroy() here waits for the camera to close on its worker thread, and skips the
        // already destroyed screen.
        destroy();
        assertFalse(CameraManager.isUVCOpen());
    }

    @Test
    public void secondCameraScreenHasItsOwnEntry() throws Exception {
        // getActivityInfo throws NameNotFoundException when the manifest has no entry for the
        // second screen, which fails the test.
        app.getPackageManager().getActivityInfo(new ComponentName(app, UvcDoubleCameraActivity.class), 0);
        plug(1, true);
        start(UvcDoubleCameraActivity.class, null);
        surface();
        assertTrue(CameraManager.isUVCOpen());
    }

    @Test
    public void cameraFailureDialogFinishesOnOkOrCancel() throws InterruptedException {
        start(UvcCameraActivity.class, null);
        // Shows the camera failure dialog; its OK button finishes the screen.
        activity.displayFrameworkBugMessageAndExit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UVC Camera", shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.msg_camera_framework_bug), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // A fresh screen is needed because the first is already finishing; cancelling this dialog
        // finishes it too.
        destroy();
        start(UvcCameraActivity.class, null);
        activity.displayFrameworkBugMessageAndExit();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }
}
