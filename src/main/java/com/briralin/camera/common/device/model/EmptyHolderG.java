package com.briralin.camera.common.device.model;

/**
 * Declares no members, so instances differ only by type.
 */
public class EmptyHolderG {
	
}
