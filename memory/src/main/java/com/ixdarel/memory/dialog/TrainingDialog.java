/*
 * Runs a four-step selection wizard for a training round: handicap, difficulty, board size, then a
 * summary with the top five leaderboard entries and the player's own entry before play. Each pick
 * highlights its choice and locks input, and after 250 ms it swaps the current step for the next;
 * back and the previous button walk the steps in reverse. Choosing a size builds the leaderboard
 * key and requests its ranking, and the response fills the best times handed to the listener on
 * play. Given a non-empty leaderboard key at construction, the dialog opens directly on the
 * summary with those choices preselected.
 */
package com.ixdarel.memory.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.RippleView;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingDialog extends Dialog {

    /**
     * Whether the layout is right-to-left, read in onCreate; when set, the text of each top-five
     * leaderboard row is right-aligned.
     */
    private boolean ib_rtl = false;

    /**
     * Handicap code 1 to 7, paired with its name in is_handicap; the name forms drawable and view
     * id names such as "bullet_bomb" and "dialog_training_choice_handicap_bomb".
     */
    int ii_handicap   = -1;
    String is_handicap = "";
    int ii_difficulty = -1;
    /**
     * Board rows; columns are always one fewer, so 5 gives the "5x4" board of 20 cells.
     */
    int ii_rows = -1;
    /**
     * Leaderboard key, for example "diff1_5x4_bomb"; null or empty means the wizard starts at the
     * handicap step.
     */
    String is_leaderboard = "";

    /**
     * Set while a step transition is pending, so taps and back presses during the 250 ms delay are
     * ignored; the posted runnable clears it.
     */
    private boolean ib_locked = false;

    private WeakHandler inv_handler = new WeakHandler();

    public TrainingDialogOnCloseListener inv_listener;

    /**
     * Scores of leaderboard rows 1 to 5 as parsed from the server, or -1 where a row holds "-" or
     * no response has arrived; only the first three go to the listener.
     */
    float[] if_best_time = {-1f,-1f,-1f,-1f,-1f};
    /**
     * The player's own best score, -1 when unknown or when the server sends "-".
     */
    float if_my_best_time = -1f;

    public TrainingDialog(Context context, TrainingDialogOnCloseListener anv_listener, String as_leaderboard, int ai_handicap, int ai_difficulty, int ai_rows) {
        super(context);
        inv_listener = anv_listener;
        is_leaderboard = as_leaderboard;
        ii_handicap = ai_handicap;
        ii_difficulty = ai_difficulty;
        ii_rows = ai_rows;
        // Maps the numeric handicap to its resource name; any code outside 1 to 7 leaves
        // is_handicap empty.
        switch (ii_handicap) {
            case 1:{is_handicap = "std";break;}
            case 2:{is_handicap = "bomb";break;}
            case 3:{is_handicap = "swap";break;}
            case 4:{is_handicap = "gravity";break;}
            case 5:{is_handicap = "shuffle";break;}
            case 6:{is_handicap = "half";break;}
            case 7:{is_handicap = "jail";break;}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_training);

        ib_rtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);

        // Non-cancelable, so outside touches and the default back handling never close the dialog;
        // closing goes only through the listener-notifying paths below.
        setCancelable(false);

        ((RippleView) findViewById(R.id.dialog_training_btn_play_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            public void onRippleComplete(RippleView rippleView) {
                if(inv_listener != null){
                    // Type 1 means play; passes the current choices, the first three leaderboard
                    // scores and the player's own score.
                    inv_listener.onClose(1, is_leaderboard, ii_handicap, ii_difficulty, ii_rows, if_best_time[0], if_best_time[1], if_best_time[2], if_my_best_time);
                }
                dismiss();
            }
        });
        ((RippleView) findViewById(R.id.dialog_training_btn_cancel_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            public void onRippleComplete(RippleView rippleView) {
                if(inv_listener != null){
                    // Type 0 means cancelled, with every value set to its empty or -1 placeholder.
                    inv_listener.onClose(0, "", -1, -1, -1, -1f, -1f, -1f, -1f);
                }
                cancel();
            }
        });


        // Each handicap button passes both the code and the name that the constructor's switch
        // pairs with it.
        findViewById(R.id.dialog_training_choice_handicap_std).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(1,"std");
            }
        });

        findViewById(R.id.dialog_training_choice_handicap_bomb).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(2,"bomb");
            }
        });
        findViewById(R.id.dialog_training_choice_handicap_swap).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(3,"swap");
            }
        });
        findViewById(R.id.dialog_training_choice_handicap_gravity).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(4,"gravity");
            }
        });
        findViewById(R.id.dialog_training_choice_handicap_shuffle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(5,"shuffle");
            }
        });
        findViewById(R.id.dialog_training_choice_handicap_half).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(6,"half");
            }
        });
        findViewById(R.id.dialog_training_choice_handicap_jail).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setHandicap(7,"jail");
            }
        });



        findViewById(R.id.dialog_training_choice_difficulty_0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setDifficulty(0);
            }
        });
        findViewById(R.id.dialog_training_choice_difficulty_1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setDifficulty(1);
            }
        });
        findViewById(R.id.dialog_training_choice_difficulty_2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setDifficulty(2);
            }
        });
        findViewById(R.id.dialog_training_choice_difficulty_3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setDifficulty(3);
            }
        });

        // Each size button passes rows; the view id spells rows x (rows-1), so 3 is "3x2" and 8 is
        // "8x7".
        findViewById(R.id.dialog_training_choice_size_3x2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSize(3);
            }
        });
        findViewById(R.id.dialog_training_choice_size_4x3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSize(4);
            }
        });
        findViewById(R.id.dialog_training_choice_size_5x4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSize(5);
            }
        });
        findViewById(R.id.dialog_training_choice_size_6x5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSize(6);
            }
        });
        findViewById(R.id.dialog_training_choice_size_7x6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSize(7);
            }
        });
        findViewById(R.id.dialog_training_choice_size_8x7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSize(8);
            }
        });



        ((RippleView) findViewById(R.id.dialog_training_btn_previous_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            public void onRippleComplete(RippleView rippleView) {
                goToPreviousView();
            }
        });


        // Preset path: with a leaderboard key supplied, the stored choices fill the summary and
        // are highlighted in their steps, and the wizard opens on the summary so that previous
        // leads back through them.
        if(is_leaderboard != null && !is_leaderboard.equals("")) {
            ((ImageView)(findViewById(R.id.dialog_training_summary_handicap))).setImageResource(getContext().getResources().getIdentifier("bullet_"+is_handicap, "drawable", getContext().getPackageName()));
            ((ImageView)(findViewById(R.id.dialog_training_summary_difficulty))).setImageResource(getContext().getResources().getIdentifier("difficulty_"+ ii_difficulty, "drawable", getContext().getPackageName()));
            ((ImageView)(findViewById(R.id.dialog_training_summary_size))).setImageResource(getContext().getResources().getIdentifier("bullet_board_size_"+ ii_rows + "x" + (ii_rows-1), "drawable", getContext().getPackageName()));

            findViewById(getContext().getResources().getIdentifier("dialog_training_choice_handicap_" + is_handicap, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
            findViewById(getContext().getResources().getIdentifier("dialog_training_choice_difficulty_" + ii_difficulty, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
            findViewById(getContext().getResources().getIdentifier("dialog_training_choice_size_" + ii_rows + "x" + (ii_rows-1), "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);

            // Only board sizes with at least li_min_count cells are offered for the chosen difficulty
            int li_min_count = 0;
            switch (ii_difficulty) {
                case 0:
                    li_min_count = 6;
                    break;
                case 1:
                    li_min_count = 10;
                    break;
                case 2:
                    li_min_count = 14;
                    break;
                case 3:
                    li_min_count = 18;
                    break;
            }
            for (int li_i = 3; li_i < 9; li_i++) {
                // Cells are rows*(rows-1): 6, 12, 20, 30, 42 and 56 for rows 3 to 8.
                findViewById(getContext().getResources().getIdentifier("dialog_training_choice_size_"+li_i+"x"+(li_i-1), "id", getContext().getPackageName())).setVisibility((li_i - 1) * li_i>= li_min_count ? View.VISIBLE : View.GONE);
            }

            (findViewById(R.id.dialog_training_btn_previous_ripple)).setVisibility(View.VISIBLE);

            (findViewById(R.id.dialog_training_choice_handicap)).setVisibility(View.GONE);
            (findViewById(R.id.dialog_training_choice_difficulty)).setVisibility(View.GONE);
            (findViewById(R.id.dialog_training_choice_size)).setVisibility(View.GONE);
            (findViewById(R.id.dialog_training_summary)).setVisibility(View.VISIBLE);
            (findViewById(R.id.dialog_training_btn_play_ripple)).setVisibility(View.VISIBLE);
            // Fetched at once because setSize, which normally triggers the request, is skipped on
            // this path.
            askLeaderBoard();
        }

    }


    @Override
    public void onBackPressed() {
        // animationRunning is a static flag on RippleView; back is ignored while a ripple plays or
        // a step change is pending. Dialog.onBackPressed cancels only a cancelable dialog, so with
        // setCancelable(false) the super call does nothing and any closing happens in
        // goToPreviousView.
        if(!RippleView.animationRunning && !ib_locked) {
            goToPreviousView();
            super.onBackPressed();
        }
    }

    private void goToPreviousView(){
        // Finds the visible step and shows the one before it; when none of the later steps is
        // visible the handicap step is showing, so the last branch closes the dialog as a cancel.
        if((findViewById(R.id.dialog_training_choice_difficulty)).getVisibility() == View.VISIBLE) {
            (findViewById(R.id.dialog_training_choice_handicap)).setVisibility(View.VISIBLE);
            (findViewById(R.id.dialog_training_choice_difficulty)).setVisibility(View.GONE);
            (findViewById(R.id.dialog_training_btn_previous_ripple)).setVisibility(View.GONE);
        } else if((findViewById(R.id.dialog_training_choice_size)).getVisibility() == View.VISIBLE) {
            (findViewById(R.id.dialog_training_choice_difficulty)).setVisibility(View.VISIBLE);
            (findViewById(R.id.dialog_training_choice_size)).setVisibility(View.GONE);
        } else if((findViewById(R.id.dialog_training_summary)).getVisibility() == View.VISIBLE) {
            (findViewById(R.id.dialog_training_choice_size)).setVisibility(View.VISIBLE);
            (findViewById(R.id.dialog_training_summary)).setVisibility(View.GONE);
            (findViewById(R.id.dialog_training_btn_play_ripple)).setVisibility(View.GONE);
        } else {
            if(inv_listener != null){
                inv_listener.onClose(0, "", -1, -1, -1, -1f, -1f, -1f, -1f);
            }
            cancel();
        }
    }


    private void setHandicap(int ai_handicap, String as_handicap){
        // Calls while a transition is pending are dropped, so a double tap cannot advance two
        // steps.
        if(!ib_locked) {
            ib_locked = true;
            ii_handicap = ai_handicap;
            is_handicap = as_handicap;
            ((ImageView)(findViewById(R.id.dialog_training_summary_handicap))).setImageResource(getContext().getResources().getIdentifier("bullet_" + as_handicap, "drawable", getContext().getPackageName()));
            // Clears all seven handicap highlights before marking the new one, so only one choice
            // stays highlighted.
            for(String ls_handicap : new String[]{"std","bomb","swap","gravity","shuffle", "half", "jail"}) {
                findViewById(getContext().getResources().getIdentifier("dialog_training_choice_handicap_"+ls_handicap, "id", getContext().getPackageName())).setBackgroundResource(0);
            }
            findViewById(getContext().getResources().getIdentifier("dialog_training_choice_handicap_"+as_handicap, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
            // The delay keeps the new highlight visible before the step switches; ib_locked stays
            // true until this runnable runs.
            inv_handler.postDelayed(new Runnable() {
                public void run() {
                    (findViewById(R.id.dialog_training_choice_difficulty)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.dialog_training_choice_handicap)).setVisibility(View.GONE);


                    (findViewById(R.id.dialog_training_btn_previous_ripple)).setVisibility(View.VISIBLE);
                    ib_locked = false;
                }
            }, 250);
        }
    }

    private void setDifficulty(int ai_difficulty){
        if(!ib_locked) {
            ib_locked = true;
            ii_difficulty = ai_difficulty;
            ((ImageView)(findViewById(R.id.dialog_training_summary_difficulty))).setImageResource(getContext().getResources().getIdentifier("difficulty_"+ ai_difficulty, "drawable", getContext().getPackageName()));
            // Difficulty codes run from 0 to 3, matching the four difficulty views.
            for(int li_i = 0; li_i < 4; li_i++) {
                findViewById(getContext().getResources().getIdentifier("dialog_training_choice_difficulty_"+li_i, "id", getContext().getPackageName())).setBackgroundResource(0);
            }
            findViewById(getContext().getResources().getIdentifier("dialog_training_choice_difficulty_"+ai_difficulty, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);

            // Same filter as in onCreate, recomputed for the new difficulty before the size step
            // appears; difficulty 2 needs 14 cells, so 3x2 (6) and 4x3 (12) are hidden and 5x4
            // (20) upward are shown.
            int li_min_count = 0;
            switch (ii_difficulty) {
                case 0:
                    li_min_count = 6;
                    break;
                case 1:
                    li_min_count = 10;
                    break;
                case 2:
                    li_min_count = 14;
                    break;
                case 3:
                    li_min_count = 18;
                    break;
            }
            for (int li_i = 3; li_i < 9; li_i++) {
                findViewById(getContext().getResources().getIdentifier("dialog_training_choice_size_"+li_i+"x"+(li_i-1), "id", getContext().getPackageName())).setVisibility((li_i - 1) * li_i>= li_min_count ? View.VISIBLE : View.GONE);
            }

            inv_handler.postDelayed(new Runnable() {
                public void run() {
                    (findViewById(R.id.dialog_training_choice_size)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.dialog_training_choice_difficulty)).setVisibility(View.GONE);

                    ib_locked = false;
                }
            }, 250);
        }
    }

    private void setSize(int ai_rows){
        if(!ib_locked) {
            ib_locked = true;
            ii_rows = ai_rows;
            ((ImageView)(findViewById(R.id.dialog_training_summary_size))).setImageResource(getContext().getResources().getIdentifier("bullet_board_size_"+ ai_rows + "x" + (ai_rows-1), "drawable", getContext().getPackageName()));
            // Sizes 3 to 8 cover all six size views, all cleared before the chosen one is
            // highlighted.
            for(int li_i = 3; li_i < 9; li_i++) {
                findViewById(getContext().getResources().getIdentifier("dialog_training_choice_size_"+li_i+"x"+(li_i-1), "id", getContext().getPackageName())).setBackgroundResource(0);
            }
            findViewById(getContext().getResources().getIdentifier("dialog_training_choice_size_"+ai_rows+"x"+(ai_rows-1), "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
            inv_handler.postDelayed(new Runnable() {
                public void run() {
                    (findViewById(R.id.dialog_training_summary)).setVisibility(View.VISIBLE);
                    (findViewById(R.id.dialog_training_choice_size)).setVisibility(View.GONE);

                    (findViewById(R.id.dialog_training_btn_play_ripple)).setVisibility(View.VISIBLE);
                    ib_locked = false;
                }
            }, 250);

            // Key built from the current choices: difficulty 1, rows 5 and handicap "bomb" give
            // "diff1_5x4_bomb". It is requested right away, while the summary appears only after
            // the delay.
            is_leaderboard = "diff"+ ii_difficulty +"_"+ ii_rows + "x" + (ii_rows-1)+"_"+ is_handicap;
            askLeaderBoard();
        }
    }

    private void askLeaderBoard() {
        // Clears earlier results so that a pending or failed request leaves -1 rather than scores
        // from another board.
        if_best_time[0] = -1f;
        if_best_time[1] = -1f;
        if_best_time[2] = -1f;
        if_my_best_time = -1f;

        // Hides all five rows and the player's row until a response fills them.
        for(int li_i = 0; li_i < 5; li_i++) {
            findViewById(getContext().getResources().getIdentifier(String.format("dialog_training_leaderboard_%d", li_i+1), "id", getContext().getPackageName())).setVisibility(View.GONE);
        }
        findViewById(R.id.dialog_training_leaderboard_me).setVisibility(View.GONE);

        // Passes the names of a loading view and the leaderboard view along with this dialog; on
        // success the response is parsed, and on error nothing changes, so the rows stay hidden
        // and the scores stay -1.
        MemoryApplication.inv_dbserver.getLBRanking(is_leaderboard, "dialog_training_leaderboard_loading", new String[]{"dialog_training_leaderboard"}, TrainingDialog.this, new DBServer.OnServerInvoke() {
            @Override
            public void onOk(String response) {
                onReceiveLBRankingDialog(response);
            }

            @Override
            public void onError() {

            }
        });
    }

    @SuppressLint("RtlHardcoded")
    public void onReceiveLBRankingDialog (String as_response) {
        // Expects "row_1" to "row_5", each with "name" and "score", and "row_me" with "name",
        // "score" and "rank". A JSONException stops parsing at the failing key, and rows made
        // visible before it stay shown.
        try {
            JSONObject lnv_json = new JSONObject(as_response);

            for(int li_i = 0; li_i < 5; li_i++) {
                View luo_player_line = findViewById(getContext().getResources().getIdentifier(String.format("dialog_training_leaderboard_%d", li_i+1), "id", getContext().getPackageName()));
                luo_player_line.setVisibility(View.VISIBLE);
                ((TextView)(((ViewGroup)luo_player_line).getChildAt(0))).setTypeface(null, Typeface.NORMAL);
                ((TextView)(((ViewGroup)luo_player_line).getChildAt(1))).setTypeface(null, Typeface.NORMAL);

                ((TextView)(((ViewGroup)luo_player_line).getChildAt(0))).setText(lnv_json.getJSONObject("row_"+(li_i+1)).getString("name"));
                ((TextView)(((ViewGroup)luo_player_line).getChildAt(1))).setText(lnv_json.getJSONObject("row_" + (li_i + 1)).getString("score"));

                // A score of "-" marks an empty row and is stored as -1; any other score is parsed
                // as a float.
                if_best_time[li_i] = Float.parseFloat(lnv_json.getJSONObject("row_"+(li_i+1)).getString("score").equals("-") ? "-1" : lnv_json.getJSONObject("row_"+(li_i+1)).getString("score"));

                if(ib_rtl) {
                    ((TextView) (((ViewGroup) luo_player_line).getChildAt(0))).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    ((TextView)(((ViewGroup)luo_player_line).getChildAt(1))).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
            }
            int li_rank = Integer.parseInt(lnv_json.getJSONObject("row_me").getString("rank"));
            // Rank -1 or above 5 means the player is not in the top five, so the player's own row
            // is shown separately in bold.
            if(li_rank == -1 || li_rank > 5) {
                View luo_player_line = findViewById(R.id.dialog_training_leaderboard_me);
                luo_player_line.setVisibility(View.VISIBLE);
                ((TextView) (((ViewGroup) luo_player_line).getChildAt(0))).setTypeface(null, Typeface.BOLD);
                ((TextView) (((ViewGroup) luo_player_line).getChildAt(1))).setTypeface(null, Typeface.BOLD);

                ((TextView) (((ViewGroup) luo_player_line).getChildAt(0))).setText(lnv_json.getJSONObject("row_me").getString("name"));
                ((TextView) (((ViewGroup) luo_player_line).getChildAt(1))).setText(lnv_json.getJSONObject("row_me").getString("score"));

                if_my_best_time = Float.parseFloat(lnv_json.getJSONObject("row_me").getString("score").equals("-") ? "-1" : lnv_json.getJSONObject("row_me").getString("score"));
            } else {
                // Ranks 1 to 5 bold the matching top row; rank 2, for example, bolds
                // "dialog_training_leaderboard_2" and takes the player's score from
                // if_best_time[1].
                View luo_player_line = findViewById(getContext().getResources().getIdentifier(String.format("dialog_training_leaderboard_%d", li_rank), "id", getContext().getPackageName()));
                ((TextView)(((ViewGroup)luo_player_line).getChildAt(0))).setTypeface(null, Typeface.BOLD);
                ((TextView)(((ViewGroup)luo_player_line).getChildAt(1))).setTypeface(null, Typeface.BOLD);

                findViewById(R.id.dialog_training_leaderboard_me).setVisibility(View.GONE);

                if_my_best_time = if_best_time[li_rank-1];
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Called when the dialog closes through play, cancel, or back past the first step; ai_type is
     * 1 for play and 0 for cancel, and a cancel sends only placeholder values.
     */
    public interface TrainingDialogOnCloseListener {
        void onClose(int ai_type, String as_leaderboard, int ai_handicap, int ai_difficulty, int ai_rows, float af_best_time_1st, float af_best_time_2nd, float af_best_time_3rd, float af_my_best_time);
    }

}
