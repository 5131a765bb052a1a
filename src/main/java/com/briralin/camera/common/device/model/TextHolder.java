/*
 * Wraps one string that the constructor sets and the package can read.
 */
package com.briralin.camera.common.device.model;

public class TextHolder {
	String text;

	public TextHolder(String text) {
		this.text = text;
	}
}
