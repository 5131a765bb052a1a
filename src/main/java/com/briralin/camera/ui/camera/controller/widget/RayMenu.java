/*
 * Inflates a menu of items under a control area and toggles them on each touch-down on that area.
 * The touch listener first starts a half-turn rotation of the hint image, chosen from the item
 * layout's current expanded state. It then switches that layout's state, so the rotation reflects
 * the state before the switch.
 */
package com.briralin.camera.ui.camera.controller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briralin.camera.R;

public class RayMenu extends RelativeLayout {
	private RayLayout itemLayout;
	private ImageView hintView;

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Children are not clipped, so items drawn outside this layout's bounds stay visible.
		setClipChildren(false);

		final LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ray_menu, this);

		itemLayout = (RayLayout) findViewById(R.id.item_layout);

		ViewGroup layout = (ViewGroup) findViewById(R.id.control_layout);
		layout.setClickable(true);
		// Returning false leaves the event unconsumed, so the clickable control layout still gets
		// its own touch handling.
		layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hintView.startAnimation(createRotateAnimation(itemLayout.isExpanded()));
					itemLayout.switchState(true);
				}
				return false;
			}
		});

		// The hint view is looked up after the listener is set; it is read only when a touch
		// arrives, and by then it is assigned.
		hintView = (ImageView) findViewById(R.id.control_hint);
	}

	/**
	 * When start is true the image turns from 180 back to 0 degrees, otherwise from 0 to 180,
	 * about its centre over 100 ms; fill-after keeps the final angle once it ends.
	 */
	private static Animation createRotateAnimation(boolean start) {
		RotateAnimation animation = new RotateAnimation(start ? 180 : 0,
				start ? 0 : 180, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setStartOffset(0L);
		animation.setDuration(100L);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		return animation;
	}
}
