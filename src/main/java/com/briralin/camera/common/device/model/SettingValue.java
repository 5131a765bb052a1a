package com.briralin.camera.common.device.model;

import com.briralin.camera.ui.camera.controller.widget.CameraSettingItem;

/**
 * A setting item paired with the class name of the setting screen it is meant for. There are no
 * setters, and null arguments are accepted.
 */
public class SettingValue {
    private CameraSettingItem item;
    private String target;

    public SettingValue(CameraSettingItem item, String target) {
        this.item = item;
        this.target = target;
    }

    public CameraSettingItem getItem() {
        return item;
    }

    public String getTarget() {
        return target;
    }
}
