/*
 * Checks that VersionUtils compares versions as dotted numbers, component by component, with the
 * first argument allowed to carry text around the number. It also checks that null or empty input
 * is never treated as newer or at least.
 */
package com.briralin.camera.ui.setting.firmware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void comparesDottedNumbersNotText() {
        // 42 is greater than 9 as a number even though it sorts lower as text, so 1.1.42 is newer
        // than the 1.1.9 in the first argument.
        assertTrue(VersionUtils.isNewer("Z13V1.1.9_build", "1.1.42"));
        assertFalse(VersionUtils.isNewer("1.1.42", "1.1.42"));
        assertFalse(VersionUtils.isNewer("1.2.0", "1.1.42"));
        // A missing component counts as lower, so 1.1.1 is newer than 1.1.
        assertTrue(VersionUtils.isNewer("1.1", "1.1.1"));
        // isAtLeast(a, b) holds when a equals b or is newer than it.
        assertTrue(VersionUtils.isAtLeast("1.1.42", "1.1.42"));
        assertFalse(VersionUtils.isAtLeast("1.0.50", "1.1.42"));
    }

    @Test
    public void unknownVersionIsNeverNewerNorAtLeast() {
        assertFalse(VersionUtils.isNewer(null, "1.1.42"));
        assertFalse(VersionUtils.isNewer("", "1.1.42"));
        assertFalse(VersionUtils.isNewer("1.1.42", null));
        assertFalse(VersionUtils.isAtLeast(null, "1.1.42"));
    }
}
