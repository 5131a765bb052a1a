/*
 * Bottom sheet variant of DimPanelFragment: it inflates its own layout, pins the dialog window to
 * the bottom edge at full width, and fills the two buttons from the arguments. Left and right
 * clicks still go through DimPanelFragment, while the cancel view simply dismisses.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.briralin.camera.R;

/**
 * 底部向上弹出的Dialog
 */
public class CustomBottomDialogFragment extends DimPanelFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_custom_bottom_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //底部弹出，自定制样式
        setStyle(STYLE_NORMAL, R.style.BottomDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Window window = getDialog().getWindow();
        // Zero padding on the decor view together with MATCH_PARENT width lets the panel reach
        // both screen sides. The window settings are applied after super has built the dialog.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        TextView btnClear = view.findViewById(R.id.right_button);
        TextView btnKeep = view.findViewById(R.id.left_button);

        // getArguments() must not be null here. The "right_button" text labels the right_button
        // view and "left_button" labels the left_button view; empty or missing text keeps the
        // layout's label.
        String leftButtonText = getArguments().getString("right_button");
        String rightButtonText = getArguments().getString("left_button");
        if (!TextUtils.isEmpty(leftButtonText)) {
            btnClear.setText(leftButtonText);
        }

        if(!TextUtils.isEmpty(rightButtonText)) {
            btnKeep.setText(rightButtonText);
        }
        // Dismissing here skips onCancelled, so no cancel callback or listener is told.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

}
