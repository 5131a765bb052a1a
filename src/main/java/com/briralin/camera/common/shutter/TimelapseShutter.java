/*
 * Timelapse video shutter. toggleShutter asks the camera to start or stop video, while
 * startRecording, given the elapsed count, sets the flag and runs a timer. The timer's period is
 * the "timelapse_video" setting in seconds. Each tick increments duration and reports it with shot
 * index -1. On stop, the duration divided by the fps parsed from the resolution setting is logged.
 */
package com.briralin.camera.common.shutter;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.main.CameraApplication;

public class TimelapseShutter extends ShutterController {
    /**
     * Volatile because the timer thread increments it while toggleShutter reads it.
     */
    protected volatile int duration;

    protected ShutterTimer timer;

    @Override
    public void toggleShutter() {
        if (isRecording()) {

            String resolution = SettingsManager.getInstance().getString("timelapse_video_resolution");
            // Takes the text between the first and last space. For "a 25P b" that is "25P", so fps
            // is 25, and a duration of 100 reports 4 (integer division).
            String frameRate = resolution.substring(resolution.indexOf(" ")+1,resolution.lastIndexOf(" "));
            int fps = 0;
            if (frameRate.contains("P")) {
                fps = Integer.valueOf(frameRate.substring(0, frameRate.indexOf("P")));
            }
            else {
                fps = Integer.valueOf(frameRate);
            }
            StatisticsFacade.onResultWithValue(CameraApplication.getInstance().getApplicationContext(),"CameraTimelapseDurationEvent", duration/fps);

            // stopTimer sets duration to 0, so the value must be logged before this point.
            cameraControl.stopVideo(this);
            stopTimer();
            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent", "doShutter","stopShutter_timelapse");
        } else {
            cameraControl.startVideo(this);
            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent", "doShutter","startShutter_timelapse");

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
            timer =  new ShutterTimer();
        }
        // The setting is read as seconds, so "0.5" gives a 500 ms interval.
        float val = Float.valueOf(cameraControl.getString("timelapse_video"));
        long interval = (long)(val * 1000);
        // Resuming with a count above zero waits one full interval before the first increment. A
        // fresh start ticks at once, so duration becomes 1 immediately.
        if (duration > 0) {
            timer.startDelayedPeriodic(interval, interval);
        } else {
            timer.startPeriodic(interval);
        }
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
        // The count reported by the caller seeds duration, so progress continues from it.
        duration = currentDuration;
        startTimer();
    }

    @Override
    public void stopRecording() {
        setRecording(false);
        stopTimer();
    }
}
