package com.briralin.camera.common.device.model;

import com.briralin.camera.ui.camera.controller.widget.CameraSettingItem;

/**
 * A setting item paired with a string value. There are no setters, and null arguments are
 * accepted.
 */
public class SettingValue {
    private CameraSettingItem item;
    private String value;

    public SettingValue(CameraSettingItem item, String value) {
        this.item = item;
        this.value = value;
    }

    public CameraSettingItem getItem() {
        return item;
    }

    public String getValue() {
        return value;
    }
}
