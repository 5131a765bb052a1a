/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.briralin.camera.common.device.model;

public class EmptyHolderF {
	
}
