/*
 * Feeds lists of camera sizes to CameraManager.resizeResolutionUVC on a 1280x720 landscape screen
 * and reads back the size the camera helper keeps. The cases show the order of choice: an exact
 * match with the screen in either orientation first, then the closest aspect ratio with the larger
 * size winning a tie, and the helper's current size when every offered size is filtered out.
 */
package com.renvenix.uvccamera;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The preview size picked for a 1280x720 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PreviewSizeTest {

    /**
     * Arguments are read as width, height pairs.
     */
    private static Point choose(int... sizes) {
        List<Point> list = new ArrayList<>();
        for (int i = 0; i < sizes.length; i += 2) {
            list.add(new Point(sizes[i], sizes[i + 1]));
        }
        CameraManager.resizeResolutionUVC(RuntimeEnvironment.getApplication(), list);
        return new Point(UVCCameraHelper.getInstance().getPreviewWidth(), UVCCameraHelper.getInstance().getPreviewHeight());
    }

    @Test
    public void exactScreenMatchWinsInTheCamerasOwnOrientation() {
        assertEquals(new Point(1280, 720), choose(1920, 1080, 1280, 720, 1400, 840));
        // 720x1280 is the screen turned on its side and is kept in the camera's own orientation.
        assertEquals(new Point(720, 1280), choose(1920, 1080, 720, 1280));
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp-port");
        // In portrait the landscape 1280x720 still wins.
        assertEquals(new Point(1280, 720), choose(1920, 1080, 1280, 720, 1400, 840));
    }

    @Test
    public void closestAspectRatioKeepsTheLargerSizeOnATie() {
        // 960x540 and 1600x900 are both 16:9, while 1400x840 is 5:3; the tie goes to the larger.
        assertEquals(new Point(1600, 900), choose(960, 540, 1400, 840, 1600, 900));
        // Against 16:9 (1.78), 5:3 (1.67) is closer than 4:3 (1.33).
        assertEquals(new Point(1400, 840), choose(800, 600, 1400, 840));
    }

    @Test
    public void everySizeFilteredOutFallsBackToTheHelpersSize() {
        // Setting the helper to 640x480 first makes the fallback visible.
        UVCCameraHelper.getInstance().resizeResolution(640, 480);
        // too small, too distorted, 2000 wide and up
        assertEquals(new Point(640, 480), choose(320, 240, 1024, 768, 2560, 1440));
        // An empty list falls back the same way.
        assertEquals(new Point(640, 480), choose());
    }
}
