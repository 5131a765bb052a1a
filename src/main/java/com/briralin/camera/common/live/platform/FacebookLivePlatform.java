/*
 * Talks to Facebook through its Android SDK. Login registers a callback on a fresh CallbackManager
 * and asks for publish permission; the hosting activity must pass its result to onActivityResult
 * for that callback to fire. createLive posts a new live video to the Graph API, saves its id and
 * hands back the stream URL. stopLive ends the video with that saved id, while deleteLive and
 * getLiveInfo act on an id passed in. Every Graph request runs asynchronously with the SDK's
 * current access token, and results reach the caller only through LiveCallback.
 */
package com.briralin.camera.common.live.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.main.crash.CrashHelper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLivePlatform extends BaseLivePlatform {
    /**
     * Created on each login call and cleared after it forwards one activity result.
     */
    private CallbackManager callbackManager;
    /**
     * Logout-and-retry attempts left after login errors. Nothing here resets it, so one platform
     * instance retries at most twice in total.
     */
    private int loginRetries = 2;

    @Override
    public void login(Activity activity, final LiveCallback callback) {
        /*facebook login*/
        callbackManager = CallbackManager.Factory.create();
        FacebookCallback<LoginResult> loginResultFaceBookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppLogger.logDebugWithTag("login facebook", "login response: " + (loginResult != null ? loginResult.toString() : "loginResult is null"));
                // The token and its expiry, in epoch milliseconds and so usable with isExpired,
                // are persisted under these keys.
                ProfilePrefs.getInstance().putString("FACEBOOK_TOKEN", loginResult.getAccessToken().getToken());
                ProfilePrefs.getInstance().putLong("FACEBOOK_TOKEN_EXPIRE_TIME", loginResult.getAccessToken().getExpires().getTime());
                if (callback != null) {
                    callback.onLoginResult(true, null);
                }
            }

            @Override
            public void onCancel() {
                AppLogger.logDebugWithTag("login facebook", "login cancel by user.");
                if (callback != null) {
                    // A user cancel is reported with the same generic login-failure message as an
                    // error.
                    callback.onLoginResult(false, activity.getString(R.string.account_login_fail));
                }
            }

            @Override
            public void onError(FacebookException error) {
                AppLogger.logDebugWithTag("login facebook", "login response: " + (error != null ? error.toString() : "onError FacebookException is null"));
                // While retries remain, the user is logged out and publish permission is requested
                // again, with the outcome going to this same registered callback. Example: the
                // count starts at 2, the first error retries and leaves 1, the second retries and
                // leaves 0, and the third reports failure.
                if (loginRetries == 0) {
                    if (callback != null) {
                        callback.onLoginResult(false, activity.getString(R.string.account_login_fail));
                    }
                } else {
                    // log out and retry the login
                    loginRetries--;
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
                }

                // The error reaches crash logging in both branches, retries included.
                CrashHelper.logInfo("live", "facebook fail");
                CrashHelper.reportException(error);

                if (error != null) {
                    error.printStackTrace();
                }
            }
        };

        LoginManager.getInstance().registerCallback(callbackManager, loginResultFaceBookCallback);
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
    }

    @Override
    public void createLive(Activity activity, LiveCallback callback, String title, String content, int privacy) {
        requestLiveUrl(activity, callback, title, content, privacy);
    }

    @Override
    public void stopLive() {
        Bundle params1 = new Bundle();
        params1.putBoolean("end_live_video", true);
        // Ends the broadcast by posting end_live_video to the id saved by requestLiveUrl rather
        // than to an argument; the response is only logged.
        GraphRequest request1 = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                ProfilePrefs.getInstance().getString("live_last_id"),
                params1,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        AppLogger.appendToLogFile("updateFacebookLive", "stop success:" + (response != null ? response.toString() : "GraphResponse is null"));
                    }
                }
        );
        request1.executeAsync();
    }

    @Override
    public void getLiveInfo(String liveId, final LiveCallback callback) {
        Bundle params = new Bundle();
        // Only permalink_url is used from the fields requested.
        params.putString("fields", "live_views,total_views,permalink_url");
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                liveId,
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        AppLogger.logDebug(response.getRawResponse());
                        String text = response.getRawResponse();

                        // An empty raw response is reported as a failure with an empty URL.
                        if (TextUtils.isEmpty(text)) {
                            if (callback != null) {
                                callback.onLiveInfo(false, "");
                            }
                        } else {
                            try {
                                JSONObject object = new JSONObject(text);
                                if (callback != null) {
                                    // The code treats permalink_url as a path and prepends the
                                    // site origin; a missing field gives an empty string and so
                                    // the bare origin.
                                    callback.onLiveInfo(true, "https://www.facebook.com" +
                                            object.optString("permalink_url"));
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();

                                if (callback != null) {
                                    callback.onLiveInfo(false, "");
                                }
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }

    @Override
    public void deleteLive(String liveId) {
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        // Removes the live video object with the given id through an HTTP DELETE; the response is
        // only logged.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                liveId,
                params,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        AppLogger.logDebug(response.getRawResponse());
                    }
                }
        );
        request.executeAsync();
    }

    @Override
    public int getBitrateRes(int type) {
        // Same type mapping as the base table but with Facebook arrays; types other than 0 to 2
        // give -1.
        int bitrateRes = -1;

        switch (type) {
            case 0:
                bitrateRes = R.array.live_bitrate_facebook_15k;
                break;
            case 1:
                bitrateRes = R.array.live_bitrate_facebook_25k;
                break;
            case 2:
                bitrateRes = R.array.live_bitrate_facebook_38k;
                break;
        }

        return bitrateRes;
    }

    @Override
    public int getPrivacyRes() {
        return R.array.live_facebook_privacy;
    }

    /**
     * Maps the privacy int to Graph privacy values: 1 gives ALL_FRIENDS, 2 gives SELF, and
     * anything else, unknown values included, gives EVERYONE.
     */
    private String getPrivacyString(int privacy) {
        String privacyStr = "EVERYONE";

        if (privacy == BaseLivePlatform.PrivacyType.FriendsOrWeiboPrivate.value()) {
            privacyStr = "ALL_FRIENDS";
        } else if (privacy == BaseLivePlatform.PrivacyType.Private.value()) {
            privacyStr = "SELF";
        }

        return privacyStr;
    }

    private void requestLiveUrl(final Activity activity, final LiveCallback callback, String title, String content, int privacy) {
        Bundle params = new Bundle();
        params.putString("description", content);
        // Privacy is sent as a JSON-style string; for example, privacy 2 becomes {'value':'SELF'}.
        String privacyStrig = "{'value':'" + getPrivacyString(privacy) + "'}";
        params.putString("privacy", privacyStrig);
        params.putString("title", title);
        // Marks the broadcast as 360-degree video.
        params.putBoolean("is_spherical", true);

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/live_videos",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        AppLogger.logDebugWithTag("Facebook request live url", "requestLiveUrl response: " + response);
                        // getJSONObject yields null when the request failed, and that is reported
                        // as a create failure.
                        JSONObject jsonObj = response.getJSONObject();
                        if (jsonObj != null) {
                            String liveid = jsonObj.optString("id");
                            String strUrl = jsonObj.optString("stream_url");

                            // Success needs a non-empty stream_url. Only then is the id saved, so
                            // a failed create leaves the earlier saved id in place for stopLive.
                            if (strUrl == null || strUrl.isEmpty()) {
                                if (callback != null) {
                                    callback.onLiveCreated(false, activity.getString(R.string.live_create_facebook_live_request_fail));
                                }
                            } else {
                                FacebookLivePlatform.saveLastLiveId(liveid);
                                if (callback != null) {
                                    callback.onLiveCreated(true, strUrl);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onLiveCreated(false, activity.getString(R.string.live_create_facebook_live_request_fail));
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Only the first result after login is forwarded. The holder is then cleared, so another
     * login needs a new login call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            callbackManager = null;
        }
    }

}
