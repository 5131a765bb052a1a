/*
 * A TextView whose onTouchEvent can return its own flag instead of the platform's result. Before
 * each event the flag touchConsumed is cleared, and then TextView handles the event. While
 * consumeTouch is true, which is its starting value, the flag is returned rather than TextView's
 * answer.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ReplyTextView extends TextView {
    private Context context;

    public void setListener(ReplyTextListener listener) {
        this.listener = listener;
    }

    private ReplyTextListener listener;
    private String halfWidthColon = ":";
    private String fullWidthColon = "：";
    private String spacing = "  ";
    private String mentionPrefix = "@";
    boolean consumeTouch = true;
    public ReplyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ReplyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public interface ReplyTextListener {
    }
    public boolean touchConsumed;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared first so that a value left over from an earlier event is not returned for this
        // one.
        touchConsumed = false;
        boolean superTouch = super.onTouchEvent(event);
        // when consumeTouch is set, the result is whatever touchConsumed became during super handling
        return consumeTouch ? touchConsumed : superTouch;
    }
}
