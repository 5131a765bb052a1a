/*
 * Lazily created singleton over a private SharedPreferences file named "profile". init must run
 * before reads or writes take effect: until then, putString does nothing and every read returns an
 * empty string.
 */
package com.lib.ble.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class ProfilePreferences {
    private static ProfilePreferences instance;

    private SharedPreferences preferences;

    private ProfilePreferences() {

    }

    public static ProfilePreferences getInstance() {
        if (instance == null) {
            synchronized (ProfilePreferences.class) {
                if (instance == null) {
                    instance = new ProfilePreferences();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Only the first init call binds the file, and later contexts are ignored; the application
        // context is used so the singleton does not keep an activity alive.
        if (this.preferences == null) {
            this.preferences = context.getApplicationContext().getSharedPreferences("profile", Context.MODE_PRIVATE);
        }
    }

    public void putString(String key, String value) {
        if (this.preferences != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread, so the value is on disk when this
            // returns.
            editor.commit();
        }
    }

    public String getString(String key) {
        return getStringOrDefault(key, "");
    }

    public String getStringOrDefault(String key, String defaultValue) {
        // Before init this returns "" even when the caller supplied another default.
        return this.preferences == null ? "" : this.preferences.getString(key, defaultValue);
    }
}
