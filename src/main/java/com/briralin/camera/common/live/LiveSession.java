/*
 * Wraps a LiveConnection to one fixed host and port, sending CameraMessage commands and
 * rebroadcasting incoming JSON notifications. startSession must come first, since it is the only
 * method that opens the connection. stopViewfinder, startViewfinder and getAllSettings report
 * onError with a null second argument once close has run. stopSession and close both clear the
 * shared static LiveStatus.sessionActive flag, but only close releases the connection.
 */
package com.briralin.camera.common.live;

import android.content.Intent;

import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.JsonCallback;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.main.CameraApplication;

import org.json.JSONObject;

public class LiveSession {
	
	private LiveConnection connection;

	// Rebroadcasts camera notifications as app intents
	private JsonCallback messageListener = new JsonCallback() {

		@Override
		public void onJson(final JSONObject json) {
			// optString does not throw on missing keys, so a partial notification still produces
			// an intent.
			String type = json.optString("type");
			String param = json.optString("param");
			Intent intent = new android.content.Intent();
			intent.setAction(AppPackageNames.withPrefix(type));
			intent.putExtra("param", param);
			AppLogger.writeLogAsync("debug_live","Notification:json="+json);
			// Broadcast failures are caught and printed so they do not escape from the
			// connection's callback.
			try {
				CameraApplication.getInstance().sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private String host;

	private int port;

	public LiveSession(String host,int port) {
		this.host = host;
		this.port = port;
		// The connection is created here but not opened until startSession calls connect.
		connection = new LiveConnection(messageListener);

	}

	/**
	 * Repeat calls do nothing. Afterwards stopViewfinder, startViewfinder and getAllSettings report
	 * failure instead of sending.
	 */
	public void close() {
		// The flag is cleared even when the connection is already gone, so repeat calls still
		// leave it false.
		LiveStatus.sessionActive = false;
		if (connection != null) {
			connection.close();
			connection = null;
		}

	}

	public void startSession(final CameraMessageListener callback) {

		// 257: start session command
		CameraMessage message = new CameraMessage(
				257, callback);
		message.setParam("param", 0);
		message.setParam("heartbeat", 1);
		// Connecting before sending puts the start message on the newly opened connection.
		connection.connect(host, port);
		connection.send(message);
		AppLogger.writeLogAsync("debug_live","sent AmbaCommand.AMBA_START_SESSION");
	}

	public void stopSession() {

		CameraMessage message = new CameraMessage(
				258, null);
		LiveStatus.sessionActive = false;
		if (connection != null) {
			// The heartbeat stops before sending, and the connection stays open; the null callback
			// means no reply is reported.
			connection.stopHeartbeat();
			connection.send(message);
		}

	}

	public void stopViewfinder(final CameraMessageListener callback) {

		CameraMessage message = new CameraMessage(
				260, callback);
		// With a null callback, a closed session makes this call do nothing.
		if(connection==null){
			if(callback!=null){
				callback.onError(message, null);
			}
		}else{
			connection.send(message);	
		}
		
	}

	public void startViewfinder(final CameraMessageListener callback) {

		CameraMessage message = new CameraMessage(
				259, callback);
		if(connection==null){
			if(callback!=null){
				callback.onError(message, null);
			}
		}else{
			message.setParam("param", "none_force");
			connection.send(message);	
		}
	}

	public void getAllSettings(final CameraMessageListener callback) {
		CameraMessage message = new CameraMessage(
				3,
				callback);
		if(connection==null){
			if(callback!=null){
				callback.onError(message, null);
			}
		}else{
			connection.send(message);	
		}
		
		
	}

}
