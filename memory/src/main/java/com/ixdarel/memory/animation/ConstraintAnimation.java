package com.ixdarel.memory.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows a new required value: the box shrinks to nothing over 200 ms, takes the value in both
 * texts (the text and its shadow) and grows back over the next 200 ms.
 */
public class ConstraintAnimation extends Animation
{
	private RelativeLayout iuo_container;
	private TextView iuo_txt, iuo_txt_bck;
	private String is_value;
	private boolean ib_changed = false;

	public ConstraintAnimation(RelativeLayout auo_container, TextView auo_txt, TextView auo_txt_bck, String as_value)
	{
		iuo_container = auo_container;
		iuo_txt = auo_txt;
		iuo_txt_bck = auo_txt_bck;
		is_value = as_value;
		setDuration(400);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		if (interpolatedTime >= 0.5f && !ib_changed) {
			ib_changed = true;
			iuo_txt.setText(is_value);
			iuo_txt_bck.setText(is_value);
		}
		float lf_scale = Math.abs(1f - 2f * interpolatedTime);
		t.getMatrix().setScale(lf_scale, lf_scale, iuo_container.getWidth() / 2f, iuo_container.getHeight() / 2f);
	}
}
