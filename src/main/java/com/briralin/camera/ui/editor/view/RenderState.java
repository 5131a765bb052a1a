package com.briralin.camera.ui.editor.view;

/** The drawing state GPUView keeps; it holds nothing yet. */
public class RenderState {
}
