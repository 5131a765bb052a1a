/*
 * Centered input dialog: onCreateView reads text, style, password and length settings from the
 * arguments, then wires the EditText to a clear button, a show-password check box and the confirm
 * button. The right button, via onRightClick, trims the input, rejects empty text with a toast,
 * and asks the InputValidator if one is set. Only then does it report the text to the
 * ResultListener and dismiss. The left button reports a cancel and dismisses. In password mode the
 * confirm button stays disabled until the input reaches the minimum length.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ToastUtils;

/**
 * 带输入框的居中Dialog，支持普通文字和密码输入，带清除按钮。
 */
public class CustomCenterEditDialogFragment extends DimPanelFragment {

    /**
     * Receives the trimmed text on confirm, or a cancel from the left button; both calls run
     * before the dialog is dismissed.
     */
    public interface ResultListener {
        void onConfirmed(DialogFragment dialog, String text);

        void onCancelled(DialogFragment dialog);
    }

    /**
     * Returning false keeps the dialog open with the text as typed, and this class shows nothing
     * further.
     */
    public interface InputValidator {
        boolean validate(String content);
    }

    private boolean passwordMode = false;
    /**
     * Both come from the arguments. A missing key gives 0, which means no minimum and no maximum.
     */
    private int minLength = 0;
    private int maxLength = 0;
    private EditText contentEdit;
    private ImageView clearButton;
    private CheckBox eyeCheck;
    private CustomCenterEditDialogFragment.ResultListener resultListener;
    private CustomCenterEditDialogFragment.InputValidator validator;
    /**
     * Toast text for empty input, taken from the "content_empty" argument or else from
     * R.string.content_empty_default.
     */
    private String emptyHint;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_custom_edit_center_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CenterDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView message = (TextView) view.findViewById(R.id.tvMessage);
        TextView errorMessageTextView = (TextView) view.findViewById(R.id.tvErrorMessage);
        TextView rightButton = (TextView) view.findViewById(R.id.right_button);
        TextView leftButton = (TextView) view.findViewById(R.id.left_button);
        TextView one = (TextView) view.findViewById(R.id.middle_button);
        LinearLayout llDialog = (LinearLayout) view.findViewById(R.id.llDialog);
        ImageView pwdImageView = (ImageView) view.findViewById(R.id.ivPassword);

        View dividerLine1 = (View) view.findViewById(R.id.dividerLine1);
        View dividerLine2 = (View) view.findViewById(R.id.dividerLine2);

        contentEdit = (EditText) view.findViewById(R.id.etContent);
        clearButton = (ImageView) view.findViewById(R.id.ivClear);
        eyeCheck = (CheckBox) view.findViewById(R.id.cbPasswordEye);

        String msg = getArguments().getString("message");
        String errorMsg = getArguments().getString("error_message");
        String rightButtonText = getArguments().getString("right_button");
        String leftButtonText = getArguments().getString("left_button");
        boolean oneButton = getArguments().getBoolean("one_button", false);
        String content = getArguments().getString("content");
        String textHint = getArguments().getString("text_hint");
        // passwordMode is kept in a field because the focus and text listeners below read it
        // later.
        passwordMode = getArguments().getBoolean("is_password");
        boolean blackStyle = getArguments().getBoolean("black_style", false);
        minLength = getArguments().getInt("min_password_len");
        maxLength = getArguments().getInt("max_password_len");
        emptyHint = getArguments().getString("content_empty", getString(R.string.content_empty_default));


        // 黑色风格的dialog.
        if (blackStyle) {
            llDialog.setBackground(getResources().getDrawable(R.drawable.black_rectangle_bg));
            message.setTextColor(getResources().getColor(R.color.white));
            rightButton.setTextColor(getResources().getColor(R.color.white_80_percent));
            leftButton.setTextColor(getResources().getColor(R.color.white_80_percent));
            one.setTextColor(getResources().getColor(R.color.white_80_percent));
            dividerLine1.setBackgroundColor(getResources().getColor(R.color.white_20_percent));
            dividerLine2.setBackgroundColor(getResources().getColor(R.color.white_20_percent));
            pwdImageView.setImageResource(R.drawable.dialog_pwd);
            clearButton.setImageResource(R.drawable.pwd_delete);
            eyeCheck.setButtonDrawable(R.drawable.password_eye);
            contentEdit.setTextColor(getResources().getColor(R.color.white));
            contentEdit.setHintTextColor(getResources().getColor(R.color.white_20_percent));
        }

        // 输入框的内容.
        if (!TextUtils.isEmpty(content)) {
            contentEdit.setText(content);
        }

        // 输入框的提示.
        if (!TextUtils.isEmpty(textHint)) {
            contentEdit.setHint(textHint);
        }

