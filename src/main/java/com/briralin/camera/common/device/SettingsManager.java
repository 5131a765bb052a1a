package com.briralin.camera.common.device;

import android.content.Context;
import android.content.Intent;

import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.model.SettingsChangedEvent;
import com.briralin.camera.common.device.model.EmptyState;
import com.briralin.camera.common.device.model.EnabledHolder;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.device.model.TextHolder;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.JsonCallback;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.live.LiveConnection;
import com.briralin.camera.main.CameraApplication;
import com.briralin.mediaplayer.objects.base.CombineParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The camera client: opens the camera session over its JSON socket, sends commands and settings,
 * hands each reply to the CameraMessageListener passed in (onReply, or onError for an error reply
 * or none), keeps the camera's settings in a cache, re-broadcasts the camera's notifications as
 * intents and posts the session events.
 */
public class SettingsManager {

	/** The camera's address; runs and tests point it at 127.0.0.1. */
	public static String cameraHost = "192.168.42.1";
	/** JSON command socket. */
	public static int commandPort = 7878;
	/** File transfer channel (log download, firmware upload). */
	public static int dataPort = 8787;
	/** HTTP file server (DCIM). */
	public static int httpPort = 80;

	private static SettingsManager instance;
	private static final Map<String, String> settings = new ConcurrentHashMap<String, String>();

	private LiveConnection connection;
	/** The connection whose session (257) the camera accepted. */
	private LiveConnection sessionConnection;
	private final Map<String, CameraMessageListener> keyListeners = new HashMap<String, CameraMessageListener>();
	private CameraMessageListener eventListener;
	private CameraMessageListener replyListener;
	private OptionEntry connectedDevice;

	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	/** "http://<camera>/DCIM/", the HTTP form of the camera's /tmp/fuse_d/DCIM/. */
	public static String getDcimUrl() {
		return "http://" + cameraHost + (httpPort == 80 ? "" : ":" + httpPort) + "/DCIM/";
	}

	// ---- settings cache (no I/O) ----

	/** Never null: a missing setting reads as "". */
	public String getString(String key) {
		String value = key == null ? null : settings.get(key);
		return value == null ? "" : value;
	}

	public void putString(String key, String value) {
		if (key != null) {
			if (value == null) {
				settings.remove(key);
			} else {
				settings.put(key, value);
			}
		}
	}

