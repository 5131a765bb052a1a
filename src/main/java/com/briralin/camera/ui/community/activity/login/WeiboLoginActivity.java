/*
 * Runs Weibo SSO authorization when started with the GOTO_WEIBO_LOGIN extra set to true, then
 * reports the outcome to its caller as an activity result and finishes. authorize creates the
 * SsoHandler and starts the flow. The SDK's result comes back through onActivityResult, which
 * forwards it to that same handler so the listener fires. A valid token is saved in ProfilePrefs
 * and returned with result code 1003; an invalid session, a cancel or a failure all return 1004.
 */
package com.briralin.camera.ui.community.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.main.activity.BaseActivity;

public class WeiboLoginActivity extends BaseActivity {

    /**
     * Created in authorize and read in onActivityResult; it stays null when the extra is absent,
     * so results are not forwarded then.
     */
    private SsoHandler ssoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the extra set to true, no authorization starts and no result is set.
        if (intent.getBooleanExtra("GOTO_WEIBO_LOGIN", false)) {
            authorize(new WbAuthListener() {
                @Override
                public void onSuccess(Oauth2AccessToken token) {
                    if (token.isSessionValid()) {
                        // Token, uid and expiry time are stored under fixed keys, and the token is
                        // also returned in the result intent.
                        ProfilePrefs.getInstance().putString("WEIBO_TOKEN", token.getToken());
                        ProfilePrefs.getInstance().putString("weibo_uid", token.getUid());
                        ProfilePrefs.getInstance().putLong("WEIBO_TOKEN_EXPIRE_TIME", token.getExpiresTime());
                        Intent intent = new Intent();
                        intent.putExtra("WEIBO_LOGIN_TOKEN", token.getToken());
                        setResult(1003, intent);
                        finish();
                    } else {
                        // An invalid session is logged and reported with the same 1004 code as
                        // cancel and failure.
                        String code = String.valueOf(token);
                        AppLogger.logDebug(TextUtils.isEmpty(code) ? "" : ("\nObtained the code: " + code));
                        setResult(1004);
                        finish();
                    }
                }

                @Override
                public void cancel() {
                    AppLogger.appendToLogFile("debug_login", "canceled");
                    setResult(1004);
                    finish();
                }

                @Override
                public void onFailure(WbConnectErrorMessage errorMessage) {
                    AppLogger.appendToLogFile("debug_login", "Auth exception : " + errorMessage);
                    setResult(1004);
                    finish();
                }
            });
        }
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (ssoHandler != null) {
            // Logs the request code, result code and intent, then passes them on so SsoHandler can
            // complete authorization and call the listener.
            String legResult = "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data;
            AppLogger.appendToLogFile("debug_login", legResult);
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 使用SSO授权。
     * 结果需在 onActivityResult 中交给 SsoHandler 的 {@link SsoHandler#authorizeCallBack} 方法处理。
     */
    public void authorize(WbAuthListener listener) {
        // Connectivity is only logged; authorization goes ahead whether or not a connection
        // exists.
        boolean isAnyConnection = WifiUtils.hasAnyConnection(this);
        String log = "NetWork status : " + isAnyConnection;
        AppLogger.appendToLogFile("debug_login", log);

        // Each call replaces any earlier handler, so onActivityResult forwards to the most recent
        // authorization.
        ssoHandler = new SsoHandler(WeiboLoginActivity.this);
        // 此处传递 WbAuthListener 的实现类实例，并将该实例作为 SSO 授权回调。
        // 当 SSO 授权结束后，该回调就会被触发。
        ssoHandler.authorize(listener);

    }

}
