/*
 * Checks that ProfilePreferences, once init has given it a context, reads back a string it stored
 * and returns the supplied default for a key that was never written.
 */
package com.lib.ble.manager;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfilePreferencesTest {

    @Test
    public void valueWrittenAfterInitIsReadBackAndDefaultFillsTheGap() {
        ProfilePreferences prefs = ProfilePreferences.getInstance();
        // init is called before any put or get on the singleton.
        prefs.init(RuntimeEnvironment.getApplication());
        prefs.putString("token", "abc");
        assertEquals("abc", prefs.getString("token"));
        assertEquals("none", prefs.getStringOrDefault("missing", "none"));
    }
}
