/*
 * Builds a menu of three switches (sensor, VR mode, IMU mode) by inflating its layout into itself,
 * and passes each switch's checked changes to one OnMenuChangedListener. A tap on a switch's
 * surrounding row toggles that switch through onClick, so a row tap and a direct switch tap both
 * reach the same checked-change callback. The public setters work on views that initView creates,
 * so they depend on the constructor having run.
 */
package com.briralin.camera.ui.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.widget.switchbutton.SwitchButton;

public class AlbumDetailMoreMenuView extends LinearLayout implements View.OnClickListener {
    /**
     * Receives all three switch callbacks and may stay null, in which case changes go unreported.
     */
    private OnMenuChangedListener menuChangedListener;
    private SwitchButton sensorSwitch;
    private SwitchButton vrModeSwitch;
    private SwitchButton imuModeSwitch;
    private LinearLayout sensorLayout;
    private LinearLayout vrModeLayout;
    private LinearLayout imuModeLayout;

    public AlbumDetailMoreMenuView(Context context) {
        this(context, null);
    }

    public AlbumDetailMoreMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumDetailMoreMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public void setMenuChangedListener(OnMenuChangedListener listener) {
        this.menuChangedListener = listener;
    }

    /**
     * The switch is only touched when the value differs, so pushing the current state again makes
     * no setChecked call.
     */
    public void setVRModeChecked(boolean checked) {
        if (checked != vrModeSwitch.isChecked()) {
            vrModeSwitch.setChecked(checked);
        }
    }

    public void setIMUModeChecked(boolean checked) {
        if (checked != imuModeSwitch.isChecked()) {
            imuModeSwitch.setChecked(checked);
        }
    }

    private void initView() {
        // Inflating with this as root adds the layout's children to this LinearLayout, so the
        // lookups below find them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_album_detail_menu, this);
        sensorSwitch = (SwitchButton) view.findViewById(R.id.sbSensor);
        vrModeSwitch = (SwitchButton) view.findViewById(R.id.sbVRMode);
        imuModeSwitch = (SwitchButton) view.findViewById(R.id.sbIMUMode);

        // The field is read when the event fires, so a listener set after construction still gets
        // later changes.
        sensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                if (menuChangedListener != null) {
                    menuChangedListener.onSensorCheckedChanged(isChecked);
                }
            }
        });

        vrModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                if (menuChangedListener != null) {
                    menuChangedListener.onVRModeCheckedChanged(isChecked);
                }
            }
        });

        imuModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                if (menuChangedListener != null) {
                    menuChangedListener.onIMUModeCheckedChanged(isChecked);
                }
            }
        });

        sensorLayout = (LinearLayout) view.findViewById(R.id.llSensor);
        vrModeLayout = (LinearLayout) view.findViewById(R.id.llVRMode);
        imuModeLayout = (LinearLayout) view.findViewById(R.id.llIMUMode);

        // All three rows share one click handler, which tells them apart by id.
        vrModeLayout.setOnClickListener(this);
        sensorLayout.setOnClickListener(this);
        imuModeLayout.setOnClickListener(this);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE and applies it to the whole IMU
     * row, switch included.
     */
    public void setIMUModeVisible(int visible) {
        imuModeLayout.setVisibility(visible);
    }

    /**
     * Row and switch get the same flag; a disabled row no longer delivers clicks to onClick.
     */
    public void setIMUModeEnabled(boolean enabled) {
        imuModeLayout.setEnabled(enabled);
        imuModeSwitch.setEnabled(enabled);
    }

    public interface OnMenuChangedListener {
        void onSensorCheckedChanged(boolean isChecked);
        void onVRModeCheckedChanged(boolean isChecked);
        void onIMUModeCheckedChanged(boolean isChecked);
    }

    @Override
    public void onClick(final View v) {
        // Each case maps a row id to its own switch; any other id matches no case and does
        // nothing.
        switch (v.getId()) {
            case R.id.llSensor:
                sensorSwitch.toggle(true);
                break;
            case R.id.llVRMode:
                vrModeSwitch.toggle(true);
                break;
            case R.id.llIMUMode:
                imuModeSwitch.toggle(true);
                break;
        }
    }
}
