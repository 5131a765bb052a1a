/*
 * Triggers the camera on a toggle while not recording. Toggling never sets the flag itself; only
 * startRecording sets it, and a false result or stopRecording clears it.
 */
package com.briralin.camera.common.shutter;

public class SimpleShutter extends ShutterController {

    @Override
    public void toggleShutter() {
        if (!isRecording()) {
            cameraControl.triggerShutter(this);
        }
    }

    @Override
    public void onShutterResult(boolean ret, int cmd, String info) {
        if (!ret) {
            setRecording(false);
        }
    }

    @Override
    public void startRecording(int currentDuration) {
        setRecording(true);
    }

    @Override
    public void stopRecording() {
        setRecording(false);
    }

    @Override
    public void onTick() {}

}
