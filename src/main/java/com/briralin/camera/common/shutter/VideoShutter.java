/*
 * Video shutter with a fixed one-second tick, so duration counts seconds and is logged unchanged
 * on stop. toggleShutter only sends start or stop to the camera; the flag and timer follow
 * startRecording, stopRecording and failed results.
 */
package com.briralin.camera.common.shutter;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.main.CameraApplication;

public class VideoShutter extends ShutterController {
    /**
     * Volatile because the timer thread increments it while toggleShutter reads it.
     */
    protected volatile int duration;

    protected ShutterTimer timer;

    @Override
    public void toggleShutter() {
        if (isRecording()) {
            // Logged before stopTimer sets duration back to 0.
            StatisticsFacade.onResultWithValue(CameraApplication.getInstance().getApplicationContext(),"CameraRecordDurationEvent", duration);

            cameraControl.stopVideo(this);
            stopTimer();
            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent", "doShutter","stopShutter_video");
        } else {
            cameraControl.startVideo(this);
            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent", "doShutter","startShutter_video");
        }
    }

    @Override
    public void onTick() {
        duration++;
        if (listener != null) {
            listener.onProgress(-1, duration);
        }
    }

    private void startTimer() {
        if (timer == null) {
            timer = new ShutterTimer();
        }
        // The first tick always fires at once, so resuming with currentDuration 10 reports 11
        // immediately.
        timer.startPeriodic(1000);
    }

    private void stopTimer() {
        duration = 0;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    @Override
    public void onShutterResult(boolean ret, int cmd, String info) {
        if (!ret) {
            setRecording(false);
            stopTimer();
        }
    }

    @Override
    public void startRecording(int currentDuration) {
        setRecording(true);
        // The count reported by the caller seeds the elapsed seconds.
        duration = currentDuration;
        startTimer();
    }

    @Override
    public void stopRecording() {
        setRecording(false);
        stopTimer();
    }
}
