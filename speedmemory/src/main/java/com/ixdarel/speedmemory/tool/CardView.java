/*
 * Represents one memory card as a view whose face and back sides are switched by visibility, with
 * flags for whether it is face up and whether it has been taken out of play. initMe must run
 * first, because it finds the side views by child position and links the card to its
 * BoardActivity. A tap on the back of a main card calls show, which flips it face up and reports
 * it to the activity. flipCard only swaps visibilities, so show, hide, restore and resetAnimation
 * keep the flags and the visible side consistent.
 */
package com.ixdarel.speedmemory.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.activity.BoardActivity;

public class CardView extends RelativeLayout {

    /**
     * Card value, -1 until setValue is called. It also selects the face image.
     */
    private int ii_value = -1;
    private boolean ib_displayed = false;
    /**
     * A removed card ignores show and hide until restore clears this flag.
     */
    private boolean ib_removed = false;
    /**
     * Grid position, -1 until setRow and setCol are called.
     */
    private int ii_row = -1;
    private int ii_col = -1;
    private BoardActivity inv_parent = null;
    private View iuo_face;
    private View iuo_back;
    private ImageView iuo_img_value;
    private WeakHandler inv_handler = new WeakHandler();

    public int getValue() {
        return ii_value;
    }

    public void setValue(int ai_value) {
        ii_value = ai_value;
        // Requires initMe to have run, because the image view is found there. The pattern and
        // value go to MemoryApplication.getResourceDrawable to pick the face drawable.
        iuo_img_value.setImageResource(MemoryApplication.getResourceDrawable("card_%d", ai_value));
    }

    public boolean isDisplayed() {
        return ib_displayed;
    }

    public void setDisplayed(boolean ab_displayed) {
        ib_displayed = ab_displayed;
    }

    public boolean isRemoved() {
        return ib_removed;
    }

    public void setRemoved(boolean ab_removed) {
        ib_removed = ab_removed;
    }

    public int getRow() {
        return ii_row;
    }

    public void setRow(int ai_row) {
        ii_row = ai_row;
    }

    public int getCol() {
        return ii_col;
    }

    public void setCol(int ai_col) {
        ii_col = ai_col;
    }

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        if (this.isInEditMode()) {
            return;
        }
    }

    public void initMe(BoardActivity anv_activity, boolean ab_main) {

        //
        // initialize class attributes
        //
        iuo_face = ((ViewGroup) this.getChildAt(0)).getChildAt(0);
        iuo_back = ((ViewGroup) this.getChildAt(0)).getChildAt(1);
        iuo_img_value = (ImageView) ((ViewGroup) iuo_face).getChildAt(0);

        this.inv_parent = anv_activity;

        //
        // card as a button
        //
        if ( ab_main ) {
            iuo_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View anv_view) {
                    show();
                }
            });
        }

        //
        // hide both sides if not a main card
        //
        if ( !ab_main ) {
            iuo_face.setVisibility(View.INVISIBLE);
            iuo_back.setVisibility(View.INVISIBLE);
        }
    }

    public void show() {

        //
        // check status
        //
        if ( isRemoved() || isDisplayed() ) {
            return;
        }

        //
        // update status
        //
        setDisplayed(true);

        //
        // show card content
        //
        flipCard();

        //
        // notify activity card is selected
        //
        inv_parent.onCardSelected(this);
    }

    public void hide() {

        //
        // check status
        //
        if ( isRemoved() || !isDisplayed() ) {
            return;
        }

        //
        // update status
        //
        setDisplayed(false);

        //
        // show card back
        //
        flipCard();
    }

    public void remove(boolean ab_animated) {

        // Both paths end with both sides GONE and the removed flag set. The animated path first
        // resets the sides to match the flags.
        if ( !ab_animated ) {
            iuo_face.setVisibility(View.GONE);
            iuo_back.setVisibility(View.GONE);
            setRemoved(true);
        } else {
            //
            // reset card sides visibility
            //
            resetAnimation();

            //
            // hide card
            //
            iuo_face.setVisibility(View.GONE);
            iuo_back.setVisibility(View.GONE);
            setRemoved(true);
        }
    }

    public void restore() {

        // Shows the side that matches the displayed flag, so a card removed while face up comes
        // back face up.
        iuo_face.setVisibility(isDisplayed() ? View.VISIBLE : View.GONE);
        iuo_back.setVisibility(!isDisplayed() ? View.VISIBLE : View.GONE);
        setRemoved(false);
    }

    public void resetAnimation() {

        iuo_face.setVisibility(isDisplayed() ? View.VISIBLE : View.GONE);
        // The back appears only for a card that is neither face up nor removed. The face follows
        // the displayed flag alone.
        iuo_back.setVisibility((!isDisplayed() && !isRemoved()) ? View.VISIBLE : View.GONE);
    }

    public void flipCard() {
        //
        // show back
        //
        if ( iuo_face.getVisibility() == View.VISIBLE ) {
            iuo_face.setVisibility(View.GONE);
            iuo_back.setVisibility(View.VISIBLE);
        }

        //
        // show face
        //
        else {
            iuo_face.setVisibility(View.VISIBLE);
            iuo_back.setVisibility(View.GONE);
        }
    }
}
