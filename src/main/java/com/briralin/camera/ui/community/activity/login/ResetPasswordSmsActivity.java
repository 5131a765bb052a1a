/*
 * First step of a password reset. The user enters a phone number and the answer to an image
 * captcha, and RegisterManager.requestResetPassword asks for an SMS code. loadCaptcha fetches the
 * image and its token when the screen opens and on each tap of the image, and that token is sent
 * with the typed answer. validateInput checks both fields locally first. On success the phone is
 * passed to ResetPasswordNextActivity in the "photo" extra and this screen finishes.
 */
package com.briralin.camera.ui.community.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.libxiaoyiregister.CaptchaData;
import com.briralin.camera.libxiaoyiregister.RegisterManager;
import com.briralin.camera.libxiaoyiregister.RegisterValidator;
import com.briralin.camera.ui.community.widget.EditTextLayout;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class ResetPasswordSmsActivity extends BaseActivity implements View.OnClickListener {

    private CustomTitleBar titleBar;
    private TextView nextButton;
    private TextView phoneNoteView;
    private TextView codeNoteView;
    private EditTextLayout phoneInput;
    private EditTextLayout codeInput;

    private ImageView codeImageView;

    private ProgressBar progressBar;
    /**
     * Unique code of the last captcha that loaded; it is replaced on each successful reload, kept
     * after a failed one, and null until the first success.
     */
    private String captchaToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_sms);

        codeImageView = (ImageView) findViewById(R.id.ivCode);
        codeInput = (EditTextLayout) findViewById(R.id.etCode);
        phoneInput = (EditTextLayout) findViewById(R.id.etPhone);
        nextButton = (TextView) findViewById(R.id.tvNext);
        phoneNoteView = (TextView) findViewById(R.id.tvNotePhone);
        codeNoteView = (TextView) findViewById(R.id.tvNoteCode);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);

        phoneInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        // Input type 3 is InputType.TYPE_CLASS_PHONE, which brings up a phone keypad.
        phoneInput.getEdittext().setInputType(3);

        codeInput.getEdittext().addTextChangedListener(textWatcher);
        phoneInput.getEdittext().addTextChangedListener(textWatcher);

        codeImageView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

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

        // Loaded at once so that the captcha image is ready when the screen appears.
        loadCaptcha();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvNext:
                requestReset();
                break;
            case R.id.ivCode:
                loadCaptcha();
                break;
        }
    }

    /**
     * The progress bar shows until the callback runs. A failure shows the error drawable and
     * leaves the previous token in place. In both cases the typed answer is cleared, because it
     * belonged to the old image; clearing it also makes the watcher disable Next.
     */
    private void loadCaptcha() {
        progressBar.setVisibility(View.VISIBLE);
        RegisterManager.getValidationCode(ResetPasswordSmsActivity.this, new RegisterManager.Callback<CaptchaData>() {
            @Override
            public void onResult(boolean isSuccessful, int code, CaptchaData data) {
                progressBar.setVisibility(View.INVISIBLE);
                if (isSuccessful) {
                    captchaToken = data.getUniqueCode();
                    codeImageView.setImageDrawable(data.getImage());
                } else {
                    codeImageView.setImageResource(R.drawable.ic_code_error);
                }

                codeInput.getEdittext().setText("");
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Next stays disabled unless both fields hold text; untrimmed spaces count as text
            // here, and validateInput trims them.
            if (!TextUtils.isEmpty(phoneInput.getEdittext().getText().toString()) &&
                    !TextUtils.isEmpty(codeInput.getEdittext().getText().toString())) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }

            // Notes are only hidden here; they are shown by validateInput or the reset callback.
            if (TextUtils.isEmpty(phoneInput.getEdittext().getText().toString())) {
                phoneNoteView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(codeInput.getEdittext().getText().toString())) {
                codeNoteView.setVisibility(View.GONE);
            }
        }
    };

    private void requestReset() {
        if (validateInput()) {
            // The phone number is final so the callback can pass it to the next screen.
            final String phone = phoneInput.getEdittext().getText().toString().trim();
            String code = codeInput.getEdittext().getText().toString().trim();
            RegisterManager.requestResetPassword(true,
                    phone, code, captchaToken,
                    new RegisterManager.Callback() {
                        @Override
                        public void onResult(boolean isSuccessful, int code, Object data) {
                            if (isSuccessful) {
                                Intent intent = new Intent(ResetPasswordSmsActivity.this, ResetPasswordNextActivity.class);
                                // Stored under the key "photo", which ResetPasswordNextActivity
                                // reads.
                                intent.putExtra("photo", phone);
                                startActivity(intent);
                                finish();
                            } else {
                                // Only -40120 gets the specific mobile-code message; every other
                                // failure code shows the generic unknown error under the captcha
                                // field.
                                if (code == -40120) {
                                    codeNoteView.setVisibility(View.VISIBLE);
                                    codeNoteView.setText(R.string.yi_user_error_mobile_code);
                                } else {
                                    codeNoteView.setVisibility(View.VISIBLE);
                                    codeNoteView.setText(R.string.yi_user_error_unknown);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Returns null when the number passes, or else the localized error text that validateInput
     * shows under the phone field.
     */
    private String validatePhone(String phone) {
        String error = null;
        // the account is sent as a mobile number (requestResetPassword(true, ...))
        if (!RegisterValidator.isPhoneNumber(phone)) {
            error = getString(R.string.yi_user_error_mobile_format);
        }
        return error;
    }

    /**
     * Stops at the first failure. The trimmed account must pass RegisterValidator.isPhoneNumber,
     * and the trimmed captcha must be exactly 4 characters.
     */
    private boolean validateInput() {
        String username = phoneInput.getEdittext().getText().toString().trim();
        String error = validatePhone(username);
        if (error != null) {
            phoneNoteView.setVisibility(View.VISIBLE);
            phoneNoteView.setText(error);
            return false;
        }

        // Only the length is checked locally, so "abcd" passes while "12 34" (5 characters after
        // trimming) is rejected; whether the answer is correct is decided by the server.
        if (codeInput.getEdittext().getText().toString().trim().length() != 4) {
            codeNoteView.setVisibility(View.VISIBLE);
            codeNoteView.setText(R.string.yi_user_error_code);
            return false;
        }
        return true;
    }
}
