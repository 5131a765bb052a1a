/*
 * Drives a mobile-number sign-up screen with three length-limited fields: phone (11), SMS code (6)
 * and password (16). One TextWatcher feeds all three: it enables sign-up only when every field is
 * filled and the agreement toggle is selected, and enables send-code only for an 11-character
 * phone while no countdown runs. Tapping send-code with a valid number opens a verification
 * dialog, and its success posts a message to mHandler, which runs a 60-second Timer countdown.
 * Sign-up validates the fields and registers through RegisterManager; on success a delayed message
 * logs in with the same phone and password. The login then fetches the profile, stores it in
 * ProfilePrefs and opens the success screen.
 */
package com.briralin.camera.ui.community.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.ErrorCode;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.libxiaoyiregister.RegisterManager;
import com.briralin.camera.libxiaoyiregister.RegisterValidator;
import com.briralin.camera.ui.community.fragment.VerificationDialogFragment;
import com.briralin.camera.ui.community.widget.EditTextLayout;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册界面
 */
public class UserRegisterYiActivity extends BaseActivity implements EditTextLayout.PasswordEyeClickListener {

    private static final String TAG = "UserRegisterYiActivity";
    /**
     * Message codes handled by mHandler: the first starts the send-code countdown and the second
     * runs autoLoginAfterRegister.
     */
    private static final int MSG_CODE_START_COUNT_DOWN = 2000;// 开始倒计时
    private static final int MSG_CODE_SUCCESS_AUTO_LOGIN = 2001;// 注册成功，自动登录

    /**
     * Main-thread handler for both message codes, created at the end of onCreate so it exists
     * before any click or callback can post to it.
     */
    private Handler mHandler;
    private CustomTitleBar titleBar;
    private EditTextLayout phoneLayout;
    private EditTextLayout smsCodeLayout;
    private EditTextLayout passwordLayout;
    /**
     * Seconds left in the send-code countdown. 60 means no countdown is running: afterTextChanged
     * checks for it before re-enabling send-code, and the timer task restores it when it reaches
     * zero.
     */
    private int count = 60;

    private TextView sendCodeView;
    private TextView signUpView;
    private TextView phoneNoteView;
    private TextView codeNoteView;
    private TextView passwordNoteView;
    private TextView agreementView;

