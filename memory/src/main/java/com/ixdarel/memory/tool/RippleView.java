/*
 * Records the touch-down point in onTouchEvent, and the framework's later performClick starts a
 * ValueAnimator whose updates grow the radius and invalidate the view, so dispatchDraw paints a
 * translucent circle over the children. When the animation ends, the point, radius and flags are
 * reset before the listener is called. The static animationRunning flag is shared by every
 * instance.
 */
package com.ixdarel.memory.tool;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A container that, when tapped or clicked, draws a short ripple from the touch point (the centre for a click)
 * and then calls its OnRippleCompleteListener. animationRunning is true while a ripple plays, so that back keys
 * are ignored until the listener has run.
 */
public class RippleView extends RelativeLayout {

    public interface OnRippleCompleteListener {
        void onRippleComplete(RippleView rippleView);
    }

    /**
     * Milliseconds, passed to ValueAnimator.setDuration.
     */
    private static final long RIPPLE_DURATION = 250;

    /**
     * Static, so any rippling instance sets it for all of them.
     */
    public static boolean animationRunning = false;

    private final Paint inv_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener inv_listener = null;
    /**
     * A point of -1 means no touch was recorded, and startRipple then falls back to the centre.
     */
    private float if_x = -1, if_y = -1, if_radius = 0;
    private boolean ib_rippling = false;

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        // Clickable, so touches reach onTouchEvent and a tap ends in performClick even with no
        // OnClickListener set.
        setClickable(true);
        // Alpha 90 of 255 leaves the children visible under the circle.
        inv_paint.setColor(Color.argb(90, 255, 255, 255));
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener anv_listener) {
        this.inv_listener = anv_listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent anv_event) {
        // Only ACTION_DOWN sets the centre, so moving the finger afterwards does not shift it.
        if (anv_event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if_x = anv_event.getX();
            if_y = anv_event.getY();
        }
        return super.onTouchEvent(anv_event);
    }

    @Override
    public boolean performClick() {
        // Any OnClickListener runs first, and its result is returned unchanged.
        boolean lb_handled = super.performClick();
        // A click during a ripple does not restart it, so the listener fires once per ripple.
        if (!ib_rippling) {
            startRipple();
        }
        return lb_handled;
    }

    private void startRipple() {
        ib_rippling = true;
        animationRunning = true;
        // Without a recorded touch, a 200 by 100 view ripples from (100, 50).
        if (if_x < 0) {
            if_x = getWidth() / 2f;
            if_y = getHeight() / 2f;
        }
        // The end radius is the view's diagonal, so the circle covers the whole view from any
        // point inside it: 300 by 400 gives 500.
        ValueAnimator lnv_animator = ValueAnimator.ofFloat(0f, (float) Math.hypot(getWidth(), getHeight()));
        lnv_animator.setDuration(RIPPLE_DURATION);
        lnv_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anv_animation) {
                if_radius = (Float) anv_animation.getAnimatedValue();
                invalidate();
            }
        });
        lnv_animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anv_animation) {
                ib_rippling = false;
                animationRunning = false;
                // Cleared so the next click without a touch uses the centre.
                if_x = if_y = -1;
                if_radius = 0;
                invalidate();
                // Called after the reset, so the listener may start another ripple.
                if (inv_listener != null) {
                    inv_listener.onRippleComplete(RippleView.this);
                }
            }
        });
        lnv_animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas anv_canvas) {
        super.dispatchDraw(anv_canvas);
        // Drawn after super.dispatchDraw, so the circle lies on top of the children.
        if (ib_rippling) {
            anv_canvas.drawCircle(if_x, if_y, if_radius, inv_paint);
        }
    }
}
