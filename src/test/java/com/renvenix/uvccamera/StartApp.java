/*
 * Drives the app's launcher screen to a running preview and prints what a user would see, rather
 * than asserting anything. start() uses state and helpers inherited from CameraScreenBase (the
 * controller and activity fields, app, PERMISSIONS, plug and surface) and calls them in a fixed
 * order. print() then walks the view hierarchy depth-first from the content root.
 */
package com.renvenix.uvccamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The README's start command, not a test: Robolectric hosts the launcher activity with one
 * stand-in UVC camera plugged in, the user allows the runtime permissions, the compositor hands
 * over the preview surface, and the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp extends CameraScreenBase {

    @Test
    public void start() {
        plug(1, true);
        controller = Robolectric.buildActivity(UvcCameraActivity.class).setup();
        activity = controller.get();
        // Granting through the shadow first means any checkSelfPermission call made while the
        // result below is handled sees these permissions as held.
        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] allowed = new int[PERMISSIONS.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        // Robolectric shows no permission dialog, so the answer goes straight to the activity,
        // with 64 as the request code and one PERMISSION_GRANTED for each requested permission.
        activity.onRequestPermissionsResult(64, PERMISSIONS, allowed);
        surface();
        System.out.println("\n== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content), "");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Reads the helper singleton, so the printed size is whatever was last passed to
        // resizeResolution; the stub's default is 640x480.
        System.out.println("camera open: " + CameraManager.isUVCOpen() + ", preview " + UVCCameraHelper.getInstance().getPreviewWidth()
                + "x" + UVCCameraHelper.getInstance().getPreviewHeight() + "\n");
    }

    /**
     * Prints one line for each visible view that has an app id or is a TextView, then recurses
     * into its children. An invisible or gone view hides its whole subtree, because the check
     * returns before the children are reached.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Resource ids with top byte 0x7f belong to the app's own package, so only those are
        // named. Framework ids such as android.R.id.content (package byte 0x01) are left unnamed.
        String id = view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented two more spaces only under a named view, so unnamed layout
                // wrappers add no depth. For example, a TextView inside an unnamed LinearLayout
                // inside #toolbar prints two spaces in.
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
