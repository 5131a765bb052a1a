/*
 * Shows a captured image named by the "path" extra over a see-through window and lets the user
 * discard it or pass it on for sharing. Cancel deletes the file and closes; the other button opens
 * ScreenShotShareActivity with the same path and closes this screen.
 */
package com.briralin.camera.ui.album.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briralin.camera.R;

import java.io.File;

public class ScreenShotActivity extends Activity implements View.OnClickListener {
    private RelativeLayout shotResultLayout;
    private ImageView imageView;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window starts transparent with no dim; showImage then raises the dim to full and
        // clears the flags hideSystemUi set just before, so the system bars return.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setDimAmount(0);
        setContentView(R.layout.activity_screen_shot);
        imagePath = getIntent().getStringExtra("path");
        shotResultLayout = (RelativeLayout) findViewById(R.id.llShotResult);
        imageView = (ImageView)findViewById(R.id.ivImage);
        findViewById(R.id.tvSaveShare).setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        hideSystemUi();
        showImage(imagePath);
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.tvCancel:
                // The result of delete is not checked; the screen closes either way.
                new File(imagePath).delete();
                finish();
                break;
            case R.id.tvSaveShare:
                shareImage();
                break;
        }
    }

    private void shareImage() {
        Intent intent = new Intent(this, ScreenShotShareActivity.class);
        intent.putExtra("media_path", imagePath);
        startActivity(intent);
        finish();
    }

    private void showImage(String path) {
        getWindow().setDimAmount(1.0f);
        getWindow().getDecorView().setSystemUiVisibility(0);
        shotResultLayout.setVisibility(View.VISIBLE);
        imagePath = path;
        imageView.setImageURI(Uri.fromFile(new File(path)));
    }
}
