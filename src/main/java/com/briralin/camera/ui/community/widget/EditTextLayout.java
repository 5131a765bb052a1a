/*
 * Builds an input field in code: a vertical column holding a horizontal row and, when enabled, a
 * 0.5 dp divider beneath it. The row holds an optional left icon, a weighted container where a
 * single-line EditText and an initially hidden error text overlap, and an optional right icon.
 * Styled attributes pick the hint, colors, icons and an input mode. Mode 0 turns the right icon
 * into a clear button that is visible only while text exists. Mode 1 makes the field a password
 * whose right icon toggles visibility and notifies a PasswordEyeClickListener.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.DisplayUtils;

import java.lang.reflect.Field;

/**
 * EditTextLayout 自定义输入框
 */

public class EditTextLayout extends LinearLayout {
    private ImageView leftIcon;
    private ImageView rightIcon;
    private EditText editText;
    /**
     * Starts GONE with the errorTitle text. Unless an error icon attribute is given, it shows the
     * ic_error drawable on its left.
     */
    private TextView errorView;//错误提示View
    private View lineView; // edittext下的分割线
    Handler handler = new Handler();

    private Context context;
    /**
     * Optional; when null, the eye-icon click simply skips the callback.
     */
    private PasswordEyeClickListener passwordEyeListener;

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    /**
     * Null when no right icon attribute is set and the input mode is not 0.
     */
    public ImageView getRightIcon() {
        return rightIcon;
    }

    public EditText getEdittext() {
        return editText;
    }

    public EditTextLayout(Context context) {
        this(context, null);
    }

    public EditTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(VERTICAL);
        setMinimumHeight(DisplayUtils.dpToPx(50.0F));


        // Indices follow the EditTextLayout styleable order. Missing colors fall back to app color
        // resources, the input mode falls back to 0, and the divider defaults to shown.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextLayout);
        String hintMsg = typedArray.getString(1);// 提示文字
        String errorTitle = typedArray.getString(5); // 错误提示标题
        Drawable leftIconResId = typedArray.getDrawable(0);
        Drawable rightIconResId = typedArray.getDrawable(7);
        Drawable errorIconResId = typedArray.getDrawable(4);
        int hintMsgColor = typedArray.getColor(2, getResources().getColor(R.color.custom_edit_text_color));
        int lineColor = typedArray.getColor(8, getResources().getColor(R.color.detail_divide_line));
        int textColor = typedArray.getColor(3, getResources().getColor(R.color.black_text_color));
        int errorTextColor = typedArray.getColor(6, getResources().getColor(R.color.red_dot)); // 错误提示文字颜色
        int inputMode = typedArray.getInt(10, 0); //0: default 普通输入框 1: 密码输入框
        boolean lineShow = typedArray.getBoolean(9, true);
        typedArray.recycle();




        LinearLayout ltF = new LinearLayout(context);
        ltF.setGravity(Gravity.CENTER_VERTICAL);
        ltF.setOrientation(HORIZONTAL);

        int padding = DisplayUtils.dpToPx(10.0F);
        if (leftIconResId != null) { //设置图标
            leftIcon = new ImageView(context);
            leftIcon.setImageDrawable(leftIconResId);
            leftIcon.setPadding(0, padding, padding, 0);
            ltF.addView(leftIcon);
        }

        editText = new EditText(context);
        editText.setHintTextColor(hintMsgColor);
        editText.setSingleLine();
        if (!TextUtils.isEmpty(hintMsg)) {
            editText.setHint(hintMsg);
        }
        editText.setTextColor(textColor);

