/*
 * TextView subclass for XML inflation that stores its Context and an optional TagTextListener, an
 * interface with no methods; both constructors pass their arguments straight to TextView.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TagTextView extends TextView {
    private Context context;

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setListener(TagTextListener listener) {
        this.listener = listener;
    }

    public interface TagTextListener {
    }

    private TagTextListener listener;
}
