/*
 * Fades a view out by lowering its alpha over a short eased run, leaving no fill after the
 * animation ends.
 */
package com.ixdarel.memory.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RemoveAnimation extends Animation
{
	public RemoveAnimation()
	{
		setDuration(200);
		setFillAfter(false);
		setFillEnabled(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Alpha falls linearly with the eased time, so at 0.5 the view is half transparent.
		t.setAlpha(1f - interpolatedTime);
	}
}
