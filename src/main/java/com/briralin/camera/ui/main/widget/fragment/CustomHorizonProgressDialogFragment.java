/*
 * Non-closable progress dialog built on DimPanelFragment: onCreateView applies the message, max
 * and progress held in fields (defaults "", 100 and 0). It hands cancel-button taps to
 * cancelClickListener.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briralin.camera.R;

/**
 * 带水平进度条和取消按钮的Dialog。
 */
public class CustomHorizonProgressDialogFragment extends DimPanelFragment {
    private TextView messageText;
    private TextView percentText;
    private ProgressBar progressBar;
    /**
     * Package-visible, so code in this package can set it. It is read at tap time, and when null a
     * tap on the cancel button does nothing.
     */
    View.OnClickListener cancelClickListener;
    private TextView cancelButton;
    private int maxValue = 100;
    private int progressValue = 0;
    private String message = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CenterDialogStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_horizon_dialog_progress;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        messageText = view.findViewById(R.id.tvMessage);
        messageText.setText(message);
        percentText = view.findViewById(R.id.tvDeletePercetage);
        progressBar = view.findViewById(R.id.pgProgress);
        // The max is applied before the progress, so a progress up to maxValue is not clamped by
        // the bar's previous max.
        progressBar.setMax(maxValue);
        progressBar.setProgress(progressValue);

        cancelButton = view.findViewById(R.id.btnCancelProgress);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) cancelClickListener.onClick(v);
            }
        });
        // 拦截返回键，不允许通过返回键关闭
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCancelled() {

    }
}
