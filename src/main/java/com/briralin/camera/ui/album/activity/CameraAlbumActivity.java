/*
 * Hosts an AlbumFragment in flAlbum, reusing the copy restored under its tag after recreation and
 * adding a new one otherwise. The "display_camera" extra marks the fragment embedded, back presses
 * go to the fragment first, and destroy cancels thumbnail cache work.
 */
package com.briralin.camera.ui.album.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.ui.album.fragment.AlbumFragment;
import com.briralin.camera.ui.main.activity.BaseActivity;

public class CameraAlbumActivity extends BaseActivity {
    private AlbumFragment albumFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_album);
        // AlbumDetailActivity.openAlbumCamera sets this to true; a missing extra means false.
        final boolean back2Camera = getIntent().getBooleanExtra("display_camera", false);

        FragmentManager fm = this.getSupportFragmentManager();
        if (savedInstanceState != null) {
            albumFragment = (AlbumFragment) fm.findFragmentByTag("CameraAlbumActvityAlbumFragment");
        }

        if (albumFragment == null) {
            albumFragment = new AlbumFragment();
            if (back2Camera) {
                // The flag is set before the add transaction commits, so the fragment has it when
                // it attaches.
                albumFragment.markEmbedded();
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.flAlbum, albumFragment, "CameraAlbumActvityAlbumFragment");
            ft.commit();
        } else {
            // A fragment restored after recreation is marked embedded only when the extra says so.
            if (back2Camera) {
                albumFragment.markEmbedded();
            }
        }
        AppLogger.appendToLogFile("debug_album", "CameraAlbumActivity onCreate");
    }

    @Override
    public void onBackPressed() {
        // The fragment consumes back when handleBackPressed returns true; otherwise, or with no
        // fragment, the activity handles back as usual.
        if (albumFragment == null || !albumFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Thumbnail cache work is cancelled before super.onDestroy runs.
        ThumbnailCache.cancelAll();

        AppLogger.appendToLogFile("debug_album", "CameraAlbumActivity onDestroy");
        super.onDestroy();
    }
}
