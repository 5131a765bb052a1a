/*
 * Two notifications around a mode switch: one as it starts, one as it ends.
 */
package com.briralin.mediaplayer.render.callback;

public interface ModeSwitchCallback {
    void onSwitchStart();

    void onSwitchEnd();
}
