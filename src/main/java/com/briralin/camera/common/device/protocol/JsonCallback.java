/*
 * Declares a one-method callback that receives a single JSON object.
 */
package com.briralin.camera.common.device.protocol;

import org.json.JSONObject;

public interface JsonCallback {
	void onJson(JSONObject json);
}
