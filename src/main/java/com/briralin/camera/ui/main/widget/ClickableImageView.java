package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ClickableImageView extends ImageView {

	public OnTouchListener touchListener = new OnTouchListener() {
		// Darkens the image while it is pressed
		public final float[] colorMatrix = new float[] { 1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 };

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// CANCEL removes the tint without clicking, so a drag off the view never fires a
			// click.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) v).setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				((ImageView) v).clearColorFilter();
				// Unless the view handles clicks itself, the click is fired from UP here, after the
				// tint is cleared, when the finger is lifted inside the view.
				if (!v.isClickable() && event.getX() >= 0 && event.getX() < v.getWidth()
						&& event.getY() >= 0 && event.getY() < v.getHeight()) {
					performClickAction();
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				((ImageView) v).clearColorFilter();
			}
			// Returning false lets the view's own touch handling still run after the tint changes.
			return false;
		}

	};

	private void performClickAction() {
		performClick();
	}

	public ClickableImageView(Context context) {
		super(context);
		setOnTouchListener(touchListener);
	}

	public ClickableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(touchListener);
	}

	public ClickableImageView(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		setOnTouchListener(touchListener);
	}
}
