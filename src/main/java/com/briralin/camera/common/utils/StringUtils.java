/*
 * Offers a null-or-empty check and extracts the first dotted three-part number such as 1.2.3 from
 * text, or an empty string.
 */
package com.briralin.camera.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String extractVersion(String input) {
		Matcher m = Pattern.compile("[0-9]*\\.[0-9]*\\.[0-9]*").matcher(input);
		if (m.find()) {
			return m.group();
		}
		return "";
	}

}