	/** Stores the param array of a msg-3 reply: objects of {key: value}. */
	public static void saveSettings(JSONArray array) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			Iterator<String> keys = item.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				settings.put(key, item.optString(key));
			}
		}
	}

	public void clearSettings() {
		settings.clear();
	}

	public void setConnectedDevice(OptionEntry device) {
		connectedDevice = device;
	}

	// ---- session ----

	/** Opens the socket and starts the session (257 with heartbeat). */
	public void startSession(CameraMessageListener listener) {
		CameraMessage message = message(257, listener);
		message.setParam("param", 0);
		message.setParam("heartbeat", 1);
		send(message);
	}

	/** Stops the session (258) and closes the socket; FlagHolder is posted. */
	public void disconnect() {
		LiveConnection c = detach();
		if (c != null) {
			c.stopHeartbeat();
			c.send(new CameraMessage(258, null));
			c.close();
		}
	}

	/** The Wi-Fi is gone: no stop message can reach the camera, the socket is dropped. */
	public void handleWifiDisconnected() {
		LiveConnection c = detach();
		if (c != null) {
			c.close();
		}
	}

	/** The next command opens a new connection. */
	private synchronized LiveConnection detach() {
		LiveConnection c = connection;
		connection = null;
		return c;
	}

	private synchronized LiveConnection connection() {
		if (connection == null) {
			final LiveConnection[] self = new LiveConnection[1];
			self[0] = new LiveConnection(new JsonCallback() {
				@Override
				public void onJson(JSONObject json) {
					onNotification(json);
				}
			}) {
				@Override
				protected void onClosed(boolean byUser) {
					sessionEnded(self[0]);
				}

				@Override
				protected void onConnectFailed() {
					synchronized (SettingsManager.this) {
						if (connection == self[0]) {
							connection = null;
						}
					}
					self[0].close();
					EventBus.getDefault().post(new TextHolder("socket"));
				}
			};
			connection = self[0];
			connection.connect(cameraHost, commandPort);
		}
		return connection;
	}

	/** The camera's session was on c: the flag drops and FlagHolder is posted once. */
	private void sessionEnded(LiveConnection c) {
		synchronized (this) {
			if (connection == c) {
				connection = null;
			}
			if (sessionConnection != c) {
				return;
			}
			sessionConnection = null;
		}
		AppConfig.cameraConnected = false;
		EventBus.getDefault().post(new FlagHolder());
	}

	// ---- commands ----

	private void send(CameraMessage message) {
		connection().send(message);
	}

	/** Replies pass the Relay, which updates the cache and posts the events, then the listener. */
	private CameraMessage message(int command, CameraMessageListener listener) {
		return new CameraMessage(command, new Relay(listener));
	}

	private void send(int command, String type, Object param, CameraMessageListener listener) {
		CameraMessage message = message(command, listener);
		if (type != null) {
			message.setParam("type", type);
		}
		if (param != null) {
			message.setParam("param", param);
		}
		send(message);
	}

	/** All settings (3); the reply's param array fills the cache. */
	public void refreshAllSettings(CameraMessageListener listener) {
		send(3, null, null, listener);
	}

	/** Sets a setting on the camera (2); the cache takes the value once the camera accepts it. */
	public void sendSetting(String key, String value, CameraMessageListener listener) {
		send(2, key, value, listener);
	}

	/** Reads one setting (1) and keeps the listener for later notifications of that type. */
	public void registerListener(String key, CameraMessageListener listener) {
		synchronized (keyListeners) {
			keyListeners.put(key, listener);
		}
		send(1, key, null, listener);
	}

	public void removeListener(CameraMessageListener listener) {
		synchronized (keyListeners) {
			keyListeners.values().removeAll(java.util.Collections.singleton(listener));
		}
		if (eventListener == listener) {
			eventListener = null;
		}
		if (replyListener == listener) {
			replyListener = null;
		}
	}

	/** Tells the settings' listeners that the cache changed. */
	public void notifyListener(CameraMessageListener source) {
		EventBus.getDefault().post(new SettingsChangedEvent());
	}

	/** Every notification also goes to this listener's onReply (null clears it). */
	public void setEventListener(CameraMessageListener listener) {
		eventListener = listener;
	}

	/** Every reply also goes to this listener (null clears it). */
	public void setReplyListener(CameraMessageListener listener) {
		replyListener = listener;
	}

	/** Options of a setting (9): the reply has param = key and options = [...]. */
	public void requestOptions(String key, CameraMessageListener listener) {
		send(9, null, key, listener);
	}

	/** SD card space (5), type "total" or "free"; the reply's param is in KB. */
	public void requestValue(String type, CameraMessageListener listener) {
		send(5, type, null, listener);
	}

	public void formatSdCard(CameraMessageListener listener) {
		send(4, null, null, listener);
	}

	public void triggerShutter(CameraMessageListener listener) {
		send(769, null, null, listener);
	}

	public void startVideo(CameraMessageListener listener) {
		send(513, null, null, listener);
	}

	public void stopVideo(CameraMessageListener listener) {
		send(514, null, null, listener);
	}

	/** Lists a camera folder (1282), e.g. "/tmp/fuse_d/DCIM/ -D -S". */
	public void listDirectory(String pathAndArgs, CameraMessageListener listener) {
		send(1282, null, pathAndArgs, listener);
	}

	public void deleteFile(String cameraPath, CameraMessageListener listener) {
		send(1281, null, cameraPath, listener);
	}

	/** Media info (1026) of a camera file: duration and resolution "WxH". */
	public void send(String cameraPath, CameraMessageListener listener) {
		send(1026, null, cameraPath, listener);
	}

	/** Changes the camera's working folder (1283) before a file transfer. */
	public void prepareTransfer(String dir, CameraMessageListener listener) {
		send(1283, null, dir, listener);
	}

	/** Asks the camera to take a file (1286); the bytes follow on the data channel. */
	public void uploadFile(File file, String remoteName, String md5, CameraMessageListener listener) {
		CameraMessage message = message(1286, listener);
		message.setParam("param", remoteName);
		message.setParam("size", file.length());
		message.setParam("md5sum", md5);
		message.setParam("offset", 0);
		send(message);
	}

	/** Asks the camera to send a file (1285) on the data channel; the reply has rem_size. */
	public void fetchFile(String cameraPath, long offset, long size, CameraMessageListener listener) {
		CameraMessage message = message(1285, listener);
		message.setParam("param", cameraPath);
		message.setParam("offset", offset);
		message.setParam("fetch_size", size);
		send(message);
	}

	/** Starts the firmware upgrade with an uploaded file (16777219). */
	public void setFirmwareListener(String fileName, CameraMessageListener listener) {
		send(16777219, null, fileName, listener);
	}

	public void getWifiInfo(CameraMessageListener listener) {
		send(16777247, null, null, listener);
	}

	public void setWifiInfo(String ssid, String password, String freq, CameraMessageListener listener) {
		CameraMessage message = message(16777248, listener);
		message.setParam("ssid", ssid);
		message.setParam("password", password);
		message.setParam("freq", freq);
		send(message);
	}

	/** The newest file on the camera (268435713): param (path), msize, mdate. */
	public void requestLastFile(CameraMessageListener listener) {
		send(268435713, null, null, listener);
	}

	/** Removes every Bluetooth device bound to the camera (16777249). */
	public void deleteAllBindedDevices(CameraMessageListener listener) {
		send(16777249, null, null, listener);
	}

	public void requestLensVersion(CameraMessageListener listener) {
		send(268505088, null, null, listener);
	}

	public void requestPanoParamsCore(CameraMessageListener listener) {
		send(268505089, null, null, listener);
	}

	public void requestFrontOcamModel(CameraMessageListener listener) {
		send(268505090, null, null, listener);
	}

	public void requestBackOcamModel(CameraMessageListener listener) {
		send(268505091, null, null, listener);
	}

	public void requestFrontExtParam(CameraMessageListener listener) {
		send(268505092, null, null, listener);
	}

	public void requestBackExtParam(CameraMessageListener listener) {
		send(268505093, null, null, listener);
	}

	/**
	 * Writes the front lens' new extrinsic offset (from the after-sale calibration of the params'
	 * photo); the reply is the lens' extrinsics as the camera now holds them.
	 */
	public void sendFrontCalibration(double x, double y, CombineParams params, CameraMessageListener listener) {
		send(268505092, null, x + " " + y, listener);
	}

	public void sendBackCalibration(double x, double y, CombineParams params, CameraMessageListener listener) {
		send(268505093, null, x + " " + y, listener);
	}

	/** The five fisheye calibration blobs (268505089 to 268505093). */
	public void queryCalibration(CameraMessageListener listener) {
		requestPanoParamsCore(listener);
		requestFrontOcamModel(listener);
		requestBackOcamModel(listener);
		requestFrontExtParam(listener);
		requestBackExtParam(listener);
	}

	// ---- replies and notifications ----

	/** Updates the cache and posts the session events before the caller's listener runs. */
	private class Relay implements CameraMessageListener {
		private final CameraMessageListener target;

		Relay(CameraMessageListener target) {
			this.target = target;
		}

		@Override
		public void onReply(CameraMessage msg, JSONObject reply) {
			onSuccess(msg, reply);
			if (target != null) {
				target.onReply(msg, reply);
			}
			CameraMessageListener extra = replyListener;
			if (extra != null && extra != target) {
				extra.onReply(msg, reply);
			}
		}

		@Override
		public void onError(CameraMessage msg, JSONObject reply) {
			if (target != null) {
				target.onError(msg, reply);
			}
			CameraMessageListener extra = replyListener;
			if (extra != null && extra != target) {
				extra.onError(msg, reply);
			}
		}
	}

	private void onSuccess(CameraMessage msg, JSONObject reply) {
		switch (msg.getCommand()) {
			case 257:
				if (reply.has("model")) {
					putString("model", reply.optString("model"));
				}
				synchronized (SettingsManager.this) {
					if (connection == null) {
						break;
					}
					sessionConnection = connection;
				}
				AppConfig.cameraConnected = true;
				EventBus.getDefault().post(new EmptyState());
				break;
			case 1:
			case 2:
				String type = reply.optString("type", (String) msg.getParam("type"));
				if (reply.has("param") && type != null) {
					putString(type, reply.optString("param"));
				} else if (msg.getCommand() == 2 && type != null && msg.getParam("param") != null) {
					putString(type, String.valueOf(msg.getParam("param")));
				}
				if (msg.getCommand() == 2) {
					EventBus.getDefault().post(new SettingsChangedEvent());
				}
				break;
			case 3:
				saveSettings(reply.optJSONArray("param"));
				EventBus.getDefault().post(new EnabledHolder(true));
				EventBus.getDefault().post(new SettingsChangedEvent());
				break;
			default:
				break;
		}
	}

	private void onNotification(JSONObject json) {
		String type = json.optString("type");
		String param = json.optString("param");
		if ("sd_card_status".equals(type) || "app_status".equals(type) || "battery".equals(type)) {
			putString(type, param);
		}
		Intent intent = new Intent(AppPackageNames.withPrefix(type));
		intent.putExtra("param", param);
		if (json.has("mdate")) {
			intent.putExtra("mdate", json.optString("mdate"));
		}
		if (json.has("msize")) {
			intent.putExtra("msize", json.optString("msize"));
		}
		if ("start_photo_capture".equals(type)) {
			intent.putExtra("current_operation_model", 1);
		} else if ("start_video_record".equals(type)) {
			intent.putExtra("current_operation_model", 0);
		} else if ("video_record_complete".equals(type)) {
			intent.putExtra("VIDEO_RECORD_COMPLETE_JSON", json.toString());
		}
		Context context = CameraApplication.getInstance();
		if (context != null) {
			context.sendBroadcast(intent);
		}
		if ("setting_changed".equals(type)) {
			EventBus.getDefault().post(new SettingsChangedEvent());
		}
		CameraMessage message = new CameraMessage(1, null);
		message.setParam("type", type);
		CameraMessageListener keyListener;
		synchronized (keyListeners) {
			keyListener = keyListeners.get(type);
		}
		if (keyListener != null) {
			keyListener.onReply(message, json);
		}
		CameraMessageListener events = eventListener;
		if (events != null && events != keyListener) {
			events.onReply(new CameraMessage(7, null), json);
		}
	}
}