        if (passwordMode) {
            pwdImageView.setVisibility(View.VISIBLE);
            eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Checked shows the text in clear and unchecked masks it. The selection is
                        // then set to the end of the text, e.g. after index 6 for six characters.
                        contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        contentEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    }
                    // contentEdit.setInputType()会改变字体样式，所以需要重新恢复成默认样式
                    contentEdit.setTypeface(Typeface.DEFAULT);
                    contentEdit.setSelection(contentEdit.getText().toString().length());
                }
            });

            // 有错误信息时以明文显示，让用户看到输入的内容，否则就隐藏输入内容。
            if (!TextUtils.isEmpty(errorMsg)) {
                // 设置eyeCheck的visible可见，同时eyeCheck的初始状态是被选中的。
                eyeCheck.setChecked(true);
                eyeCheck.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
            } else {
                contentEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // contentEdit.setInputType()会改变字体样式，所以需要重新恢复成默认样式。
                contentEdit.setTypeface(Typeface.DEFAULT);
            }
            // 输入长度达到最小长度之前，确认按钮不可用
            rightButton.setEnabled(false);
        }

        // Applied after the preset content, so a longer preset is not cut. With maxLength 0 (key
        // missing), no length limit is applied.
        if (maxLength > 0) {
            InputFilter[] filters = { new InputFilter.LengthFilter(maxLength)};
            contentEdit.setFilters(filters);
        }

        // Runs once: on the first focus gain it does its work and removes itself. In password mode
        // without an error message, that first focus empties the field, so a preset password must
        // be typed again. With an error message, the text is kept and shown in clear.
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (passwordMode) {
                        if (TextUtils.isEmpty(errorMsg)) {
                            contentEdit.setText("");
                        }
                        eyeCheck.setVisibility(View.VISIBLE);
                    } else if (contentEdit.getText().toString().length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    }

                    contentEdit.setOnFocusChangeListener(null);
                }
            }
        });

        // Added after the preset text is set, so that preset does not count as a change. After
        // that, every edit hides the error message.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                errorMessageTextView.setVisibility(View.GONE);
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                if (passwordMode) {
                    // Example with minLength 8: seven characters leave the confirm button
                    // disabled, the eighth enables it, and deleting one disables it again.
                    if (s.length() >= minLength) {
                        rightButton.setEnabled(true);
                    } else {
                        rightButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, which hides this button again. In
                // password mode with a positive minLength, it also disables confirm.
                contentEdit.setText("");
            }
        });

        if (!TextUtils.isEmpty(msg)) {
            message.setText(msg);

        } else {
            message.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            errorMessageTextView.setText(errorMsg);
            errorMessageTextView.setVisibility(View.VISIBLE);
        } else {
            errorMessageTextView.setVisibility(View.GONE);
        }

        // Only the middle button is made visible here. It takes the "right_button" text, and its
        // clicks go to DimPanelFragment.onMiddleClick, not onRightClick, so the input checks in
        // onRightClick do not run for it.
        if (oneButton) {
            one.setVisibility(View.VISIBLE);
            one.setText(rightButtonText);
            one.setOnClickListener(this);
        } else {
            if (!TextUtils.isEmpty(rightButtonText)) {
                rightButton.setText(rightButtonText);
            }
            if (!TextUtils.isEmpty(leftButtonText)) {
                leftButton.setText(leftButtonText);
            }
        }

        if(message.getLinksClickable()){
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }


        return view;
    }

    public void setResultListener(CustomCenterEditDialogFragment.ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Overloads DimPanelFragment.setActionListener by parameter type. Passing an InputValidator
     * sets the check used by onRightClick, while the ActionListener overload still sets the base
     * listener.
     */
    public void setActionListener(CustomCenterEditDialogFragment.InputValidator validator) {
        this.validator = validator;
    }

    @Override
    protected void onRightClick() {
        // Example: "  abc " is trimmed to "abc" before the checks, and "abc" is the text reported.
        // Input of only spaces counts as empty and shows emptyHint.
        String text = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast(getActivity(), emptyHint);
        } else if (validator != null && !validator.validate(text)) {
            // A failed validation returns with the dialog still shown and no listener called.
            return;
        } else {
            if (resultListener != null) {
                resultListener.onConfirmed(this, text);
            }
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onLeftClick() {
        // The left button does not consult the validator or the input. It reports a cancel when a
        // listener is set and then dismisses.
        if (resultListener != null) {
            resultListener.onCancelled(this);
        }
        dismissAllowingStateLoss();
    }

    /**
     * Empty, so a cancel by touching outside runs neither the base callbacks nor the base dismiss
     * call; the Dialog still closes itself on cancel.
     */
    @Override
    protected void onCancelled() {
    }
}
