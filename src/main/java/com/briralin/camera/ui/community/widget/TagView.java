/*
 * Plain TextView subclass whose two-argument constructor delegates to the three-argument one,
 * which passes a style attribute of 0.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TagView extends TextView {
    public TagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, 0);
    }
}
