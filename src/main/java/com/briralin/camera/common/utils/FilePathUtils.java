/*
 * Finds the last path separator in a string, accepting both '/' and '\\' on any platform, and
 * returns the file name after it.
 */
package com.briralin.camera.common.utils;

import java.io.File;

public class FilePathUtils {

    private static final char SEPARATOR_CHAR = File.separatorChar;
    private static char normalizedSeparator;

    static{
        if(isWindowsSeparator()){
            normalizedSeparator = '/';
        }
        else{
            normalizedSeparator = '\\';
        }
    }

    static boolean isWindowsSeparator() {
        return SEPARATOR_CHAR == '\\';
    }

    public static int lastSeparatorIndex(String path) {
        // Takes the later of the two separators, e.g. "a/b\\c.txt" gives 3; with no separator the
        // result is -1, so getFileName returns the whole path.
        return path == null ? -1 : Math. max(path.lastIndexOf('/' ), path.lastIndexOf('\\' ));
    }

    public static String getFileName(String path) {
        int lastSeparatorIndex = lastSeparatorIndex(path);
        return path == null ? null : path.substring(lastSeparatorIndex + 1);
    }
}
