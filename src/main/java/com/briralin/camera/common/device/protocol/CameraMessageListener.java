package com.briralin.camera.common.device.protocol;

import org.json.JSONObject;

/**
 * Each callback receives the originating message along with the JSON object received: onReply for
 * a reply, onError for an error reply (negative rval), or with null when no reply came.
 */
public interface CameraMessageListener {	
	public void onReply(CameraMessage msg, JSONObject reply);
	public void onError(CameraMessage msg, JSONObject reply);
}
