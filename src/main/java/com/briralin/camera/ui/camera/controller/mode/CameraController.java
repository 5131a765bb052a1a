/*
 * Keeps the camera screen's shutter object in step with the device's mode and turns device events
 * into ControllerCallback calls. applyMode picks a shutter class from the stored system_mode,
 * rec_mode and cap_mode settings plus the minus-people profile flag. Device replies and errors
 * arrive through onReply and onError and are posted to the UI thread; app broadcasts arrive
 * through ActionReceiver. A mode change goes out through setCameraMode as setting commands, and
 * the shutter is only rebuilt when a command 2 reply stores the new mode and calls
 * restartWithMode. resume() must run first, because startCapture, stop and several event handlers
 * use modeController without a null check.
 */
package com.briralin.camera.ui.camera.controller.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.actions.ErrorMessages;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.CameraOptions;
import com.briralin.camera.common.shutter.MinusPeopleShutter;
import com.briralin.camera.common.shutter.PhotoShutter;
import com.briralin.camera.common.shutter.ShutterController;
import com.briralin.camera.common.shutter.SimpleShutter;
import com.briralin.camera.common.shutter.TimelapseShutter;
import com.briralin.camera.common.shutter.VideoShutter;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.system.module.constants.CameraConstants;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.setting.firmware.VersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to two sources: as a CameraMessageListener it gets settings-manager replies, and as a
 * ShutterListener it gets results from whichever shutter applyMode installed. The FileItemCallback
 * base lets file-delete results reach the UI as well.
 */
public class CameraController extends FileItemCallback implements CameraMessageListener, ShutterController.ShutterListener {
    /**
     * Non-null only while registered; registerReceiver uses it to make register idempotent and
     * unregister a no-op.
     */
    private ActionReceiver receiver;
    private Activity activity;
    /**
     * May be null; every use below checks it first.
     */
    private ControllerCallback callback;
    /**
     * The shared settings singleton, fetched again in resume and subscribeAppStatus so later calls
     * use the current instance.
     */
    private SettingsManager settings;
    /**
     * Null until applyMode matches a mode; the is*Mode queries answer by its runtime class, and it
     * is replaced rather than reset on each mode change.
     */
    private ShutterController modeController;

    public CameraController(Activity activity, ControllerCallback cb) {
        this.activity = activity;
        this.callback = cb;
        this.settings = SettingsManager.getInstance();
    }

    public void resume() {
        settings = SettingsManager.getInstance();
        // Registering before applyMode means mode broadcasts that arrive during the rebuild are
        // not lost; a second resume does not add a second receiver.
        registerReceiver(true);
        applyMode();
    }

    /**
     * Example: system_mode RecordMode with rec_mode TimelapseMode gives a TimelapseShutter.
     * CaptureMode with cap_mode BurstMode gives a SimpleShutter whatever the profile flag says.
     * CaptureMode with any other cap_mode and is_in_minus_people_mode true gives a
     * MinusPeopleShutter.
     */
    private void applyMode() {
        String systemMode = settings.getString("system_mode");
        AppLogger.logDebugWithTag("debug_command", "systemMode = " + systemMode);

        if(modeController != null)
            modeController.clearListener();
        if(CameraConstants.SystemMode.RecordMode.toString().equals(systemMode)) {
            String recMode = settings.getString("rec_mode");
            if(CameraConstants.CameraMode.TimelapseMode.toString().equals(recMode)) {
                modeController = new TimelapseShutter();
            } else {
                modeController = new VideoShutter();
            }
        } else if(CameraConstants.SystemMode.CaptureMode.toString().equals(systemMode)) {
            String capMode = settings.getString("cap_mode");
            if(CameraConstants.CameraMode.BurstMode.toString().equals(capMode)) {
                modeController = new SimpleShutter();
            } else {
                // The minus-people choice is a local profile flag, not a device setting; on the
                // device it runs as ordinary capture.
                boolean isInMinusPpl = ProfilePrefs.getInstance().getBoolean("is_in_minus_people_mode");
                if(isInMinusPpl) {
                    modeController = new MinusPeopleShutter();
                } else {
                    modeController = new PhotoShutter();
                }
            }
        }
        if(modeController != null) {
            modeController.setListener(this);
        }
    }

