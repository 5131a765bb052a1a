/*
 * Decides whether a newer app build exists by fetching a policy document from the community server
 * and reading its android section. checkUpgrade answers onNoUpdate at once for international
 * builds. Otherwise it sends a request whose handler stores the server's version, force flag, link
 * and notes in ProfilePrefs before answering the caller. A missing section, a bad number and a
 * network or JSON error all end in onNoUpdate, so the caller never receives an error.
 */
package com.briralin.camera.ui.setting.update;

import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.main.RegionChecker;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * APP Version Updater Function:
 * Step1: You need to checkUpgrade(),after which you can get APP version info
 * Step2: if update available, goto upgrade the APP, except for international version
 */
public class AppUpgradeChecker {

    /**
     * Single shared instance, created lazily by getInstance; the object keeps no mutable state
     * beyond its constant keys.
     */
    private static AppUpgradeChecker instance;

    /**
     * JSON keys for the policy response: the android object sits under configInfo, and the keys
     * below name fields inside that object.
     */
    private final String configInfoKey = "configInfo";
    private final String platformKey = "android";
    private final String versionCodeKey = "versionCode";
    private final String versionNameKey = "versionName";
    private final String upgradeAppKey = "upgradeApp";
    private final String noteCnKey = "note_cn";
    private final String noteEnKey = "note_en";
    private final String forceUpgradeKey = "force_upgrade";
    private final String linkCnKey = "link_cn";
    private final String linkEnKey = "link_en";

    private AppUpgradeChecker() {
    }

    /**
     * Creates the instance on first use; the null check is repeated under the class lock so a
     * caller that waited for the lock does not construct a second object.
     */
    public static AppUpgradeChecker getInstance() {
        if (instance == null) {
            synchronized (AppUpgradeChecker.class) {
                if (instance == null) {
                    instance = new AppUpgradeChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Check app upgrade info
     */
    public void checkUpgrade(UpgradeCallback callback) {
        // International builds skip the network request and report no update.
        if (RegionChecker.isInternational(CameraApplication.getInstance().getApplicationContext())) {
            callback.onNoUpdate();
            return;
        }

        CommunityHttpClient communityHttpClient = new CommunityHttpClient();
        communityHttpClient.getPolicy(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppLogger.logDebugWithTag("debug_upgrade", "upgrade json: " + response);

                // optJSONObject yields null when a key is absent or not an object, so a response
                // lacking configInfo or its android section falls through to onNoUpdate.
                JSONObject configInfo = response.optJSONObject(configInfoKey);
                JSONObject platforms = configInfo == null ? null : configInfo.optJSONObject(platformKey);
                if (platforms == null) {
                    callback.onNoUpdate();
                    return;
                }
                String versionCode = platforms.optString(versionCodeKey);
                String noteCn = platforms.optString(noteCnKey);
                String noteEn = platforms.optString(noteEnKey);
                String link = platforms.optString(linkCnKey);
                String forceUpgrade = platforms.optString(forceUpgradeKey);

                // The server version code is stored before any number parsing, so it is kept even
                // when a later parse fails.
                ProfilePrefs.getInstance().putString("server_app_version", versionCode);
                try {
                    // Integer.valueOf throws on an empty or non-numeric force_upgrade, which skips
                    // the link and note writes below and lands in the catch with onNoUpdate; only
                    // the value 1 means forced.
                    ProfilePrefs.getInstance().putBoolean("server_app_is_force_update", Integer.valueOf(forceUpgrade) == 1);// if is force update
                    ProfilePrefs.getInstance().putString("server_app_download_link", link);
                    ProfilePrefs.getInstance().putString("server_app_note_en", noteEn);
                    ProfilePrefs.getInstance().putString("server_app_note_cn", noteCn);
                    // An update is reported only when versionCode parses to more than 14: "15"
                    // reaches onUpdateAvailable, while "14" or an empty string gives onNoUpdate
                    // here, and "abc" gives it through the catch.
                    if (TextUtils.isEmpty(versionCode) || 14 >=
                            Integer.valueOf(versionCode)) {
                        callback.onNoUpdate();
                    } else {
                        // The note follows the device language from RegionUtils (cn picks note_cn,
                        // anything else note_en), while the link is always the one read from
                        // link_cn.
                        callback.onUpdateAvailable(Integer.valueOf(forceUpgrade) == 1,
                                RegionUtils.getLanguage().contains("cn") ? noteCn : noteEn, link);
                    }
                } catch (NumberFormatException numberFormatException) {
                    numberFormatException.printStackTrace();
                    callback.onNoUpdate();
                }
            }

            // Both failure overloads call the parent handler and then report no update, so a
            // failed request looks the same to the caller as an up-to-date app.
            @Override
            public void onFailure(int statusCode, Header[] headers, String throwable, Throwable
                    s) {
                super.onFailure(statusCode, headers, throwable, s);
                callback.onNoUpdate();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onNoUpdate();
            }
        });
    }

    public interface UpgradeCallback {
        void onNoUpdate();

        /**
         * isForceMode is true when force_upgrade is 1; full is the language-chosen note and
         * fullLink the link stored above.
         */
        void onUpdateAvailable(boolean isForceMode, String full, String fullLink);
    }
}