    /**
     * Countdown timer and its task, recreated on each countdown start; timer is set to null when a
     * countdown finishes and cancelled in onDestroy.
     */
    private Timer timer;
    private TimerTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register_yi);
        phoneLayout = (EditTextLayout) findViewById(R.id.etPhoneNum);
        // Phone field takes phone-style input of at most 11 characters, the exact length
        // afterTextChanged requires before send-code becomes clickable.
        phoneLayout.getEdittext().setInputType(InputType.TYPE_CLASS_PHONE);
        phoneLayout.getEdittext().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(11)
        });
        passwordLayout = (EditTextLayout) findViewById(R.id.etPassword);
        passwordLayout.getEdittext().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(16)
        });
        passwordLayout.setOnPasswordEyeClickListener(this);
        smsCodeLayout = (EditTextLayout) findViewById(R.id.etSmsCode);
        smsCodeLayout.getEdittext().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(6)
        });
        signUpView = (TextView) findViewById(R.id.tvUserSignUp);
        // Starts disabled; only inputWatcher and the agreement toggle can enable it.
        signUpView.setEnabled(false);
        signUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });
        agreementView = (TextView) findViewById(R.id.tvAgreement);
        // LinkMovementMethod makes link spans in the agreement text tappable, alongside the click
        // listener that toggles its selected state.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected is the state before the toggle, so !selected is the new state. With all
                // three fields filled, checking the agreement enables sign-up and unchecking
                // disables it. With any field empty the button is left unchanged, which is already
                // disabled there.
                boolean selected = agreementView.isSelected();
                agreementView.setSelected(!selected);
                if(!isAnyFieldEmpty()){
                    signUpView.setEnabled(!selected);
                }
            }
        });

        phoneNoteView = (TextView) findViewById(R.id.tvNotePhone);
        codeNoteView = (TextView) findViewById(R.id.tvNoteCode);
        passwordNoteView = (TextView) findViewById(R.id.tvNotePassword);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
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

            }
        });
        // One shared watcher on all three fields, so every edit re-evaluates both buttons and the
        // error notes.
        phoneLayout.getEdittext().addTextChangedListener(inputWatcher);
        passwordLayout.getEdittext().addTextChangedListener(inputWatcher);
        smsCodeLayout.getEdittext().addTextChangedListener(inputWatcher);

        sendCodeView = (TextView) findViewById(R.id.tvSendVerifyCode);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw, untrimmed text is validated and also passed as the dialog fragment's
                // tag in show.
                final String phoneNumber = phoneLayout.getEdittext().getText().toString();
                boolean isPhoneValid = RegisterValidator.isPhoneNumber(phoneNumber);
                AppLogger.logDebugWithTag(TAG, "tvVerifyCode onClick", new Object[0]);
                if (isPhoneValid) {
                    VerificationDialogFragment.newInstance()
                            .setListener(new VerificationDialogFragment.VerificationListener() {
                                @Override
                                public void onClose(VerificationDialogFragment dialog) {
                                    AppLogger.logDebugWithTag(TAG, "onDialogCloseBtnClick", new Object[0]);

                                }

                                @Override
                                public void onRefreshCode(VerificationDialogFragment dialog) {
                                    AppLogger.logDebugWithTag(TAG, "onDialogVerifyCodeClick", new Object[0]);

                                }

                                @Override
                                public void onInputClick(VerificationDialogFragment dialog) {
                                    AppLogger.logDebugWithTag(TAG, "onDialogVerifyCodeInputClick", new Object[0]);

                                }

                                @Override
                                public void onVerified(VerificationDialogFragment dialog, String code) {
                                    AppLogger.logDebugWithTag(TAG, "onDialogOkBtnClick code=" + code, new Object[0]);
                                    // Posts the countdown message, which the handler turns into
                                    // the 60-second resend timer.
                                    mHandler.sendEmptyMessage(MSG_CODE_START_COUNT_DOWN);

                                }

                            }).show(getSupportFragmentManager(), phoneNumber);
                } else {
                    phoneNoteView.setVisibility(View.VISIBLE);
                    phoneNoteView.setText(R.string.yi_user_error_mobile_format);
                }
            }
        });
        // Send-code starts unclickable and greyed; afterTextChanged makes it clickable once the
        // phone field holds 11 characters.
        sendCodeView.setClickable(false);
        sendCodeView.setTextColor(getResources().getColor(R.color.register_text_color));
        // No Looper is passed, so the handler binds to the looper of the thread running onCreate
        // (the main thread), and its messages run on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CODE_START_COUNT_DOWN:
                        // Each countdown start makes a fresh Timer and TimerTask, because a
                        // cancelled java.util.Timer cannot schedule again.
                        timer = new Timer();
                        task = new TimerTask() {

                            @Override
                            public void run() {
                                // The Timer fires on its own background thread, so each tick moves
                                // to the UI thread before touching views or count.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Trace: count starts at 60. The first tick (at 0 ms)
                                        // shows 60s and leaves 59, and the 60th shows 1s and
                                        // leaves 0. The 61st, about 60 s in, cancels the timer,
                                        // restores count to 60 and makes send-code clickable
                                        // again.
                                        if (count < 1) {
                                            timer.cancel();
                                            timer.purge();
                                            timer = null;
                                            count = 60;
                                            sendCodeView.setText(getString(R.string.yi_user_send_code));
                                            sendCodeView.setClickable(true);
                                            sendCodeView.setTextColor(getResources().getColor(R.color.primary_text_marked_color));
                                        } else {
                                            sendCodeView.setText(count + "s" + getString(R.string.yi_user_after_resend));
                                            sendCodeView.setClickable(false);
                                            sendCodeView.setTextColor(getResources().getColor(R.color.register_text_color));
                                            count--;
                                        }
                                    }
                                });
                            }
                        };
                        // First tick runs immediately, then every 1000 ms.
                        timer.schedule(task, 0, 1000);
                        break;
                    case MSG_CODE_SUCCESS_AUTO_LOGIN:
                        // Posted by signUp's callback one second after a successful registration.
                        autoLoginAfterRegister();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running countdown so its task no longer updates views after destruction; timer
        // is null when no countdown started or the last one already finished.
        if (timer != null) {
            timer.cancel();
        }
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Sign-up is enabled only when all three fields are non-empty and the agreement is
            // selected.
            if (isAnyFieldEmpty() || !agreementView.isSelected()) {
                signUpView.setEnabled(false);
            } else {
                signUpView.setEnabled(true);
            }

            String phone = phoneLayout.getEdittext().getText().toString().trim();
            // count == 60 keeps send-code disabled during a countdown, even if the phone is edited
            // back to 11 characters meanwhile; the length check uses the trimmed text.
            if (phone.length() == 11 && count == 60) {
                sendCodeView.setClickable(true);
                sendCodeView.setTextColor(getResources().getColor(R.color.primary_text_marked_color));
            } else {
                sendCodeView.setClickable(false);
                sendCodeView.setTextColor(getResources().getColor(R.color.register_text_color));
            }
            // Each error note is hidden once its field is emptied and stays visible while the
            // field still has text.
            if (TextUtils.isEmpty(phoneLayout.getEdittext().getText().toString())) {
                phoneNoteView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(smsCodeLayout.getEdittext().getText().toString())) {
                codeNoteView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
                passwordNoteView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Checks raw text, so a field holding only spaces counts as filled here; validateInput trims
     * the phone and code before checking them.
     */
    private boolean isAnyFieldEmpty() {
        return TextUtils.isEmpty(phoneLayout.getEdittext().getText().toString())
                || TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())
                || TextUtils.isEmpty(smsCodeLayout.getEdittext().getText().toString());
    }

    /**
     * 检测输入框是否满足注册的要求
     */
    private boolean validateInput() {
        // Checks stop at the first failure, so one note is set per call: phone format first, then
        // a blank code, then password format.
        boolean inputOK = false;

        Boolean validPhone = RegisterValidator.isPhoneNumber(phoneLayout.getEdittext().getText().toString().trim());
        if (!validPhone) {// 手机号不合法
            phoneNoteView.setVisibility(View.VISIBLE);
            phoneNoteView.setText(R.string.yi_user_error_mobile_format);
        } else if (TextUtils.isEmpty(smsCodeLayout.getEdittext().getText().toString().trim())) {// 验证码为空
            codeNoteView.setVisibility(View.VISIBLE);
            codeNoteView.setText(R.string.yi_user_error_validation_code_empty);
        } else if (!RegisterValidator.isPasswordValid(passwordLayout.getEdittext().getText().toString())) {// 登录密码格式不合法
            passwordNoteView.setVisibility(View.VISIBLE);
            passwordNoteView.setText(R.string.yi_user_error_password_format);
        } else {
            inputOK = true;
        }
        return inputOK;
    }

    @Override
    public void onPasswordEyeClick() {

    }

    public void signUp() {
        // On failed validation the note set by validateInput stays visible and no request is sent.
        if (!validateInput()) {
            return;
        }

        // Phone and code are sent trimmed and the password as typed. The callback's error code
        // chooses which note shows the message, and any code other than the two listed falls back
        // to the password note.
        RegisterManager.registerByMobile(
                phoneLayout.getEdittext().getText().toString().trim(),
                smsCodeLayout.getEdittext().getText().toString().trim(),
                passwordLayout.getEdittext().getText().toString(),
                new RegisterManager.Callback() {
                    @Override
                    public void onResult(boolean isSuccessful, int errorCode, Object data) {
                        if (isSuccessful) {
                            // 注册成功，稍后自动登录
                            mHandler.sendEmptyMessageDelayed(MSG_CODE_SUCCESS_AUTO_LOGIN, 1000);
                        } else {
                            if (errorCode == -59998) {
                                // 手机号已注册
                                phoneNoteView.setVisibility(View.VISIBLE);
                                phoneNoteView.setText(R.string.yi_user_error_mobile_registered);
                            } else if (errorCode == -40122) {
                                // 手机验证码错误
                                codeNoteView.setVisibility(View.VISIBLE);
                                codeNoteView.setText(R.string.yi_user_error_mobile_code);
                            } else {
                                // 其他错误
                                passwordNoteView.setVisibility(View.VISIBLE);
                                passwordNoteView.setText(R.string.yi_user_error_unknown);
                            }
                        }
                    }
                });
    }

    private void autoLoginAfterRegister() {
        AppLogger.logDebugWithTag(TAG, "onUserLoginByMobileOrEmail", new Object[0]);
        // Validation runs again on the current field contents, so edits made during the one-second
        // delay are what the login uses.
        if (!validateInput()) {
            return;
        }

        RegisterManager.loginByMobileOrEmail(
                phoneLayout.getEdittext().getText().toString().trim(),
                passwordLayout.getEdittext().getText().toString(),
                new RegisterManager.Callback<HashMap<String, String>>() {
                    @Override
                    public void onResult(boolean isSuccessful, int errorCode, HashMap<String, String> responseJsonObject) {
                        if (isSuccessful) {
                            // A successful login supplies userId, token and tokenSecret in the
                            // map, which loginWithToken uses to fetch and store the profile.
                            loginWithToken(responseJsonObject.get("userId"), responseJsonObject.get("token")
                                    , responseJsonObject.get("tokenSecret"));
                        } else {
                            if (errorCode == -59999) {
                                // 账号或者密码错误
                                showToastResId(R.string.yi_user_error_password_or_account);
                            } else {
                                // 其他错误
                                showToastResId(R.string.yi_user_error_unknown);
                            }
                        }
                    }
                });
    }

    /**
     * 获取用户个人信息并保存登录信息
     */
    private void loginWithToken(final String userId, final String token,
                                final String tokenSecret) {
        // Fetches the user record for userId. Credentials are stored and the screen changes only
        // on a successful response with a non-null body.
        new CommunityHttpClient().getUser(userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                CommunityHttpClient.logSuccess("loginXiaoYiServer,get user info", statusCode, headers, response);
                if (response != null) {
                    JSONObject result = response.optJSONObject("result");
                    try {
                        // Ids, token and secret are saved before icon and name are read. If result
                        // lacks icon or name, getString throws JSONException after those are
                        // stored, and the event, toast and navigation are skipped. Missing isv or
                        // sign store an empty string via optString.
                        ProfilePrefs profilePrefs = ProfilePrefs.getInstance();
                        profilePrefs.setAccountServerId(userId);
                        profilePrefs.setAccountId(userId);
                        profilePrefs.setAccountToken(token);
                        profilePrefs.setSecret(tokenSecret);
                        profilePrefs.setAccountIcon(result.getString("icon"));
                        profilePrefs.setIsV(result.optString("isv"));
                        profilePrefs.setName(result.getString("name"));
                        profilePrefs.setSign(result.optString("sign"));

                        // Posts ErrorCode(0) on the default EventBus for any subscribers, then
                        // opens the success screen and finishes this one.
                        EventBus.getDefault().post(new ErrorCode(0));
                        ToastUtils.showToast(UserRegisterYiActivity.this, R.string.account_login_success);
                        Intent intent = new Intent(UserRegisterYiActivity.this, RegisterYiSuccessActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                          Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                CommunityHttpClient.logFailure("loginXiaoYiServer", statusCode, headers
                        , errorResponse, throwable);
                // A failed profile fetch shows the login-failed toast and leaves this screen open
                // with nothing stored.
                ToastUtils.showToast(UserRegisterYiActivity.this, R.string.account_login_fail);
            }
        });
    }
}
