/*
 * Signs the user in with either a phone number or email plus a password, or with one of four
 * third-party accounts (Mi, WeChat, Weibo, Facebook), and then saves the account into
 * ProfilePrefs. Each third-party path disables its button and shows rlBlock. It then gets a code
 * or token from its provider and passes it, with a fixed loginType string, to loginXiaoYiServer.
 * The password path goes through RegisterManager instead. Both paths end in completeLogin, which
 * fetches the profile, stores it and finishes with RESULT_OK. The provider results come back by
 * different routes: an AsyncTask for Mi, an EventBus LoginResultEvent for WeChat, and
 * onActivityResult for Weibo and Facebook.
 */
package com.briralin.camera.ui.community.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.xiaomi.account.openauth.e;
import com.xiaomi.account.openauth.g;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.community.data.LoginResultEvent;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.libxiaoyiregister.RegisterManager;
import com.briralin.camera.libxiaoyiregister.RegisterValidator;
import com.briralin.camera.ui.community.widget.EditTextLayout;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.v10.wxapi.WXEntryActivity;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class XYLoginActivity extends BaseActivity {
    @Bind(R.id.login_mi)
    TextView tvMi;
    @Bind(R.id.login_wechat)
    TextView tvWechat;
    @Bind(R.id.login_weibo)
    TextView tvWeibo;
    @Bind(R.id.tvFacebookLogin)
    TextView tvFacebookLogin;
    @Bind(R.id.rlBlock)
    RelativeLayout rlBlock;
    @Bind(R.id.etPhone)
    EditTextLayout etPhone;
    @Bind(R.id.etPassWord)
    EditTextLayout etPassword;
    @Bind(R.id.tvForget)
    TextView tvForget;
    @Bind(R.id.tvLogin)
    TextView tvLogin;
    @Bind(R.id.titleBar)
    CustomTitleBar titleBar;
    /**
     * Set in runMiAuth's onPostExecute; only the string read from it there is used, as the code
     * sent to the server.
     */
    private e miAuthResult;
    /**
     * Each loginType string is sent unchanged as the second argument of loginXiaoYiServer, to tag
     * which path produced the code.
     */
    private  String loginTypeXiaoYi = "0";
    private  String loginTypeMi = "1";
    private  String loginTypeWechat = "2";
    private  String loginTypeWeibo = "3";
    private  String loginTypeFacebook = "9";
    /**
     * A new instance is made on each loginWithFacebook call, and the field is null before the
     * first one; the Facebook branch of onActivityResult depends on that call having run.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xylogin);
        // Binding has to follow setContentView directly, because every line below reads a bound
        // field.
        ButterKnife.bind(this);

        etPhone.getEdittext().setInputType(InputType.TYPE_CLASS_PHONE);

        // One watcher on both fields re-checks both texts after every edit, so tvLogin stays
        // enabled only while neither field is empty.
        etPassword.getEdittext().addTextChangedListener(textWatcher);
        etPhone.getEdittext().addTextChangedListener(textWatcher);
        titleBar.setLeftBackground(R.drawable.photo_exit_nor);

        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {
                startRegister();
            }
        });
        // Registering here lets onEvent receive the WeChat LoginResultEvent; unregister in
        // onDestroy is its pair.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding nulls the view fields, so any callback that lands after this point has to
        // guard against null views, as hideBlock and runMiAuth do.
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 118 / 1003: request and success codes of the Weibo login screen
        if (requestCode == 118 && resultCode == 1003) {
            String token = data.getStringExtra("WEIBO_LOGIN_TOKEN");
            loginXiaoYiServer(token, loginTypeWeibo);
        }else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() && resultCode == Activity.RESULT_OK){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }else {
            hideBlock();
            resetLoginButtons();
        }
    }


    /**
     * Builds the request with the fixed settings below and hands it to runMiAuth; the outcome
     * arrives later in onPostExecute, not as a return value.
     */
    public void loginWithMi() {
        final int scope[] = new int[] {1};
        final g builder = new g();
        builder.a(0L) // Xiaomi open platform app id
                .a("http://login.example/auth/redirect")
                .a(scope)
                .c(false).b(false).a(false);
        com.xiaomi.account.openauth.c<e> task = builder.a(XYLoginActivity.this);
        runMiAuth(task);
    }

    private <V> void runMiAuth(final com.xiaomi.account.openauth.c<V> task) {
        new AsyncTask<Void, Void, V>() {

            Exception error;

            @Override
            protected V doInBackground(Void... params) {
                return runTask(params);
            }

            @Override
            protected void onPreExecute() {

            }

            protected V runTask(Void... params) {
                V res = null;
                try {
                    // This runs in doInBackground, off the main thread; an exception is caught
                    // here and leaves res null, which onPostExecute treats as failure.
                    res = task.a();
                } catch (Exception e) {
                    error = e;
                }
                return res;
            }

            @Override
            protected void onPostExecute(V res) {
                boolean isSuccess = false;
                // Success needs a non-null result of type e whose string is non-empty; only then
                // does the server login start with loginTypeMi.
                if (res != null && res instanceof e) {
                    miAuthResult = (e) res;
                    if (miAuthResult != null) {
                        String token = miAuthResult.a();
                        if (token != null && token.length() > 0) {
                            isSuccess = true;
                            loginXiaoYiServer(token,loginTypeMi);
                        }
                    }
                }

                // tvMi is null once onDestroy has unbound the views, so this check skips the reset
                // instead of touching cleared fields.
                if (!isSuccess && tvMi != null) {
                    hideBlock();
                    resetLoginButtons();
                }
            }
        }.execute();
    }


    @OnClick(R.id.login_mi)
    void onMiLoginClick() {
        // Each third-party handler disables its own button and shows rlBlock before it starts;
        // resetLoginButtons later re-enables all four.
        tvMi.setClickable(false);
        showBlock();
        loginWithMi();
    }

    @OnClick(R.id.login_wechat)
    void onWechatLoginClick() {
        tvWechat.setClickable(false);
        showBlock();
        // This screen is started without a request code, so its outcome comes back as a
        // LoginResultEvent in onEvent rather than in onActivityResult.
        Intent intent = new Intent(this, WXEntryActivity.class);
        intent.putExtra("is_login", true);
        startActivity(intent);
    }

    @OnClick(R.id.tvFacebookLogin)
    void onFacebookLoginClick() {
        tvFacebookLogin.setClickable(false);
        showBlock();
        loginWithFacebook();
    }

    @OnClick(R.id.login_weibo)
    void onWeiboLoginClick() {
        tvWeibo.setClickable(false);
        showBlock();
        Intent intent = new Intent(this,WeiboLoginActivity.class);
        intent.putExtra("GOTO_WEIBO_LOGIN",true);
        // onActivityResult matches request code 118 to pick up the Weibo token.
        startActivityForResult(intent,118);
    }

    private void startRegister() {
        Intent intent = new Intent(this, UserRegisterYiActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.tvForget)
    public void onClickForget(){
        Intent intent = new Intent(this, ResetPasswordSmsActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.tvLogin)
    public void onClickLogin(){
        doLogin();
    }

    private  void loginWithFacebook(){
        // The SDK is initialized only when it is not yet initialized.
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        // The manager and callback have to be registered before logInWithReadPermissions, so that
        // onActivityResult has somewhere to forward the result.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginXiaoYiServer(loginResult.getAccessToken().getToken(),loginTypeFacebook);
            }

            @Override
            public void onCancel() {

            }

            // On an error, rlBlock is hidden and the buttons are re-enabled; onCancel does nothing
            // here.
            @Override
            public void onError(FacebookException e) {
                showToastResId(R.string.account_login_fail);
                e.printStackTrace();
                hideBlock();
                resetLoginButtons();
            }
        });
        // Requests the public_profile and email permissions; the result comes back through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions( this, Arrays.asList("public_profile", "email") );
    }

    private void showBlock() {
        rlBlock.setVisibility(View.VISIBLE);
    }

    private void hideBlock() {
        // The null check is needed because this also runs from network, SDK and EventBus callbacks
        // that may arrive after the views are unbound.
        if(rlBlock != null) {
            rlBlock.setVisibility(View.GONE);
        }
    }



    /**
     * Does nothing when validateInput fails. Otherwise it sends the trimmed account and the
     * untrimmed password, and on success passes four values from the returned map to
     * completeLogin.
     */
    private void doLogin() {
        if(validateInput()) {
            RegisterManager.loginByMobileOrEmail(etPhone.getEdittext().getText().toString().trim(),
                    etPassword.getEdittext().getText().toString(),
                    new RegisterManager.Callback<HashMap<String, String>>() {
                        @Override
                        public void onResult(boolean result, int errorCode, HashMap<String, String> dataMap) {
                            if (result) {
                                completeLogin(dataMap.get("userId"), dataMap.get("token") ,dataMap.get("tokenSecret"),dataMap.get("pid") );
                            } else {
                                // An errorCode of -59999 shows the account-or-password message;
                                // every other failure code shows the unknown-error message.
                                if (errorCode == -59999) {
                                    showToastResId(R.string.yi_user_error_password_or_account);
                                } else {
                                    showToastResId(R.string.yi_user_error_unknown);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns true only when the trimmed account passes RegisterValidator as a phone number or an
     * email and the password is not empty. A bad account shows a toast; an empty password returns
     * false without one.
     */
    private boolean validateInput() {
        boolean result = false;
        String phoneOrEmail = etPhone.getEdittext().getText().toString().trim();
        Boolean isPhone = RegisterValidator.isPhoneNumber(phoneOrEmail);
        Boolean isemail = RegisterValidator.isEmail(phoneOrEmail);
        if(!isPhone && !isemail) {
            showToastResId(R.string.yi_user_error_account_format);
        } else {
            if(!TextUtils.isEmpty(etPassword.getEdittext().getText().toString())) {
                result = true;
            }
        }

        return result;
    }



    /**
     * This watcher reads both fields each time rather than the edited Editable, so the button
     * state always reflects the two texts together.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The account is not trimmed here, so text made only of spaces enables tvLogin even
            // though validateInput, which trims, still rejects it.
            if(!TextUtils.isEmpty(etPhone.getEdittext().getText().toString())
                    &&!TextUtils.isEmpty(etPassword.getEdittext().getText().toString())) {
                tvLogin.setEnabled(true);
            } else {
                tvLogin.setEnabled(false);
            }
        }
    };

    /**
     * Re-enables the four third-party buttons that their click handlers disabled; tvLogin is left
     * alone because textWatcher drives its state.
     */
    private void resetLoginButtons() {
        tvWeibo.setClickable(true);
        tvWechat.setClickable(true);
        tvMi.setClickable(true);
        tvFacebookLogin.setClickable(true);
    }

    /**
     * The buttons are reset for every event, including -1. For -1, though, rlBlock stays visible,
     * and only a later event can hide it or start the server login.
     */
    @Subscribe
    public void onEvent(LoginResultEvent event) {
        resetLoginButtons();
        // -1 only tells that the WeChat screen closed (it closes right after sending the request)
        if (event.getErrorCode() == -1) {
            return;
        }
        // A non-empty code starts the server login with loginTypeWechat; an empty or null code
        // shows a failure toast and hides rlBlock.
        String code = event.getCode();
        if (!TextUtils.isEmpty(code)) {
            loginXiaoYiServer(code,loginTypeWechat);
        } else {
            ToastUtils.showToast(getApplicationContext(), R.string.account_login_fail);
            hideBlock();
        }
    }

    /**
     * The UI is restored before the reply is checked, so rlBlock is already hidden while
     * completeLogin runs.
     */
    public void loginXiaoYiServer(String thirdAccountCode,String loginType) {
        CommunityHttpClient client = new CommunityHttpClient();
        showBlock();
        client.login(thirdAccountCode, loginType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                AppLogger.logDebugWithTag("XYLoginActivity", "loginXiaoYiServer response code="
                        + (response != null ? response.optInt("code", -1) : "null"));
                // The views are touched only while the activity is not finishing, because the
                // reply may arrive after the user has left the screen.
                if(!BaseActivity.isActivityFinishing(XYLoginActivity.this)) {
                    resetLoginButtons();
                    hideBlock();
                }
                CommunityHttpClient.logSuccess("loginXiaoYiServer", statusCode, headers, response);
                if(response != null) {
                    // A reply succeeds only when its code is 1; a missing code reads as -1 and
                    // falls through to the failure toast.
                    if (response.optInt("code", -1) == 1) {
                        try {
                            // The result field is itself JSON text, so it is parsed a second time.
                            // A missing result, tokenData, userId or pid throws and ends at the
                            // toast below, while a missing token or tokenSecret just becomes an
                            // empty string.
                            JSONObject json = new JSONObject(response.getString("result"));
                            String token = json.getJSONObject("tokenData").optString("token");
                            String tokenSecret =  json.optString("tokenSecret");
                            String userId = json.getString("userId");
                            String userPid = json.getString("pid" );
                            completeLogin(userId, token, tokenSecret, userPid);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Reached by every success reply that is not a fully parsed code 1, because the
                // success path returns before this line.
                ToastUtils.showToast(XYLoginActivity.this, R.string.account_login_fail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("loginXiaoYiServer", statusCode, headers, responseString, throwable);
                ToastUtils.showToast(XYLoginActivity.this, R.string.account_login_fail);
                if(!BaseActivity.isActivityFinishing(XYLoginActivity.this)) {
                    resetLoginButtons();
                    hideBlock();
                }
            }

            // JSON error replies are passed to the string overload, so both kinds of failure log,
            // show a toast and restore the UI the same way; a null errorResponse becomes the text
            // "null".
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Fetches the profile for userId and saves the session and profile values to ProfilePrefs. It
     * then posts ErrorCode(0) and finishes with RESULT_OK. On failure it only shows a toast and
     * leaves rlBlock and the buttons as they are.
     */
    private void completeLogin(final String userId, final String token, final String tokenSecret, final String plainPid) {
        CommunityHttpClient apiClient = new CommunityHttpClient();
        apiClient.getUser(userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                CommunityHttpClient.logSuccess("loginXiaoYiServer,get user info" , statusCode, headers, response);
                if (response != null) {
                    try {
                        JSONObject json = response.getJSONObject("result");
                        // icon and name are read with getString before anything is stored, so if
                        // either is missing the whole save is aborted; the other fields use
                        // optString and fall back to an empty string.
                        String icon = json.getString("icon");
                        String name = json.getString("name");
                        ProfilePrefs profilePrefs = ProfilePrefs.getInstance();
                        profilePrefs.setAccountServerId(userId);
                        profilePrefs.setAccountToken(token);
                        ProfilePrefs.getInstance().setSecret(tokenSecret);
                        profilePrefs.putString("userPid",plainPid);
                        json.optString("email");
                        json.optString("fans");
                        json.optString("follows");
                        json.optString("gender");
                        profilePrefs.setAccountIcon(icon);
                        json.optString("isFollow");
                        profilePrefs.setIsV(json.optString("isv"));
                        json.optString("likes");
                        json.optString("loginType");
                        json.optString("mobile");
                        profilePrefs.setName(name);
                        json.optString("nation");
                        json.optString("passportId");
                        json.optString("shares");
                        profilePrefs.setSign(json.optString("sign"));
                        // This is posted only after every value has been saved, so whatever reacts
                        // to it already finds the new account in ProfilePrefs.
                        EventBus.getDefault().post(new ErrorCode(0));
                        ToastUtils.showToast(XYLoginActivity.this, R.string.account_login_success);
                        setResult(RESULT_OK);
                        finish();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached when the response is null, or when it lacks result, icon or name.
                ToastUtils.showToast(XYLoginActivity.this, R.string.account_login_fail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CommunityHttpClient.logFailure("loginXiaoYiServer", statusCode, headers, responseString, throwable);
                ToastUtils.showToast(XYLoginActivity.this, R.string.account_login_fail);
            }
        });
    }

}
