/*
 * Battery indicator whose fill is a ClipDrawable level and whose artwork swaps among charging, low
 * and normal layouts. setBatteryStatus decides the state and reinflates the layout only when
 * charging or low has changed. setProgress then converts the percentage to a clip level and posts
 * it to the handler, which applies it.
 */
package com.briralin.camera.ui.camera.controller.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.AppLogger;

public class CustomBatteryLoading extends FrameLayout {
    private int progressLevel = 0;
    private ImageView progressImage;
    private ClipDrawable progressDrawable;
    View contentView;

    private boolean charging = false;
    private boolean low = false;
    public CustomBatteryLoading(Context context) {
        this(context, null, 0);
    }

    public CustomBatteryLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomBatteryLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateLayout(context, false, false);
    }

    /**
     * Removes the previous content first so that findViewById resolves iv_progress in the new
     * layout; each layout must hold an ImageView with that id whose drawable is a ClipDrawable.
     */
    private void updateLayout(Context context, boolean charging, boolean low) {
        this.charging = charging;
        this.low = low;
        if (contentView != null){
            removeView(contentView);
        }
        if (charging){
            contentView = LayoutInflater.from(context).inflate(R.layout.custom_status_battery_charge, null);
        }else if (low){
            contentView = LayoutInflater.from(context).inflate(R.layout.custom_status_battery_low, null);
        }else{
            contentView = LayoutInflater.from(context).inflate(R.layout.custom_status_battery, null);
        }
        addView(contentView);

        progressImage = (ImageView) findViewById(R.id.iv_progress);
        progressDrawable = (ClipDrawable) progressImage.getDrawable();
    }

    /**
     * Created with the default constructor, this handler runs on the looper of the thread that
     * built the view, so setLevel happens there whatever thread calls setProgress.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x123:
                    progressDrawable.setLevel(progressLevel);
                    break;
            }
        }
    };

    private void setProgress(int percentage){
        AppLogger.logDebugWithTag("debug_battery","setProgress level: " + percentage);
        if (percentage > 100 || percentage < 0)
            return;
        // ClipDrawable levels run from 0 to 10000; with integer division this scale maps 100
        // percent to 200000/23 = 8695 and 50 percent to 4347, and values outside 0 to 100 are
        // dropped before it.
        progressLevel = percentage * 100 * 20 / 23;
        handler.sendEmptyMessage(0X123);
    }

    public void setBatteryStatus(Context context, int percentage, boolean charging){
        boolean low = false;
        // Values of 10 and below count as low; updateLayout gives charging priority over low when
        // both hold.
        if (percentage < 11) {
            low = true;
        }
        // The constructor starts in the normal state, so a first call that is neither charging nor
        // low keeps the existing layout.
        if (charging != this.charging || low != this.low){
            updateLayout(context, charging, low);
        }
        setProgress(percentage);
    }
}
