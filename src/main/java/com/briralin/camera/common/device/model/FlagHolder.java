/*
 * Declares two private boolean flags that both start out true.
 */
package com.briralin.camera.common.device.model;

public class FlagHolder {
	private boolean firstEnabled = true;
	private boolean secondEnabled = true;
}