    /**
     * A minus-people shutter gets both values through onProgress; every other shutter reports only
     * the index through onCountdown, and ms is dropped.
     */
    private void notifyCount(int ms, int index) {
        if(callback != null) {
            if(modeController instanceof MinusPeopleShutter)
                callback.onProgress(ms, index);
            else
                callback.onCountdown(index);
        }
    }

    private void onIdle() {

    }

    /**
     * Reached when app_status becomes "capture"; the shutter is marked as running before the UI is
     * told the capture succeeded.
     */
    private void onCapture() {
        modeController.setRecording(true);
        if(callback != null)
            callback.onCaptureDone(true, null);
    }

    /**
     * Sets the viewfinder flag and reports a successful recording start even when no shutter exists.
     */
    private void onRecordStarted(int delay) {
        // The shutter gets the delay as given: 0 from the start_video_record broadcast, or the
        // number parsed in reply 515.
        if(modeController != null)
            modeController.startRecording(delay);
        settings.putString("camera_vf_start_status", "true");
        if(callback != null)
            callback.onRecordStartResult(true, null);
    }

    /**
     * The shutter button's action in the current mode: the shutter sends the matching command.
     */
    public void startCapture() {
        modeController.toggleShutter();
    }

    /**
     * Stops the shutter without reporting back and drops the settings subscriptions.
     */
    public void release() {
        stopAndClear();
        unsubscribe();
    }

