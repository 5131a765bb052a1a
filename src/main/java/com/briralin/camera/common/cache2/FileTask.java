/*
 * Base for queued camera tasks: each getter returns null and setResponse does nothing unless a
 * subclass overrides it.
 */
package com.briralin.camera.common.cache2;

import com.briralin.camera.common.module.FileItem;

import org.json.JSONObject;

public abstract class FileTask implements Runnable {

    protected int retryCount = 3;

    public FileItem getFileItem() {
        return null;
    }

    public FileItem.Action getAction() {
        return null;
    }

    public String getDirectory(){
        return null;
    }

    public void setResponse(JSONObject response) {

    }
}
