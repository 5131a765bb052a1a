/*
 * An activity that only inflates the activity_video_play layout when created and adds no behaviour
 * of its own.
 */
package com.briralin.camera.ui.album.activity;

import android.app.Activity;
import android.os.Bundle;

import com.briralin.camera.R;

public class VideoPlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
    }
}
