/*
 * Base class for the shutter modes. It holds the recording flag, the ShutterListener through which
 * progress and results reach the UI, and the SettingsManager singleton that subclasses use to
 * command the camera. ShutterTimer calls the subclass's onTick on a java.util.Timer thread, not on
 * the caller's thread. As a CameraMessageListener, onError turns a failed camera command into a
 * false onShutterResult on both this object and its listener, then sends a statistics event.
 */
package com.briralin.camera.common.shutter;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.ErrorMessages;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.CameraApplication;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class ShutterController implements CameraMessageListener {
    private boolean recording = false;
    /**
     * May be null; every call site in these shutters checks for that before using it.
     */
    protected ShutterListener listener;
    SettingsManager cameraControl;

    public abstract void onTick();

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ShutterController() {
        cameraControl = SettingsManager.getInstance();
    }

    // Repeatedly calls onTick() of the owning shutter
    protected class ShutterTimer {
        private Timer timer;
        private TimerTask timerTask;

        /**
         * Calls stop first so each ShutterTimer runs at most one schedule. The first tick fires
         * immediately, then every ms milliseconds.
         */
        public void startPeriodic(long ms) {
            stop();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    onTick();
                }
            };
            if (timer != null) {
                timer.schedule(timerTask, 0L, ms);
            }
        }

        /**
         * Same as startPeriodic, but the first tick waits for delay. For example, delay 2000 and
         * ms 2000 give ticks at 2 s, 4 s, and so on.
         */
        public void startDelayedPeriodic(long delay, long ms) {
            stop();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    onTick();
                }
            };
            if (timer != null) {
                timer.schedule(timerTask, delay, ms);
            }
        }

        /**
         * Does nothing if the timer was never started. After cancelling, the fields keep the
         * cancelled objects until the next start replaces them.
         */
        public void stop() {
            if (timer != null) {
                timerTask.cancel();
                timer.cancel();
            }
        }
    }

    public abstract void toggleShutter();

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public abstract void startRecording(int currentDuration);

    public abstract void stopRecording();

    /**
     * Stops the shutter here on the phone (flag and timers); nothing is sent to the camera.
     */
    public void stop() {
        stopRecording();
    }

    /**
     * The video shutters pass -1 and the elapsed count to onProgress. Minus-people mode passes the
     * shot number and the seconds left.
     */
    public interface ShutterListener {
        void onShutterResult(boolean ret, int cmd, String info);

        void onProgress(int shotIndex, int countdown);

        void onProcessing();

        void onSaved(String path);
    }


    public void setListener(ShutterListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    @Override
    public void onReply(CameraMessage msg, JSONObject data) {
        data.optString("type");
        data.optString("param");
        msg.getCommand();
    }

    @Override
    public void onError(CameraMessage msg, JSONObject data) {
        String info = "";
        if (data != null) {
            int rval = data.optInt("rval");
            info = ErrorMessages.getErrorMessage(rval);
        }
        // Commands other than the three cases below are ignored.
        switch(msg.getCommand()) {

            // start recording
            case 513:
                // The shutter resets its own state before the listener hears of the failure.
                onShutterResult(false, msg.getCommand(), info);
                if (listener != null) {
                    listener.onShutterResult(false, msg.getCommand(), info);
                }
                // The saved timelapse-mode preference only chooses the statistics key prefix.
                if (ProfilePrefs.getInstance().getBoolean("is_in_timelapse_mode")) {
                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraControlEvent", "doShutter", "startShutter_timelapse_" + (null != data ? data.optInt("rval") : ""));
                } else {
                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraControlEvent", "doShutter", "startShutter_video_" + (null != data ? data.optInt("rval") : ""));
                }
                break;
            // stop recording
            case 514:
                onShutterResult(false, msg.getCommand(), info);
                if (listener != null) {
                    listener.onShutterResult(false, msg.getCommand(), info);
                }
                if (ProfilePrefs.getInstance().getBoolean("is_in_timelapse_mode")) {
                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraControlEvent", "doShutter", "stopShutter_timelapse_" + (null != data ? data.optInt("rval") : ""));
                } else {
                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraControlEvent", "doShutter", "stopShutter_video_" + (null != data ? data.optInt("rval") : ""));
                }
                break;
            // take photo
            case 769:
                onShutterResult(false, msg.getCommand(), info);
                if (listener != null) {
                    listener.onShutterResult(false, msg.getCommand(), info);
                }
                // The minus-people preference only chooses the statistics key prefix for photo
                // failures.
                if (ProfilePrefs.getInstance().getBoolean("is_in_minus_people_mode")) {
                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraControlEvent", "doShutter", "startShutter_minus_" + (null != data ? data.optInt("rval") : ""));
                } else {
                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraControlEvent", "doShutter", "startShutter_photo_" + (null != data ? data.optInt("rval") : ""));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each subclass treats ret == false as the signal to clear its recording state.
     */
    public abstract void onShutterResult(boolean ret, int cmd, String info);
}
