/*
 * Lets the user edit a live stream description and returns it to the caller as the
 * "live_description" result extra. The incoming extra fills the field unless it equals the default
 * description, in which case it becomes the hint instead. Input is capped at 160 characters, and
 * the title bar's right button saves.
 */
package com.briralin.camera.ui.live.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

public class LiveDescriptionActivity extends BaseActivity {


    private EditText descriptionInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_description);

        initViews();
    }

    private void initViews() {
        descriptionInput = (EditText) findViewById(R.id.etDescription);
        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setMiddleTitle(R.string.live_create_description);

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
                saveDescription();
            }
        });

        String description = getIntent().getStringExtra("live_description");

        // The incoming default description is shown only as a hint, so saving an untouched field
        // still returns the default through the empty-text rule.
        if (!description.equals(getString(R.string.live_default_description))) {
            descriptionInput.setText(description);
            descriptionInput.setSelection(descriptionInput.getText()
                    .length());
        } else {
            descriptionInput.setHint(description);
        }

        InputFilter[] filter = new InputFilter[]{
                new InputFilter.LengthFilter(160)
        };
        descriptionInput.setFilters(filter);

    }

    public void saveDescription() {
        String desc = descriptionInput.getText().toString().trim();

        // Empty or whitespace-only input returns the default description, so the caller always
        // receives a non-empty string.
        if (TextUtils.isEmpty(desc)) {
            desc = getString(R.string.live_default_description);
        }

        Intent descIntent = new Intent();
        descIntent.putExtra("live_description", desc);
        // Only saving sets RESULT_OK. Leaving through Back finishes without a result, which
        // Android reports as RESULT_CANCELED.
        setResult(Activity.RESULT_OK, descIntent);

        finish();
    }

}
