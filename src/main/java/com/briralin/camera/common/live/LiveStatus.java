package com.briralin.camera.common.live;

/**
 * State of the live-preview control session with the camera, shared by the live screens.
 */
public class LiveStatus {

    /** True from the camera's answer to the session start (257) until the session is stopped or closed. */
    public static volatile boolean sessionActive = false;
}
