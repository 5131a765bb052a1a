/*
 * Represents one camera command: an integer id, a map of named parameters and the listener to
 * notify. Callers add parameters with setParam, then toJson writes the id under msg_id and every
 * parameter into one JSON object, printing any JSONException and returning the partial object.
 */
package com.briralin.camera.common.device.protocol;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraMessage {
	private int command;
	private Map<String, Object> params;
	private CameraMessageListener callback;
	private static final Object lock = new Object();
	
	public int getCommand() {
		return command;
	}
	
	public CameraMessageListener getCallback() {
		return callback;
	}
	
	public void setParam(String key, Object value) {
		params.put(key, value);
	}
	
	public Object getParam(String key) {
		return params.get(key);
	}
	
	public CameraMessage(){
		params = new HashMap<String, Object>();
	}
	
	public CameraMessage(int command, CameraMessageListener callback) {
		this.command = command;
		params = new HashMap<String, Object>();
		this.callback = callback;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("msg_id", command);
			// A parameter named msg_id would replace the command id, because parameters are
			// written after it.
			for (String key : params.keySet()) {
				json.put(key, params.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public String toString() {
		return "CameraMessage [command=" + command + "]";
	}
}
