/*
 * Hosts a single AlbumImportFragment in flAlbum. After recreation the fragment the FragmentManager
 * restored is found by its tag and reused, and a new one is added only when none exists, so
 * recreation never stacks a second copy.
 */
package com.briralin.camera.ui.album.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.briralin.camera.R;
import com.briralin.camera.ui.album.fragment.AlbumImportFragment;
import com.briralin.camera.ui.main.activity.BaseActivity;

public class AlbumImportActivity extends BaseActivity {
    private AlbumImportFragment importFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_import);
        FragmentManager fm = this.getSupportFragmentManager();
        // On first launch the lookup is skipped and importFragment stays null, so a fresh fragment
        // is added.
        if (savedInstanceState != null) {
            importFragment = (AlbumImportFragment) fm.findFragmentByTag("AlbumImportFragment");
        }

        if (importFragment == null) {
            importFragment = new AlbumImportFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.flAlbum, importFragment, "AlbumImportFragment");
            ft.commit();
        }
    }
}
