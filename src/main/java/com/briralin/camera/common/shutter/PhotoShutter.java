/*
 * Single-photo shutter: toggleShutter sets the recording flag and triggers the camera once.
 * Further toggles are ignored until a false onShutterResult or stopRecording clears the flag.
 */
package com.briralin.camera.common.shutter;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.main.CameraApplication;

public class PhotoShutter extends ShutterController {
    @Override
    public void toggleShutter() {
        if (!isRecording()) {
            setRecording(true);
            cameraControl.triggerShutter(this);

            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent", "doShutter","startShutter_photo");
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
