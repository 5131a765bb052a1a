/*
 * Second step of a password reset. The user enters the SMS code sent to the phone passed in the
 * "photo" extra and types the new password twice, and RegisterManager.resetPassword is then
 * called. One shared TextWatcher enables submit only while all three fields are non-empty and
 * hides each field's note when that field is cleared. validateInput gates the request and shows
 * one note per attempt. On success the screen opens ResetPasswordSuccessActivity and finishes, so
 * Back does not return to it.
 */
package com.briralin.camera.ui.community.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.libxiaoyiregister.RegisterManager;
import com.briralin.camera.libxiaoyiregister.RegisterValidator;
import com.briralin.camera.ui.community.widget.EditTextLayout;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class ResetPasswordNextActivity extends BaseActivity implements View.OnClickListener, EditTextLayout.PasswordEyeClickListener {
    private TextView submitButton;
    private TextView remindView;
    private TextView codeNoteView;
    private TextView passwordNoteView;
    private TextView confirmNoteView;
    private CustomTitleBar titleBar;

    private EditTextLayout phoneCodeInput;
    private EditTextLayout newPasswordInput;
    private EditTextLayout confirmPasswordInput;
    /**
     * Read from the "photo" extra; it fills the reminder text and is sent as the account in
     * resetPassword. It is null if the extra is missing.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_next);

        phoneCodeInput = (EditTextLayout) findViewById(R.id.etPhoneCode);
        newPasswordInput = (EditTextLayout) findViewById(R.id.etNewPassword);
        confirmPasswordInput = (EditTextLayout) findViewById(R.id.etConfirmNewPassword);
        submitButton = (TextView) findViewById(R.id.tvHandIn);
        remindView = (TextView) findViewById(R.id.tvRemind);
        codeNoteView = (TextView) findViewById(R.id.tvNoteCode);
        passwordNoteView = (TextView) findViewById(R.id.tvNotePassword);
        confirmNoteView = (TextView) findViewById(R.id.tvNoteConfirmPassword);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);

        // Input caps of 32 characters for the code and 16 for each password; any other password
        // rules come from RegisterValidator at submit time.
        phoneCodeInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        newPasswordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        confirmPasswordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        newPasswordInput.setOnPasswordEyeClickListener(this);
        confirmPasswordInput.setOnPasswordEyeClickListener(this);
        submitButton.setOnClickListener(this);

        // All three fields share one watcher, so an edit in any field re-evaluates the submit
        // button against all of them.
        phoneCodeInput.getEdittext().addTextChangedListener(textWatcher);
        newPasswordInput.getEdittext().addTextChangedListener(textWatcher);
        confirmPasswordInput.getEdittext().addTextChangedListener(textWatcher);

        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });

        // The key "photo" matches the one ResetPasswordSmsActivity uses when it passes the phone
        // number.
        phone = getIntent().getStringExtra("photo");
        remindView.setText(String.format(getString(R.string.yi_user_forget_password_sms), phone));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvHandIn:
                resetPassword();
                break;
        }
    }

    /**
     * Checks the raw, untrimmed text, so a field holding only spaces still enables submit;
     * validateInput trims the code and catches that case.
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
            if (!TextUtils.isEmpty(phoneCodeInput.getEdittext().getText().toString()) &&
                    !TextUtils.isEmpty(newPasswordInput.getEdittext().getText().toString()) &&
                    !TextUtils.isEmpty(confirmPasswordInput.getEdittext().getText().toString())) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }

            // These checks only hide notes; notes become visible only through validateInput or a
            // failed reset callback.
            if (TextUtils.isEmpty(phoneCodeInput.getEdittext().getText().toString())) {
                codeNoteView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(newPasswordInput.getEdittext().getText().toString())) {
                passwordNoteView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(confirmPasswordInput.getEdittext().getText().toString())) {
                confirmNoteView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Checks stop at the first failure: empty trimmed code, then a mismatch between the two
     * passwords, then RegisterValidator.isPasswordValid. For example, code "1234" with passwords
     * "abc" and "abd" shows only the mismatch note, and the format is never checked.
     */
    private boolean validateInput() {
        String smsCode = phoneCodeInput.getEdittext().getText().toString().trim();

        if (TextUtils.isEmpty(smsCode)) {
            codeNoteView.setVisibility(View.VISIBLE);
            codeNoteView.setText(R.string.yi_user_error_code_input);
        } else {
            // Passwords are not trimmed, so leading or trailing spaces count toward both the match
            // and the format check.
            String pass = newPasswordInput.getEdittext().getText().toString();
            String confirmPass = confirmPasswordInput.getEdittext().getText().toString();
            if (!pass.equals(confirmPass)) {
                confirmNoteView.setVisibility(View.VISIBLE);
                confirmNoteView.setText(R.string.yi_user_error_password_not_match);
            } else if (!RegisterValidator.isPasswordValid(pass)) {
                passwordNoteView.setVisibility(View.VISIBLE);
                passwordNoteView.setText(R.string.yi_user_error_password_format);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPasswordEyeClick() {

    }

    /**
     * The fields are read again after validation. The code is sent trimmed and the password
     * untrimmed, the same forms validateInput checked.
     */
    private void resetPassword() {
        if (validateInput()) {
            String smsCode = phoneCodeInput.getEdittext().getText().toString().trim();
            String password = newPasswordInput.getEdittext().getText().toString();

            RegisterManager.resetPassword(true, phone, password, smsCode,
                    new RegisterManager.Callback() {
                        @Override
                        public void onResult(boolean isSuccessful, int code, Object data) {
                            if (isSuccessful) {
                                Intent intent = new Intent(ResetPasswordNextActivity.this, ResetPasswordSuccessActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // Every failure, whatever its code, shows the generic
                                // unknown-error text under the confirm field.
                                confirmNoteView.setVisibility(View.VISIBLE);
                                confirmNoteView.setText(R.string.yi_user_error_unknown);
                            }
                        }
                    });
        }
    }
}
