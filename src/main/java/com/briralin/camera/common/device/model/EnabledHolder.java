/*
 * Wraps one boolean flag that is set at construction and only read afterward.
 */
package com.briralin.camera.common.device.model;

public class EnabledHolder {
	private boolean enabled = true;

	public EnabledHolder(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}
}
