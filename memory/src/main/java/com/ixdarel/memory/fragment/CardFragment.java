/*
 * Draws and animates one cell of the memory board as a support Fragment: a face showing the card
 * value, a back, and overlays for the jail, the cheat text and a pointing hand. Cells work in
 * pairs: a static card holds the game state, and its animated partner, reached through
 * inv_animated_card, runs each flip, move and remove animation. Once an animation ends, the static
 * card's own views are rebuilt from its flags. Selected-card count, pair size, the clickable flag
 * and a board-wide text size live on the hosting BoardActivity, which must also implement
 * OnCardFragmentInteractionListener.
 */
package com.ixdarel.memory.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.animation.MoveAnimation;
import com.ixdarel.memory.animation.NullAnimation;
import com.ixdarel.memory.animation.RemoveAnimation;

public class CardFragment extends Fragment {

    /**
     * Keys under which newInstance stores the cell position in the arguments bundle.
     */
    private static final String CARD_FRAGMENT_ARG_ROW = "CARD_FRAGMENT_ARG_ROW";
    private static final String CARD_FRAGMENT_ARG_COL = "CARD_FRAGMENT_ARG_COL";
    private OnCardFragmentInteractionListener inv_listener;
    /**
     * Read from resources in onCreate; setValue uses it to swap the two brace characters when the
     * layout runs right to left.
     */
    private boolean ib_rtl = false;
    private View iuo_root;
    private View iuo_face;
    private View iuo_back;
    /**
     * Jail overlay, visible only while ii_jailed equals 1.
     */
    private View iuo_jail;
    private TextView iuo_face_txt;
    private TextView iuo_face_bck;
    private TextView iuo_cheat_txt;
    private TextView iuo_cheat_bck;
    private ImageView iuo_hand_click;
    private ImageView iuo_img_value;
    /**
     * Card value, -1 until setValue is first called; values below 100 pick a themed drawable, 9998
     * and 9999 show braces instead of a number.
     */
    private int ii_value = -1;
    private int ii_next_value = -1;
    private boolean ib_displayed = false;
    /**
     * Public so other code can flag a card ahead of time; setRemoved always clears it, whichever
     * way removal goes.
     */
    public boolean ib_will_be_removed = false;
    private boolean ib_removed = false;
    private int ii_next_removed = 0;
    /**
     * Guards all animations: flipCard, moveCard and animated remove do nothing while it is true,
     * and show and hide poll until it clears.
     */
    private boolean ib_moving = false;
    private int ii_required_fall = 0;
    /**
     * Filled lazily by getParentActivity; several methods read this field directly, so that getter
     * must have run first (onCreateView does so).
     */
    private BoardActivity inv_parent = null;
    /**
     * Partner fragment whose views carry the animations for this static card; many methods
     * dereference it without a null check.
     */
    private CardFragment inv_animated_card = null;
    /**
     * When set, this fragment is itself the animated partner, and onCreateView hides its face and
     * back at start.
     */
    private CardFragment inv_standard_card = null;
    private int ii_fiability = -1;
    private int ii_next_fiability = -1;
    private int ii_robot_fiability = -1;
    private int ii_row = -1;
    private int ii_col = -1;
    /**
     * Posts the 100 ms retries of show and hide.
     */
    private WeakHandler inv_handler = new WeakHandler();
    private int ii_jailed = -1;
    private int ii_next_jailed = -1;
    /**
     * The four flip animators are built once, on the first flipCard, and reused on later flips.
     */
    private ObjectAnimator inv_animation_show_1 = null;
    private ObjectAnimator inv_animation_show_2 = null;
    private ObjectAnimator inv_animation_hide_1 = null;
    private ObjectAnimator inv_animation_hide_2 = null;

    public int getValue() {
        return ii_value;
    }

