/*
 * Runs one memory game on a grid of card fragments. onCreate copies the grid size, group size,
 * preset card values and rule flags from the launching Intent's extras into Params, deals no
 * values itself, and detaches the cells of the fixed layout that the grid does not use. Card
 * fragments report back through onCardAttached, which deals values and starts play once every
 * value is out, and through onCardSelected, which judges a finished group and then chains
 * rule-specific steps (hide, swap, remove, fall, shuffle, jail shuffle) through
 * waitForEndAnimation before startNextRound hands play to the user, the robot player or the
 * half-mode auto-pick. Shared state sits in GameProgress, the selection array and the ii_animating
 * counter. checkWinLost stops the handler and returns the elapsed time as the activity result.
 */
package com.ixdarel.memory.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.animation.ConstraintAnimation;
import com.ixdarel.memory.dialog.MsgDialog;
import com.ixdarel.memory.dialog.TrainingResultDialog;
import com.ixdarel.memory.fragment.CardFragment;
import com.ixdarel.memory.tool.AnimatedCustomView;
import com.ixdarel.memory.tool.RippleView;
import com.ixdarel.memory.tool.TutoView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Acts as the card fragments' listener, so all game logic lives here and each CardFragment only
 * reports attach and selection events.
 */
public class BoardActivity extends AncestorActivity implements CardFragment.OnCardFragmentInteractionListener {
    /**
     * Per-game settings, filled once in onCreate from the Intent extras; playTutorial later
     * rewrites ii_tutorial and ii_ai_robot when a tutorial ends.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
    public class Params {
        /**
         * On-screen rows; in landscape this holds the extra named "columns", so the grid is turned
         * a quarter and columns then holds "rows".
         */
        public int ii_rows;
        public int ii_columns;
        /**
         * Number of equal cards that form one group; also sizes the selection array and is the
         * step by which ii_found_card grows on a match.
         */
        public int ii_pair_size;
        public int ii_modulo;
        public boolean ib_swap;
        public boolean ib_gravity;
        public boolean ib_shuffle;
        public boolean ib_half;
        public boolean ib_bomb;
        public boolean ib_random;
        public boolean ib_add;
        /**
         * Playable cards, rows times columns rounded down to whole groups; cells beyond it stay
         * empty at the start of the grid.
         */
        public int ii_cards_count;
        public String is_mode = "training";
        /**
         * Value a matched group must have when ib_random is on; 999 means no target was found and
         * is then shown as "-".
         */
        public int ii_random_target_value = 0;
        /**
         * Sum of (value + 1) over the group that a match must reach when ib_add is on; 0 is shown
         * as "-".
         */
        public int ii_add_target_value = 0;
        public boolean ib_jail = false;
        public int ii_tutorial;
        /**
         * Reference times in seconds shown in the ranking rows; -1 means no time and is shown as
         * "-".
         */
        public float if_time_1 = -1.0f;
        public float if_time_2 = -1.0f;
        public float if_time_3 = -1.0f;
        public float if_time_me = -1.0f;
        /**
         * Preset values dealt in order, one per card, parsed from the dash-separated board string.
         */
        public int[] ii_board_value;
        /**
         * -1 turns the robot player off; otherwise it is the number of aging steps a seen card
         * stays in the robot's memory, as applied by alterRobotFiability.
         */
        public int ii_ai_robot = -1;
        public boolean ib_cheat;
        public String is_board;
    }

    /**
     * State of the game in progress, shared by the timer runnable, the pause code and the move
     * handlers.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
    public class GameProgress {
        /**
         * Cards taken off the board, counting bombs, robot cards and matched groups; the game is
         * won when it reaches ii_cards_count.
         */
        public int ii_found_card = 0;
        /**
         * Wall-clock start of the current running stretch in ms; 0 means the timer has never
         * started, which the pause code checks before pausing.
         */
        public long il_starting_time = 0;
        public String is_details = "";
        public boolean ib_bombs_displayed = false;
        /**
         * Penalty seconds added to the shown time; each bomb adds 10, applied 1200 ms after the
         * bomb is removed.
         */
        public int ii_time_penality = 0;
        public boolean ib_paused = false;
        /**
         * Milliseconds played before the latest pause; elapsed time is now minus il_starting_time
         * plus this value.
         */
        public long il_cumulative_pre_pause_time = 0;
        /**
         * True while the give-up dialog is open, so onResume leaves the clock stopped and the
         * dialog's continue button resumes it instead.
         */
        public boolean ib_giving_up = false;
    }

    /**
     * Tutorial state shared between playTutorial, checkWinLost and onCardSelected.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
    public class TutorialProgress {
        /**
         * When true, the next onCardSelected call only clears the flag, so a card flipped by the
         * tutorial or by the end-of-game reveal does not count as a pick.
         */
        public boolean ib_intercept_next_card_selected = false;
    }

    /**
     * Drives the running timer and the four ranking rows; a rank gets its dead mark once the
     * running time passes its reference time.
     */
    @SuppressWarnings({"PointlessBooleanExpression", "InnerClassMayBeStatic", "FieldCanBeLocal"})
    public class ChallengeProgress {
        TextView iuo_timer_text;
        // Three decimals always, at least one integer digit; 7.5 is shown as 7.500.
        DecimalFormat inv_3d_format = new DecimalFormat("##0.000");
        float if_time_1 = -1.0f;
        float if_time_2 = -1.0f;
        float if_time_3 = -1.0f;
        float if_time_me = -1.0f;
        // Each dead flag is set once so its mark is not shown again on every timer tick.
        boolean ib_dead_1 = false;
        boolean ib_dead_2 = false;
        boolean ib_dead_3 = false;
        boolean ib_dead_me = false;

        // Looks up views, so it must run after setContentView; initIndicators calls it first for
        // that reason.
        public void init() {
            ((TextView) findViewById(R.id.board_rank_1_time)).setTypeface(MemoryApplication.inv_chrono_font);
            ((TextView) findViewById(R.id.board_rank_2_time)).setTypeface(MemoryApplication.inv_chrono_font);
            ((TextView) findViewById(R.id.board_rank_3_time)).setTypeface(MemoryApplication.inv_chrono_font);
            ((TextView) findViewById(R.id.board_rank_me_time)).setTypeface(MemoryApplication.inv_chrono_font);
            ((TextView) findViewById(R.id.board_timer_time)).setTypeface(MemoryApplication.inv_chrono_font);
            //noinspection ConstantConditions
            iuo_timer_text = (TextView) findViewById(R.id.board_timer_time);
        }

        // Tutorial and duel games hide all four ranking rows; in landscape the board_dummy views
        // are made visible in their place.
        public void setMode(String as_mode) {
            if (as_mode.equals("tutorial") || as_mode.equals("duel")) {
                findViewById(R.id.board_rank_1).setVisibility(View.GONE);
                findViewById(R.id.board_rank_2).setVisibility(View.GONE);
                findViewById(R.id.board_rank_3).setVisibility(View.GONE);
                findViewById(R.id.board_rank_me).setVisibility(View.GONE);
                if (ib_landscape) {
                    findViewById(R.id.board_dummy_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.board_dummy_2).setVisibility(View.VISIBLE);
                    findViewById(R.id.board_dummy_3).setVisibility(View.VISIBLE);
                    findViewById(R.id.board_dummy_4).setVisibility(View.VISIBLE);
                }
            }
        }

        // Stores the reference time for the dead check in setTimeNow and shows it, with -1 shown
        // as "-".
        public void setTime1(float af_time) {
            //noinspection ConstantConditions
            if_time_1 = af_time;
            ((TextView) findViewById(R.id.board_rank_1_time)).setText(af_time == -1.0f ? "-" : inv_3d_format.format(af_time));
        }

        public void setTime2(float af_time) {
            //noinspection ConstantConditions
            if_time_2 = af_time;
            ((TextView) findViewById(R.id.board_rank_2_time)).setText(af_time == -1.0f ? "-" : inv_3d_format.format(af_time));
        }

        public void setTime3(float af_time) {
            //noinspection ConstantConditions
            if_time_3 = af_time;
            ((TextView) findViewById(R.id.board_rank_3_time)).setText(af_time == -1.0f ? "-" : inv_3d_format.format(af_time));
        }

        public void setTimeMe(float af_time) {
            //noinspection ConstantConditions
            if_time_me = af_time;
            ((TextView) findViewById(R.id.board_rank_me_time)).setText(af_time == -1.0f ? "-" : inv_3d_format.format(af_time));
        }

        // Marks each rank dead the first time af_time passes a positive reference, so ranks
        // without a time (-1) never die. Example: with if_time_1 = 20.5, a tick at 20.6 shows
        // board_rank_1_dead and sets ib_dead_1, and later ticks skip it.
        public void setTimeNow(float af_time) {
            //noinspection ConstantConditions
            if (!ib_dead_1 && af_time > if_time_1 && if_time_1 > 0) {
                ib_dead_1 = true;
                findViewById(R.id.board_rank_1_dead).setVisibility(View.VISIBLE);
            }
            if (!ib_dead_2 && af_time > if_time_2 && if_time_2 > 0) {
                ib_dead_2 = true;
                findViewById(R.id.board_rank_2_dead).setVisibility(View.VISIBLE);
            }
            if (!ib_dead_3 && af_time > if_time_3 && if_time_3 > 0) {
                ib_dead_3 = true;
                findViewById(R.id.board_rank_3_dead).setVisibility(View.VISIBLE);
            }
            if (!ib_dead_me && af_time > if_time_me && if_time_me > 0) {
                ib_dead_me = true;
                findViewById(R.id.board_rank_me_dead).setVisibility(View.VISIBLE);
            }
            iuo_timer_text.setText(inv_3d_format.format(af_time));
        }
    }

    /**
     * Guards fallCardsStep1 against a second fall starting before fallCardsStep2 has committed the
     * first.
     */
    boolean ib_falling = false;
    private Params inv_params = new Params();
    /**
     * Grid indexed [row][column]; the leading cells skipped in onCreate stay null, so every scan
     * checks for null.
     */
    CardFragment[][] inv_card;
    private Random inv_random = new Random();
    /**
     * Values dealt so far; once it equals ii_cards_count, dealing is over and onCardAttached
     * switches to its start-of-game actions.
     */
    private int ii_random_count = 0;
    /**
     * Read by playRobot to tell a fresh group from a partial one; reset to 0 here each time a
     * group is resolved.
     */
    private int ii_selected_card_count = 0;
    /**
     * Holds the first pair_size - 1 picks of the current group; the last slot is never filled here
     * and stays null, which hideCards and waitForEndAnimation skip.
     */
    private CardFragment[] inv_selected_card;
    private GameProgress inv_game_progress = new GameProgress();
    private TutorialProgress inv_tutorial_progress = new TutorialProgress();
    private ChallengeProgress inv_challenge_progress = new ChallengeProgress();
    /**
     * Timer tick built in initIndicators; it reposts itself every 200 ms until the handler is
     * cleared.
     */
    Runnable inv_challenge_runnable;
    private RelativeLayout iuo_random_target = null;
    private TextView iuo_random_target_txt_bck = null;
    private TextView iuo_random_target_txt = null;
    /**
     * One flag per deal slot, marking slots already drawn when jail states are handed out in
     * onCardAttached.
     */
    private boolean[] ib_random_jailed;
    /**
     * Exposed through isClickable; it is turned off while multi-step animations or tutorial steps
     * run.
     */
    private boolean ib_clickable = true;
    private float ir_ideal_text_size = 0;
    /**
     * Raised around each step method's body; waitForEndAnimation keeps polling while it is above
     * 0.
     */
    private int ii_animating = 0;
    /**
     * All delayed work goes through this handler, so removeCallbacksAndMessages(null) cancels the
     * timer and every pending step at once.
     */
    private WeakHandler inv_handler = new WeakHandler();
    private boolean ib_landscape = false;

    public Params getGameParams() {
        return inv_params;
    }

    public int getSelectedCardCount() {
        return ii_selected_card_count;
    }

    public void setSelectedCardCount(int ai_selected_card_count) {
        ii_selected_card_count = ai_selected_card_count;
    }

    public GameProgress getGameProgress() {
        return inv_game_progress;
    }

    public boolean isClickable() {
        return ib_clickable;
    }

    public void setClickable(boolean ab_clickable) {
        ib_clickable = ab_clickable;
    }

    public float getIdealTextSize() {
        return ir_ideal_text_size;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setIdealTextSize(float ar_ideal_text_size) {
        this.ir_ideal_text_size = ar_ideal_text_size;
    }

    /**
     * Builds the board: reads extras into Params, parses the preset values, creates a standard and
     * an animated fragment per playable cell, and removes unused layout cells. Fragments attach
     * after the transaction commits, which drives dealing through onCardAttached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setClickable(true);

        ib_rtl = getResources().getBoolean(R.bool.is_right_to_left);

        FragmentManager lnv_fragment_manager = getSupportFragmentManager();

        // Keeps the screen on and hides the status bar for the whole game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle lnv_bundle = getIntent().getExtras();

        lockRotation(true);

        // Example: extras rows = 5 and columns = 3 give 5 rows x 3 columns in portrait but 3 rows
        // x 5 columns in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ib_landscape = true;
            inv_params.ii_rows = lnv_bundle.getInt("columns", 1);
            inv_params.ii_columns = lnv_bundle.getInt("rows", 1);
        } else {
            inv_params.ii_rows = lnv_bundle.getInt("rows", 1);
            inv_params.ii_columns = lnv_bundle.getInt("columns", 1);
        }
        inv_params.ii_pair_size = lnv_bundle.getInt("pair_size", 1);
        // Only a whole number of groups fits on the board; the int division truncates. Example: 3
        // rows x 5 columns with pair size 2 gives 15 / 2 = 7 groups, so 14 cards.
        inv_params.ii_cards_count = inv_params.ii_pair_size * (inv_params.ii_rows * inv_params.ii_columns / inv_params.ii_pair_size);
        inv_params.ii_modulo = lnv_bundle.getInt("modulo", 99);
        inv_params.is_mode = lnv_bundle.getString("mode", "time");
        inv_params.ib_swap = lnv_bundle.getBoolean("swap", false);
        inv_params.ib_gravity = lnv_bundle.getBoolean("gravity", false);
        inv_params.ib_shuffle = lnv_bundle.getBoolean("shuffle", false);
        inv_params.ib_half = lnv_bundle.getBoolean("half", false);
        inv_params.ib_bomb = lnv_bundle.getBoolean("bomb", false);
        inv_params.ib_random = lnv_bundle.getBoolean("random", false);
        inv_params.ib_add = lnv_bundle.getBoolean("add", false);
        inv_params.ib_jail = lnv_bundle.getBoolean("jail", false);
        inv_params.if_time_1 = lnv_bundle.getFloat("time_1", -1f);
        inv_params.if_time_2 = lnv_bundle.getFloat("time_2", -1f);
        inv_params.if_time_3 = lnv_bundle.getFloat("time_3", -1f);
        inv_params.if_time_me = lnv_bundle.getFloat("time_me", -1f);
        inv_params.ii_tutorial = lnv_bundle.getInt("tutorial", 0);
        inv_params.ib_cheat = lnv_bundle.getBoolean("cheat", false);
        inv_params.is_board = lnv_bundle.getString("board", "");

        // Init board
        String[] ls_token = inv_params.is_board.split("-");
        // Needs at least ii_cards_count numeric tokens; fewer tokens throw
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException. Example:
        // "0-0-1-1" with 4 cards gives {0, 0, 1, 1}.
        inv_params.ii_board_value = new int[inv_params.ii_cards_count];
        for (int li_i = 0; li_i < inv_params.ii_cards_count; li_i++) {
            inv_params.ii_board_value[li_i] = Integer.parseInt(ls_token[li_i]);
        }

        inv_params.ii_ai_robot = MemoryApplication.ii_ai_robot;
        // Tutorials run without the robot; step 5 of playTutorial restores it from
        // MemoryApplication.
        if (inv_params.ii_tutorial > 0) {
            inv_params.ii_ai_robot = -1;
        }

        // Tutorial and half games start locked; playTutorial and playHalfFirstCard give clicks
        // back.
        setClickable(inv_params.ii_tutorial <= 0 && !inv_params.ib_half);

        inv_card = new CardFragment[inv_params.ii_rows][inv_params.ii_columns];

        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                inv_card[li_r][li_c] = null;
            }
        }
        // Sized pair_size, though onCardSelected only stores into the first pair_size - 1 slots.
        inv_selected_card = new CardFragment[inv_params.ii_pair_size];
        ib_random_jailed = new boolean[inv_params.ii_cards_count];
        for (int li_i = 0; li_i < inv_params.ii_cards_count; li_i++) {
            ib_random_jailed[li_i] = false;
        }

        // Empty cells are taken from the start of the grid, row by row. Example: 3 x 5 with pairs
        // gives 14 cards, so li_skip is 1 and inv_card[0][0] stays null.
        int li_skip = inv_params.ii_rows * inv_params.ii_columns - inv_params.ii_cards_count;

        setContentView(R.layout.activity_board);
        initIndicators();

        FragmentTransaction lnv_transaction = lnv_fragment_manager.beginTransaction();

        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            int li_c;
            for (li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                if (li_skip > 0) {
                    li_skip--;
                } else {
                    // Each card gets a twin placed in the matching "aboard" container; the two are
                    // linked both ways so either can reach the other.
                    CardFragment lnv_card = CardFragment.newInstance(li_r, li_c);
                    // The twin is made with negated coordinates, so for row 0 or column 0 its
                    // coordinates equal the card's own.
                    CardFragment lnv_animated_card = CardFragment.newInstance(-li_r, -li_c);
                    lnv_card.setAnimatedCard(lnv_animated_card);
                    lnv_animated_card.setStandardCard(lnv_card);
                    inv_card[li_r][li_c] = lnv_card;

                    // Container ids are built from 1-based names, so cell [1][2] goes into
                    // board_r2c3 and its twin into aboard_r2c3.
                    lnv_transaction.add(getResources().getIdentifier("board_r" + String.valueOf(li_r+1) + "c" + String.valueOf(li_c+1), "id", getPackageName()), lnv_card);
                    lnv_transaction.add(getResources().getIdentifier("aboard_r" + String.valueOf(li_r+1) + "c" + String.valueOf(li_c+1), "id", getPackageName()), lnv_animated_card);
                }
            }
            // The layout has cells up to column 10 in each row; those past ii_columns are
            // detached, which assumes at most 10 columns.
            for (li_c = inv_params.ii_columns; li_c < 10; li_c++) {
                View v = findViewById(getResources().getIdentifier("board_r" + String.valueOf(li_r+1) + "c" + String.valueOf(li_c+1), "id", getPackageName()));
                ((ViewGroup) v.getParent()).removeView(v);
                v = findViewById(getResources().getIdentifier("aboard_r" + String.valueOf(li_r+1) + "c" + String.valueOf(li_c+1), "id", getPackageName()));
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }

        // Attachment happens after this commit, and each attach calls back into onCardAttached.
        lnv_transaction.commit();

        // Whole rows past ii_rows, up to row 10, are detached in both the board and the animated
        // layer.
        for (int li_r = inv_params.ii_rows; li_r < 10; li_r++) {
            View v = findViewById(getResources().getIdentifier("board_r" + String.valueOf(li_r + 1), "id", getPackageName()));
            ((ViewGroup) v.getParent()).removeView(v);
            v = findViewById(getResources().getIdentifier("aboard_r" + String.valueOf(li_r + 1), "id", getPackageName()));
            ((ViewGroup) v.getParent()).removeView(v);
        }

        // Tutorial and bomb games start the timer later: playTutorial for tutorials, and the first
        // normal pick after the bomb preview for bomb games.
        if (inv_params.ii_tutorial == 0 && !inv_params.ib_bomb) {
            startTimer();
        }

        RippleView luo_back_btn = (RippleView) findViewById(R.id.board_nav_back_ripple);
        // The on-screen back button behaves like the hardware back key in onKeyDown: the clock
        // stops while the give-up dialog is open.
        luo_back_btn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {

                // Only a started timer is paused; before the start there is no stretch to add.
                if (inv_game_progress.il_starting_time > 0) {
                    pauseGame();
                }
                inv_game_progress.ib_giving_up = true;

                MsgDialog lnv_dialog = new MsgDialog(BoardActivity.this, new MsgDialog.MsgDialogOnCloseListener() {
                    @Override
                    public void onClose(int ai_status) {
                        switch (ai_status) {
                            // Giving up cancels the timer and pending steps, then returns
                            // RESULT_OK, unlike a finished game which sets RESULT_CANCELED with
                            // extras.
                            case 1:
                                inv_handler.removeCallbacksAndMessages(null);
                                setResult(RESULT_OK);
                                finish();
                                break;

                            // Continue clears the give-up flag and restarts the clock if it was
                            // stopped.
                            case 2:
                                inv_game_progress.ib_giving_up = false;
                                if (inv_game_progress.ib_paused) {
                                    resumeGame();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }, getString(R.string.board_cancel_title), getString(R.string.board_cancel_message), getString(R.string.btn_give_up), getString(R.string.btn_continue));
                //noinspection ConstantConditions
                lnv_dialog.show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Not again while the give-up dialog already holds the clock.
        if (inv_game_progress.il_starting_time > 0 && !inv_game_progress.ib_paused) {
            pauseGame();
        }
    }

    /**
     * Save current number of time to a variable, so we just need to complete the elapsed time
     * when the user comes onResume().
     */
    private void pauseGame() {
        // Example: a stretch started at 1000 ms and paused at 6000 ms adds 5000 ms to the total.
        inv_game_progress.il_cumulative_pre_pause_time += System.currentTimeMillis() - inv_game_progress.il_starting_time;
        inv_game_progress.ib_paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the give-up dialog is open the clock stays stopped; the dialog's continue button
        // resumes it.
        if (inv_game_progress.ib_paused && !inv_game_progress.ib_giving_up) {
            resumeGame();
        }
    }

    /**
     * Reset the timer so it can restart where the user left.
     */
    private void resumeGame() {
        // Only the start of the new stretch is reset; time played earlier stays in
        // il_cumulative_pre_pause_time.
        inv_game_progress.il_starting_time = System.currentTimeMillis();
        inv_game_progress.ib_paused = false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a RippleView animation is running.
        if (!RippleView.animationRunning) {
            super.onBackPressed();
        }
    }

    /**
     * @return If true the event has been consumed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here and opens the give-up dialog; other keys go to the
        // superclass.
        boolean lb_return = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (inv_game_progress.il_starting_time > 0) {
                pauseGame();
            }
            inv_game_progress.ib_giving_up = true;

            MsgDialog lnv_dialog = new MsgDialog(BoardActivity.this, new MsgDialog.MsgDialogOnCloseListener() {
                @Override
                public void onClose(int ai_status) {
                    switch (ai_status) {
                        case 1:
                            inv_handler.removeCallbacksAndMessages(null);
                            setResult(RESULT_OK);
                            finish();
                            break;

                        case 2:
                            inv_game_progress.ib_giving_up = false;
                            if (inv_game_progress.ib_paused) {
                                resumeGame();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }, getString(R.string.board_cancel_title), getString(R.string.board_cancel_message), getString(R.string.btn_give_up), getString(R.string.btn_continue));
            //noinspection ConstantConditions
            lnv_dialog.show();

            lb_return = true;
        } else {
            lb_return = super.onKeyDown(keyCode, event);
        }

        return lb_return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Polls every 100 ms until no step method is running (ii_animating is 0) and no relevant card
     * is moving, then runs anv_process. A null array checks every card on the board; otherwise
     * only the given cards, skipping null entries. If the check passes at once, anv_process runs
     * inside this call.
     */
    private void waitForEndAnimation(final CardFragment[] anv_card, final Runnable anv_process) {
        if (ii_animating > 0) {
            inv_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForEndAnimation(anv_card, anv_process);
                }
            }, 100);
        } else if (anv_card == null) {
            for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                    if (inv_card[li_r][li_c] != null && inv_card[li_r][li_c].isMoving()) {
                        inv_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                waitForEndAnimation(null, anv_process);
                            }
                        }, 100);
                        return;
                    }
                }
            }
            anv_process.run();
        } else {
            for (int li_i = 0; li_i < anv_card.length; li_i++) {
                if (anv_card[li_i] != null && anv_card[li_i].isMoving()) {
                    inv_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForEndAnimation(anv_card, anv_process);
                        }
                    }, 100);
                    return;
                }
            }
            anv_process.run();
        }
    }

    /**
     * Null entries are skipped, such as the unused last slot of inv_selected_card; each card's
     * animation is reset before it is hidden.
     */
    public void hideCards(CardFragment[] anv_card) {
        ii_animating++;
        for (int li_i = 0; li_i < anv_card.length; li_i++) {
            if (anv_card[li_i] != null) {
                anv_card[li_i].resetAnimation();
                anv_card[li_i].hide();
            }
        }
        ii_animating--;
    }

    /**
     * Rotates values one place: each card takes the next card's value as pending and the next card
     * moves onto its spot. Example: three cards with values 1, 2, 3 end with pending 2, 3, 1; for
     * a pair the two values swap. swapCardsStep2 must run after the moves end to commit them.
     */
    public void swapCardsStep1(CardFragment[] anv_card) {
        ii_animating++;
        for (int li_i = 0; li_i < anv_card.length; li_i++) {
            CardFragment lnv_card1 = anv_card[li_i];
            CardFragment lnv_card2 = anv_card[(li_i + 1) % anv_card.length];

            lnv_card1.setNextValue(lnv_card2.getValue());

            int[] li_location_card_1 = new int[2];
            int[] li_location_card_2 = new int[2];

            if (lnv_card1.getView() != null) {
                lnv_card1.getView().getLocationOnScreen(li_location_card_1);
            }
            if (lnv_card2.getView() != null) {
                lnv_card2.getView().getLocationOnScreen(li_location_card_2);
            }

            // The offset is measured from card 2 to card 1, the x as card 1 minus card 2 and the y
            // as card 2 minus card 1, over 300 ms.
            lnv_card2.moveCard(li_location_card_1[0] - li_location_card_2[0], li_location_card_2[1] - li_location_card_1[1], 300, false);
        }
        ii_animating--;
    }

    /**
     * Commits the pending values from step 1; -1 marks a card as having no pending value.
     */
    public void swapCardsStep2(CardFragment[] anv_card) {
        ii_animating++;
        for (int li_i = 0; li_i < anv_card.length; li_i++) {
            anv_card[li_i].setValue(anv_card[li_i].getNextValue());
            anv_card[li_i].setNextValue(-1);
        }
        ii_animating--;
    }

    /**
     * Removal animates; waitForEndAnimation then waits for the cards to stop moving.
     */
    public void removeCards(CardFragment[] anv_card) {
        ii_animating++;
        for (int li_i = 0; li_i < anv_card.length; li_i++) {
            if (anv_card[li_i] != null) {
                anv_card[li_i].remove(true);
            }
        }
        ii_animating--;
    }

    /**
     * Gravity. Calculate the required fall and move cards around.
     */
    public boolean fallCardsStep1() {
        // Returns false without doing anything when a fall is already staged and not yet committed
        // by fallCardsStep2.
        boolean lb_return = false;

        if (!ib_falling) {
            ib_falling = true;
            lb_return = true;
            ii_animating++;

            int li_to_fall_count = 0;

            // Step 1: Computation for animation
            for (int li_r = inv_params.ii_rows - 1; li_r >= 0; li_r--) {
                // Rows are scanned bottom-up so a card's fall is the number of removed cards
                // beneath it in its column. Example: in a 4-row column with only row 2 removed,
                // row 3 gets 0, row 2 gets 0, and rows 1 and 0 get 1, so two cards fall.
                for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                    if (inv_card[li_r][li_c] != null) {
                        if (li_r == inv_params.ii_rows - 1) {
                            inv_card[li_r][li_c].setRequiredFall(0);
                        }
                        if (li_r < inv_params.ii_rows - 1 && !inv_card[li_r + 1][li_c].isRemoved()) {
                            inv_card[li_r][li_c].setRequiredFall(inv_card[li_r + 1][li_c].getRequiredFall());
                        }
                        if (li_r < inv_params.ii_rows - 1 && inv_card[li_r + 1][li_c].isRemoved()) {
                            inv_card[li_r][li_c].setRequiredFall(inv_card[li_r + 1][li_c].getRequiredFall() + 1);
                        }
                        // Counts cards that actually move, to size the array filled by the second
                        // pass.
                        if (inv_card[li_r][li_c].getRequiredFall() > 0 && !inv_card[li_r][li_c].isRemoved()) {
                            li_to_fall_count++;
                        }
                    }
                }
            }
            CardFragment[] lnv_to_fall_card = new CardFragment[li_to_fall_count];

            // Bottom-up order matters: a destination below has already been marked as a source
            // (next removed 1) when its own card fell, so it is switched to restored (2) here.
            // Example: rows 0 and 1 falling into rows 1 and 2 leave row 0 removed and rows 1 and 2
            // restored.
            for (int li_r = inv_params.ii_rows - 1; li_r >= 0; li_r--) {
                for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                    if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && inv_card[li_r][li_c].getRequiredFall() > 0) {
                        CardFragment lnv_card1 = inv_card[li_r][li_c];
                        // The destination is the card the required fall counts below, in the same
                        // column.
                        CardFragment lnv_card2 = inv_card[inv_card[li_r][li_c].getRequiredFall() + li_r][li_c];

                        // Value and fiability travel as pending data to the destination slot; the
                        // card fragments themselves never change place in the grid.
                        lnv_card2.setNextValue(lnv_card1.getValue());
                        lnv_card2.setNextFiability(lnv_card1.getFiability());
                        lnv_card2.setRobotFiability(lnv_card1.getRobotFiability());
                        lnv_card1.setNextRemoved(1); // Will be removed
                        if (lnv_card2.isRemoved() || lnv_card2.getNextRemoved() == 1) {
                            lnv_card2.setNextRemoved(2); // Will be restored
                        }

                        int[] li_location_card_1 = new int[2];
                        int[] li_location_card_2 = new int[2];

                        if (lnv_card1.getView() != null) {
                            lnv_card1.getView().getLocationOnScreen(li_location_card_1);
                        }
                        if (lnv_card2.getView() != null) {
                            lnv_card2.getView().getLocationOnScreen(li_location_card_2);
                        }

                        li_to_fall_count--;
                        lnv_to_fall_card[li_to_fall_count] = lnv_card1;

                        // Animated move from the source to the destination over 200 ms;
                        // fallCardsStep2 commits the staged data once the moves end.
                        lnv_card1.moveCard(li_location_card_2[0] - li_location_card_1[0], li_location_card_1[1] - li_location_card_2[1], 200, false);
                    }
                }
            }
            ii_animating--;
        }

        return lb_return;
    }

    /**
     * Commits everything fallCardsStep1 staged and clears ib_falling so the next fall can run.
     */
    public void fallCardsStep2() {
        // Value and fiability are copied only where a pending value exists; a removed mark (1)
        // removes the card without animation, and a restore mark (2) brings it back face down. All
        // marks are then reset to 0.
        ii_animating++;
        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                if (inv_card[li_r][li_c] != null) {
                    CardFragment lnv_card = inv_card[li_r][li_c];
                    if (lnv_card.getNextValue() != -1) {
                        lnv_card.setValue(lnv_card.getNextValue());
                        lnv_card.setNextValue(-1);
                        lnv_card.setFiability(lnv_card.getNextFiability());
                        lnv_card.setNextFiability(-1);
                    }
                    switch (lnv_card.getNextRemoved()) {
                        case 1:
                            lnv_card.remove(false);
                            lnv_card.resetAnimation();
                            break;
                        case 2:
                            lnv_card.setDisplayed(false);
                            lnv_card.restore();
                            lnv_card.resetAnimation();
                            break;
                    }
                    lnv_card.setNextRemoved(0);
                }
            }
        }
        ii_animating--;
        ib_falling = false;
    }

    /**
     * Rotates values among the face-down, non-removed cards after a random order is drawn. The
     * array size, cards left minus current picks, must equal the number of such cards found by the
     * scan. Example: 16 cards, 6 found, none picked gives 10.
     */
    public void shuffleBoardStep1() {
        ii_animating++;

        // Shuffle the remaining cards
        CardFragment[] lnv_to_shuffle = new CardFragment[getGameParams().ii_cards_count - (getGameProgress().ii_found_card % getGameParams().ii_cards_count) - getSelectedCardCount()];
        int li_idx = 0;
        for (int li_r = 0; li_r < getGameParams().ii_rows; li_r++) {
            for (int li_c = 0; li_c < getGameParams().ii_columns; li_c++) {
                if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isDisplayed() && !inv_card[li_r][li_c].isRemoved()) {
                    lnv_to_shuffle[li_idx++] = inv_card[li_r][li_c];
                }
            }
        }
        // Arrays.asList is backed by the array, so shuffling the list reorders lnv_to_shuffle
        // itself.
        Collections.shuffle(Arrays.asList(lnv_to_shuffle));
        int li_size = lnv_to_shuffle.length;
        // With one card it takes its own value; with none the loop does not run, so the modulo
        // never divides by zero.
        for (int li_i = 0; li_i < li_size; li_i++) {
            CardFragment lnv_card1 = lnv_to_shuffle[li_i];
            CardFragment lnv_card2 = lnv_to_shuffle[(li_i + 1) % li_size];
            // Shuffled cards lose both the player's and the robot's knowledge of where their value
            // is.
            lnv_card1.setFiability(-1);
            lnv_card1.setRobotFiability(-1);
            lnv_card1.setNextValue(lnv_card2.getValue());

            int[] li_location_card_1 = new int[2];
            int[] li_location_card_2 = new int[2];

            if (lnv_card1.getView() != null) {
                lnv_card1.getView().getLocationOnScreen(li_location_card_1);
            }
            if (lnv_card2.getView() != null) {
                lnv_card2.getView().getLocationOnScreen(li_location_card_2);
            }

            lnv_card2.moveCard(li_location_card_1[0] - li_location_card_2[0], li_location_card_2[1] - li_location_card_1[1], 300, false);
        }
        ii_animating--;
    }

    /**
     * Commits the shuffled values and resets each changed card's animation.
     */
    public void shuffleBoardStep2() {
        ii_animating++;
        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                CardFragment lnv_card = inv_card[li_r][li_c];
                if (lnv_card != null && lnv_card.getNextValue() != -1) {
                    lnv_card.setValue(lnv_card.getNextValue());
                    lnv_card.setNextValue(-1);
                    lnv_card.resetAnimation();
                }
            }
        }
        ii_animating--;
    }

    /**
     * Moves jail states among the face-down cards while their values stay put. After a match
     * (ab_remove) one jailed card is freed first; then jail flags rotate in a random order, each
     * card taking the next card's flag as pending.
     */
    public void shuffleJailedStep1(boolean ab_remove) {
        ii_animating++;

        // Shuffle jailed cards of the remaining cards
        int li_count = getGameParams().ii_cards_count - (getGameProgress().ii_found_card % getGameParams().ii_cards_count) - getSelectedCardCount();
        // When called after a match, the matched cards are removed but only counted in
        // ii_found_card later by startNextRound, so the group just removed is taken off here.
        if (ab_remove) {
            li_count -= inv_params.ii_pair_size;
        }

        // Nothing is left to shuffle, so only the animation counter is put back.
        if (li_count <= 0) {
            ii_animating--;
        } else {
            CardFragment[] lnv_to_shuffle = new CardFragment[li_count];
            int li_idx = 0;
            for (int li_r = 0; li_r < getGameParams().ii_rows; li_r++) {
                for (int li_c = 0; li_c < getGameParams().ii_columns; li_c++) {
                    if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isDisplayed() && !inv_card[li_r][li_c].isRemoved()) {
                        lnv_to_shuffle[li_idx++] = inv_card[li_r][li_c];
                    }
                }
            }
            // With ab_remove, only the first jailed card in scan order is freed; setting li_i to
            // li_size ends the loop.
            int li_size = lnv_to_shuffle.length;

            if (ab_remove) {
                for (int li_i = 0; li_i < li_size; li_i++) {
                    if (lnv_to_shuffle[li_i].getJailed() == 1) {
                        lnv_to_shuffle[li_i].setJailed(0);
                        li_i = li_size;
                    }
                }
            }
            // The list view is backed by the array, so the array itself is shuffled before the
            // flags rotate.
            Collections.shuffle(Arrays.asList(lnv_to_shuffle));

            for (int li_i = 0; li_i < li_size; li_i++) {
                CardFragment lnv_card1 = lnv_to_shuffle[li_i];
                CardFragment lnv_card2 = lnv_to_shuffle[(li_i + 1) % li_size];
                // Only the jail flag is staged; shuffleJailedStep2 commits it after the 200 ms
                // moves end.
                lnv_card1.setNextJailed(lnv_card2.getJailed());

                int[] li_location_card_1 = new int[2];
                int[] li_location_card_2 = new int[2];

                if (lnv_card1.getView() != null) {
                    lnv_card1.getView().getLocationOnScreen(li_location_card_1);
                }
                if (lnv_card2.getView() != null) {
                    lnv_card2.getView().getLocationOnScreen(li_location_card_2);
                }

                lnv_card2.moveCard(li_location_card_1[0] - li_location_card_2[0], li_location_card_2[1] - li_location_card_1[1], 200, true);
            }
            ii_animating--;
        }
    }

    /**
     * Commits the pending jail flags; -1 means no pending flag.
     */
    public void shuffleJailedStep2() {
        ii_animating++;
        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                CardFragment lnv_card = inv_card[li_r][li_c];
                if (lnv_card != null && lnv_card.getNextJailed() != -1) {
                    lnv_card.setJailed(lnv_card.getNextJailed());
                    lnv_card.setNextJailed(-1);
                    // The animated twin gets the same flag so both layers show the same jail
                    // state.
                    lnv_card.getAnimatedCard().setJailed(lnv_card.getJailed());
                    lnv_card.resetAnimation();
                }
            }
        }
        ii_animating--;
    }

    /**
     * Start the next round.
     *
     * @param ab_match true if the processed cards matched
     */
    public void startNextRound(boolean ab_match, boolean ab_unlock_click) {
        // ab_unlock_click is applied only when the game goes on and the game is not a tutorial;
        // the match is counted first so checkWinLost sees the new total.
        if (ab_match) {
            getGameProgress().ii_found_card += inv_params.ii_pair_size;
        }

        // Half games auto-pick the next first card, robot games let the robot move, and otherwise
        // clicks come back.
        if (!checkWinLost()) {
            if (inv_params.ib_half) {
                playHalfFirstCard();
            } else if (inv_params.ii_ai_robot >= 0) {
                playRobot();
            } else if (ab_unlock_click && (inv_params.ii_tutorial == 0)) {
                setClickable(true);
            }
        }
    }

    /**
     * Called as each fragment attaches. A card with a value is only redrawn; a card without one is
     * either dealt its value or, once every value is out, triggers the start-of-game actions.
     */
    @Override
    public void onCardAttached(CardFragment anv_card) {
        if (anv_card.getValue() > -1) {
            // Already initialized
            anv_card.setValue(anv_card.getValue());  // Just update the UI
        }
        // First time display, set the number of the card.
        else {
            // Picks a random remaining normal card (present, not removed, not pending removal,
            // value below 100) in row-major order and uses its value as the target; the label
            // shows value + 1, so value 4 is shown as "5".
            if (inv_params.ib_random && inv_params.ii_cards_count == ii_random_count) {
                int li_idx = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card);
                inv_params.ii_random_target_value = 999;
                for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                    for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                        if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && !inv_card[li_r][li_c].ib_will_be_removed && inv_card[li_r][li_c].getValue() < 100) {
                            if (li_idx == 0) {
                                inv_params.ii_random_target_value = inv_card[li_r][li_c].getValue();
                            }
                            li_idx--;
                        }
                    }
                }
                animateConstraint(String.valueOf(inv_params.ii_random_target_value + 1));
            }
            // Draws two different positions among the remaining normal cards and sets the target
            // to the sum of their value + 1. Equal draws are split: a repeat above 0 moves the
            // second one back, a repeat at 0 makes it 1. Example: values 2 and 5 give 3 + 6 = 9.
            if (inv_params.ib_add && inv_params.ii_cards_count == ii_random_count) {
                int li_idx1 = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card);
                int li_idx2 = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card);
                if ((li_idx1 == li_idx2) && (li_idx1 > 0) ) {
                    li_idx2--;
                }
                if ((li_idx1 == li_idx2) && (li_idx1 == 0) ) {
                    li_idx2 = 1;
                }
                inv_params.ii_add_target_value = 0;
                for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                    for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                        if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && !inv_card[li_r][li_c].ib_will_be_removed && inv_card[li_r][li_c].getValue() < 100) {
                            if (li_idx1 == 0 || li_idx2 == 0) {
                                inv_params.ii_add_target_value += (inv_card[li_r][li_c].getValue() + 1);
                            }
                            li_idx1--;
                            li_idx2--;
                        }
                    }
                }
                animateConstraint(inv_params.ii_add_target_value == 0 ? "-" : String.valueOf(inv_params.ii_add_target_value));
            }
            // Start-of-game actions run by priority: robot games let the robot move, other
            // non-bomb games go to playTutorial, which starts a regular game when ii_tutorial is
            // 0, and bomb games first show the bombs.
            if (inv_params.ii_ai_robot >= 0 && inv_params.ii_cards_count == ii_random_count && !inv_params.ib_bomb) {
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playRobot();
                    }
                }, 100);
            } else if (inv_params.ii_tutorial >= 0 && inv_params.ii_cards_count == ii_random_count && !inv_params.ib_bomb) {
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playTutorial(0);
                    }
                }, 100);
            } else if (inv_params.ib_bomb && inv_params.ii_cards_count == ii_random_count) {
                // Bombs are shown face up; ib_bombs_displayed makes the first normal pick in
                // onCardSelected start the timer and hide them again.
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inv_game_progress.ib_bombs_displayed = true;
                        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                                // Bomb card
                                if (inv_card[li_r][li_c] != null && inv_card[li_r][li_c].getValue() == 9998) {
                                    inv_card[li_r][li_c].show(true);
                                }
                            }
                        }
                        // Waits for every flip to end before the tutorial or the robot moves.
                        waitForEndAnimation(null, new Runnable() {
                            @Override
                            public void run() {
                                if (inv_params.ii_tutorial > 0) {
                                    playTutorial(0);
                                } else if (inv_params.ii_ai_robot >= 0) {
                                    playRobot();
                                }
                            }
                        });
                    }
                }, 100);
            } else if (anv_card.getStandardCard() == null && inv_params.ii_cards_count != ii_random_count) {
                // Values are dealt in attach order, and only to cards without a linked standard
                // card, that is, the standard cards.
                anv_card.setValue(inv_params.ii_board_value[ii_random_count++]);

                // Draws a slot among those not yet drawn, then skips over taken slots to find it.
                // Example: with slots 0 and 2 taken, a draw of 1 moves past 0 and 2 and lands on
                // slot 3, the second free slot.
                int li_idx_jailed = inv_random.nextInt(inv_params.ii_cards_count - ii_random_count + 1);
                if (inv_params.ib_jail) {
                    for (int li_i = 0; li_i <= li_idx_jailed; li_i++) {
                        if (ib_random_jailed[li_i]) {
                            li_idx_jailed++;
                        }
                    }
                    ib_random_jailed[li_idx_jailed] = true;
                    // Only the first cards_count / 2 - 1 slots are jailed; each slot is drawn
                    // once, so 16 cards start with 7 jailed.
                    anv_card.setJailed(li_idx_jailed < (inv_params.ii_cards_count / 2 - 1) ? 1 : 0);
                }
            }
        }
    }

    /**
     * Plays the target badge animation with the new label, used for both the random and the add
     * targets.
     */
    public void animateConstraint(String as_value) {
        ConstraintAnimation lnv_animation = new ConstraintAnimation(iuo_random_target, iuo_random_target_txt, iuo_random_target_txt_bck, as_value);
        //noinspection ConstantConditions
        iuo_random_target.startAnimation(lnv_animation);
    }

    /**
     * Handles each flipped card: intercepted flips are skipped, bombs cost 10 seconds, robot cards
     * reshuffle the board, and normal cards are collected until a full group can be judged.
     */
    @Override
    public void onCardSelected(final CardFragment anv_card) {
        if (inv_tutorial_progress.ib_intercept_next_card_selected) {
            inv_tutorial_progress.ib_intercept_next_card_selected = false;
        } else if (anv_card.getValue() == 9998) {  // Bomb card
            setClickable(false);

            final CardFragment[] lnv_shuffle_card = new CardFragment[1];
            lnv_shuffle_card[0] = anv_card;

            waitForEndAnimation(null, new Runnable() {
                @Override
                public void run() {
                    removeCards(lnv_shuffle_card);
                    //noinspection ConstantConditions
                    TutoView luo_tuto_view = (TutoView) findViewById(R.id.board_tutoview);

                    //noinspection ConstantConditions
                    luo_tuto_view.showPenalty("-10 ", findViewById(R.id.board_timer), ib_landscape ? 3 : 0);

                    waitForEndAnimation(inv_selected_card, new Runnable() {
                        @Override
                        public void run() {
                            getGameProgress().ii_found_card++;
                            inv_handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The penalty lands 1200 ms later, once the penalty animation
                                    // has run.
                                    inv_game_progress.ii_time_penality += 10;
                                }
                            }, 1200);
                            checkWinLost();
                            if (inv_params.ii_ai_robot >= 0) {
                                playRobot();
                            } else {
                                setClickable(true);
                            }
                        }
                    });
                }
            });
        } else if (anv_card.getValue() != 9999) {
            // In bomb games the first normal pick starts the timer and turns the bombs face down
            // again.
            if (inv_game_progress.ib_bombs_displayed) {
                startTimer();
                inv_game_progress.ib_bombs_displayed = false;
                for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                    for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                        if (inv_card[li_r][li_c] != null && inv_card[li_r][li_c].getValue() == 9998) {
                            inv_card[li_r][li_c].hide();
                        }
                    }
                }
            }

            // Stores the pick in the first empty slot and waits for more. With pairs there is one
            // slot, so the first pick ends here and the second goes on.
            for (int li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
                if (inv_selected_card[li_i] == null) {
                    inv_selected_card[li_i] = anv_card;

                    return;
                }
            }
            // Reached only with every slot full; tapping a stored card again is ignored.
            for (int li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
                if (inv_selected_card[li_i] == anv_card) {
                    return;       // Already selected
                }
            }

            // The group is the stored picks plus this card.
            final CardFragment[] lnv_to_process = new CardFragment[inv_params.ii_pair_size];
            System.arraycopy(inv_selected_card, 0, lnv_to_process, 0, inv_params.ii_pair_size - 1);
            lnv_to_process[inv_params.ii_pair_size - 1] = anv_card;

            // Basic rule: every pick equals this card. Random mode also needs the target value,
            // and add mode replaces both rules with the sum of value + 1 over the group. Example:
            // target 9 matches values 2 and 5 (3 + 6).
            boolean lb_match = true;
            for (int li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
                if (inv_selected_card[li_i].getValue() != anv_card.getValue()) {
                    lb_match = false;
                }
            }
            if (inv_params.ib_random && anv_card.getValue() != inv_params.ii_random_target_value) {
                lb_match = false;
            }
            if (inv_params.ib_add) {
                int li_sum = 0;
                for (int li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
                    li_sum += (inv_selected_card[li_i].getValue() + 1);
                }
                li_sum += (anv_card.getValue() + 1);
                if (li_sum == inv_params.ii_add_target_value) {
                    lb_match = true;
                } else {
                    lb_match = false;
                }
            }
            // The selection is cleared before the animations so the next group starts empty.
            setSelectedCardCount(0);
            for (int li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
                inv_selected_card[li_i] = null;
            }

            // A mismatch hides the cards. Jail games then shuffle the jail flags, and swap games
            // first swap the picked cards' values; half and jail games lock clicks until the next
            // round.
            if (!lb_match) {
                boolean lb_click_locked = false;
                // Only half and jail games lock clicks here; the value passed to startNextRound
                // unlocks only what was locked, except that the jail path always unlocks.
                if (inv_params.ib_half || inv_params.ib_jail) {
                    lb_click_locked = true;
                    setClickable(false);
                }
                final boolean lb_fclick_locked = lb_click_locked;

                if (inv_params.ib_jail) {
                    waitForEndAnimation(lnv_to_process, new Runnable() {
                        @Override
                        public void run() {
                            hideCards(lnv_to_process);
                            waitForEndAnimation(lnv_to_process, new Runnable() {
                                @Override
                                public void run() {
                                    shuffleJailedStep1(false);
                                    waitForEndAnimation(null, new Runnable() {
                                        @Override
                                        public void run() {
                                            shuffleJailedStep2();
                                            waitForEndAnimation(null, new Runnable() {
                                                @Override
                                                public void run() {
                                                    startNextRound(false, true);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else if (!inv_params.ib_swap) {
                    waitForEndAnimation(lnv_to_process, new Runnable() {
                        @Override
                        public void run() {
                            hideCards(lnv_to_process);
                            waitForEndAnimation(lnv_to_process, new Runnable() {
                                @Override
                                public void run() {
                                    startNextRound(false, lb_fclick_locked);
                                }
                            });
                        }
                    });
                } else {
                    waitForEndAnimation(lnv_to_process, new Runnable() {
                        @Override
                        public void run() {
                            swapCardsStep1(lnv_to_process);
                            waitForEndAnimation(lnv_to_process, new Runnable() {
                                @Override
                                public void run() {
                                    swapCardsStep2(lnv_to_process);
                                    hideCards(lnv_to_process);
                                    waitForEndAnimation(lnv_to_process, new Runnable() {
                                        @Override
                                        public void run() {
                                            startNextRound(false, lb_fclick_locked);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            } else {
                // A match removes the group; half, jail and gravity games lock clicks until the
                // follow-up steps end.
                boolean lb_click_locked = false;
                if (inv_params.ib_half || inv_params.ib_jail || inv_params.ib_gravity) {
                    lb_click_locked = true;
                    setClickable(false);
                }
                final boolean lb_fclick_locked = lb_click_locked;

                // Marks the group so the new target draws below skip cards that are about to be
                // removed.
                for (int li_i = 0; li_i < lnv_to_process.length; li_i++) {
                    lnv_to_process[li_i].ib_will_be_removed = true;
                }

                if (inv_params.ib_random) {
                    // ii_found_card does not include this group yet, so the group is subtracted;
                    // with nothing left the label shows "-".
                    if (inv_params.ii_cards_count - inv_game_progress.ii_found_card - inv_params.ii_pair_size > 0) {
                        int li_idx = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card - inv_params.ii_pair_size);
                        inv_params.ii_random_target_value = 999;
                        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                                if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && !inv_card[li_r][li_c].ib_will_be_removed && inv_card[li_r][li_c].getValue() < 100) {
                                    if (li_idx == 0) {
                                        inv_params.ii_random_target_value = inv_card[li_r][li_c].getValue();
                                    }
                                    li_idx--;
                                }
                            }
                        }
                        animateConstraint(inv_params.ii_random_target_value == 999 ? "-" : String.valueOf(inv_params.ii_random_target_value + 1));
                    } else {
                        animateConstraint("-");
                    }
                }
                // Same two-card draw as in onCardAttached, over the cards left once the group is
                // gone.
                if (inv_params.ib_add) {
                    if (inv_params.ii_cards_count - inv_game_progress.ii_found_card - inv_params.ii_pair_size > 0) {
                        int li_idx1 = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card - inv_params.ii_pair_size);
                        int li_idx2 = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card - inv_params.ii_pair_size);
                        if (li_idx1 == li_idx2) {
                            if (li_idx1 == 0) {
                                li_idx2 = 1;
                            } else {
                                li_idx2 = li_idx1 - 1;
                            }
                        }
                        inv_params.ii_add_target_value = 0;
                        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                                if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && !inv_card[li_r][li_c].ib_will_be_removed && inv_card[li_r][li_c].getValue() < 100) {
                                    if (li_idx1 == 0 || li_idx2 == 0) {
                                        inv_params.ii_add_target_value += (inv_card[li_r][li_c].getValue() + 1);
                                    }
                                    li_idx1--;
                                    li_idx2--;
                                }
                            }
                        }
                        animateConstraint(inv_params.ii_add_target_value == 0 ? "-" : String.valueOf(inv_params.ii_add_target_value));
                    } else {
                        animateConstraint("-");
                    }
                }

                // Jail games remove the group, free one jailed card and rotate the jail flags;
                // plain games only remove; gravity games remove, then let the cards above fall.
                if (inv_params.ib_jail) {
                    waitForEndAnimation(lnv_to_process, new Runnable() {
                        @Override
                        public void run() {
                            removeCards(lnv_to_process);
                            waitForEndAnimation(lnv_to_process, new Runnable() {
                                @Override
                                public void run() {
                                    shuffleJailedStep1(true);
                                    waitForEndAnimation(null, new Runnable() {
                                        @Override
                                        public void run() {
                                            shuffleJailedStep2();
                                            waitForEndAnimation(null, new Runnable() {
                                                @Override
                                                public void run() {
                                                    startNextRound(true, lb_fclick_locked);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else if (!inv_params.ib_gravity) {
                    waitForEndAnimation(lnv_to_process, new Runnable() {
                        @Override
                        public void run() {
                            removeCards(lnv_to_process);
                            waitForEndAnimation(lnv_to_process, new Runnable() {
                                @Override
                                public void run() {
                                    startNextRound(true, lb_fclick_locked);
                                }
                            });
                        }
                    });
                } else if (inv_params.ib_gravity) {
                    waitForEndAnimation(lnv_to_process, new Runnable() {
                        @Override
                        public void run() {
                            removeCards(lnv_to_process);
                            waitForEndAnimation(null, new Runnable() {
                                @Override
                                public void run() {
                                    // Gravity runs in two stages so values are committed only
                                    // after every falling card has stopped.
                                    fallCardsStep1();
                                    waitForEndAnimation(null, new Runnable() {
                                        @Override
                                        public void run() {
                                            fallCardsStep2();
                                            waitForEndAnimation(null, new Runnable() {
                                                @Override
                                                public void run() {
                                                    startNextRound(true, lb_fclick_locked);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        } else {  // Robot card
            // The robot card hides the current picks, leaves the board counted as found, clears
            // the selection and reshuffles every face-down card.
            setClickable(false);

            final CardFragment[] lnv_shuffle_card = new CardFragment[1];
            lnv_shuffle_card[0] = anv_card;

            waitForEndAnimation(null, new Runnable() {
                @Override
                public void run() {
                    hideCards(inv_selected_card);
                    waitForEndAnimation(inv_selected_card, new Runnable() {
                        @Override
                        public void run() {
                            removeCards(lnv_shuffle_card);
                            waitForEndAnimation(inv_selected_card, new Runnable() {
                                @Override
                                public void run() {
                                    // Counted and cleared before shuffleBoardStep1, whose array
                                    // size relies on both.
                                    getGameProgress().ii_found_card++;
                                    setSelectedCardCount(0);
                                    for (int li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
                                        inv_selected_card[li_i] = null;
                                    }

                                    waitForEndAnimation(lnv_shuffle_card, new Runnable() {
                                        @Override
                                        public void run() {
                                            shuffleBoardStep1();
                                            waitForEndAnimation(null, new Runnable() {
                                                @Override
                                                public void run() {
                                                    shuffleBoardStep2();
                                                    waitForEndAnimation(null, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            startNextRound(false, true);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Ages the robot's memory of face-down cards: a counter of 0 or more goes up by one each call
     * and becomes -1 (forgotten) once it passes ii_ai_robot. Example: with ii_ai_robot 2, a
     * counter of 0 is forgotten on the third call.
     */
    private void alterRobotFiability() {
        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && !inv_card[li_r][li_c].isDisplayed()) {
                    int li_robot_fiability = inv_card[li_r][li_c].getRobotFiability();
                    if (li_robot_fiability >= 0) {
                        li_robot_fiability++;
                        if (li_robot_fiability > inv_params.ii_ai_robot) {
                            li_robot_fiability = -1;
                        }
                        inv_card[li_r][li_c].setRobotFiability(li_robot_fiability);
                    }
                }
            }
        }
    }

    /**
     * Chooses and flips one card for the robot. It counts remembered cards per value, picks a
     * value it can complete, and flips a remembered card of that value, or an unknown card when it
     * cannot complete any group.
     */
    private void playRobot() {
        // Memory ages only when a new group starts, not on each pick.
        if (ii_selected_card_count == 0) {
            alterRobotFiability();
        }

        int li_value_to_click = -1;
        // Indexed by card value, so normal values must lie between 0 and the number of groups
        // minus 1.
        int[] occurrence = new int[inv_params.ii_cards_count / inv_params.ii_pair_size];
        int li_i;
        for (li_i = 0; li_i < inv_params.ii_cards_count / inv_params.ii_pair_size; li_i++) {
            occurrence[li_i] = 0;
        }

        // Add the selected card to the occurence
        for (li_i = 0; li_i < inv_params.ii_pair_size - 1; li_i++) {
            if (inv_selected_card[li_i] != null) {
                occurrence[inv_selected_card[li_i].getValue()]++;
                // A pick whose value differs from the one before it is not counted, so a mixed
                // selection does not raise any count.
                if (li_i > 0 && (inv_selected_card[li_i].getValue() != inv_selected_card[li_i - 1].getValue())) {
                    occurrence[inv_selected_card[li_i].getValue()]--;
                }
            }
        }
        // And the others
        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                // Only remembered, face-down, normal, unjailed cards count toward what the robot
                // knows.
                if (inv_card[li_r][li_c] != null &&
                        !inv_card[li_r][li_c].isRemoved() &&
                        !inv_card[li_r][li_c].isDisplayed() &&
                        inv_card[li_r][li_c].getRobotFiability() >= 0 &&
                        inv_card[li_r][li_c].getValue() < 100 &&
                        inv_card[li_r][li_c].getJailed() != 1) {
                    occurrence[inv_card[li_r][li_c].getValue()]++;
                }
            }
        }

        if (ii_selected_card_count == 0) {
            if (!inv_params.ib_add) {
                for (li_i = 0; li_i < inv_params.ii_cards_count / inv_params.ii_pair_size; li_i++) {
                    // Takes the first value with a full group known, and in random games only the
                    // target value.
                    if (occurrence[li_i] >= inv_params.ii_pair_size && (!inv_params.ib_random || (li_i == inv_params.ii_random_target_value))) {
                        li_value_to_click = li_i;
                        break;
                    }
                }
            } else {
                for (li_i = 0; li_i < inv_params.ii_cards_count / inv_params.ii_pair_size; li_i++) {
                    // In add games a value v needs 2 known copies when (v + 1) * 2 is the target;
                    // otherwise its partner target - 2 - v must be a valid value with a known
                    // copy. Example: target 9 pairs v = 2 with 5.
                    if ((li_i + 1) == (inv_params.ii_add_target_value - (li_i + 1))) {
                        if (occurrence[li_i] >= 2) {
                            li_value_to_click = li_i;
                            break;
                        }
                    } else if ((occurrence[li_i] >= 1) && (inv_params.ii_add_target_value - 2 - li_i >= 0) && (inv_params.ii_add_target_value - 2 - li_i < inv_params.ii_cards_count / inv_params.ii_pair_size)) {
                        if (occurrence[inv_params.ii_add_target_value - 2 - li_i] >= 1) {
                            li_value_to_click = li_i;
                            break;
                        }
                    }
                }
            }
        } else {
            assert (inv_selected_card[0] != null);
            if (!inv_params.ib_add) {
                // Mid-group, the robot keeps to the first pick's value only when enough copies are
                // known.
                if (occurrence[inv_selected_card[0].getValue()] >= inv_params.ii_pair_size && (!inv_params.ib_random || inv_selected_card[0].getValue() == inv_params.ii_random_target_value)) {
                    li_value_to_click = inv_selected_card[0].getValue();
                }
            } else {
                int li_val = inv_selected_card[0].getValue();
                // In add games, the robot's next card is the first pick's partner; with a doubled
                // value it is the same value.
                if ((li_val + 1) == (inv_params.ii_add_target_value - (li_val + 1))) {
                    if (occurrence[li_val] >= 2) {
                        li_value_to_click = li_val;
                    }
                } else if ((inv_params.ii_add_target_value - 2 - li_val >= 0) && (inv_params.ii_add_target_value - 2 - li_val < inv_params.ii_cards_count / inv_params.ii_pair_size)) {
                    if (occurrence[inv_params.ii_add_target_value - 2 - li_val] >= 1) {
                        li_value_to_click = inv_params.ii_add_target_value - 2 - li_val;
                    }
                }
            }
        }

        // Flips the first card in row-major order that is face down, unjailed and either unknown
        // (no value chosen) or a remembered card of the chosen value; if none fits nothing is
        // flipped.
        for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                if (inv_card[li_r][li_c] != null &&
                        !inv_card[li_r][li_c].isRemoved() &&
                        !inv_card[li_r][li_c].isDisplayed() &&
                        inv_card[li_r][li_c].getJailed() != 1
                    &&(
                        (li_value_to_click == -1 && inv_card[li_r][li_c].getRobotFiability() == -1) ||
                        (li_value_to_click == inv_card[li_r][li_c].getValue() && inv_card[li_r][li_c].getRobotFiability() >= 0)
                      )) {
                    inv_card[li_r][li_c].show(false);
                    // Another robot move follows, once this card stops moving, only while
                    // ii_selected_card_count is between 1 and pair_size - 1 and the card is
                    // normal.
                    if (inv_card[li_r][li_c].getValue() < 100 && ii_selected_card_count > 0 && ii_selected_card_count < inv_params.ii_pair_size) {
                        waitForEndAnimation(new CardFragment[]{inv_card[li_r][li_c]}, new Runnable() {
                            @Override
                            public void run() {
                                playRobot();
                            }
                        });
                    }

                    return;
                }
            }
        }
    }

    /**
     * Half mode: the game picks the first card of each group at random among the face-down cards
     * still in play, and the user or robot picks the rest.
     */
    private void playHalfFirstCard() {
        if (inv_params.ib_half && ii_selected_card_count <= 0 && inv_params.ii_cards_count != inv_game_progress.ii_found_card) {
            // The bound is the number of cards not yet found, and the scan counts down only over
            // present, non-removed, face-down cards.
            int li_idx = inv_random.nextInt(inv_params.ii_cards_count - inv_game_progress.ii_found_card);
            for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                    if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && !inv_card[li_r][li_c].isDisplayed()) {
                        if (li_idx == 0) {
                            final CardFragment lnv_card = inv_card[li_r][li_c];
                            lnv_card.halfChoose();
                            // The card is flipped 300 ms after halfChoose; clicks come back then,
                            // and a robot moves once the flip ends.
                            inv_handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    lnv_card.show(false);
                                    // Clicks locked for the previous pair are given back once the
                                    // first card of the next one is shown.
                                    setClickable(true);
                                    if (inv_params.ii_ai_robot >= 0) {
                                        waitForEndAnimation(new CardFragment[]{lnv_card}, new Runnable() {
                                            @Override
                                            public void run() {
                                                playRobot();
                                            }
                                        });
                                    }
                                }
                            }, 300);

                            return;
                        }
                        li_idx--;
                    }
                }
            }
        }
    }

    /**
     * Tutorial 1 runs steps 0 to 5: each shows a highlight with text, waits for a tap, hides it,
     * acts and moves to the next step once the animations end. Any other ii_tutorial value,
     * including 0, starts a regular game.
     */
    private void playTutorial(final int ai_step) {
        //noinspection ConstantConditions
        final TutoView luo_tuto_view = (TutoView) findViewById(R.id.board_tutoview);
        switch (inv_params.ii_tutorial) {
            case 1:
                switch (ai_step) {
                    case 0:
                        setClickable(false);
                        // Blocks the calling thread for 500 ms before the first highlight.
                        SystemClock.sleep(500);
                        luo_tuto_view.show(inv_card[0][0].getView(), getString(R.string.tuto_1_step_0), true, new TutoView.OnRectsClickListener() {
                            @Override
                            public void onRectsClick() {
                                luo_tuto_view.hide(inv_card[0][0].getView(), new AnimatedCustomView.OnAnimationEndedListener() {
                                    @Override
                                    public void onAnimationEnded(int ai_type) {
                                        inv_card[0][0].show(false);
                                        waitForEndAnimation(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                playTutorial(1);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        break;

                    case 1:
                        luo_tuto_view.show(inv_card[0][1].getView(), getString(R.string.tuto_1_step_1), true, new TutoView.OnRectsClickListener() {
                            @Override
                            public void onRectsClick() {
                                luo_tuto_view.hide(inv_card[0][1].getView(), new AnimatedCustomView.OnAnimationEndedListener() {
                                    @Override
                                    public void onAnimationEnded(int ai_type) {
                                        // The flag makes the selection from this flip a no-op;
                                        // step 2 then calls onCardSelected for this card itself.
                                        inv_tutorial_progress.ib_intercept_next_card_selected = true;
                                        inv_card[0][1].show(false);
                                        waitForEndAnimation(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                playTutorial(2);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        break;

                    case 2:
                        luo_tuto_view.show(inv_card[0][0].getView(), inv_card[0][1].getView(), getString(R.string.tuto_1_step_2), false, false, new TutoView.OnRectsClickListener() {
                            @Override
                            public void onRectsClick() {
                                luo_tuto_view.hide(inv_card[0][0].getView(), inv_card[0][1].getView(), new AnimatedCustomView.OnAnimationEndedListener() {
                                    @Override
                                    public void onAnimationEnded(int ai_type) {
                                        // Fed in here so the pair [0][0] and [0][1] is judged only
                                        // after the explanation is tapped.
                                        onCardSelected(inv_card[0][1]);
                                        waitForEndAnimation(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                playTutorial(3);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        break;

                    case 3:
                        luo_tuto_view.show(inv_card[0][0].getView(), inv_card[0][2].getView(), getString(R.string.tuto_1_step_3), true, true, new TutoView.OnRectsClickListener() {
                            @Override
                            public void onRectsClick() {
                                luo_tuto_view.hide(inv_card[0][0].getView(), inv_card[0][2].getView(), new AnimatedCustomView.OnAnimationEndedListener() {
                                    @Override
                                    public void onAnimationEnded(int ai_type) {
                                        inv_card[0][2].show(false);
                                        waitForEndAnimation(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                // As in step 1, this flip's selection is skipped and
                                                // step 4 passes the card to onCardSelected itself.
                                                inv_tutorial_progress.ib_intercept_next_card_selected = true;
                                                inv_card[0][0].show(false);
                                                waitForEndAnimation(null, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        playTutorial(4);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        break;

                    case 4:
                        luo_tuto_view.show(inv_card[0][0].getView(), inv_card[0][2].getView(), getString(R.string.tuto_1_step_4), false, false, new TutoView.OnRectsClickListener() {
                            @Override
                            public void onRectsClick() {
                                luo_tuto_view.hide(inv_card[0][0].getView(), inv_card[0][2].getView(), new AnimatedCustomView.OnAnimationEndedListener() {
                                    @Override
                                    public void onAnimationEnded(int ai_type) {
                                        onCardSelected(inv_card[0][0]);
                                        waitForEndAnimation(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                playTutorial(5);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        break;


                    // The last step points at the timer, then starts the timer and the regular
                    // game with the robot restored.
                    case 5:
                        // Blocks the calling thread for 250 ms before the timer highlight.
                        SystemClock.sleep(250);
                        luo_tuto_view.show(findViewById(R.id.board_timer), getString(R.string.tuto_1_step_5), false, new TutoView.OnRectsClickListener() {
                            @Override
                            public void onRectsClick() {
                                luo_tuto_view.hide(findViewById(R.id.board_timer), new AnimatedCustomView.OnAnimationEndedListener() {
                                    @Override
                                    public void onAnimationEnded(int ai_type) {
                                        setClickable(true);
                                        startTimer();
                                        // Setting ii_tutorial to 0 lets later rounds unlock clicks
                                        // in startNextRound.
                                        inv_params.ii_tutorial = 0;
                                        inv_params.ii_ai_robot = MemoryApplication.ii_ai_robot;
                                        if (inv_params.ii_ai_robot >= 0) {
                                            playRobot();
                                        }
                                    }
                                });
                            }
                        });
                        break;
                }
                break;

            default:
                // Non-tutorial games start the timer (unless onCreate already did) and the first
                // automatic move 500 ms after the board is dealt.
                inv_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setClickable(true);
                        if (inv_game_progress.il_starting_time == 0) {
                            startTimer();
                        }
                        inv_params.ii_tutorial = 0;
                        inv_params.ii_ai_robot = MemoryApplication.ii_ai_robot;

                        if (inv_params.ib_half) {
                            playHalfFirstCard();
                        }
                        // First step, the computer play
                        else if (getGameParams().ii_ai_robot >= 0) {
                            playRobot();
                        }
                    }
                }, 500);
                break;
        }
    }

    /**
     * Must run after setContentView: it finds views, shows the target badge only for random or add
     * games, fills the reference times for training games and builds the timer tick.
     */
    private void initIndicators() {
        inv_challenge_progress.init();

        iuo_random_target = (RelativeLayout) findViewById(R.id.board_random_required);
        iuo_random_target_txt_bck = (TextView) findViewById(R.id.board_random_required_txt_bck);
        iuo_random_target_txt = (TextView) findViewById(R.id.board_random_required_txt);
        if (inv_params.ib_random || inv_params.ib_add) {
            iuo_random_target.setVisibility(View.VISIBLE);
            iuo_random_target_txt_bck.setTypeface(MemoryApplication.inv_card_font_bck);
            iuo_random_target_txt.setTypeface(MemoryApplication.inv_card_font);
        }

        inv_challenge_progress.setMode(inv_params.is_mode);
        // Only training games show reference times; other modes keep the -1 defaults set by
        // Params.
        switch (inv_params.is_mode) {
            case "training":
                inv_challenge_progress.setTime1(inv_params.if_time_1);
                inv_challenge_progress.setTime2(inv_params.if_time_2);
                inv_challenge_progress.setTime3(inv_params.if_time_3);
                inv_challenge_progress.setTimeMe(inv_params.if_time_me);
                break;
        }
        inv_challenge_progress.setTimeNow(0);

        // The tick shows running seconds plus penalty; while paused the display freezes but the
        // tick keeps reposting. Example: 3000 ms running, 2000 ms earlier, penalty 10 gives
        // 15.000.
        inv_challenge_runnable = new Runnable() {
            @Override
            public void run() {
                if (!inv_game_progress.ib_paused) {
                    long ll_elapsed_time = System.currentTimeMillis() - inv_game_progress.il_starting_time + inv_game_progress.il_cumulative_pre_pause_time;
                    inv_challenge_progress.setTimeNow(ll_elapsed_time / 1000.0f + inv_game_progress.ii_time_penality);
                }
                inv_handler.postDelayed(this, 200);
            }
        };
    }

    /**
     * Starts a fresh stretch from now, clears the details text and schedules the first tick 10 ms
     * later.
     */
    private void startTimer() {
        getGameProgress().il_starting_time = System.currentTimeMillis();
        getGameProgress().is_details = "";
        inv_handler.postDelayed(inv_challenge_runnable, 10);
    }

    /**
     * Check if the user lost or won.
     *
     * @return true if the game is over
     */
    public boolean checkWinLost() {

        // Ends the game when every card is found. If only special cards (value 100 or more)
        // remain, they are all flipped and counted as found first.
        boolean lb_return = false;

        // If there are only special cards left that we cannot match, reveal all of them
        boolean lb_only_special_cards = true;
        for (int li_r = 0; li_r < inv_params.ii_rows && lb_only_special_cards; li_r++) {
            for (int li_c = 0; li_c < inv_params.ii_columns && lb_only_special_cards; li_c++) {
                if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved() && inv_card[li_r][li_c].getValue() < 100) {
                    lb_only_special_cards = false;
                }
            }
        }
        if (lb_only_special_cards) {
            for (int li_r = 0; li_r < inv_params.ii_rows; li_r++) {
                for (int li_c = 0; li_c < inv_params.ii_columns; li_c++) {
                    if (inv_card[li_r][li_c] != null && !inv_card[li_r][li_c].isRemoved()) {
                        // Set for each flip so the reveal does not count as picks.
                        inv_tutorial_progress.ib_intercept_next_card_selected = true;
                        inv_card[li_r][li_c].show(false);
                        getGameProgress().ii_found_card++;
                    }
                }
            }
            // Forced to the full count so the win check below passes.
            getGameProgress().ii_found_card = getGameParams().ii_cards_count;
        }

        if (getGameProgress().ii_found_card != getGameParams().ii_cards_count) {
            // Not all cards found yet, keep playing.
        }
        // Player won if he/she found all cards
        else {
            // Also drops pending handler work, such as a penalty still waiting on its 1200 ms
            // delay.
            inv_handler.removeCallbacksAndMessages(null);    // Clear the timer
            final long ll_current_time = System.currentTimeMillis();
            // Example: 40 s in the current stretch, 5 s before a pause and one bomb give 40000 +
            // 5000 + 10000 = 55000 ms.
            long ll_elapsed_time = ll_current_time - getGameProgress().il_starting_time + inv_game_progress.il_cumulative_pre_pause_time + getGameProgress().ii_time_penality * 1000;
            // The penalty is already part of the elapsed time
            inv_challenge_progress.setTimeNow(ll_elapsed_time / 1000.0f);

            lb_return = true;
            // The result carries the elapsed ms and the details text; give-up sets RESULT_OK
            // instead.
            setResult(RESULT_CANCELED, new Intent().putExtra("elapsedtime", ll_elapsed_time).putExtra("details", inv_game_progress.is_details));
            switch (inv_params.is_mode) {
                case "tutorial":
                    MsgDialog lnv_msg_dialog = new MsgDialog(BoardActivity.this, new MsgDialog.MsgDialogOnCloseListener() {
                        @Override
                        public void onClose(int ai_status) {
                            inv_handler.removeCallbacksAndMessages(null);
                            finish();
                        }
                    }, getString(R.string.board_tutorial_finished_title), getString(R.string.board_tutorial_finished_message), getString(R.string.btn_ok), "");
                    lnv_msg_dialog.show();
                    break;

                case "training":
                    // The flag passed is true when the time beats if_time_me or there was no
                    // earlier time (-1).
                    TrainingResultDialog lnv_dialog = new TrainingResultDialog(BoardActivity.this, new TrainingResultDialog.TrainingResultDialogOnCloseListener() {
                        @Override
                        public void onClose() {
                            finish();
                        }
                    }, ll_elapsed_time < inv_params.if_time_me * 1000.0f || inv_params.if_time_me == -1f, ll_elapsed_time / 1000.0f);
                    //noinspection ConstantConditions
                    lnv_dialog.show();
                    break;

                // Duel games close at once; games in any other mode, such as the "time" default,
                // only set the result here.
                case "duel":
                    finish();
                    break;
            }
        }

        return lb_return;
    }

}
