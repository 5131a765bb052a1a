/*
 * Shows a playback bar built from an inflated layout: a SeekBar between a current-time label and a
 * total-time label. Callers push the duration and position in milliseconds through
 * setDurationAndPosition, then move the thumb with setProgress and the buffer mark with
 * setSecondaryProgress. The labels are redrawn in whole seconds. User drags flow the other way,
 * from the SeekBar callbacks to the single SeekBarListener set with setOnSeekBarChangedListener.
 */
package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.TimeUtil;

public class VideoSeekBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView currentTimeText;

    public void setOnSeekBarChangedListener(SeekBarListener listener) {
        this.listener = listener;
    }

    private SeekBarListener listener;
    private TextView totalTimeText;

    public VideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        View rootView = View.inflate(getContext(), R.layout.widget_seekbar, null);
        seekBar = rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The max stays at Integer.MAX_VALUE until the first setDurationAndPosition call, so a
        // setProgress before then updates the label but leaves the thumb near the start.
        seekBar.setMax(Integer.MAX_VALUE);

        currentTimeText = rootView.findViewById(R.id.tvTime);

        totalTimeText = rootView.findViewById(R.id.tvTotal);
        // The layout is inflated without a parent and then added here at full size, so its root
        // fills this frame.
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // duration 和 position 的单位都是毫秒
    public void setDurationAndPosition(int duration, int position) {
        // A position past the duration is dropped, so the labels and the bar keep their old
        // values. Labels use whole seconds: 90500 ms and 30999 ms give formatDuration(90) and
        // formatDuration(30).
        if (position <= duration) {
            totalTimeText.setText(TimeUtil.formatDuration(duration / 1000));
            currentTimeText.setText(TimeUtil.formatDuration(position / 1000));
            seekBar.setMax(duration);
            seekBar.setProgress(position);
        }
    }

    /**
     * Negative values are ignored. A value above the current max is not rejected here: the SeekBar
     * clamps it to max while the label still shows it, e.g. 61500 gives formatDuration(61).
     */
    public void setProgress(int progress) {
        if (progress >= 0) {
            currentTimeText.setText(TimeUtil.formatDuration(progress / 1000));
            seekBar.setProgress(progress);
        }
    }

    public void setSecondaryProgress(int progress) {
        seekBar.setSecondaryProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes pass, so setProgress calls made by code are never echoed back to the
        // listener.
        if (fromUser && listener != null) {
            listener.onUserProgressChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTracking();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopTracking();
        }
    }

    /**
     * Progress values passed to onUserProgressChanged use the same milliseconds as the max set by
     * setDurationAndPosition.
     */
    public interface SeekBarListener {

        void onUserProgressChanged(int progress);

        void onStartTracking();

        void onStopTracking();
    }
}