        editText.setPadding(0, 0, 0, 0);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        //设置EditText背景色透明
        editText.setBackgroundColor(getResources().getColor(R.color.transparent));
        //修改EditText光标颜色
        if(Build.VERSION.SDK_INT < 21){
            // Below API 21, the cursor drawable can only be swapped through the private TextView
            // field mCursorDrawableRes. Any reflection failure is printed and the default cursor
            // remains.
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(editText, R.drawable.text_cursor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RelativeLayout ltA = new RelativeLayout(context);

        // This single params object is used for both the EditText and the error view. With no
        // relative rules, both sit at the container's top-left and overlap.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);

        errorView = new TextView(context);
        errorView.setVisibility(GONE);
        errorView.setText(errorTitle);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        errorView.setTextColor(errorTextColor);
        if (errorIconResId == null) {
            errorIconResId = getResources().getDrawable(R.drawable.ic_error);
        }
        errorView.setCompoundDrawablePadding(padding);
        errorView.setCompoundDrawablesWithIntrinsicBounds(errorIconResId, null, null, null);

        ltA.addView(editText, params);
        ltA.addView(errorView, params);

        // A right icon drawable always wins. Without one, only mode 0 gets the default clear icon,
        // so a password field needs the attribute to get a toggle.
        if (rightIconResId != null) {
            rightIcon = new ImageView(context);
            rightIcon.setImageDrawable(rightIconResId);
            rightIcon.setPadding(padding, padding, padding, 0);
        } else if(inputMode == 0) {
            rightIcon = new ImageView(context);
            rightIcon.setImageResource(R.drawable.ic_clear);
            rightIcon.setPadding(padding, padding, padding, 0);
        }

        //adding view
        //通过addviewA设置weight，将editText放大，才能使Text居中
        LayoutParams ltAparams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // Zero width plus weight 1 gives the text container all the width left over after the
        // icons.
        ltAparams.weight = 1;
        ltF.addView(ltA, ltAparams);
        if (rightIcon != null) {
            ltF.addView(rightIcon);
        }
        LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        addView(ltF, layoutParam);
        layoutParam.weight = 1;
        // The divider is added after the row, so it sits beneath it at a height of 0.5 dp
        // converted to pixels.
        if (lineShow) {
            lineView = new View(context);
            lineView.setBackgroundColor(lineColor);
            addView(lineView, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(0.5f)));
        }

        //默认清空Text功能
        if (inputMode == 0) {
            // INVISIBLE rather than GONE keeps the icon's space, so the text width does not jump
            // when the first character is typed.
            if (TextUtils.isEmpty(editText.getText().toString())) {
                rightIcon.setVisibility(INVISIBLE);
            } else {
                rightIcon.setVisibility(VISIBLE);
            }

            //设置清空Text功能
            rightIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires onTextChanged below, which hides the icon again.
                    editText.setText("");
                }
            });

            //当添加文字输入监听
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Re-checked on every edit so the clear icon tracks emptiness; for example, it
                    // is hidden after the last character is deleted.
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        rightIcon.setVisibility(INVISIBLE);
                    } else {
                        rightIcon.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }


        //对密码输入框进行处理
        if (inputMode == 1) {
            // Password input types make TextView switch to a monospace face, so SANS_SERIF is set
            // again after each input type change.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTypeface(Typeface.SANS_SERIF);

            //切换密码显示

            if (rightIcon != null) {
                rightIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before the toggle, so it observes the state that is
                        // about to be switched.
                        if(passwordEyeListener != null){
                            passwordEyeListener.onPasswordEyeClick();
                        }

                        // The icon's selected flag records whether the password is shown: selected
                        // means plain text, and unselected means masked.
                        if (rightIcon.isSelected()) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            editText.setTypeface(Typeface.SANS_SERIF);
                            rightIcon.setSelected(false);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            editText.setTypeface(Typeface.SANS_SERIF);
                            rightIcon.setSelected(true);
                        }
                        // Changing the input type can move the cursor, so it is placed back at the
                        // end of the text.
                        editText.setSelection(editText.getText().length());
                    }
                });
            }
        }

    }


    /**
     * return line view
     * @return return line view
     */
    public View getLineView() {
        // Null when the divider attribute was false.
        return lineView;
    }

    /**
     * Called on each click of the password toggle icon, before the field switches between masked
     * and shown.
     */
    public interface PasswordEyeClickListener{
        void onPasswordEyeClick();
    }

    /**
     * 设置密码显示监听
     * @param listener
     */
    public void setOnPasswordEyeClickListener(EditTextLayout.PasswordEyeClickListener listener){
        // Only one listener is kept; a later call replaces it, and null disables the callback.
        this.passwordEyeListener = listener;
    }
}
