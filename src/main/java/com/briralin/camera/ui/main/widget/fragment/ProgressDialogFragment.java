package com.briralin.camera.ui.main.widget.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briralin.camera.R;

/**
 * Centre dialog with a spinner and a message, shown while something runs.
 */
public class ProgressDialogFragment extends DimPanelFragment {

    private String message;
    private TextView messageText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_progress_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        messageText = (TextView) view.findViewById(R.id.tvMessage);
        messageText.setText(message);
        return view;
    }

    /**
     * May be called before or while the dialog shows.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageText != null) {
            messageText.setText(message);
        }
    }
}
