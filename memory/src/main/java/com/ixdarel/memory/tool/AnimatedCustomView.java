/*
 * Base view for timed animations whose frames subclasses draw in the onDrawN hooks. startAnimation
 * stores the type, duration, start time and listener, then invalidates; each onDraw turns elapsed
 * time into a progress fraction and picks a hook by type. While the type is above 0, it posts
 * inv_runnable through the WeakHandler so the view redraws 25 ms later. Once the duration has
 * elapsed, the type drops to 0, which ends that loop, and the listener is told.
 */
package com.ixdarel.memory.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.badoo.mobile.util.WeakHandler;

public class AnimatedCustomView extends View {
	// inputs
	public int ii_animation_type = 0;

	// internals
	private long il_animation_duration = 0;
	private long il_animation_starting_time = 0;
	private WeakHandler inv_handler = new WeakHandler();
	private final Runnable inv_runnable = new Runnable() {
		public void run() {
			invalidate();
		}
	};
	private OnAnimationEndedListener onAnimationEndedListener = null;

	public AnimatedCustomView(Context context) {
		super(context);
		init();
	}

	public AnimatedCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Empty hook run by every constructor, left for subclasses to override.
	 */
	public void init() {
	}

	public void startAnimation(int ai_type, int ai_duration, OnAnimationEndedListener anv_listener) {
		il_animation_duration = ai_duration;
		il_animation_starting_time = System.currentTimeMillis();
		ii_animation_type = ai_type;
		onAnimationEndedListener = anv_listener;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		long ll_current_time = System.currentTimeMillis();
		// Example: with a duration of 500 ms, a draw 200 ms after the start gives 0.4; at 600 ms
		// the quotient 1.2 is capped at 1.
		float lf_progress = Math.min(1, (float) (ll_current_time - il_animation_starting_time) / il_animation_duration);

		// end of animation ?
		if ((ii_animation_type > 0) && (il_animation_duration != -1)
				&& (ll_current_time - il_animation_starting_time) >= il_animation_duration) {
			final int li_ended_type = ii_animation_type;
			// The type is reset before the switch, so the final frame is drawn by onDraw0 with
			// progress 1 and no further redraw is posted.
			ii_animation_type = 0;

			// warn listener
			if (onAnimationEndedListener != null) {
				// Posted so the listener runs outside onDraw; it gets the type that has ended.
				inv_handler.postDelayed(new Runnable() {
					public void run() {
						onAnimationEndedListener.onAnimationEnded(li_ended_type);
					}
				}, 10);
			}
		}

		// draw layer
		switch (ii_animation_type) {
		case 0:
		default:
			onDraw0(canvas, lf_progress);
			break;
		case 1:
			onDraw1(canvas, lf_progress);
			break;
		case 2:
			onDraw2(canvas, lf_progress);
			break;
		case 3:
			onDraw3(canvas, lf_progress);
			break;
		case 4:
			onDraw4(canvas, lf_progress);
			break;
		}

		// update display
		if (ii_animation_type > 0) {
			inv_handler.postDelayed(inv_runnable, 25);
		}
	}

	protected void onDraw0(Canvas canvas, float af_progress) {

	}

	protected void onDraw1(Canvas canvas, float af_progress) {

	}

	protected void onDraw2(Canvas canvas, float af_progress) {

	}

	protected void onDraw3(Canvas canvas, float af_progress) {

	}

	protected void onDraw4(Canvas canvas, float af_progress) {

	}

	public interface OnAnimationEndedListener {
		public void onAnimationEnded(int ai_animation_ended);
	}
}
