package com.briralin.camera.common.permissions;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasyPermissionsTest {

    static class Screen implements EasyPermissions.PermissionCallbacks {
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

    @Test
    public void allGrantedRunsTheMarkedMethodOfThatCode() {
        Screen screen = new Screen();
        EasyPermissions.onRequestPermissionsResult(RuntimeEnvironment.getApplication(), 123, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, screen);
        assertEquals("[granted 123 " + java.util.Arrays.asList(PERMS) + ", download]", screen.calls.toString());
    }

    @Test
    public void aRefusalReportsBothListsAndRunsNothing() {
        Screen screen = new Screen();
        EasyPermissions.onRequestPermissionsResult(RuntimeEnvironment.getApplication(), 124, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, screen);
        assertEquals("[granted 124 [" + PERMS[0] + "], denied 124 [" + PERMS[1] + "]]", screen.calls.toString());
    }
}
