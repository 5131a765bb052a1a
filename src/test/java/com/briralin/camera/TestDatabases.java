package com.briralin.camera;

import java.lang.reflect.Field;

/**
 * Robolectric closes every database when a test ends, but the app's database singletons live in
 * static fields for the whole JVM. Tests that use a database call forget() first, so the singletons
 * open the database of the current test's application.
 */
public final class TestDatabases {
    private static final String[][] SINGLETONS = {
            {"com.briralin.camera.main.CameraApplication", "daoMaster", "daoSession"},
            {"com.briralin.camera.common.utils.SportsCameraStore", "instance"},
            {"com.briralin.camera.common.store.WifiInfoManager", "instance"},
            {"com.briralin.camera.common.utils.DownloadRecordManager", "instance"},
            {"com.briralin.camera.common.cache2.AlbumDownloadStore", "instance", "daoSession", "albumDownloadInfoDao"},
    };

    public static void forget() {
        for (String[] singleton : SINGLETONS) {
            try {
                Class<?> type = Class.forName(singleton[0]);
                for (int i = 1; i < singleton.length; i++) {
                    Field field = type.getDeclaredField(singleton[i]);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
