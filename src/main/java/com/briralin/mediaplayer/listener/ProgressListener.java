/*
 * Callback that receives the yaw change reported after each free-rotation frame update.
 */
package com.briralin.mediaplayer.listener;

public interface ProgressListener {//进度监听器

    void onYawChanged(float dx);
}
