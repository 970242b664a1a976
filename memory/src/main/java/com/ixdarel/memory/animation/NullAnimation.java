package com.ixdarel.memory.animation;

import android.view.animation.Animation;

/**
 * Does nothing and ends at once: started on a view, it replaces the view's last animation and so
 * drops any position that one kept.
 */
public class NullAnimation extends Animation
{
	public NullAnimation()
	{
		setDuration(0);
		setFillAfter(false);
	}
}
