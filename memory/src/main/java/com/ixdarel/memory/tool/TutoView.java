/*
 * Draws a tutorial overlay that dims the screen around one or two highlighted views and shows a
 * message; it also plays a short penalty-text animation. Each show variant records the target
 * rectangles, text sizes and listener, resets the text layout, starts animation type 1 and makes
 * the view visible. When a listener is given, the end of type 1 starts type 2, the steady overlay
 * with text and pulsing click marks. The drawing overrides are numbered like these types: in type
 * 1 the hole shrinks from the whole view to the targets, and in type 3, started by hide, it widens
 * until nothing is dimmed; showPenalty plays type 4. All methods share the fields, so a show must
 * set the rectangles before type 2 draws, and hide resets the count.
 */
package com.ixdarel.memory.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.R;

public class TutoView extends AnimatedCustomView {

    /**
     * Number of highlighted rectangles in use, 0 to 2 in the shown callers; every draw loop walks
     * only this many entries of the three-slot arrays, so slots beyond it are ignored.
     */
    private int ii_rect_count = 0;
    /**
     * Holes in the dimmed overlay, taken from getLocationOnScreen and widened by one pixel on each
     * side; showPenalty instead reuses slots 0 and 1 as the start and end boxes of the penalty
     * text.
     */
    private Rect[] inv_rect = {new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0)};
    /**
     * Per rectangle, whether onDraw2 draws the pulsing click bitmap over it.
     */
    private boolean[] ib_to_click = {false, false, false};
    /**
     * Read only by onDraw0; show sets it and hide clears it before the closing animation.
     */
    private boolean ib_showing = false;
    /**
     * Decoded on the first steady frame that has rectangles and kept for later frames.
     */
    private Bitmap inv_click_bmp = null;
    /**
     * Base square for each click mark: its top-left corner sits at the target's center and its
     * side is half the target's shorter side.
     */
    private Rect[] inv_rect_bmp = {new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0)};
    /**
     * Scratch rectangles rewritten every frame with the pulsed size of inv_rect_bmp, so drawing
     * allocates no rectangles.
     */
    private Rect[] inv_rect_bmp_animated = {new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0)};
    /**
     * Area for the message; left == -1 marks that onDraw2 must compute it again, and every show
     * sets that marker.
     */
    private Rect inv_rect_txt = new Rect(0, 0, 0, 0);
    /**
     * How the message is anchored in inv_rect_txt: 0 centered, 1 top-aligned, 2 at the right edge
     * and vertically centered, 3 bottom-aligned.
     */
    private int ii_txt_pos = 0;
    /**
     * 20 dp converted to pixels once, used as the gap between text, targets and view edges.
     */
    private int ii_margin = (int)Utils.dp2px(getResources(), 20.0f);
    private Rect inv_rect_next = new Rect(0, 0, 0, 0);

    private String is_text;

    /**
     * Runs the delayed listener call posted by onTouchEvent.
     */
    private WeakHandler inv_handler = new WeakHandler();
    Paint inv_bmp_paint;
    Paint inv_txt_paint;
    Paint inv_next_paint;
    Paint inv_txt_penalty_paint;
    /**
     * Display size with y forced to the longer side, so text sizes follow the long edge in either
     * orientation.
     */
    Point inv_size = new Point();

    private OnRectsClickListener onRectsClickListener = null;

    public TutoView(Context context) {
        super(context);
    }

    public TutoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        // The overlay relies on DIFFERENCE and REPLACE clip operations, so on these older versions
        // the view draws in software; the layer type is set before the base init runs.
        if(Build.VERSION.SDK_INT <= 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        super.init();

        inv_bmp_paint = new Paint();
        inv_bmp_paint.setAntiAlias(true);

        inv_txt_paint = new Paint();
        inv_txt_paint.setAntiAlias(true);
        // The message and next-hint paints share the tutorial font asset and white color; their
        // sizes and alignment are set by each show.
        inv_txt_paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "tutorial.ttf"));
        inv_txt_paint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));

        inv_next_paint = new Paint();
        inv_next_paint.setAntiAlias(true);
        inv_next_paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "tutorial.ttf"));
        inv_next_paint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));

        inv_txt_penalty_paint = new Paint();
        inv_txt_penalty_paint.setAntiAlias(true);
        inv_txt_penalty_paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "time.ttf"));
        inv_txt_penalty_paint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        // Centered so the x passed to drawText in onDraw4 is the middle of the moving box.
        inv_txt_penalty_paint.setTextAlign(Paint.Align.CENTER);

        setFocusable(true);
    }

    /**
     * Shows a message with no highlighted view: a zero-size rectangle at the screen center stands
     * in as the target, which onDraw2 detects by its width under one and lays the text in the top
     * half.
     */
    public void show(String as_txt, OnRectsClickListener aonRectsClickListener) {

        Display ldisplay = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        ldisplay.getSize(inv_size);
        // Example: 1080 x 1920 and 1920 x 1080 both give y = 1920, so the message size below is
        // 76.8 px and the hint 48 px either way.
        inv_size.y = Math.max(inv_size.x, inv_size.y);

        ii_rect_count = 1;
        inv_rect[0].set((int)(0.5f*inv_size.x), (int)(0.5f*inv_size.y), (int)(0.5f*inv_size.x), (int)(0.5f*inv_size.y));
        ib_showing = true;
        is_text = as_txt;

        inv_txt_paint.setTextSize(0.04f*inv_size.y);
        inv_txt_paint.setTextAlign(Paint.Align.CENTER);
        inv_next_paint.setTextSize(0.025f*inv_size.y);
        inv_next_paint.setTextAlign(Paint.Align.RIGHT);

        inv_rect_txt.left = -1;

        // Without a listener only the reveal animation is started here; with one, its end chains
        // into type 2 with a duration argument of -1.
        this.startAnimation(1, 700, (aonRectsClickListener == null) ? null : new OnAnimationEndedListener() {
            @Override public void onAnimationEnded(int ai_type) {
                TutoView.this.startAnimation(2, -1, null);
            }
        } );

        onRectsClickListener = aonRectsClickListener;
        // No click mark for the central placeholder; this variant never sets inv_rect_bmp[0].
        ib_to_click[0] = false;

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights one view; ab_to_click decides whether its pulsing click mark is drawn.
     */
    public void show(View av, String as_txt, boolean ab_to_click, final OnRectsClickListener aonRectsClickListener) {

        Display ldisplay = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        ldisplay.getSize(inv_size);
        inv_size.y = Math.max(inv_size.x, inv_size.y);

        int[] liXY = new int[2];
        av.getLocationOnScreen(liXY);

        ii_rect_count = 1;
        inv_rect[0].set(liXY[0]-1, liXY[1]-1, liXY[0] + av.getWidth()+1, liXY[1] + av.getHeight()+1);
        // Example: a 200 x 100 view at (0, 0) gives inv_rect[0] = (-1, -1, 201, 101), center (100,
        // 50), lf_size 50 and a click square (100, 50, 150, 100).
        float lf_size = Math.min(0.5f*av.getWidth(), 0.5f*av.getHeight());
        inv_rect_bmp[0].set((int)(0.5f*(inv_rect[0].left + inv_rect[0].right)),
                            (int)(0.5f*(inv_rect[0].top + inv_rect[0].bottom)),
                            (int)(0.5f*(inv_rect[0].left + inv_rect[0].right) + lf_size),
                            (int)(0.5f*(inv_rect[0].top + inv_rect[0].bottom) + lf_size));
        ib_showing = true;
        is_text = as_txt;

        inv_txt_paint.setTextSize(0.04f*inv_size.y);
        inv_txt_paint.setTextAlign(Paint.Align.CENTER);
        inv_next_paint.setTextSize(0.025f*inv_size.y);
        inv_next_paint.setTextAlign(Paint.Align.RIGHT);

        // Makes onDraw2 recompute the text area for the new target.
        inv_rect_txt.left = -1;

        this.startAnimation(1, 700, (aonRectsClickListener == null) ? null : new OnAnimationEndedListener() {
            @Override public void onAnimationEnded(int ai_type) {
                TutoView.this.startAnimation(2, -1, null);
            }
        } );

        onRectsClickListener = aonRectsClickListener;
        ib_to_click[0] = ab_to_click;

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Two-view variant: both holes and click squares are built as in the one-view show, and
     * onDraw2 places the text in the largest free band.
     */
    public void show (final View av1, final View av2, String as_txt, boolean ab_to_click1, boolean ab_to_click2, final OnRectsClickListener aonRectsClickListener) {
        Display ldisplay = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        ldisplay.getSize(inv_size);
        inv_size.y = Math.max(inv_size.x, inv_size.y);

        int[] liXY = new int[2];
        av1.getLocationOnScreen(liXY);

        ii_rect_count = 2;
        inv_rect[0].set(liXY[0]-1, liXY[1]-1, liXY[0] + av1.getWidth()+1, liXY[1] + av1.getHeight()+1);
        float lf_size = Math.min(0.5f*av1.getWidth(), 0.5f*av1.getHeight());
        inv_rect_bmp[0].set((int)(0.5f*(inv_rect[0].left + inv_rect[0].right)),
                            (int)(0.5f*(inv_rect[0].top + inv_rect[0].bottom)),
                            (int)(0.5f*(inv_rect[0].left + inv_rect[0].right) + lf_size),
                            (int)(0.5f*(inv_rect[0].top + inv_rect[0].bottom) + lf_size));

        // liXY is reused, so av1's position must be consumed before this call overwrites it.
        av2.getLocationOnScreen(liXY);
        inv_rect[1].set(liXY[0]-1, liXY[1]-1, liXY[0] + av2.getWidth()+1, liXY[1] + av2.getHeight()+1);
        lf_size = Math.min(0.5f*av2.getWidth(), 0.5f*av2.getHeight());
        inv_rect_bmp[1].set((int)(0.5f*(inv_rect[1].left + inv_rect[1].right)),
                            (int)(0.5f*(inv_rect[1].top + inv_rect[1].bottom)),
                            (int)(0.5f*(inv_rect[1].left + inv_rect[1].right) + lf_size),
                            (int)(0.5f*(inv_rect[1].top + inv_rect[1].bottom) + lf_size));
        ib_showing = true;
        is_text = as_txt;

        inv_txt_paint.setTextSize(0.04f*inv_size.y);
        inv_txt_paint.setTextAlign(Paint.Align.CENTER);
        inv_next_paint.setTextSize(0.025f*inv_size.y);
        inv_next_paint.setTextAlign(Paint.Align.RIGHT);

        inv_rect_txt.left = -1;

        this.startAnimation(1, 700, (aonRectsClickListener == null) ? null : new OnAnimationEndedListener() {
            @Override public void onAnimationEnded(int ai_type) {
                TutoView.this.startAnimation(2, -1, null);
            }
        } );

        onRectsClickListener = aonRectsClickListener;
        ib_to_click[0] = ab_to_click1;
        ib_to_click[1] = ab_to_click2;

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Animates as_txt from a box covering the whole display down into one part of av, then hides
     * the view; it leaves ii_rect_count and ib_showing untouched.
     */
    public void showPenalty(final String as_txt, View av, int ai_cote) {
        Display ldisplay = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point liSize = new Point();
        ldisplay.getSize(liSize);
        // Unlike show, the raw display size is used here, with no swap to the longer side.
        inv_rect[0].set(0, 0, liSize.x, liSize.y);
        int[] liXY = new int[2];
        av.getLocationOnScreen(liXY);
        inv_rect[1].set(liXY[0]-1, liXY[1]-1, liXY[0] + av.getWidth()+1, liXY[1] + av.getHeight()+1);
        is_text = as_txt;

        // Values 0 to 3 keep the right 40%, left 50%, top 40% or bottom 40% of the view box; any
        // other value keeps the whole box. Example: a 300-wide view at x = 100 has right 401, and
        // case 0 sets left to 401 - 120 = 281.
        switch(ai_cote) {
        case 0:
            inv_rect[1].left = inv_rect[1].right-(int)(av.getWidth()*0.4f);
            break;
        case 1:
            inv_rect[1].right = inv_rect[1].left+(int)(av.getWidth()*0.5f);
            break;
        case 2:
            inv_rect[1].bottom = inv_rect[1].top+(int)(av.getHeight()*0.4f);
            break;
        case 3:
            inv_rect[1].top = inv_rect[1].bottom-(int)(av.getHeight()*0.4f);
            break;
        }

        // When the penalty animation ends the view goes GONE; the rectangle count is not reset.
        this.startAnimation(4, 1200, new OnAnimationEndedListener() {
            @Override public void onAnimationEnded(int ai_type) {
                TutoView.this.setVisibility(View.GONE);
            }
        });

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Closing animation around av: the target is recomputed from av's current position and
     * ib_showing is cleared; after type 3 ends the view goes GONE, the count drops to 0 and the
     * given listener runs. That listener is called without a null check, so callers must pass one.
     */
    public void hide(final View av, final OnAnimationEndedListener aonAnimationEndedListener) {
        int[] liXY = new int[2];
        av.getLocationOnScreen(liXY);

        ii_rect_count = 1;
        inv_rect[0].set(liXY[0]-1, liXY[1]-1, liXY[0] + av.getWidth()+1, liXY[1] + av.getHeight()+1);
        ib_showing = false;

        this.startAnimation(3, 500, new OnAnimationEndedListener() {
            @Override public void onAnimationEnded(int ai_type) {
                TutoView.this.setVisibility(View.GONE);
                TutoView.this.ii_rect_count = 0;
                aonAnimationEndedListener.onAnimationEnded(ai_type);
            }
        } );
    }

    /**
     * Two-view form of hide with the same effects, except that the count is reset before the view
     * is hidden.
     */
    public void hide(final View av1, final View av2, final OnAnimationEndedListener aonAnimationEndedListener) {
        int[] liXY = new int[2];
        av1.getLocationOnScreen(liXY);

        ii_rect_count = 2;
        inv_rect[0].set(liXY[0]-1, liXY[1]-1, liXY[0] + av1.getWidth()+1, liXY[1] + av1.getHeight()+1);
        av2.getLocationOnScreen(liXY);
        inv_rect[1].set(liXY[0]-1, liXY[1]-1, liXY[0] + av2.getWidth()+1, liXY[1] + av2.getHeight()+1);
        ib_showing = false;

        this.startAnimation(3, 500, new OnAnimationEndedListener() {
            @Override public void onAnimationEnded(int ai_type) {
                TutoView.this.ii_rect_count = 0;
                TutoView.this.setVisibility(View.GONE);
                aonAnimationEndedListener.onAnimationEnded(ai_type);
            }
        } );
    }

    @Override
    protected void onDraw0(Canvas canvas, float af_part) {
        super.onDraw0(canvas, af_part);
        // Each DIFFERENCE clip cuts one hole, so drawARGB fills only the area outside all holes
        // with black at alpha 190 of 255, and the REPLACE clip restores the full canvas for later
        // drawing.
        if( (ib_showing == true) && (ii_rect_count > 0)) {
            for(int li_i = 0; li_i < ii_rect_count; ++li_i) {
                canvas.clipRect(inv_rect[li_i], Region.Op.DIFFERENCE);
            }
            canvas.drawARGB(190, 0, 0, 0);
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
        }
    }

    @Override
    protected void onDraw1(Canvas canvas, float af_part) {
        super.onDraw1(canvas, af_part);
        for(int li_i = 0; li_i < ii_rect_count; ++li_i) {
            // Each hole moves from the whole view at af_part 0 to its target at 1. Example: target
            // left 100 and right 300 in a 1000-wide view at af_part 0.5 give left 50 and right
            // 0.5*300 + 0.5*1000 = 650.
            canvas.clipRect(af_part*inv_rect[li_i].left,
                            af_part*inv_rect[li_i].top,
                            af_part*inv_rect[li_i].right+(1.0f-af_part)*getWidth(),
                            af_part*inv_rect[li_i].bottom+(1.0f-af_part)*getHeight(), Region.Op.DIFFERENCE);
        }
        canvas.drawARGB(190, 0, 0, 0);
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
    }

    @Override
    protected void onDraw2(Canvas canvas, float af_part) {
        super.onDraw2(canvas, af_part);

        // With no rectangle nothing is dimmed or marked, but the text and next hint below are
        // still drawn.
        if(ii_rect_count > 0) {
            for(int li_i = 0; li_i < ii_rect_count; ++li_i) {
                canvas.clipRect(inv_rect[li_i], Region.Op.DIFFERENCE);
                canvas.drawARGB(0, 255, 255, 255);
            }
            canvas.drawARGB(190, 0, 0, 0);
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

            if(inv_click_bmp == null) {
                inv_click_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tuto_click);
            }

            // Pulse factor going 0 -> 1 -> 0 over two seconds
            long liTime = System.currentTimeMillis();
            int liModulo = (int)(liTime/1000)%2;
            float lfFactorAnim = 0.0f;
            if(liModulo == 0) {
                lfFactorAnim = (liTime%1000)/(1000.f);
            }
            else {
                lfFactorAnim = 1.0f-(liTime%1000)/(1000.f);
            }

            for(int li_i = 0; li_i < ii_rect_count; ++li_i) {
                if(ib_to_click[li_i] == true) {
                    // The pulse grows the square about its center by up to 20%: for a 200 px
                    // square at factor 0.5 the half width is 1.1 * 100 = 110, so the drawn box is
                    // 220 px wide.
                    inv_rect_bmp_animated[li_i].left = (int) (inv_rect_bmp[li_i].exactCenterX() - (1.0f + 0.2f * lfFactorAnim) * (inv_rect_bmp[li_i].width() / 2));
                    inv_rect_bmp_animated[li_i].right = (int) (inv_rect_bmp[li_i].exactCenterX() + (1.0f + 0.2f * lfFactorAnim) * (inv_rect_bmp[li_i].width() / 2));
                    inv_rect_bmp_animated[li_i].top = (int) (inv_rect_bmp[li_i].exactCenterY() - (1.0f + 0.2f * lfFactorAnim) * (inv_rect_bmp[li_i].height() / 2));
                    inv_rect_bmp_animated[li_i].bottom = (int) (inv_rect_bmp[li_i].exactCenterY() + (1.0f + 0.2f * lfFactorAnim) * (inv_rect_bmp[li_i].height() / 2));

                    canvas.drawBitmap(inv_click_bmp, null, inv_rect_bmp_animated[li_i], inv_bmp_paint);
                }
            }
        }

        // Layout runs once per show; the result stays in inv_rect_txt and ii_txt_pos for later
        // frames.
        if(inv_rect_txt.left == -1) {
            if(ii_rect_count == 1) {
                Rect lrc = inv_rect[0];
                // Text goes on the side with more room: above the target and bottom-aligned when
                // the gap above is larger, otherwise below it and top-aligned.
                if(lrc.top > getHeight() - lrc.bottom) {
                    ii_txt_pos = 3;
                    inv_rect_txt.top = 0;
                    inv_rect_txt.bottom = lrc.top - ii_margin;
                }
                else {
                    ii_txt_pos = 1;
                    inv_rect_txt.top = lrc.bottom + ii_margin;
                    inv_rect_txt.bottom = getHeight();
                }

                // If the target widened by its own width on each side still fits, the text spans
                // that band less the margins; a target from 300 to 500 in a 1080-wide view gives
                // text from 100 + margin to 700 - margin. Otherwise the text spans the full width
                // less the margins.
                if((lrc.left - lrc.width() >= 0) && (lrc.right + lrc.width() <= getWidth())) {
                    inv_rect_txt.left = lrc.left - lrc.width() + ii_margin;
                    inv_rect_txt.right = lrc.right + lrc.width() - ii_margin;
                    inv_txt_paint.setTextAlign(Paint.Align.CENTER);
                }
                else {
                    inv_rect_txt.left = ii_margin;
                    inv_rect_txt.right = getWidth() - ii_margin;
                    inv_txt_paint.setTextAlign(Paint.Align.CENTER);
                }

                // When the target leaves less than two margins both above and below, the text
                // moves beside it into the wider side gap, vertically centered over the height
                // less margins.
                if( (lrc.top < ii_margin*2) && (getHeight() - lrc.bottom < ii_margin*2) ) {
                    if (lrc.left > getWidth() - lrc.right) {
                        ii_txt_pos = 0;
                        inv_rect_txt.left = ii_margin;
                        inv_rect_txt.right = lrc.left - ii_margin;
                    }
                    else {
                        ii_txt_pos = 0;
                        inv_rect_txt.left = lrc.right + ii_margin;
                        inv_rect_txt.right = getWidth() - ii_margin;
                    }
                    inv_rect_txt.top = ii_margin;
                    inv_rect_txt.bottom = getHeight()-ii_margin;
                    inv_txt_paint.setTextAlign(Paint.Align.CENTER);
                }

                // A zero-width target, as from the text-only show, puts the text in the top half,
                // bottom-aligned so it ends at the middle of the view.
                if(lrc.width() < 1) {
                    ii_txt_pos = 3;
                    inv_rect_txt.top = 0;
                    inv_rect_txt.bottom = getHeight()/2;
                    inv_rect_txt.left = ii_margin;
                    inv_rect_txt.right = getWidth() - ii_margin;
                    inv_txt_paint.setTextAlign(Paint.Align.CENTER);
                }
            }
            if(ii_rect_count == 2) {
                // Targets are ordered by top, then the three free bands (above the upper, between
                // them, below the lower) are compared and the largest wins, ties going to the
                // higher band. Example: height 1920 with targets 200..400 and 1000..1200 gives
                // 200, 600 and 720, so the text goes below the lower target, top-aligned.
                Rect lrc1 = (inv_rect[0].top <= inv_rect[1].top) ? inv_rect[0] : inv_rect[1];
                Rect lrc2 = (inv_rect[0].top <= inv_rect[1].top) ? inv_rect[1] : inv_rect[0];
                int li_d1, li_d2, li_d3;

                li_d1 = lrc1.top;
                li_d2 = lrc2.top-lrc1.bottom;
                li_d3 = getHeight()-lrc2.bottom;

                if((li_d1 >= li_d2) && (li_d1 >= li_d3)) {
                    ii_txt_pos = 3;
                    inv_rect_txt.top = ii_margin;
                    inv_rect_txt.bottom = lrc1.top - ii_margin;
                }
                else if (li_d2 >= li_d3) {
                    ii_txt_pos = 3;
                    inv_rect_txt.top = lrc1.bottom + ii_margin;
                    inv_rect_txt.bottom = lrc2.top - ii_margin;
                }
                else {
                    ii_txt_pos = 1;
                    inv_rect_txt.top = lrc2.bottom + ii_margin;
                    inv_rect_txt.bottom = getHeight()-ii_margin;
                }

                inv_rect_txt.left = ii_margin;
                inv_rect_txt.right = getWidth()-ii_margin;
                inv_txt_paint.setTextAlign(Paint.Align.CENTER);
            }
        }

        // The height returned by prepare, li_h, is used below to center or bottom-align the
        // message block.
        TextRect ltxt = new TextRect(inv_txt_paint);
        TextRect ltxt_next = new TextRect(inv_next_paint);

        int li_h = ltxt.prepare(is_text,inv_rect_txt.width(), inv_rect_txt.height());
        int li_hnext = ltxt_next.prepare(getContext().getString(R.string.tuto_next_touch_screen),getWidth()-ii_margin, getHeight()-ii_margin);
        inv_rect_next.set(
                (int)(getWidth()-inv_next_paint.measureText(getContext().getString(R.string.tuto_next_touch_screen)) - ii_margin),
                getHeight()-li_hnext-ii_margin,
                getWidth()-ii_margin,
                getHeight()-ii_margin
        );
        // The hint is right-aligned at the right margin with its top li_hnext above the bottom
        // margin, so it sits in the bottom-right corner on every steady frame.
        ltxt_next.draw(canvas, getWidth()-ii_margin, getHeight()-li_hnext-ii_margin);

        // Cases follow ii_txt_pos from the layout above; x is the center because the paint is
        // center-aligned, except case 2, which passes the right edge.
        switch(ii_txt_pos) {
            case 0:
                ltxt.draw(canvas, inv_rect_txt.centerX(), inv_rect_txt.centerY()-li_h/2);
                break;
            case 1:
                ltxt.draw(canvas, inv_rect_txt.centerX(), inv_rect_txt.top);
                break;
            case 2:
                ltxt.draw(canvas, inv_rect_txt.right, inv_rect_txt.centerY()-li_h/2);
                break;
            case 3:
                ltxt.draw(canvas, inv_rect_txt.centerX(), inv_rect_txt.bottom-li_h);
                break;
        }
    }

    @Override
    protected void onDraw3(Canvas canvas, float af_part) {
        super.onDraw3(canvas, af_part);
        for(int li_i = 0; li_i < ii_rect_count; ++li_i) {
            // Reverse of onDraw1: at af_part 0 each hole equals its target and at 1 it covers the
            // whole view, so the dimmed area shrinks to nothing.
            canvas.clipRect((1.0f-af_part)*inv_rect[li_i].left,
                            (1.0f-af_part)*inv_rect[li_i].top,
                            (1.0f-af_part)*inv_rect[li_i].right+af_part*getWidth(),
                            (1.0f-af_part)*inv_rect[li_i].bottom+af_part*getHeight(), Region.Op.DIFFERENCE);
        }
        canvas.drawARGB(190, 0, 0, 0);
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
    }

    @Override
    protected void onDraw4(Canvas canvas, float af_part) {
        super.onDraw4(canvas, af_part);
        float lf_part;
        // The text holds at the full-screen box for the first 20%, then moves linearly to 80% of
        // the way by af_part 0.8 (0.5 gives 0.3*0.8/0.6 = 0.4), then tracks af_part to reach the
        // target at 1, with no jump at either joint.
        if(af_part < 0.2f) {
            lf_part = 0.0f;
        }
        else if(af_part < 0.8f) {
            lf_part = (af_part - 0.2f) * 0.8f / 0.6f;
        }
        else {
            lf_part = af_part;
        }
        int li_left = (int)(lf_part*inv_rect[1].left+(1.0f-lf_part)*inv_rect[0].left);
        int li_top = (int)(lf_part*inv_rect[1].top+(1.0f-lf_part)*inv_rect[0].top);
        int li_right = (int)(lf_part*inv_rect[1].right+(1.0f-lf_part)*inv_rect[0].right);
        int li_bottom = (int)(lf_part*inv_rect[1].bottom+(1.0f-lf_part)*inv_rect[0].bottom);
        // Text size is 40% of the shorter side of the interpolated box; the baseline is the box
        // center moved down by the paint's descent.
        inv_txt_penalty_paint.setTextSize((int)(0.4f*Math.min(li_right - li_left, li_bottom - li_top)));
        canvas.drawText(is_text, (li_right + li_left)*0.5f, (li_bottom + li_top)*0.5f + inv_txt_penalty_paint.descent(), inv_txt_penalty_paint);
     }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent aEvent) {
        // Every touch is consumed and triggers a redraw; only an ACTION_DOWN while a listener is
        // pending can fire it, and none fires while the reveal animation (type 1) runs.
        if(aEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if(onRectsClickListener != null) {
                if(ii_animation_type == 1) return true;

                // The callback runs 10 ms later rather than here, and the runnable clears the
                // listener after use, so one show yields at most one callback.
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A second touch before this ran finds the listener already used.
                        if (onRectsClickListener != null) onRectsClickListener.onRectsClick();
                        onRectsClickListener = null;
                    }
                }, 10);
            }
        }

        invalidate();
        return true;
    }

    /**
     * Callback fired by the first qualifying touch after a show.
     */
    public interface OnRectsClickListener {
        void onRectsClick();
    }
}
