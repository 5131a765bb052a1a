/*
 * Centered message dialog built on DimPanelFragment: onCreateView reads the title, message, button
 * texts and two style flags from the arguments and adjusts the inflated views once. With
 * one_button set, only the middle button shows, and its clicks reach
 * DimPanelFragment.onMiddleClick, which goes to the ActionListener. Otherwise the left and right
 * buttons follow DimPanelFragment's click rules.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralin.camera.R;

/**
 * 屏幕中央弹出的Dialog，中间放文字，底下放两个按钮或一个中间按钮。
 */
public class CustomCenterDialogFragment extends DimPanelFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_custom_center_dialog;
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
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView rightButton = (TextView) view.findViewById(R.id.right_button);
        TextView leftButton = (TextView) view.findViewById(R.id.left_button);
        TextView one = (TextView) view.findViewById(R.id.middle_button);
        LinearLayout llDialog = view.findViewById(R.id.llDialog);
        View dividerLine = (View) view.findViewById(R.id.dividerLine);

        // Arguments must be present. A missing string key reads as null and counts as empty below,
        // which leaves the layout's text.
        String msg = getArguments().getString("message");
        String title = getArguments().getString("title");
        String rightButtonText = getArguments().getString("right_button");
        String leftButtonText = getArguments().getString("left_button");
        boolean oneButton = getArguments().getBoolean("one_button", false);
        boolean blackStyle = getArguments().getBoolean("black_style", false);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
            // With a title present, the message shrinks to 13 sp. Without a title, the title keeps
            // its layout visibility and the message keeps its layout size.
            message.setTextSize(13);
        }
        if (!TextUtils.isEmpty(msg))
            message.setText(msg);

        // 黑色风格的dialog.
        if (blackStyle) {
            // The black style only recolors: the panel background, text colors and divider change,
            // while this block leaves layout and visibility untouched.
            llDialog.setBackground(getResources().getDrawable(R.drawable.black_rectangle_bg));
            message.setTextColor(getResources().getColor(R.color.white));
            tvTitle.setTextColor(getResources().getColor(R.color.white));
            rightButton.setTextColor(getResources().getColor(R.color.white_80_percent));
            leftButton.setTextColor(getResources().getColor(R.color.white_80_percent));
            one.setTextColor(getResources().getColor(R.color.white_80_percent));
            dividerLine.setBackgroundColor(getResources().getColor(R.color.white_20_percent));
        }

        if (oneButton) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            one.setVisibility(View.VISIBLE);
            // The middle button takes its label from the "right_button" argument; "left_button" is
            // not used in this mode.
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
            // When links in the message are clickable, LinkMovementMethod makes taps on link spans
            // in the message text act on them.
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return view;
    }
}