    /**
     * Example: errorJson {"error_id":5} sets errorMsg to ErrorMessages.getErrorMessage(5). An
     * empty string, a missing or zero error_id, or JSON that fails to parse all leave errorMsg as
     * "". The success flag passed on is true in every case, so only the message carries an error.
     */
    private void onRecordComplete(String errorJson) {
        modeController.stopRecording();
        String errorMsg = "";
        try {
            if(!TextUtils.isEmpty(errorJson)) {
                JSONObject js = new JSONObject(errorJson);
                int errorId = js.optInt("error_id");
                if(errorId != 0) {
                    errorMsg = ErrorMessages.getErrorMessage(errorId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(callback != null)
            callback.onRecordResult(true, errorMsg);
    }

    /**
     * Every shutter starts with zero delay, but only capture-type shutters (photo, minus-people,
     * burst) report onCaptureDone. The mode argument is not read here.
     */
    private void onPhotoCapture(String mode) {
        modeController.startRecording(0);
        if(isCaptureMode() && callback != null)
            callback.onCaptureDone(true, null);
    }

    private void onPhotoTaken() {
        // A minus-people shutter is left running across photo_taken events; every other shutter is
        // stopped before the UI hears of the photo.
        if (modeController instanceof MinusPeopleShutter) {
            if (callback != null)
                callback.onPhotoTaken();
        } else {
            modeController.stopRecording();
            if (callback != null)
                callback.onPhotoTaken();
        }
    }

    /**
     * camera_vf_start_status is a "true"/"false" string; onVfStop, onRecordStarted and the
     * app_status record, idle and capture branches also write it.
     */
    private void onVfStart() {
        settings.putString("camera_vf_start_status", "true");
        if(callback != null)
            callback.onVfResult(true, null);
    }

    private void onVfStop() {
        settings.putString("camera_vf_start_status", "false");
        if(callback != null) {
            AppLogger.logDebugWithTag("debug_preview", "handleVfStop()");
            callback.onVfResult(false, null);
        }
    }

    /**
     * type comes from optString, so it is never null. "battery" means running on battery; any
     * other type is reported as the adapter. An empty level is dropped.
     */
    private void onBatteryEvent(String type, String batValue) {
        if(callback != null && !TextUtils.isEmpty(batValue)) {
            callback.onBatteryChanged(true, type.equals("battery"), batValue, null);
        }
    }

    private void notifyTimelapse() {
        if(callback != null)
            callback.onTimelapseOptions();
    }

    private void notifyBurst() {
        if(callback != null)
            callback.onBurstOptions();
    }

    public void stop() {
        modeController.stop();
    }

    /**
     * Removes this controller from the settings manager's listeners, including the app_status
     * registration and any pending option requests.
     */
    public void unsubscribe() {
        settings.removeListener(this);
    }

    /**
     * The options list comes back through onReply, or through onError, as command 9 with param
     * "timelapse_video"; notifyTimelapse then tells the UI.
     */
    public void subscribeTimelapse() {
        settings.requestOptions("timelapse_video", this);
    }

    public void subscribeBurst() {
        settings.requestOptions("burst_capture_number", this);
    }

    /**
     * All of these type checks use instanceof, so with no shutter chosen they return false. In
     * that case getCameraMode falls back to CaptureMode.
     */
    public boolean isCaptureMode() {
        return isNormalCaptureMode() || isMinusPeopleMode() || isBurstMode();
    }

    public boolean isNormalCaptureMode() {
        return modeController instanceof PhotoShutter;
    }

    public boolean isMinusPeopleMode() {
        return modeController instanceof MinusPeopleShutter;
    }

    public boolean isVideoMode() {
        return isRecordMode() || isTimelapseMode();
    }

    public boolean isRecordMode() {
        return modeController instanceof VideoShutter;
    }

    public boolean isTimelapseMode() {
        return modeController instanceof TimelapseShutter;
    }

    public boolean isBurstMode() {
        return modeController instanceof SimpleShutter;
    }

    /**
     * The instanceof test comes first, so a null modeController returns false before isRecording
     * is reached.
     */
    public boolean isVideoRecording() {
        boolean isVideoMode = modeController instanceof VideoShutter || modeController instanceof TimelapseShutter;
        return isVideoMode && modeController.isRecording();
    }

    public boolean isCaptureRunning() {
        boolean isCaptureMode = modeController instanceof PhotoShutter || modeController instanceof MinusPeopleShutter || modeController instanceof SimpleShutter;
        return isCaptureMode && modeController.isRecording();
    }

    /**
     * The order of the tests does not matter because each shutter class matches only one branch.
     * CaptureMode is returned both for PhotoShutter and when no shutter exists.
     */
    public CameraConstants.CameraMode getCameraMode() {
        if(isNormalCaptureMode()) {
            return CameraConstants.CameraMode.CaptureMode;
        } else if(isMinusPeopleMode()) {
            return CameraConstants.CameraMode.MinusPeopleMode;
        } else if(isBurstMode()) {
            return CameraConstants.CameraMode.BurstMode;
        } else if(isRecordMode()) {
            return CameraConstants.CameraMode.RecordMode;
        } else if(isTimelapseMode()) {
            return CameraConstants.CameraMode.TimelapseMode;
        }
        return CameraConstants.CameraMode.CaptureMode;
    }

    /**
     * Returns false when there is no shutter, while it is recording, or when the target is already
     * active. true means setting commands were sent; the shutter only changes when the command 2
     * reply reaches onReply. Example: from a VideoShutter, BurstMode sends system_mode CaptureMode
     * and then cap_mode String.valueOf(BurstMode).
     */
    public boolean setCameraMode(CameraConstants.CameraMode newMode) {
        if(modeController == null)
            return false;
        if(modeController.isRecording())
            return false;
        switch(newMode) {
            case CaptureMode:
                if(!isNormalCaptureMode()) {
                    // Normal capture and minus-people differ only by the profile flag, so no
                    // command is sent. applyMode rebuilds the shutter from the flag at once, and
                    // false tells the caller no device round trip follows.
                    if(isMinusPeopleMode()) {
                        applyMode();
                        return false;
                    }
                    // system_mode is sent only when crossing between video and capture; a switch
                    // inside the same family sends only the mode key.
                    if(isVideoMode()) {
                        settings.sendSetting("system_mode", CameraConstants.SystemMode.CaptureMode.toString(), this);
                    }
                    settings.sendSetting("cap_mode", String.valueOf(newMode), this);
                } else {
                    return false;
                }
                break;
            case RecordMode:
                if(!isRecordMode()) {
                    // isCaptureMode also covers the minus-people and burst shutters, so leaving
                    // any of them switches the device to RecordMode first.
                    if(isCaptureMode())
                        settings.sendSetting("system_mode", CameraConstants.SystemMode.RecordMode.toString(), this);
                    settings.sendSetting("rec_mode", String.valueOf(newMode), this);
                } else {
                    return false;
                }
                break;
            case TimelapseMode:
                if(!isTimelapseMode()) {
                    if(isCaptureMode())
                        settings.sendSetting("system_mode", CameraConstants.SystemMode.RecordMode.toString(), this);
                    settings.sendSetting("rec_mode", String.valueOf(newMode), this);
                } else {
                    return false;
                }
                break;
            case BurstMode:
                if(!isBurstMode()) {
                    if(isVideoMode())
                        settings.sendSetting("system_mode", CameraConstants.SystemMode.CaptureMode.toString(), this);
                    settings.sendSetting("cap_mode", String.valueOf(newMode), this);
                } else {
                    return false;
                }
                break;
            case MinusPeopleMode:
                if(!isMinusPeopleMode()) {
                    if(isNormalCaptureMode()) {
                        applyMode();
                        return false;
                    }
                    if(isVideoMode())
                        settings.sendSetting("system_mode", CameraConstants.SystemMode.CaptureMode.toString(), this);
                    // The device is put into plain CaptureMode, not MinusPeopleMode. The
                    // minus-people behaviour comes from the profile flag when applyMode runs after
                    // the reply.
                    settings.sendSetting("cap_mode", String.valueOf(CameraConstants.CameraMode.CaptureMode), this);
                } else {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The local copy is written straight away without waiting for the device reply, so a failed
     * send leaves the two values apart.
     */
    public void setTimelapseVideo(String value) {
        settings.sendSetting("timelapse_video", value, this);
        settings.putString("timelapse_video", value);
    }

    public void setBurstCaptureNumber(String value) {
        settings.sendSetting("burst_capture_number", value, this);
        settings.putString("burst_capture_number", value);
    }

    public void subscribeAppStatus() {
        // The singleton is fetched again before registering, so the listener attaches to the
        // current instance.
        settings = SettingsManager.getInstance();
        settings.registerListener("app_status", this);
    }

    /**
     * true registers at most one receiver; false unregisters and clears the field so a later call
     * builds a fresh one. Any exception from either path is ignored.
     */
    public void registerReceiver(boolean register) {
        try {
            if(register) {
                if(receiver == null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(AppPackageNames.withPrefix("start_video_record"));
                    filter.addAction(AppPackageNames.withPrefix("video_record_complete"));
                    filter.addAction(AppPackageNames.withPrefix("start_photo_capture"));
                    filter.addAction(AppPackageNames.withPrefix("photo_taken"));
                    filter.addAction(AppPackageNames.withPrefix("precise_cont_complete"));
                    filter.addAction(AppPackageNames.withPrefix("vf_start"));
                    filter.addAction(AppPackageNames.withPrefix("vf_stop"));
                    filter.addAction(AppPackageNames.withPrefix("battery"));
                    filter.addAction(AppPackageNames.withPrefix("adapter"));
                    filter.addAction(AppPackageNames.withPrefix("adapter_status"));
                    filter.addAction(AppPackageNames.withPrefix("battery_status"));
                    filter.addAction(AppPackageNames.withPrefix("switch_to_rec_mode"));
                    filter.addAction(AppPackageNames.withPrefix("switch_to_cap_mode"));
                    filter.addAction(AppPackageNames.withPrefix("will_over_hot"));
                    filter.addAction(AppPackageNames.withPrefix("has_over_hot"));
                    filter.addAction(AppPackageNames.withPrefix("sd_card_status"));
                    filter.addAction(AppPackageNames.withPrefix("setting_changed"));
                    filter.addAction(AppPackageNames.withPrefix("sdcard_io_error"));
                    filter.addAction(AppPackageNames.withPrefix("sdcard_full"));
                    filter.addAction(AppPackageNames.withPrefix("sdcard_format_done"));
                    filter.addAction(AppPackageNames.withPrefix("mvrecover_view_update"));
                    AppLogger.logDebugWithTag("debug_preview", "register action: vf start");
                    receiver = new ActionReceiver();
                    // From Android 13 (TIRAMISU) a dynamically registered receiver must declare
                    // whether it is exported. RECEIVER_NOT_EXPORTED keeps other apps from sending
                    // these actions to it.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        activity.registerReceiver(receiver, filter);
                    }
                }
            } else {
                AppLogger.logDebugWithTag("debug_preview", "unregister action: vf start");
                if(receiver != null) {
                    activity.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        } catch(Exception e) {

        }
    }

    @Override
    public void onReply(final CameraMessage message, final JSONObject json) {
        // Replies are handed to the UI thread, so everything below, including shutter and callback
        // calls, runs there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // optString returns "" for a missing key, so type and param are never null in the
                // comparisons below.
                final String type = json.optString("type");
                final String param = json.optString("param");
                // numeric command ids of the camera protocol
                switch(message.getCommand()) {
                    case 1:
                        // The raw status is stored before acting on it. The callback is told of
                        // every app_status value, including ones no branch matches.
                        if("app_status".equals(type)) {
                            settings.putString("app_status", param);
                            if("record".equals(param)) {
                                // On "record" the shutter is marked as running and the settings
                                // listeners are notified, which includes this controller.
                                modeController.setRecording(true);
                                settings.putString("camera_vf_start_status", "false");
                                settings.notifyListener(CameraController.this);
                            } else if("idle".equals(param)) {
                                settings.putString("camera_vf_start_status", "false");
                                onIdle();
                            } else if("capture".equals(param)) {
                                settings.putString("camera_vf_start_status", "false");
                                onCapture();
                            } else if("vf".equals(param)) {
                                onVfStart();
                            }
                            if (callback != null) {
                                callback.onAppStatusChanged(param);
                            }
                        } else if("system_mode".equals(type)) {
                            // Only the stored value changes here; the shutter is rebuilt by the
                            // command 2 path or by restartWithMode.
                            settings.putString("system_mode", param);
                        }
                        break;
                    // param holds the capture delay handed to onRecordStarted.
                    case 515:
                        if(!TextUtils.isEmpty(param)) {
                            // Example: param "3" gives onRecordStarted(3), and the shutter starts
                            // with delay 3.
                            int delay = Integer.valueOf(param);
                            onRecordStarted(delay);
                        }
                        break;
                    case 2:
                        if("rec_mode".equals(type)) {
                            // system_mode is forced to match the key family before the rebuild,
                            // because applyMode reads system_mode first. Example: cap_mode
                            // "BurstMode" stores CaptureMode and BurstMode, then applyMode
                            // installs a SimpleShutter.
                            settings.putString("system_mode", CameraConstants.SystemMode.RecordMode.toString());
                            settings.putString("rec_mode", param);
                            restartWithMode();
                        } else if("cap_mode".equals(type)) {
                            settings.putString("system_mode", CameraConstants.SystemMode.CaptureMode.toString());
                            settings.putString("cap_mode", param);
                            restartWithMode();
                        }
                        break;
                    case 9:
                        // For command 9, param names which option list the options array belongs
                        // to.
                        if("timelapse_video".equals(param)) {
                            CameraOptions.updateTimelapseOptions(json.optJSONArray("options"));
                            notifyTimelapse();
                        } else if("burst_capture_number".equals(param)) {
                            CameraOptions.updateBurstOptions(json.optJSONArray("options"));
                            notifyBurst();
                        }
                        break;
                    case 13:
                        onBatteryEvent(type, param);
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds the shutter from the stored settings, then reports a successful mode change.
     */
    private void restartWithMode() {
        applyMode();
        if(callback != null)
            callback.onModeRestart(true, null);
    }

    /**
     * Used for failed mode keys; the UI gets the localized setting_failed text rather than the
     * device error code.
     */
    private void onSettingFailed() {
        if(callback != null)
            callback.onModeRestart(false,  activity.getString(R.string.setting_failed));
    }

    @Override
    public void onError(final CameraMessage message,  final JSONObject json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rval is the device error code turned into text; with no JSON the message is "".
                String msg = json != null ? ErrorMessages.getErrorMessage(json.optInt("rval")) : "";
                switch(message.getCommand()) {
                    case 2:
                        if(json != null) {
                            String type = json.optString("type");
                            // A failure on any of the three mode keys is treated as a failed mode
                            // change. Other setting failures pass the rval message through
                            // onSettingError.
                            if ("cap_mode".equals(type)
                                    || "rec_mode".equals(type)
                                    || "system_mode".equals(type)) {
                                onSettingFailed();
                            } else if (callback != null) {
                                callback.onSettingError(false, msg);
                            }
                        }
                        break;
                    case 515:
                        // A failed 515 still starts the shutter, with zero delay.
                        modeController.startRecording(0);
                        break;
                    case 9:
                        if(json != null) {
                            String param = json.optString("param");
                            if ("timelapse_video".equals(param)) {
                                // The error JSON is read exactly like a success reply, so any
                                // options it carries still update the lists.
                                CameraOptions.updateTimelapseOptions(json.optJSONArray("options"));
                                notifyTimelapse();
                            } else if ("burst_capture_number".equals(param)) {
                                CameraOptions.updateBurstOptions(json.optJSONArray("options"));
                                notifyBurst();
                            }
                        }
                        break;
                }

            }
        });
    }

    @Override
    public void onShutterResult(boolean success, int command, String rval) {
        if(callback != null) {
            switch(command) {
                case 513:
                    callback.onRecordStartResult(success, rval);
                    break;
                case 514:
                    callback.onRecordResult(success, rval);
                    break;
                case 769:
                    // Capture results go to the minus-people callback or to the plain capture
                    // callback, depending on the current shutter.
                    if(isMinusPeopleMode()) {
                        callback.onMinusPeopleResult(success, rval);
                    } else {
                        callback.onCaptureDone(success, rval);
                    }
                    break;
            }
        }
    }

    @Override
    public void onProgress(int ms, int index) {
        notifyCount(ms, index);
    }

    @Override
    public void onProcessing() {
        // Processing and saved events are passed on only in minus-people mode; from other shutters
        // they are dropped.
        if(isMinusPeopleMode() && callback != null) {
            callback.onMinusPeopleProcessing();
        }
    }

    @Override
    public void onSaved(String dirName) {
        if(isMinusPeopleMode() && callback != null) {
            callback.onMinusPeopleSaved(dirName);
        }
    }

    /**
     * The listener is removed before stopRecording, so nothing the shutter reports while stopping
     * is routed here. The shutter object is kept, so the mode queries still answer afterwards.
     */
    public void stopAndClear() {
        if(modeController != null) {
            modeController.clearListener();
            if(modeController.isRecording()) {
                modeController.stopRecording();
            }
        }
    }

    @Override
    public void onDeleteSuccess(FileItem item) {
        // The superclass handles the delete first; the UI then learns the item's HTTP path.
        super.onDeleteSuccess(item);
        if(callback != null) {
            callback.onFileChanged(item.getHttpPath());
        }
    }

    /**
     * An inner class so it can reach the controller's shutter, settings and callback. onReceive
     * runs on the main thread.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "param" extra is read once. It serves as the photo mode for start_photo_capture
            // and as the level for battery and adapter.
            String mode = intent.getStringExtra("param");
            AppLogger.logDebugWithTag("debug_controller", "action: " + action);

            if(AppPackageNames.withPrefix("start_video_record").equals(action)) {
                onRecordStarted(0);
            } else if(AppPackageNames.withPrefix("video_record_complete").equals(action)) {
                String obtainedJson = intent.getStringExtra("VIDEO_RECORD_COMPLETE_JSON");
                // A missing extra becomes "", which onRecordComplete treats as no error.
                if (TextUtils.isEmpty(obtainedJson))
                    obtainedJson = "";
                onRecordComplete(obtainedJson);
            } else if(AppPackageNames.withPrefix("start_photo_capture").equals(action)) {
                onPhotoCapture(mode);
            } else if(AppPackageNames.withPrefix("photo_taken").equals(action)) {
                onPhotoTaken();
            } else if(AppPackageNames.withPrefix("vf_start").equals(action)) {
                onVfStart();
            } else if(AppPackageNames.withPrefix("vf_stop").equals(action)) {
                onVfStop();
            } else if(AppPackageNames.withPrefix("battery").equals(action)) {
                if(callback != null) {
                    callback.onBatteryChanged(true, true, mode, null);
                }
            } else if(AppPackageNames.withPrefix("adapter").equals(action)) {
                if(callback != null) {
                    callback.onBatteryChanged(true, false, mode, null);
                }
            } else if(AppPackageNames.withPrefix("battery_status").equals(action)
                    || AppPackageNames.withPrefix("adapter_status").equals(action)) {
                // A battery or adapter status broadcast removes this controller from the settings
                // listeners.
                unsubscribe();
            } else if(AppPackageNames.withPrefix("switch_to_rec_mode").equals(action)) {
                // Only the stored system_mode changes here; no shutter is rebuilt.
                settings.putString("system_mode", CameraConstants.SystemMode.RecordMode.toString());
            } else if(AppPackageNames.withPrefix("switch_to_cap_mode").equals(action)) {
                settings.putString("system_mode", CameraConstants.SystemMode.CaptureMode.toString());
                // On firmware reporting below 1.1.42 by VersionUtils.isAtLeast, the shutter is
                // rebuilt here. At or above that version only the stored value changes.
                if(!VersionUtils.isAtLeast(SettingsManager.getInstance().getString("sw_version"), "1.1.42")) {
                    restartWithMode();
                }
            } else if(AppPackageNames.withPrefix("setting_changed").equals(action)) {
                if(callback != null) {
                    String settingKey = intent.getStringExtra("param");
                    callback.onSettingChanged(settingKey);
                }
            } else if(AppPackageNames.withPrefix("sd_card_status").equals(action)) {
                String modes = intent.getStringExtra("param");
                // On "remove" the shutter is stopped before the callback runs. The "param" extra
                // has to be present for this comparison.
                if(modes.equals("remove")){
                    modeController.stopRecording();
                }
                if (callback != null) {
                    callback.onSdCardStatus(modes);
                }
            } else if(AppPackageNames.withPrefix("sdcard_format_done").equals(action)) {
                if(callback != null) {
                    callback.onSdCardFormatted();
                }
            } else if(AppPackageNames.withPrefix("sdcard_full").equals(action)) {
                if(callback != null) {
                    callback.onSdCardFull();
                }
            } else if(AppPackageNames.withPrefix("sdcard_io_error").equals(action)) {
                if(callback != null) {
                    callback.onSdCardIoError();
                }
            } else if(AppPackageNames.withPrefix("mvrecover_view_update").equals(action)){
                if (callback != null) {
                    callback.onRecoverViewUpdate();
                }
            } else if(AppPackageNames.withPrefix("will_over_hot").equals(action)) {
                if(callback != null) {
                    callback.onOverHotWarning();
                }
            } else if(AppPackageNames.withPrefix("has_over_hot").equals(action)) {
                if(callback != null) {
                    callback.onOverHot();
                }
            }
        }
    }

    /**
     * Implemented by the screen; every call here reaches it on the main thread, either through
     * runOnUiThread or from the receiver. Shutter results arrive on whatever thread the shutter
     * calls onShutterResult from.
     */
    public interface ControllerCallback {
        /**
         * Countdown tick from a non-minus-people shutter; only the index is passed.
         */
        void onCountdown(int index);

        /**
         * Minus-people progress, with elapsed ms and the shot index.
         */
        void onProgress(int ms, int index);

        void onRecordStartResult(boolean success, String rval);

        /**
         * Sent with exists always true. onBattery is true for battery events and false for adapter
         * events, and level is the raw string from the device.
         */
        void onBatteryChanged(boolean exists, boolean onBattery, String level, String rval);

        void onMinusPeopleSaved(String dirName);

        /**
         * Also sent with success true when a record-complete broadcast carries an error message;
         * the rval text is then non-empty.
         */
        void onRecordResult(boolean success, String rval);

        void onAppStatusChanged(String appStatus);

        void onCaptureDone(boolean success, String rval);

        void onSettingChanged(String settingKey);

        void onMinusPeopleResult(boolean success, String rval);

        void onPhotoTaken();

        void onSdCardStatus(String modes);

        void onVfResult(boolean success, String rval);

        void onMinusPeopleProcessing();

        void onFileChanged(String httpPath);

        /**
         * true after a shutter rebuild; false with the localized setting_failed text when a mode
         * key was rejected.
         */
        void onModeRestart(boolean success, String rval);

        void onTimelapseOptions();

        /**
         * A non-mode setting failed; rval is the text for the device error code, or "" when no
         * JSON came back.
         */
        void onSettingError(boolean success, String rval);

        void onBurstOptions();

        void onSdCardFormatted();

        void onSdCardFull();

        void onSdCardIoError();

        void onOverHotWarning();

        void onOverHot();

        void onRecoverViewUpdate();
    }
}
