/*
 * Feeds permission results straight into onRequestPermissionsResult of a screen built without
 * granted permissions, then checks the dialog it shows and the activities it starts. Request code
 * 64 is the one the screen acts on: other codes show no dialog, and a full grant builds the camera
 * view instead. Denied permissions are named one per line in the dialog, whose buttons open the
 * app's settings or finish the screen.
 */
package com.renvenix.uvccamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends CameraScreenBase {
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * copyOf pairs each result with the permission at the same index, so fewer results name only
     * the leading permissions and no results give empty arrays.
     */
    private UvcCameraActivity asked(int requestCode, int... results) {
        controller = Robolectric.buildActivity(UvcCameraActivity.class).setup();
        activity = controller.get();
        activity.onRequestPermissionsResult(requestCode, Arrays.copyOf(PERMISSIONS, results.length), results);
        idle();
        return activity;
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deniedPermissionsLeadToTheSettingsDialog() {
        asked(64, DENIED, DENIED, DENIED, DENIED);
        // The first started activity is the system permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each denied permission is listed on its own line after the colon.
        assertEquals("Open Settings and allow UVC Camera these permissions:\n" + String.join("\n", PERMISSIONS), message());

        // The positive button opens this package's details page in Settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renvenix.uvccamera", settings.getDataString());

        // The negative button finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultBranches() {
        asked(64, GRANTED, GRANTED, DENIED, GRANTED);
        // Only the third permission is denied, so the message ends with just that one.
        assertTrue(message().endsWith(":\n" + PERMISSIONS[2]));

        ShadowDialog.reset();
        // Code 7 is not handled: no dialog and no camera view, even with everything denied.
        assertNull(asked(7, DENIED, DENIED, DENIED, DENIED).findViewById(R.id.camera_view));
        assertNull(ShadowDialog.getLatestDialog());

        // an interrupted request reports empty arrays
        assertNull(asked(64).findViewById(R.id.camera_view));
        // Empty arrays still lead to the settings dialog.
        assertNotNull(ShadowDialog.getLatestDialog());

        ShadowDialog.reset();
        // All four granted: the camera view is built and no dialog shows.
        assertNotNull(asked(64, GRANTED, GRANTED, GRANTED, GRANTED).findViewById(R.id.camera_view));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
