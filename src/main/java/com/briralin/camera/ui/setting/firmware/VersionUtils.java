package com.briralin.camera.ui.setting.firmware;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares firmware versions by their dotted numbers ("1.1.42"); any text around the first
 * dotted number (model prefix, build suffix) is ignored. A version with no number in it (not yet
 * known) is never newer and never at least anything.
 */
public class VersionUtils {

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    /** True when latest is a higher version than current. */
    public static boolean isNewer(String current, String latest) {
        int[] cur = parse(current);
        int[] next = parse(latest);
        return cur != null && next != null && compare(next, cur) > 0;
    }

    /** True when version is min or higher. */
    public static boolean isAtLeast(String version, String min) {
        int[] ver = parse(version);
        int[] low = parse(min);
        return ver != null && low != null && compare(ver, low) >= 0;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        Matcher m = VERSION.matcher(version);
        if (!m.find()) {
            return null;
        }
        String[] parts = m.group().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                numbers[i] = Integer.MAX_VALUE;
            }
        }
        return numbers;
    }
}
