/*
 * Lists up to ten duels fetched from the game server, lets the player open, play or start one, and
 * reports each played board's result back to the server. loadDuels hides every slot and requests
 * the list, and onWaitingMatcheReceive fills the slots from the JSON reply, turning each server
 * status into a display status from this player's side. A duel is chosen through onRippleComplete
 * and DuelDialog; playChallenge then records a marker score locally and on the server, and starts
 * BoardActivity for request 999. onActivityResult sends the real result for inv_current_duel,
 * reloads the list and counts down to the next interstitial ad. Player parameters and the server
 * client are shared through static fields of MemoryApplication.
 */
package com.ixdarel.memory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.dialog.DuelDialog;
import com.ixdarel.memory.dialog.NewDuelDialog;
import com.ixdarel.memory.tool.DuelView;
import com.ixdarel.memory.tool.RippleView;
import com.google.android.gms.ads.AdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DuelsActivity extends AncestorActivity implements RippleView.OnRippleCompleteListener {

    /**
     * Fixes both the size of inv_duel and how many layout slots, duel_0 up to duel_9, are looked
     * up and filled.
     */
    static int ii_max_duels = 10;

    private static final String S_TOTAL_WINS        = "total.wins";
    private static final String S_TOTAL_LOSTS       = "total.losts";
    private static final String S_TOSEND_MAX        = "tosend.max";
    private static final String S_DpD               = "d%d";
    private static final String S_DUEL              = "duel";
    private static final String S_DUEL_pD           = "duel_%d";
    /**
     * Per-player key marking a duel as read for one status, such as duel.42.read.2; a later status
     * change makes a new key, so the duel counts as unread again.
     */
    private static final String S_DUEL_p1D_READ_p2D = "duel.%1$d.read.%2$d";
    private static final String S_DUEL_pD_SCORE     = "duel.%d.score";
    private static final String S_DUEL_pD_STATUS    = "duel.%d.status";
    private static final String S_CURRENT_DUEL_ID   = "current.duel.id";
    private static final String S_CURRENT_DUEL_NUM_PLAYER = "current.duel.num_player";
    private static final String S_NEXT_AD           = "next.ad";
    private static final String S_O                 = "O";
    private static final String S_ID                = "id";
    private static final String S_ROWS              = "rows";
    private static final String S_COLUMNS           = "columns";
    private static final String S_PAIR_SIZE         = "pair_size";
    private static final String S_MODULO            = "modulo";
    private static final String S_DIFFICULTY        = "difficulty";
    private static final String S_HANDICAP          = "handicap";
    private static final String S_MAX_TIME          = "max_time";
    private static final String S_BATTLE_FORCE      = "battle_force";
    private static final String S_BOMB              = "bomb";
    private static final String S_SWAP              = "swap";
    private static final String S_HALF              = "half";
    private static final String S_SHUFFLE           = "shuffle";
    private static final String S_GRAVITY           = "gravity";
    private static final String S_RANDOM            = "random";
    private static final String S_ADD               = "add";
    private static final String S_JAIL              = "jail";
    private static final String S_TIME_1            = "time_1";
    private static final String S_TIME_2            = "time_2";
    private static final String S_TIME_3            = "time_3";
    private static final String S_TIME_ME           = "time_me";
    private static final String S_TUTORIAL          = "tutorial";
    private static final String S_BOARD             = "board";
    private static final String S_STATUS            = "status";
    private static final String S_PLAYER1ID         = "player1id";
    private static final String S_PLAYER2ID         = "player2id";
    private static final String S_COUNT             = "count";
    private static final String S_PLAYER1           = "player1";
    private static final String S_PLAYER2           = "player2";
    private static final String S_SCORE1            = "score1";
    private static final String S_SCORE2            = "score2";
    private static final String S_WINS              = "wins";
    private static final String S_LOSTS             = "losts";
    private static final String S_ELAPSEDTIME       = "elapsedtime";
    private static final String S_CHEAT             = "cheat";
    private static final String S_NEW_DUEL          = "new_duel";
    private static final String S_MODE              = "mode";

    /**
     * Shows the stored totals as wins, then losses, for example "12 - 5".
     */
    private static final String S_p1D_p2D           = "%1$d - %2$d";
    private static final String S_                  = "";



    /**
     * Each entry is bound in onCreate to the layout view named by S_DUEL_pD with its index, so
     * every slot must exist in activity_duels.
     */
    private DuelView[] inv_duel = new DuelView[ii_max_duels];

    /**
     * True from playChallenge until onActivityResult, so askReload leaves the reload controls
     * alone while a board is being played.
     */
    private boolean ib_lock_reload = false;
    /**
     * The duel sent to BoardActivity; onActivityResult reads only its database id and player
     * number.
     */
    DuelView inv_current_duel = null;


    @Override
    protected void onSaveInstanceState(Bundle inv_state) {
        // The duel being played is kept, so a DuelsActivity made again meanwhile can take its
        // result.
        if (inv_current_duel != null) {
            inv_state.putInt(S_CURRENT_DUEL_ID, inv_current_duel.getDbId());
            inv_state.putInt(S_CURRENT_DUEL_NUM_PLAYER, inv_current_duel.getNumPlayer());
        }
        super.onSaveInstanceState(inv_state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the id and player number are rebuilt into a bare DuelView, which is all
        // onActivityResult needs when the result reaches a re-created screen.
        if (savedInstanceState != null && savedInstanceState.containsKey(S_CURRENT_DUEL_ID)) {
            inv_current_duel = new DuelView(this);
            inv_current_duel.setDbId(savedInstanceState.getInt(S_CURRENT_DUEL_ID));
            inv_current_duel.setNumPlayer(savedInstanceState.getInt(S_CURRENT_DUEL_NUM_PLAYER));
        }

        // Static reference to this screen, cleared in onDestroy only if it still points here.
        MemoryApplication.inv_duels_activity = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_duels);

        ((TextView)findViewById(R.id.battle_title)).setTypeface(MemoryApplication.inv_card_font);
        ((TextView)findViewById(R.id.battle_title_bck)).setTypeface(MemoryApplication.inv_card_font_bck);

        //Back button
        RippleView luo_back_btn = (RippleView)findViewById(R.id.battle_nav_back_ripple);
        luo_back_btn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {

                finish();

            }
        });


        ((RippleView)findViewById(R.id.duels_reload)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {

                loadDuels();

            }
        });


        ((RippleView)findViewById(R.id.duels_new)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {

                loadDuels();

            }
        });


        ((RippleView)findViewById(R.id.duels_stats)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {

            }
        });


        // Slots are bound first and then given the listener; the same listener is set on the
        // new_duel view, and onRippleComplete tells them apart by resource name.
        for(int li_i=0; li_i<ii_max_duels; li_i++)
            inv_duel[li_i] = (DuelView)findViewById(MemoryApplication.getResourceId(S_DUEL_pD, li_i));
        for(int li_i=0; li_i<ii_max_duels; li_i++)
            inv_duel[li_i].setOnRippleCompleteListener(this);

        //New match
        ((RippleView)findViewById(R.id.new_duel)).setOnRippleCompleteListener(this);



        // The first child of the duels_new button gets a frame animation started once here;
        // loadDuels hides that button until askReload shows it again.
        ImageView luo_reload = (ImageView)((RippleView)findViewById(R.id.duels_new)).getChildAt(0);
        luo_reload.setImageResource(R.drawable.xml_unread_blink);
        AnimationDrawable frameAnimation = (AnimationDrawable) luo_reload.getDrawable();
        frameAnimation.start();

        ((TextView)findViewById(R.id.duels_win_lost)).setText(
            String.format(S_p1D_p2D, MemoryApplication.inv_params.getPlayerParamInt(S_TOTAL_WINS, 0),
                                    MemoryApplication.inv_params.getPlayerParamInt(S_TOTAL_LOSTS, 0)));

        loadDuels();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released so the destroyed screen is not kept in memory; a newer one may have registered.
        if (MemoryApplication.inv_duels_activity == this) MemoryApplication.inv_duels_activity = null;
    }


    @Override
    public void onRippleComplete(RippleView rippleView) {

        // Any view whose resource name contains new_duel opens an empty new-duel dialog; every
        // other caller is taken to be one of the DuelView slots.
        if(getResources().getResourceName(rippleView.getId()).contains(S_NEW_DUEL))
        {
            //New match
            newDuel(-1, S_, -1, -1, -1);
        }
        else
        {
            final DuelView luo_duel = (DuelView)rippleView;

            //Duel in progress: mark as read
            MemoryApplication.inv_params.setPlayerParamString(String.format(S_DUEL_p1D_READ_p2D, luo_duel.getDbId(), luo_duel.getStatus()), S_O);
            //Refresh display
            luo_duel.refreshDisplay();

            // Rotation stays locked while the dialog is open and is freed in onClose before the
            // chosen action runs.
            lockRotation(true);

            DuelDialog lnv_dialog = new DuelDialog(DuelsActivity.this, new DuelDialog.MatchDialogOnCloseListener() {
                    @Override
                    public void onClose(int ai_status) {

                        lockRotation(false);

                        // Close code 1 reloads the list, 2 plays the duel, 3 opens a new-duel
                        // dialog preset with the same opponent, handicap, difficulty and rows; any
                        // other code does nothing more.
                        switch (ai_status) {

                            case 1:
                                loadDuels();
                                break;
                            case 2:
                                playChallenge(luo_duel);
                                break;
                            case 3:
                                newDuel(luo_duel.getOpponentId(), luo_duel.getOpponent(), luo_duel.getHandicap(), luo_duel.getDifficulty(), luo_duel.getRows());
                                break;

                        }

                    }
                }, luo_duel);
            lnv_dialog.show();

        }

    }


    /**
     * Shows the blinking duels_new button in place of the plain reload button, unless a board is
     * in play.
     */
    public void askReload() {

        if(!ib_lock_reload)
        {
            findViewById(R.id.duels_new).setVisibility(View.VISIBLE);
            findViewById(R.id.duels_reload).setVisibility(View.GONE);
        }

    }

    /**
     * Every slot is reset to id 0 and hidden first, so slots beyond the count in the reply stay
     * hidden.
     */
    public void loadDuels() {

        for(int li_i=0; li_i<ii_max_duels; li_i++)
        {
            inv_duel[li_i].setDbId(0);
            inv_duel[li_i].setVisibility(View.GONE);
        }

        findViewById(R.id.duels_reload).setVisibility(View.VISIBLE);
        findViewById(R.id.duels_reload_pct).setVisibility(View.GONE);
        findViewById(R.id.duels_new).setVisibility(View.GONE);

        // Rotation is unlocked on both paths: after parsing on success, or inside the delayed
        // runnable on failure.
        lockRotation(true);

        findViewById(R.id.battle_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.battle_loading_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.battle_loading_failed).setVisibility(View.GONE);

        MemoryApplication.inv_dbserver.getWaintingDuels(
            new Response.Listener<String>() {
                @Override
                public void onResponse(String as_response) {

                    onWaitingMatcheReceive(as_response);

                    lockRotation(false);

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // The failure message appears only 2000 ms after the error, through the
                    // handler, and the progress indicator keeps showing until then.
                    inv_handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {   findViewById(R.id.battle_loading_progress).setVisibility(View.GONE);
                            findViewById(R.id.battle_loading_failed).setVisibility(View.VISIBLE);

                            lockRotation(false);
                        }
                    }, 2000);

                }
            }
        );

    }

    /**
     * Reads the totals under wins and losts, then up to ten duels under the keys d1, d2 and so on;
     * a reply with count 14 fills only slots 0 to 9.
     */
    private void onWaitingMatcheReceive(String as_response) {

        try {
            JSONObject lnv_json  = new JSONObject(as_response);

            // The server totals overwrite the stored ones before the label is redrawn, so the
            // label in onCreate shows them on the next visit.
            MemoryApplication.inv_params.setPlayerParamInt(S_TOTAL_WINS,   lnv_json.getInt(S_WINS));
            MemoryApplication.inv_params.setPlayerParamInt(S_TOTAL_LOSTS,  lnv_json.getInt(S_LOSTS));

            ((TextView)findViewById(R.id.duels_win_lost)).setText(
                    String.format(S_p1D_p2D, MemoryApplication.inv_params.getPlayerParamInt(S_TOTAL_WINS, 0),
                            MemoryApplication.inv_params.getPlayerParamInt(S_TOTAL_LOSTS, 0)));


            int li_count = Math.min(ii_max_duels, lnv_json.getInt(S_COUNT));

            for (int li_i = 0; li_i < li_count; li_i++) {

                JSONObject lnv_json_duel = lnv_json.getJSONObject(String.format(S_DpD, li_i + 1));

                inv_duel[li_i].setDbId(lnv_json_duel.getInt(S_ID));


                // The player's side is found by comparing the player1 name with the local player
                // name; any mismatch, including a missing name, makes this player number 2.
                boolean lb_is_player_1 = lnv_json_duel.getString(S_PLAYER1).equals(MemoryApplication.is_player_name);


                inv_duel[li_i].setOpponent(lb_is_player_1 ? lnv_json_duel.getString(S_PLAYER2) : lnv_json_duel.getString(S_PLAYER1),
                        lb_is_player_1 ? lnv_json_duel.getInt(S_PLAYER2ID) : lnv_json_duel.getInt(S_PLAYER1ID));

                inv_duel[li_i].setNumPlayer(lb_is_player_1 ? 1 : 2);
                inv_duel[li_i].setDifficulty(lnv_json_duel.getInt(S_DIFFICULTY));
                inv_duel[li_i].setHandicap(lnv_json_duel.getInt(S_HANDICAP));
                inv_duel[li_i].setRows(lnv_json_duel.getInt(S_ROWS));
                inv_duel[li_i].setBoard(lnv_json_duel.getString(S_BOARD));
                inv_duel[li_i].setScore1(lnv_json_duel.getLong(S_SCORE1));
                inv_duel[li_i].setScore2(lnv_json_duel.getLong(S_SCORE2));

                // Map the server status to the display status seen by this player
                switch (lnv_json_duel.getInt(S_STATUS)) {

                    case 0:
                        inv_duel[li_i].setStatus(lb_is_player_1 ? 2 : 1);
                        break;
                    case 1:
                        inv_duel[li_i].setStatus(5);
                        break;
                    case 2:
                        if (lb_is_player_1) {
                            if (inv_duel[li_i].getScore1() == 0)
                                inv_duel[li_i].setStatus(3);
                            else
                                inv_duel[li_i].setStatus(6);
                        } else {
                            if (inv_duel[li_i].getScore2() == 0)
                                inv_duel[li_i].setStatus(4);
                            else
                                inv_duel[li_i].setStatus(6);
                        }
                        break;
                    case 3:
                        if (lb_is_player_1) {
                            // For player 2 the test is reversed: score1 100 and score2 80 give
                            // player 2 the lower score, so status 7.
                            if (inv_duel[li_i].getScore1() < inv_duel[li_i].getScore2())
                                inv_duel[li_i].setStatus(7);
                            else
                                inv_duel[li_i].setStatus(8);
                        } else {
                            if (inv_duel[li_i].getScore1() > inv_duel[li_i].getScore2())
                                inv_duel[li_i].setStatus(7);
                            else
                                inv_duel[li_i].setStatus(8);
                        }
                        break;

                }

                // Visibility and the redraw come after the status, so each shown slot reflects the
                // mapped status.
                inv_duel[li_i].setVisibility(View.VISIBLE);
                inv_duel[li_i].refreshDisplay();

                //Check illegal results
                if(lb_is_player_1)
                {
                    if(inv_duel[li_i].getScore1() == 999998) {
                        if(MemoryApplication.inv_params.getPlayerParamInt(S_TOSEND_MAX,-1) == -1)
                        {
                            MemoryApplication.inv_dbserver.score1Duel(inv_duel[li_i].getDbId(), 999999);
                        }
                    }
                }
                else
                {
                    if(inv_duel[li_i].getScore2() == 999998) {
                        if(MemoryApplication.inv_params.getPlayerParamInt(S_TOSEND_MAX,-1) == -1)
                        {
                            MemoryApplication.inv_dbserver.score2Duel(inv_duel[li_i].getDbId(), 999999);
                        }
                    }
                }

            }

        } catch (JSONException e) {
            // A malformed entry stops the loop there; slots filled before it stay visible, and the
            // steps after the catch still run.
            e.printStackTrace();
        }

        // Runs after success or a parse error, so the loading panel is always closed once a reply
        // arrives.
        findViewById(R.id.battle_loading).setVisibility(View.GONE);
        findViewById(R.id.duels_reload_pct).setVisibility(View.VISIBLE);

    }


    /**
     * Opens NewDuelDialog with the given presets; a close result of 1 reloads the list, any other
     * result only frees rotation.
     */
    public void newDuel(int ai_opponent_id, String as_opponent, int ai_handicap, int ai_difficulty, int ai_rows)
    {
        lockRotation(true);

        NewDuelDialog lnv_dialog = new NewDuelDialog(DuelsActivity.this, new NewDuelDialog.NewMatchDialogOnCloseListener() {
            @Override
            public void onClose(int ai_result) {

                lockRotation(false);

                if(ai_result == 1)
                    loadDuels();

            }
        },
            ai_opponent_id, as_opponent, ai_handicap, ai_difficulty, ai_rows);
        lnv_dialog.show();

    }


    public void playChallenge(DuelView anv_duel) {

        // Set before the board starts and cleared in onActivityResult, so askReload leaves the
        // reload controls unchanged during play.
        ib_lock_reload = true;

        inv_current_duel = anv_duel;

        Bundle lnv_args = new Bundle();
        lnv_args.putInt(S_ROWS, anv_duel.getRows());
        // Columns are always one fewer than rows: 6 rows give a 6 by 5 board.
        lnv_args.putInt(S_COLUMNS, anv_duel.getRows() - 1);
        // Handicap 8 plays with groups of three cards; every other handicap uses pairs.
        lnv_args.putInt(S_PAIR_SIZE, anv_duel.getHandicap() != 8 ? 2 : 3);

        // Difficulty 0 to 3 maps to modulo 3, 5, 7 or 9; any other value puts no modulo in the
        // arguments.
        switch (anv_duel.getDifficulty()) {

            case 0:
                lnv_args.putInt(S_MODULO, 3);
                break;
            case 1:
                lnv_args.putInt(S_MODULO, 5);
                break;
            case 2:
                lnv_args.putInt(S_MODULO, 7);
                break;
            case 3:
                lnv_args.putInt(S_MODULO, 9);
                break;

        }

        lnv_args.putString(S_MODE, S_DUEL);
        lnv_args.putInt(S_MAX_TIME, -1);
        lnv_args.putInt(S_BATTLE_FORCE, -1);
        // Each flag is true for one handicap value: 2 bomb, 3 swap, 4 gravity, 5 shuffle, 6 half,
        // 7 jail, 9 add; values 0 and 1 set none of them.
        lnv_args.putBoolean(S_BOMB, anv_duel.getHandicap() == 2);
        lnv_args.putBoolean(S_SWAP, anv_duel.getHandicap() == 3);
        lnv_args.putBoolean(S_GRAVITY, anv_duel.getHandicap() == 4);
        lnv_args.putBoolean(S_SHUFFLE, anv_duel.getHandicap() == 5);
        lnv_args.putBoolean(S_HALF, anv_duel.getHandicap() == 6);
        lnv_args.putBoolean(S_RANDOM, false);
        lnv_args.putBoolean(S_ADD, anv_duel.getHandicap() == 9);
        lnv_args.putBoolean(S_JAIL, anv_duel.getHandicap() == 7);
        lnv_args.putFloat(S_TIME_1, -1);
        lnv_args.putFloat(S_TIME_2, -1);
        lnv_args.putFloat(S_TIME_3, -1);
        lnv_args.putFloat(S_TIME_ME, -1);
        lnv_args.putInt(S_TUTORIAL, 0);
        lnv_args.putBoolean(S_CHEAT, MemoryApplication.ib_cheat);
        lnv_args.putString(S_BOARD, anv_duel.getBoard());


        // Request code 999 is the one onActivityResult checks to send the duel result.
        Intent intent = new Intent(this, BoardActivity.class);
        intent.putExtras(lnv_args);
        startActivityForResult(intent, 999);


        // Written after the board is launched: the local status becomes 6, and marker score 999998
        // is stored and sent to the slot for this player's number.
        MemoryApplication.inv_params.setPlayerParamInt(String.format(S_DUEL_pD_STATUS, anv_duel.getDbId()), 6);
        MemoryApplication.inv_params.setPlayerParamLong(String.format(S_DUEL_pD_SCORE, anv_duel.getDbId()), 999998);

        if(anv_duel.getNumPlayer() == 1)
            MemoryApplication.inv_dbserver.score1Duel(anv_duel.getDbId(), 999998);
        else
            MemoryApplication.inv_dbserver.score2Duel(anv_duel.getDbId(), 999998);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Assumes inv_current_duel was set by playChallenge or rebuilt in onCreate from the saved
        // state.
        if(requestCode==999) {

            // RESULT_OK records 999999 for this player, both locally and on the server.
            if (resultCode == Activity.RESULT_OK) {

                MemoryApplication.inv_params.setPlayerParamLong(String.format(S_DUEL_pD_SCORE, inv_current_duel.getDbId()), 999999);

                if(inv_current_duel.getNumPlayer() == 1)
                    MemoryApplication.inv_dbserver.score1Duel(inv_current_duel.getDbId(), 999999);
                else
                    MemoryApplication.inv_dbserver.score2Duel(inv_current_duel.getDbId(), 999999);

            }
            else
            {
                // Any other result takes the elapsed time from the returned data; when the extra
                // is missing, the local copy defaults to 999999999 and the server copy to 999999.
                MemoryApplication.inv_params.setPlayerParamLong(String.format(S_DUEL_pD_SCORE, inv_current_duel.getDbId()), data.getLongExtra(S_ELAPSEDTIME, 999999999));

                if(inv_current_duel.getNumPlayer() == 1)
                    MemoryApplication.inv_dbserver.score1Duel(inv_current_duel.getDbId(), data.getLongExtra(S_ELAPSEDTIME, 999999));
                else
                    MemoryApplication.inv_dbserver.score2Duel(inv_current_duel.getDbId(), data.getLongExtra(S_ELAPSEDTIME, 999999));

            }

            // Reload is allowed again before loadDuels refreshes the list with the result just
            // sent.
            ib_lock_reload = false;

            loadDuels();

            // ii_next_ad counts down one per finished duel; from 3 it reaches 0 after three duels,
            // and the fourth shows the ad and resets it to 3.
            if(MemoryApplication.ii_next_ad == 0)
            {
                // If no ad is loaded the counter stays at 0, so the next finished duel tries
                // again.
                if(MemoryApplication.inv_interstitial_ad.isLoaded()) {
                    // Save the new frequency
                    MemoryApplication.ii_next_ad = 3;
                    MemoryApplication.inv_params.setGlobalParamInt(S_NEXT_AD, MemoryApplication.ii_next_ad);
                    // A fresh interstitial is requested once this one closes, so one is ready when
                    // the counter next reaches 0.
                    MemoryApplication.inv_interstitial_ad.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            ((MemoryApplication)getApplication()).requestNewInterstitial();
                        }
                    });
                    MemoryApplication.inv_interstitial_ad.show();
                }
            }
            else
            {
                // Each change is also saved in global parameters so the count survives restarts.
                MemoryApplication.ii_next_ad--;
                MemoryApplication.inv_params.setGlobalParamInt(S_NEXT_AD, MemoryApplication.ii_next_ad);
            }

        }

    }

}
