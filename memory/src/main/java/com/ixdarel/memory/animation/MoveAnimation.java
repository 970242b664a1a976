package com.ixdarel.memory.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view from one offset to another, in pixels, with y counted upwards: callers pass the
 * vertical offset with the opposite sign. With fill after, the view stays at the end position
 * until another animation (a NullAnimation) replaces this one.
 */
public class MoveAnimation extends Animation
{
	private int ii_from_x, ii_from_y, ii_to_x, ii_to_y;

	public MoveAnimation(int ai_from_x, int ai_from_y, int ai_to_x, int ai_to_y, int ai_duration)
	{
		ii_from_x = ai_from_x;
		ii_from_y = ai_from_y;
		ii_to_x = ai_to_x;
		ii_to_y = ai_to_y;
		setDuration(ai_duration);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		t.getMatrix().setTranslate(ii_from_x + (ii_to_x - ii_from_x) * interpolatedTime, -(ii_from_y + (ii_to_y - ii_from_y) * interpolatedTime));
	}
}