    /**
     * Writes the label to all four text views and picks the matching drawable. The value 9999
     * shows "}" and 9998 shows "{", or the reverse in right-to-left layouts. Any other value shows
     * value + 1, so 0 reads "1".
     */
    public void setValue(int ai_value) {
        ii_value = ai_value;
        String ls_val;
        if (ai_value == 9999) {
            if (ib_rtl) {
                ls_val = "{";
            } else {
                ls_val = "}";
            }
        } else {
            if (ai_value == 9998) {
                if (ib_rtl) {
                    ls_val = "}";
                } else {
                    ls_val = "{";
                }
            } else {
                ls_val = String.valueOf(ai_value + 1);
            }
        }
        iuo_face_txt.setText(ls_val);
        iuo_face_bck.setText(ls_val);
        iuo_cheat_txt.setText(ls_val);
        iuo_cheat_bck.setText(ls_val);
        // Values under 100 use a drawable name that includes the current theme, such as
        // card_<theme>_5; larger values drop the theme and use card_<value>.
        if (ai_value < 100) {
            iuo_img_value.setImageResource(getResources().getIdentifier("card_" + MemoryApplication.ii_theme + "_" + ai_value,
                    "drawable", inv_parent.getPackageName()));
        } else {
            iuo_img_value.setImageResource(getResources().getIdentifier("card_" + ai_value,
                    "drawable", inv_parent.getPackageName()));
        }
        // Find the first text size that no longer fits in a card cell, computed once per board
        if (inv_parent.getIdealTextSize() == 0.0f) {
            TextPaint lnv_text_paint = new TextPaint();
            lnv_text_paint.setTypeface(MemoryApplication.inv_card_font);
            lnv_text_paint.setAntiAlias(true);
            // Sizes grow by one pixel from 10. Example: a 1080x1920 screen with 4 columns and 6
            // rows gives a width limit of 0.6*1080/4 = 162 and a height limit of 0.5*1920/6 = 160.
            // The first size where "29" or the ascent plus descent exceeds a limit is stored.
            for (int i = 10; i < 5000; i++) {
                lnv_text_paint.setTextSize(i);
                Point lnv_size = new Point();
                inv_parent.getWindowManager().getDefaultDisplay().getSize(lnv_size);
                // Measures a two-digit sample when the largest label, cards_count / 2 + 1, exceeds
                // 9: 20 cards give 11, so "29" is measured, while 16 cards give 9 and use "9".
                float lf_width = lnv_text_paint.measureText(inv_parent.getGameParams().ii_cards_count / 2 + 1 > 9 ? "29" : "9");
                int li_size_width = (int) (0.6 * lnv_size.x / inv_parent.getGameParams().ii_columns);
                float lf_height = Math.abs(lnv_text_paint.descent()) + Math.abs(lnv_text_paint.ascent());
                int li_size_height = (int) (0.5 * lnv_size.y / inv_parent.getGameParams().ii_rows);
                // If no size up to 4999 overflows, nothing is stored, the ideal size stays 0 and
                // the search runs again on the next setValue.
                if (lf_width > li_size_width || lf_height > li_size_height) {
                    inv_parent.setIdealTextSize(i);
                    break;
                }
            }
        }
        // Every card uses the same stored pixel size, so labels match across the board.
        iuo_face_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, inv_parent.getIdealTextSize());
        iuo_face_bck.setTextSize(TypedValue.COMPLEX_UNIT_PX, inv_parent.getIdealTextSize());
        iuo_cheat_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, inv_parent.getIdealTextSize());
        iuo_cheat_bck.setTextSize(TypedValue.COMPLEX_UNIT_PX, inv_parent.getIdealTextSize());
    }

    public int getNextValue() {
        return ii_next_value;
    }

    public void setNextValue(int ai_next_value) {
        ii_next_value = ai_next_value;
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

    /**
     * Clears the pending-removal flag whether the card is being removed or restored.
     */
    public void setRemoved(boolean ab_removed) {
        ib_removed = ab_removed;
        ib_will_be_removed = false;
    }

    public int getNextRemoved() {
        return ii_next_removed;
    }

    public void setNextRemoved(int ai_next_removed) {
        ii_next_removed = ai_next_removed;
    }

    public boolean isMoving() {
        return ib_moving;
    }

    public void setMoving(boolean ab_moving) {
        ib_moving = ab_moving;
    }

    public int getRequiredFall() {
        return ii_required_fall;
    }

    public void setRequiredFall(int ai_required_fall) {
        ii_required_fall = ai_required_fall;
    }

    public BoardActivity getParentActivity() {
        // Casts the host activity on first call and caches it.
        if (inv_parent == null) {
            inv_parent = (BoardActivity) getActivity();
        }
        return inv_parent;
    }

    public CardFragment getAnimatedCard() {
        return inv_animated_card;
    }

    public void setAnimatedCard(CardFragment anv_animated_card) {
        inv_animated_card = anv_animated_card;
    }

    public CardFragment getStandardCard() {
        return inv_standard_card;
    }

    public void setStandardCard(CardFragment anv_standard_card) {
        inv_standard_card = anv_standard_card;
    }

    public int getFiability() {
        return ii_fiability;
    }

    /**
     * In battle mode, a fiability of 0 or more on a card with a value below 100 gives the back the
     * AI drawable; otherwise it gets the plain back. The same drawable goes on the animated
     * partner, which must already be set.
     */
    public void setFiability(int ai_fiability) {
        ii_fiability = ai_fiability;
        if (inv_parent.getGameParams().is_mode.equals("battle")) {
            iuo_back.setBackgroundResource(ai_fiability >= 0 && ii_value < 100 ? R.drawable.xml_card_back_ai : R.drawable.xml_card_back);
            inv_animated_card.iuo_back.setBackgroundResource(ai_fiability >= 0 && ii_value < 100 ? R.drawable.xml_card_back_ai : R.drawable.xml_card_back);
        }
    }

    public int getNextFiability() {
        return ii_next_fiability;
    }

    public void setNextFiability(int ai_next_fiability) {
        ii_next_fiability = ai_next_fiability;
    }

    public int getRobotFiability() {
        return ii_robot_fiability;
    }

    public void setRobotFiability(int ai_robot_fiability) {
        ii_robot_fiability = ai_robot_fiability;
    }

    public void setRow(int ai_row) {
        ii_row = ai_row;
    }

    public void setCol(int ai_col) {
        ii_col = ai_col;
    }

    public int getJailed() {
        return ii_jailed;
    }

    /**
     * Only 1 shows the jail overlay; -1 or any other value hides it.
     */
    public void setJailed(int ai_jailed) {
        ii_jailed = ai_jailed;
        iuo_jail.setVisibility(ai_jailed == 1 ?View.VISIBLE:View.GONE);
    }

    public int getNextJailed() {
        return ii_next_jailed;
    }

    public void setNextJailed(int ai_next_jailed) {
        ii_next_jailed = ai_next_jailed;
    }

    /**
     * Stores the position both in the fields and in the arguments bundle.
     */
    public static CardFragment newInstance(int ai_row, int ai_col) {
        CardFragment lnv_card = new CardFragment();
        lnv_card.setRow(ai_row);
        lnv_card.setCol(ai_col);
        Bundle lnv_args = new Bundle();
        lnv_args.putInt(CARD_FRAGMENT_ARG_ROW, ai_row);
        lnv_args.putInt(CARD_FRAGMENT_ARG_COL, ai_col);
        lnv_card.setArguments(lnv_args);
        return lnv_card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so setValue, which runs after the view exists, knows the layout direction.
        ib_rtl = getResources().getBoolean(R.bool.is_right_to_left);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View luo_view = inflater.inflate(R.layout.fragment_card, container, false);
        iuo_root = luo_view.findViewById(R.id.fragment_cell_root);
        iuo_face = luo_view.findViewById(R.id.fragment_cell_face);
        iuo_back = luo_view.findViewById(R.id.fragment_cell_back);
        iuo_jail = luo_view.findViewById(R.id.fragment_cell_jail);
        iuo_face_txt = (TextView) luo_view.findViewById(R.id.fragment_card_num_txt);
        iuo_face_bck = (TextView) luo_view.findViewById(R.id.fragment_card_num_bck);
        iuo_cheat_txt = (TextView) luo_view.findViewById(R.id.fragment_card_cheat_txt);
        iuo_cheat_bck = (TextView) luo_view.findViewById(R.id.fragment_card_cheat_bck);
        iuo_hand_click = (ImageView) luo_view.findViewById(R.id.fragment_card_click);
        iuo_img_value = (ImageView) luo_view.findViewById(R.id.fragment_card_value);
        // Cheat labels are shown only when the game parameters enable cheating.
        iuo_cheat_txt.setVisibility(getParentActivity().getGameParams().ib_cheat ? View.VISIBLE : View.GONE);
        iuo_cheat_bck.setVisibility(getParentActivity().getGameParams().ib_cheat ? View.VISIBLE : View.GONE);
        iuo_face_txt.setTypeface(MemoryApplication.inv_card_font);
        iuo_face_bck.setTypeface(MemoryApplication.inv_card_font_bck);
        iuo_cheat_txt.setTypeface(MemoryApplication.inv_card_font);
        iuo_cheat_bck.setTypeface(MemoryApplication.inv_card_font_bck);
        // The click handler is attached only if the animated partner is already set at view
        // creation; a click flips the card unless the host blocks clicks or the card is jailed.
        if (getAnimatedCard() != null) {
            iuo_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inv_parent.isClickable() && ii_jailed != 1) {
                        show(false);
                    }
                }
            });
        }
        // Lets the host register the card once its views exist, which setValue and the animations
        // rely on.
        inv_listener.onCardAttached(this);
        // An animated partner starts with both sides hidden until a static card hands it
        // visibility.
        if (getStandardCard() != null) {
            iuo_face.setVisibility(View.INVISIBLE);
            iuo_back.setVisibility(View.INVISIBLE);
        }
        return luo_view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host does not implement the listener, so later calls on
            // inv_listener can assume it exists.
            inv_listener = (OnCardFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        inv_listener = null;
    }

    /**
     * Turns the card face up. A preview neither counts toward the selection nor notifies the
     * listener. Removed cards are ignored.
     */
    public void show(final boolean ab_preview) {
        if (!isRemoved()) {
            // Reset before any visual change, so in battle mode the back loses the AI drawable.
            setFiability(0);
            setRobotFiability(0);
            // A card cannot be turned while it animates or while the host already holds
            // ii_pair_size selected cards. Both cases fall through to the retry below.
            if (!isMoving() && getParentActivity().getSelectedCardCount() < getParentActivity().getGameParams().ii_pair_size) {
                if (!isDisplayed()) {
                    setDisplayed(true);
                    // Cards of value 9998 flip without raising the selected count.
                    if (!ab_preview && getValue() != 9998) {
                        getParentActivity().setSelectedCardCount(getParentActivity().getSelectedCardCount() + 1);
                    }
                    flipCard();
                    if (!ab_preview) {
                        inv_listener.onCardSelected(this);
                    }
                }
            } else {
                // Retries every 100 ms until a slot frees and the card stops moving; each retry
                // checks again whether the card was removed.
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show(ab_preview);
                    }
                }, 100);
            }
        }
    }

    /**
     * Turns the card face down, waiting in 100 ms steps while it moves; a card already hidden or
     * removed is left alone.
     */
    public void hide() {
        if (!isRemoved()) {
            if (isMoving()) {
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 100);
            } else {
                if (isDisplayed()) {
                    setDisplayed(false);
                    // Drops the pointing hand that halfChoose may have shown.
                    iuo_hand_click.setVisibility(View.GONE);
                    flipCard();
                }
            }
        }
    }

    /**
     * Without animation the card vanishes at once. With animation, its visible side moves to the
     * partner, which plays RemoveAnimation and is hidden at the end. A card already moving is
     * skipped, not retried.
     */
    public void remove(boolean ab_animated) {
        if (!ab_animated) {
            iuo_face.setVisibility(View.GONE);
            iuo_back.setVisibility(View.GONE);
            setRemoved(true);
        } else {
            if (!isMoving()) {
                setMoving(true);
                RemoveAnimation lnv_animation = new RemoveAnimation();
                lnv_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Runs while ib_moving is still true, and the next lines then hide every
                        // view themselves.
                        resetAnimation();
                        iuo_face.setVisibility(View.GONE);
                        iuo_back.setVisibility(View.GONE);
                        getAnimatedCard().iuo_face.setVisibility(View.GONE);
                        getAnimatedCard().iuo_back.setVisibility(View.GONE);
                        setRemoved(true);
                        setMoving(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The partner takes the value and the current visibility, so the animation starts
                // from what the player saw.
                getAnimatedCard().setValue(getValue());
                getAnimatedCard().iuo_face.setVisibility(iuo_face.getVisibility());
                getAnimatedCard().iuo_back.setVisibility(iuo_back.getVisibility());
                iuo_face.setVisibility(View.GONE);
                iuo_back.setVisibility(View.GONE);
                getAnimatedCard().iuo_root.startAnimation(lnv_animation);
            }
        }
    }

    /**
     * Brings a removed card back on whichever side its displayed flag names; it does not check
     * ib_moving.
     */
    public void restore() {
        iuo_face.setVisibility(isDisplayed() ? View.VISIBLE : View.GONE);
        iuo_back.setVisibility(isDisplayed() ? View.GONE : View.VISIBLE);
        setRemoved(false);
    }

    public void halfChoose() {
        if (!isRemoved()) {
            iuo_hand_click.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the static card's views from its flags and hides the partner. Removed cards keep no
     * back. Starting NullAnimation replaces whatever animation the partner root was running. Does
     * nothing while moving.
     */
    public void resetAnimation() {
        if (!isMoving()) {
            NullAnimation lnv_animation = new NullAnimation();
            iuo_face.setVisibility(isDisplayed() ? View.VISIBLE : View.GONE);
            iuo_back.setVisibility(isDisplayed() || isRemoved() ? View.GONE : View.VISIBLE);
            getAnimatedCard().iuo_face.setVisibility(View.GONE);
            getAnimatedCard().iuo_back.setVisibility(View.GONE);
            getAnimatedCard().iuo_root.startAnimation(lnv_animation);
        }
    }

    /**
     * Flips the partner toward the opposite side of what the static card shows now. The caller
     * sets ib_displayed first, and resetAnimation applies it at the end.
     */
    public void flipCard() {
        if (!isMoving()) {
            setMoving(true);
            if (inv_animation_show_1 == null) {
                // Show, stage 1: the back turns from 0 to 90 degrees in 200 ms. At its end the
                // back is swapped for the face.
                inv_animation_show_1 = ObjectAnimator.ofFloat(inv_animated_card.iuo_back, "rotationY", 0, 90);
                inv_animation_show_1.setDuration(200);
                inv_animation_show_1.setInterpolator(new AccelerateDecelerateInterpolator());
                inv_animation_show_1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        inv_animated_card.iuo_face.setVisibility(View.VISIBLE);
                        inv_animated_card.iuo_back.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Hide, stage 1: the face turns from 360 to 270 degrees in 200 ms. At its end the
                // face is swapped for the back.
                inv_animation_hide_1 = ObjectAnimator.ofFloat(inv_animated_card.iuo_face, "rotationY", 360, 270);
                inv_animation_hide_1.setDuration(200);
                inv_animation_hide_1.setInterpolator(new AccelerateDecelerateInterpolator());
                inv_animation_hide_1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        inv_animated_card.iuo_back.setVisibility(View.VISIBLE);
                        inv_animated_card.iuo_face.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Show, stage 2 runs with stage 1 over 400 ms. At 200 ms the accelerate-decelerate
                // curve is at its midpoint, so the face stands edge-on at 270 degrees just as it
                // appears, then turns flat to 360.
                inv_animation_show_2 = ObjectAnimator.ofFloat(inv_animated_card.iuo_face, "rotationY", 180, 360);
                inv_animation_show_2.setDuration(400);
                inv_animation_show_2.setInterpolator(new AccelerateDecelerateInterpolator());
                inv_animation_show_2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Only the 400 ms animators clear ib_moving, after both stages have ended.
                        setMoving(false);
                        resetAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Hide, stage 2: the back turns from 180 to 0 degrees, and at 200 ms it is edge-on
                // at 90 just as it appears.
                inv_animation_hide_2 = ObjectAnimator.ofFloat(inv_animated_card.iuo_back, "rotationY", 180, 0);
                inv_animation_hide_2.setDuration(400);
                inv_animation_hide_2.setInterpolator(new AccelerateDecelerateInterpolator());
                inv_animation_hide_2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setMoving(false);
                        resetAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            inv_animated_card.setValue(getValue());
            inv_animated_card.iuo_face.setVisibility(iuo_face.getVisibility());
            inv_animated_card.iuo_back.setVisibility(iuo_back.getVisibility());
            iuo_face.setVisibility(View.GONE);
            iuo_back.setVisibility(View.GONE);
            // A hidden partner face means the card was face down, so the show pair runs; otherwise
            // the hide pair runs.
            if (inv_animated_card.iuo_face.getVisibility() == View.GONE) {
                inv_animation_show_1.start();
                inv_animation_show_2.start();
            } else {
                inv_animation_hide_1.start();
                inv_animation_hide_2.start();
            }
        }
    }

    /**
     * Slides the partner by the given deltas for ai_duration. With ab_only_jail, only the jail
     * overlay travels: the partner's sides are hidden, and the static card keeps its sides but
     * loses its jail. A card already moving ignores the call.
     */
    public void moveCard(int ai_delta_x, int ai_delta_y, int ai_duration, boolean ab_only_jail) {
        if (!isMoving()) {
            setMoving(true);
            MoveAnimation lnv_animation = new MoveAnimation(0, 0, ai_delta_x, ai_delta_y, ai_duration);
            lnv_animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only clears the flag; views stay as the move left them until a later
                    // resetAnimation.
                    setMoving(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            getAnimatedCard().setValue(getValue());
            if (ab_only_jail) {
                getAnimatedCard().iuo_face.setVisibility(View.GONE);
                getAnimatedCard().iuo_back.setVisibility(View.GONE);
                getAnimatedCard().setJailed(getJailed());
                setJailed(-1);
            } else {
                getAnimatedCard().iuo_face.setVisibility(iuo_face.getVisibility());
                getAnimatedCard().iuo_back.setVisibility(iuo_back.getVisibility());
                iuo_face.setVisibility(View.GONE);
                iuo_back.setVisibility(View.GONE);
            }
            getAnimatedCard().iuo_root.startAnimation(lnv_animation);
        }
    }

    /**
     * Host callbacks: onCardSelected fires from a non-preview show, and onCardAttached from
     * onCreateView.
     */
    public interface OnCardFragmentInteractionListener {
        public void onCardSelected(CardFragment anv_card);

        public void onCardAttached(CardFragment anv_card);
    }
}
