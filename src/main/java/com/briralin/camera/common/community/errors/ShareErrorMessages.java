/*
 * Turns a share error code into a user message: 1003 and 1011 get their own strings, 1001 gives
 * null, and any other code gets the generic share failure text.
 */
package com.briralin.camera.common.community.errors;

import android.content.Context;

import com.briralin.camera.R;

public class ShareErrorMessages {
    public static String getErrorMessage(Context context, int code) {
        if (code == 1003) {
            return context.getString(R.string.share_community_fail_app_not_install);
        }

        if (code == 1001) {
            return null;
        }

        if (code == 1011) {
            return context.getString(R.string.token_expired);
        }

        return context.getString(R.string.share_community_fail);
    }
}
