/*
 * Holds a captcha image with the unique code the server sent alongside it;
 * RegisterManager.getValidationCode builds it, and that code is later sent as uniqueCode in the
 * signed requests.
 */
package com.briralin.camera.libxiaoyiregister;

import android.graphics.drawable.Drawable;

public class CaptchaData {
    String uniqueCode;
    Drawable image;

    public CaptchaData(String uniqueCode, Drawable image) {
        this.uniqueCode = uniqueCode;
        this.image = image;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public android.graphics.drawable.Drawable getImage() {
        return image;
    }
}
