package com.briralin.camera.common.device.model;

/**
 * Posted when the cached camera settings have changed. It declares no members.
 */
public class SettingsChangedEvent {
	
}
