package com.briralin.camera.ui.camera.controller.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.briralin.camera.common.device.SettingsManager;

/**
 * One row of the camera setting screens. It travels to SettingValueActivity in a Bundle and comes
 * back in a SettingValue event as a copy, so two items are equal when their keys are.
 * Types: 0 header, 1/2 value picker, 3 switch, 4 detail, 5 confirmed action, 6 read-only text,
 * 7 spacer, 8 section title.
 */
public class CameraSettingItem implements Parcelable {

    public static final String EXTRA_ITEM = "setting_item";
    public static final String EXTRA_OPTIONS = "setting_options";

    public String name;
    public String key;
    public String value;
    public int type;
    public boolean enabled = true;
    /**
     * True when changing the setting keeps the screen covered until the camera answers.
     */
    public boolean needsWait;

    public CameraSettingItem(String name, String key, int type) {
        this(name, key, type, false);
    }

    public CameraSettingItem(String name, String key, int type, boolean needsWait) {
        this.name = name;
        this.key = key;
        this.value = SettingsManager.getInstance().getString(key);
        this.type = type;
        this.needsWait = needsWait;
    }

    protected CameraSettingItem(Parcel in) {
        name = in.readString();
        key = in.readString();
        value = in.readString();
        type = in.readInt();
        enabled = in.readInt() != 0;
        needsWait = in.readInt() != 0;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraSettingItem)) {
            return false;
        }
        String otherKey = ((CameraSettingItem) o).key;
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(value);
        dest.writeInt(type);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(needsWait ? 1 : 0);
    }

    public static final Creator<CameraSettingItem> CREATOR = new Creator<CameraSettingItem>() {
        @Override
        public CameraSettingItem createFromParcel(Parcel in) {
            return new CameraSettingItem(in);
        }

        @Override
        public CameraSettingItem[] newArray(int size) {
            return new CameraSettingItem[size];
        }
    };
}
