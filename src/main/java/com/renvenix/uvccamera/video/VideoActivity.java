/*
 * Plays one video whose Uri comes from the "Uri" Intent extra, in a VideoView with a
 * MediaController for on-screen controls. Playback starts in onCreate, then pauses, resumes and
 * suspends as the activity moves through its lifecycle.
 */
package com.renvenix.uvccamera.video;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renvenix.uvccamera.R;

/**
 * Android自带VideoView播放视频的例子。
 */
public class VideoActivity extends AppCompatActivity {

    VideoView mVvVideoView;

    // Where playback was at onPause, since the player is released with its surface when the
    // activity stops.
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mVvVideoView = findViewById(R.id.vv_videoView);
        MediaController controller = new MediaController(this);
        mVvVideoView.setMediaController(controller);
        // Links the controller and the view both ways, so the controls drive this player.
        controller.setMediaPlayer(mVvVideoView);
        try {
            Uri uri = getIntent().getParcelableExtra("Uri");
            mVvVideoView.setVideoURI(uri);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs even if setting the Uri threw, in which case the view has no source to play.
        mVvVideoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Continues from the saved position only when not already playing, which avoids
        // restarting a running video.
        if (mVvVideoView != null && !mVvVideoView.isPlaying()) {
            mVvVideoView.seekTo(mPosition);
            mVvVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is kept for onResume, and pausing is needed only when playing.
        mPosition = mVvVideoView.getCurrentPosition();
        if (mVvVideoView != null && mVvVideoView.isPlaying()) {
            mVvVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVvVideoView != null) {
            // Releases the player's resources when the activity goes away.
            mVvVideoView.suspend();
        }
    }
}
