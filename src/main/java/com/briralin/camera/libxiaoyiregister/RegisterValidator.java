package com.briralin.camera.libxiaoyiregister;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.regex.Pattern;

/**
 * Account input checks of the register, login and reset screens, and the captcha image decoder.
 */
public class RegisterValidator {
    // a mainland mobile number: 11 digits starting with 1 (the register screen allows 11 characters)
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    // 6 to 16 characters (the password fields allow 16), letters, digits and punctuation, no spaces
    private static final Pattern PASSWORD = Pattern.compile("[\\x21-\\x7e]{6,16}");

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isPasswordValid(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }

    /** The image, or null when the bytes are no image. */
    public static Drawable decodeDrawable(Resources resources, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }
}
