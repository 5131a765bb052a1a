package com.briralin.camera.ui.community.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the app's lists (add, remove, move and change of rows).
 */
public class ListItemAnimator extends DefaultItemAnimator {
}
