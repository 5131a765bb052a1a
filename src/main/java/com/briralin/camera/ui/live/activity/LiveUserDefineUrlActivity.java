/*
 * Edits a user-defined push URL, reusing the description layout with a URL hint and title. Any
 * value saved under "liva_last_user_push_url" prefills the field with the cursor at the end. The
 * title bar's right button validates the trimmed text, stores it and finishes with RESULT_OK. Back
 * leaves without setting a result, so the caller sees the default RESULT_CANCELED.
 */
package com.briralin.camera.ui.live.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ChineseTextChecker;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class LiveUserDefineUrlActivity extends Activity {

    private EditText urlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_description);
        initViews();
    }

    private void initViews() {
        urlInput = (EditText) findViewById(R.id.etDescription);
        urlInput.setHint(R.string.live_input_url_hint);
        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setMiddleTitle(R.string.live_create_url);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onRightClick() {
                confirmUrl();
            }

            @Override
            public void onMiddleClick() {
            }

            @Override
            public void onLeftClick() {
                onBackPressed();
            }
        });

        String customDescription = ProfilePrefs.getInstance().getString("liva_last_user_push_url");
        if (!TextUtils.isEmpty(customDescription)) {
            urlInput.setText(customDescription);
            urlInput.setSelection(urlInput.getText().length());
        }

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter key events are consumed, so pressing Enter does nothing. Editor
                // actions that arrive with a null event return false and get default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }

                return false;
            }
        });
    }

    public void confirmUrl() {
        // The text is trimmed before it is both validated and stored.
        String newUrl = urlInput.getText().toString().trim();
        if (validateUrl(newUrl)) {
            ProfilePrefs.getInstance().putString("liva_last_user_push_url", newUrl);
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean validateUrl(String newUrl) {
        // The URL must start with the live_default_user_define_description string and have at
        // least three more characters; e.g. a 7-character prefix needs a length of at least 10.
        // The format check runs first, so only one toast appears.
        if (newUrl == null || newUrl.isEmpty() || !newUrl.startsWith(getString(R.string.live_default_user_define_description)) || newUrl.length() < getString(R.string.live_default_user_define_description).length() + 3) {
            ToastUtils.showToast(this, getString(R.string.live_create_url_invalid));
            return false;
        } else if (ChineseTextChecker.containsChinese(newUrl)) {
            ToastUtils.showToast(this, getString(R.string.live_create_url_contain_chinese_error));
            return false;
        }

        return true;
    }
}
