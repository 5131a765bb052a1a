/*
 * Maps the default locale to a two-value language code and country codes to display names, used by
 * the upgrade check and the shopping link table.
 */
package com.briralin.camera.ui.setting.update;

import java.util.Locale;

public class RegionUtils {
    public static String region = "CN";

    /**
     * Only a default locale whose string form contains zh_CN gives cn: zh_CN and zh_CN_#Hans do,
     * while zh_TW and en_US give en.
     */
    public static String getLanguage() {
        if (Locale.getDefault().toString().contains("zh_CN")) {
            return "cn";
        } else {
            return "en";
        }
    }

    /**
     * Matching ignores case, so cn and CN both give the China name; codes with no entry, including
     * null, come back unchanged.
     */
    public static String getCountryName(String countryCode) {
        if (Locale.CHINA.getCountry().equalsIgnoreCase(countryCode)) {
            return "中国";
        } else if (Locale.TAIWAN.getCountry().equalsIgnoreCase(countryCode)) {
            return "中國臺灣";
        } else if (Locale.US.getCountry().equalsIgnoreCase(countryCode)) {
            return "United States";
        } else if ("PL".equalsIgnoreCase(countryCode)) {
            return "Polska";
        } else if (Locale.KOREA.getCountry().equalsIgnoreCase(countryCode)) {
            return "대한민국";
        } else if ("IL".equalsIgnoreCase(countryCode)) {
            return "Israel";
        } else if (Locale.FRANCE.getCountry().equalsIgnoreCase(countryCode)) {
            return "France";
        } else if (Locale.GERMANY.getCountry().equalsIgnoreCase(countryCode)) {
            return "Deutschland";
        } else if (Locale.ITALY.getCountry().equalsIgnoreCase(countryCode)) {
            return "Italia";
        } else if (Locale.JAPAN.getCountry().equalsIgnoreCase(countryCode)) {
            return "日本";
        } else if (Locale.UK.getCountry().equalsIgnoreCase(countryCode)) {
            return "United Kingdom";
        } else if ("global".equalsIgnoreCase(countryCode)) {
            return "Global";
        }
        return countryCode;
    }
}
