/*
 * Shows a processing message, the media file's name when it is known, a progress bar and a cancel
 * button. Progress, media and the cancel listener can be set before the view exists. They are kept
 * in fields and applied in onCreateView, and later setProgress calls update the views directly.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.album.model.LocalMediaInfo;

import java.io.File;

/**
 * Centre dialog that shows how far a media file has been prepared for sharing (0-100), with a
 * cancel button.
 */
public class ShareCenterDialogFragment extends DimPanelFragment {

    /**
     * Holds the last percent given, so onCreateView can show it when the view is built after
     * setProgress.
     */
    private int progress;
    private LocalMediaInfo localMedia;
    private View.OnClickListener cancelClickListener;
    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_center_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView message = (TextView) view.findViewById(R.id.tvMessage);
        String text = getString(R.string.widget_share_processing);
        // Only the file name is shown, not the full path. With no media or no path, the message
        // stays the plain processing text.
        if (localMedia != null && localMedia.filePath != null) {
            text += "\n" + new File(localMedia.filePath).getName();
        }
        message.setText(text);
        progressBar = (ProgressBar) view.findViewById(R.id.pgProgress);
        progressBar.setMax(100);
        progressText = (TextView) view.findViewById(R.id.tvProgress);
        // The listener field is read on each click, so setOnCancelClickListener takes effect
        // whether it is called before or after the view is created.
        view.findViewById(R.id.btnCancelProgress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(v);
                }
            }
        });
        setProgress(progress);
        return view;
    }

    /**
     * Percent; may be called before the dialog shows.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        // progressBar is null until onCreateView runs, and progressText is assigned in that same
        // call, so checking one covers both.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    }

    public void setLocalMedia(LocalMediaInfo localMedia) {
        this.localMedia = localMedia;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        this.cancelClickListener = listener;
    }
}
