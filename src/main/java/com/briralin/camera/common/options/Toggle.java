/*
 * Holds one package-visible enabled flag, set by the constructor.
 */
package com.briralin.camera.common.options;

public class Toggle {
	
	boolean enabled;
	
	public Toggle(boolean enabled) {
		this.enabled = enabled;
	}

}
