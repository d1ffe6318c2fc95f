/*
 * Robolectric tests for the two capture viewers, each launched with an Intent that carries the
 * media Uri under the extra "Uri". The photo test writes a real JPEG into the cache directory,
 * then checks that the screen asks for landscape and that the ImageView ends up with a drawable.
 * The video test steps VideoActivity through its lifecycle and reads playback state and position
 * from Robolectric's ShadowVideoView, which records calls instead of playing anything.
 */
package com.renvenix.uvccamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renvenix.uvccamera.video.PhotoActivity;
import com.renvenix.uvccamera.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Native graphics mode makes Bitmap.compress write real JPEG bytes, so the activity can decode
     * the file into a drawable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsShownFullScreenInLandscape() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64x48 bitmap at quality 90 is enough, since only whether the file decodes
            // matters here.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("Uri", Uri.fromFile(photo))).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void videoPlaysPausesContinuesAndSuspends() {
        // Nothing is read from this Uri, because the shadow only stores its string.
        Uri video = Uri.parse("content://com.renvenix.uvccamera.FileProvider/captures/1.mp4");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("Uri", video)).setup();
        VideoView view = controller.get().findViewById(R.id.vv_videoView);
        ShadowVideoView player = shadowOf(view);
        assertEquals(video.toString(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // 5000 ms is the position the activity has to bring back after the stop and restart below.
        view.seekTo(5000);
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        controller.stop();
        // the surface goes, and the released player's position with it
        view.seekTo(0);
        // restart() runs onRestart and onStart, then resume() runs onResume, after which playback
        // has to be back in START.
        controller.restart().resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Passes only if the activity kept the 5000 position itself before stopping and seeks back
        // to it on restart, since seekTo(0) above overwrote what the shadow held.
        assertEquals(5000, view.getCurrentPosition());
        controller.pause().stop().destroy();
        // SUSPEND is the state ShadowVideoView records for VideoView.suspend(), so this checks
        // that the view is suspended once the activity is destroyed.
        assertEquals(ShadowVideoView.SUSPEND, player.getCurrentVideoState());
    }
}
