/*
 * Shows one image full screen in landscape, taking its Uri from the launching Intent's "Uri"
 * extra.
 */
package com.renvenix.uvccamera.video;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.ImageView;

import com.renvenix.uvccamera.R;

public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_photo_image);
        ImageView imageView = findViewById(R.id.image);
        try {
            // A missing extra gives a null Uri; any exception here is printed and the view stays
            // empty.
            Uri uri = getIntent().getParcelableExtra("Uri");
            imageView.setImageURI(uri);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
