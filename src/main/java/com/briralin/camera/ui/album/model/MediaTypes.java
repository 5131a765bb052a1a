/*
 * Groups integer media type codes into camera (2, 3), local (1) and community (4, 5) kinds, and
 * flags paths that are empty or contain "YITL".
 */
package com.briralin.camera.ui.album.model;

import android.text.TextUtils;

/**
 * Checks for media type codes and media paths.
 */
public class MediaTypes {
    public static boolean isCameraType(int type) {
        return type == 2 || type == 3;
    }

    public static boolean isLocalType(int type) {
        return type == 1;
    }

    public static boolean isCommunityType(int type) {
        return type == 4 || type == 5;
    }

    public static boolean isEmptyOrYitl(String path) {
        return TextUtils.isEmpty(path) || path.contains("YITL");
    }
}
