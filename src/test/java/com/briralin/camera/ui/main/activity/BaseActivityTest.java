/*
 * Tests BaseActivity's permission and progress handling through a small Screen subclass that
 * records each callback in calls. A permission result is split into a granted list and a denied
 * list, which go to onPermissionsGranted and onPermissionsDenied. When both permissions are
 * granted, the private method marked @PermissionRequest with the same code also runs after the
 * granted callback. When one is denied, that method does not run.
 */
package com.briralin.camera.ui.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.briralin.camera.common.permissions.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class Screen extends BaseActivity {
        /**
         * Entries are appended in arrival order, so the assertions check order as well as content.
         */
        final List<String> calls = new ArrayList<>();

        @PermissionRequest(requestCode = 123)
        private void startDownload() {
            calls.add("download");
        }

        @PermissionRequest(requestCode = 124)
        private void startScan() {
            calls.add("scan");
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            calls.add("granted " + requestCode + " " + perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            calls.add("denied " + requestCode + " " + perms);
        }
    }

    private static final String[] PERMS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Short names for the two grant results so the result arrays read as pairs.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    @Test
    public void permissionAnswerReachesTheScreenAndItsMarkedMethod() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Results pair with PERMS by index, so {G, D} grants the read permission and denies the
        // write one, and the denied list holds only PERMS[1].
        screen.onRequestPermissionsResult(123, PERMS, new int[]{G, G});
        assertEquals("[granted 123 " + Arrays.asList(PERMS) + ", download]", screen.calls.toString());

        screen.calls.clear();
        screen.onRequestPermissionsResult(124, PERMS, new int[]{G, D});
        assertEquals("[granted 124 [" + PERMS[0] + "], denied 124 [" + PERMS[1] + "]]", screen.calls.toString());
    }

    @Test
    public void progressShowsUntilDismissed() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Progress is shown on a resumed screen, and idling lets the show take effect;
        // dismissProgress is checked without idling, so it takes effect at once.
        assertTrue(screen.isActivityResumed());
        screen.showProgress("loading");
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isProgressShowing());
        screen.dismissProgress();
        assertFalse(screen.isProgressShowing());
    }
}
