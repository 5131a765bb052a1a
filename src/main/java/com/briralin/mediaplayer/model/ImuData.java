package com.briralin.mediaplayer.model;

/**
 * One IMU sample of a video frame: the frame's time and the camera's rotation in degrees about
 * the y, x and z axes (applied to the view as accelX, accelY, accelZ).
 */
public class ImuData {
    public final long timestamp;
    public final int frame;
    public final float x;
    public final float y;
    public final float z;

    public ImuData(long timestamp, int frame, float x, float y, float z) {
        this.timestamp = timestamp;
        this.frame = frame;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
