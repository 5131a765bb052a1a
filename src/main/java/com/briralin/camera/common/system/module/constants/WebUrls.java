/*
 * Picks web addresses for support, manuals, forum, legal pages, home page, tutorials, firmware
 * downloads and VR sharing. Two selection rules are used. The support, manual, forum, tutorial,
 * firmware and share getters ask RegionChecker whether the application context counts as
 * international. The terms, privacy and home getters compare only the default locale's language
 * with that of Simplified Chinese. The firmware getter returns the firmwareDownloadUrl field first
 * whenever it is set.
 */
package com.briralin.camera.common.system.module.constants;

import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.main.RegionChecker;

import java.util.Locale;

public class WebUrls {

    public static String getSupportUrl() {
        // Each call asks the region again through the CameraApplication singleton, so nothing is
        // cached and a region change shows up on the next call.
        boolean isInternational = RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext());
        return isInternational ? "http://onlinesup.vendor-cn.example/#/en/carema/yi360" :
                "http://onlinesup.vendor-cn.example/#/cn/carema/yi360";
    }

    public static String getUserManualUrl() {
        boolean isInternational = RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext());
        return isInternational ? "http://www.vendor-cn.example/guide/yi360_usermanual_en.html" :
                "http://www.vendor-cn.example/guide/yi360_usermanual.html";
    }

    public static String getForumUrl() {
        boolean isInternational = RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext());
        return isInternational ? "http://forum.vendor-cn.example/forum.php?mod=forumdisplay&fid=58" :
                "http://bbs.vendor-cn.example/forum.php?mod=forumdisplay&fid=70";
    }


    public static String getTermsOfUseUrl() {
        // Only the language code is compared, and Locale.SIMPLIFIED_CHINESE has language zh, so
        // any Chinese locale, including zh_TW, gets the Chinese page while every other language
        // gets the global one.
        String language = Locale.getDefault().getLanguage();
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)) {
            return "http://www.vendor-cn.example/terms_of_use/cn/Terms_of_Use_VR.html";
        }

        return "https://vendor-global.example/legal/terms-of-use";
    }


    public static String getPrivacyPolicyUrl() {
        String language = Locale.getDefault().getLanguage();
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)) {
            return "http://www.vendor-cn.example/privacy_policy/cn/Privacy_Policy_VR.html";
        }

        return "https://vendor-global.example/legal/privacy-policy";
    }

    public static String getHomeUrl() {
        String language = Locale.getDefault().getLanguage();
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)) {
            return "http://www.vendor-cn.example";
        }

        return "https://www.vendor-global.example";

    }

    public static String getLiveTutorialUrl() {
        boolean isInternational = RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext());
        return isInternational ? "http://www.vendor-cn.example/guide/yi360_livetutorial_en.html" :
                "http://www.vendor-cn.example/guide/yi360_livetutorial.html";
    }

    /**
     * Setting: when not null, the firmware check goes to this URL instead (runs and tests point it
     * at a stand-in server on 127.0.0.1).
     */
    public static String firmwareDownloadUrl = null;

    public static String getFirmwareDownloadUrl() {
        // A non-null override wins over both regional hosts; setting the field back to null
        // restores the region-based choice.
        if (firmwareDownloadUrl != null) {
            return firmwareDownloadUrl;
        }
        boolean isInternational = RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext());
        return isInternational ? "http://baseapius.vendor-cn.example/firmware/download" : "http://baseapi.vendor-cn.example/firmware/download";
    }

    public static String getVrShareUrl() {
        boolean isInternational = RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext());
        // The returned string still contains the ### marker in its id query parameter; nothing in
        // this method replaces it.
        return (isInternational ? "http://vrshare.vendor-global.example/sportscamera/vr/index.html?id=###" : "http://vrshare.vendor-cn.example/sportscamera/vr/index.html?id=###");
    }
}
