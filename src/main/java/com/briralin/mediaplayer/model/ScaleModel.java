package com.briralin.mediaplayer.model;

/**
 * The zoom range of a player view and where it starts.
 */
public class ScaleModel {
    private float minScale = 1f;
    private float maxScale = 3f;
    private float initialScale = 1f;
    private float currentScale = 1f;

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getInitialScale() {
        return initialScale;
    }

    public float getCurrentScale() {
        return currentScale;
    }
}
