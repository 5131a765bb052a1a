/*
 * Final screen of the reset flow. The sign-in text and the title bar's left button both just
 * finish this activity. Because both earlier reset screens finish themselves on success, this
 * returns to whatever screen opened the reset flow.
 */
package com.briralin.camera.ui.community.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class ResetPasswordSuccessActivity extends BaseActivity {
    private TextView signInView;
    private CustomTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_success);

        signInView = (TextView) findViewById(R.id.tvSignIn);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);

        signInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the left title action does anything; the middle and right ones are left empty.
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
    }

}
