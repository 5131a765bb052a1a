package com.briralin.camera.common.device.protocol;

import org.json.JSONObject;

/**
 * Each callback receives the originating message along with the JSON object received.
 */
public interface CameraMessageListener {	
	public void onReply(CameraMessage msg, JSONObject reply);
	public void onEvent(CameraMessage msg, JSONObject reply);
}
