/*
 * Reports whether a user is logged in by asking the shared LoginManager instance.
 */
package com.briralin.camera.ui.community;

import com.briralin.camera.common.community.model.LoginManager;

public class CommunityLoginUtils {
    public static boolean isLoggedIn() {
        return LoginManager.getInstance().isLoggedIn();
    }
}
