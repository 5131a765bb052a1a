/*
 * Defines a member-less class whose instances hold no state at all.
 */
package com.briralin.camera.common.device.model;

public class EmptyState {
	
}
