/*
 * Drives Weibo live broadcasts through Weibo's live SDK classes. Login hands off to
 * WeiboLoginActivity. Every other call rebuilds an OAuth2 token from the token and expiry stored
 * in ProfilePrefs, so these must already be stored under WEIBO_TOKEN and WEIBO_TOKEN_EXPIRE_TIME.
 * createLive sends the title, summary, camera live resolution, privacy and cover image, then saves
 * the returned live id and room id; stopLive later ends the live with that saved id. SDK results
 * arrive asynchronously through RequestListener and are passed on to LiveCallback when one is
 * given.
 */
package com.briralin.camera.common.live.platform;

import android.app.Activity;
import android.content.Intent;

import com.lib.ble.manager.BleManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.weibo.live.WeiboLiveCreate;
import com.weibo.live.WeiboLiveDelete;
import com.weibo.live.WeiboLiveGetInfo;
import com.weibo.live.WeiboLiveUpdate;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.community.activity.login.WeiboLoginActivity;
import com.briralin.camera.ui.main.crash.CrashHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLivePlatform extends BaseLivePlatform {

    @Override
    public void login(Activity activity, LiveCallback callback) {
        // The callback is never called here; the outcome comes back as an activity result with
        // request code 118, handled outside this class.
        Intent intent = new Intent(activity, WeiboLoginActivity.class);
        intent.putExtra("GOTO_WEIBO_LOGIN", true);
        activity.startActivityForResult(intent, 118);
    }

    @Override
    public void createLive(Activity activity, LiveCallback callback, String title, String content, int privacy) {
        createWeiboLive(activity, callback, title, content, privacy);
    }

    @Override
    public void stopLive() {
        String accessToken = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");
        long expiresTime = ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME");
        // The stored long expiry is passed to the token as a decimal string.
        Oauth2AccessToken token = new Oauth2AccessToken(accessToken, "" + expiresTime);

        WeiboLiveUpdate mWeiboLiveUpdate = new WeiboLiveUpdate(CameraApplication.getInstance().getApplicationContext(), "WEIBO_APP_KEY_PLACEHOLDER", token);
        // Targets the id saved by createWeiboLive rather than an argument, and uses an empty
        // summary with stop set to "1"; success and failure are only written to the log file.
        mWeiboLiveUpdate.setId(ProfilePrefs.getInstance().getString("live_last_id"));
        mWeiboLiveUpdate.setSummary("");
        mWeiboLiveUpdate.setStop("1");
        mWeiboLiveUpdate.UpdateLive(new RequestListener() {

            @Override
            public void onComplete(String result) {
                AppLogger.appendToLogFile("updateSinaLive", "stop success:" + result);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                AppLogger.appendToLogFile("updateSinaLive", "stop fail:" + e.getMessage());
            }
        });
    }

    @Override
    public void getLiveInfo(String liveId, final LiveCallback callback) {
        String accessToken = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");
        long expiresTime = ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME");
        Oauth2AccessToken token = new Oauth2AccessToken(accessToken, "" + expiresTime);

        WeiboLiveGetInfo mWeiboLiveGetInfo = new WeiboLiveGetInfo(CameraApplication.getInstance().getApplicationContext(), "WEIBO_APP_KEY_PLACEHOLDER", token);
        mWeiboLiveGetInfo.setId(liveId);
        mWeiboLiveGetInfo.setDetail("0");
        mWeiboLiveGetInfo.getInfoLive(new RequestListener() {

            @Override
            public void onComplete(String response) {
                AppLogger.logDebugWithTag("getWeiboLive", response);

                try {
                    JSONObject obj = new JSONObject(response);
                    // getString throws when url is missing, which sends the call down the failure
                    // path with an empty URL.
                    String url = obj.getString("url");

                    if (callback != null) {
                        callback.onLiveInfo(true, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    CrashHelper.logInfo("live", "weibo fail");
                    CrashHelper.reportException(e);

                    AppLogger.appendToLogFile("getWeiboLive", "Fail, response : " + response);
                    if (callback != null) {
                        callback.onLiveInfo(false, "");
                    }
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // SDK errors give the same onLiveInfo(false, "") as a malformed response, and both
                // are reported to crash logging.
                if (callback != null) {
                    callback.onLiveInfo(false, "");
                }

                CrashHelper.logInfo("live", "weibo fail");
                CrashHelper.reportException(e);

                AppLogger.appendToLogFile("getWeiboLive", "Fail, response : " + (e != null ? e.toString() : "WeiboException is null"));
                e.printStackTrace();
            }
        });
    }

    @Override
    public void deleteLive(String liveId) {
        String accessToken = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");
        long expiresTime = ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME");
        Oauth2AccessToken token = new Oauth2AccessToken(accessToken, "" + expiresTime);

        WeiboLiveDelete mWeiboLiveDelete = new WeiboLiveDelete(CameraApplication.getInstance().getApplicationContext(), "WEIBO_APP_KEY_PLACEHOLDER", token);
        mWeiboLiveDelete.setId(liveId);
        // The outcome is only logged or reported; no caller is told.
        mWeiboLiveDelete.deleteLive(new RequestListener() {

            @Override
            public void onComplete(String response) {
                AppLogger.appendToLogFile("deleteWeiboLive", response);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                e.printStackTrace();

                CrashHelper.reportException(e);
            }
        });
    }

    @Override
    public int getBitrateRes(int type) {
        return getUserDefineBitrateRes(type);
    }

    @Override
    public int getPrivacyRes() {
        return R.array.live_weibo_privacy;
    }

    private void createWeiboLive(final Activity activity, final LiveCallback callback, String title, String content, int privacy) {
        // Width and height come from the camera's current live resolution, as decimal strings.
        String width = "" + BleManager.getInstance().getLiveResolution().getWidth();
        String height = "" + BleManager.getInstance().getLiveResolution().getHeight();
        String accessToken = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");
        long expiresTime = ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME");
        Oauth2AccessToken token = new Oauth2AccessToken(accessToken, "" + expiresTime);

        WeiboLiveCreate mWeiboLiveCreate = new WeiboLiveCreate(activity.getApplicationContext(), "WEIBO_APP_KEY_PLACEHOLDER", token);
        mWeiboLiveCreate.setAc(activity);
        mWeiboLiveCreate.setTitle(title);
        mWeiboLiveCreate.setSummary(content);
        mWeiboLiveCreate.setWidth(width);
        mWeiboLiveCreate.setHeight(height);
        // The privacy int is sent as is, so Private (2) becomes "2", unlike Facebook and YouTube,
        // which map it to named values.
        mWeiboLiveCreate.setPublished("" + privacy);
        // Falls back to a built-in default cover image when no cover URL has been stored.
        String coverUrl = ProfilePrefs.getInstance().getStringWithDefault("last_cover_url", "https://static.example/assets/images/vr/vrlive.jpg");
        mWeiboLiveCreate.setImage(coverUrl);
        mWeiboLiveCreate.setPanoLive("1");

        mWeiboLiveCreate.createLive(new RequestListener() {

            @Override
            public void onComplete(String response) {
                AppLogger.appendToLogFile("CreateWeiboLive", response);

                try {
                    JSONObject obj = new JSONObject(response);
                    // url, id and room_id are read in that order with getString, so a missing key
                    // throws and fails the create. For example, if only room_id is missing, the
                    // live id has already been saved but the callback still gets a failure.
                    String strUrl = obj.getString("url");
                    WeiboLivePlatform.saveLastLiveId(obj.getString("id"));
                    WeiboLivePlatform.saveWeiboRoomId(obj.getString("room_id"));

                    if (callback != null) {
                        callback.onLiveCreated(true, strUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    CrashHelper.logInfo("live", "weibo fail");
                    CrashHelper.reportException(e);

                    AppLogger.appendToLogFile("createWeiboLive", "Fail, response: " + response);

                    if (callback != null) {
                        callback.onLiveCreated(false, activity.getString(R.string.live_weibo_create_fail));
                    }
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // An SDK error yields the same failure message as a malformed response.
                e.printStackTrace();

                CrashHelper.logInfo("live", "weibo fail");
                CrashHelper.reportException(e);

                if (callback != null) {
                    callback.onLiveCreated(false, activity.getString(R.string.live_weibo_create_fail));
                }
            }
        });
    }
}
