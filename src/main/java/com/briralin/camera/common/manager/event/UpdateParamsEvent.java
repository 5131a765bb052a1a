package com.briralin.camera.common.manager.event;

/**
 * The camera's fisheye/panorama parameters were stored anew; the preview renderer reloads them.
 */
public class UpdateParamsEvent {
}
