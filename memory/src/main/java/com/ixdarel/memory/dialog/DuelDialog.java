package com.ixdarel.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.DuelView;
import com.ixdarel.memory.tool.RippleView;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one duel's settings and times, with the action buttons that fit its status.
 */
public class DuelDialog extends Dialog {
    /**
     * May be null; every call site checks before use. onClose gets 0 for a plain close, 2 to play,
     * 3 for a rematch.
     */
    public MatchDialogOnCloseListener inv_listener;
    private DuelView duel;

    public DuelDialog(Context context, MatchDialogOnCloseListener listener, DuelView duel) {
        super(context);
        this.inv_listener = listener;
        this.duel = duel;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Scores are milliseconds shown as seconds, e.g. 12345 ms gives "12.345".
        final String TIME_FORMAT = "####0.000";
        final String DIFFICULTY_FORMAT = "difficulty_%d";
        final String DIFFICULTY_DETAILS_FORMAT = DIFFICULTY_FORMAT + "_details";
        // The board is rows by rows - 1, e.g. rows 5 gives "size_5x4" and "bullet_board_size_5x4".
        final String SIZE_FORMAT = "size_%1$dx%2$d";
        final String SIZE_DETAILS_FORMAT = SIZE_FORMAT + "_details";
        final String BULLET_BOARD_SIZE_FORMAT = "bullet_board_size_%1$dx%2$d";

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_duel);
        // Not cancelable, so the back key is handled in onBackPressed alone.
        setCancelable(false);
        ((TextView) findViewById(R.id.my_time)).setTypeface(MemoryApplication.inv_chrono_font);
        ((TextView) findViewById(R.id.opponent_time)).setTypeface(MemoryApplication.inv_chrono_font);

        ((TextView) findViewById(R.id.status_details)).setText(Html.fromHtml(duel.getStatusDetails()));

        // Only handicaps 1 to 7 fill this block; any other value keeps the layout's defaults.
        switch (duel.getHandicap()) {
            case 1:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_std);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_classic);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_classic_details);
                break;

            case 2:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_bomb);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_bomb);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_bomb_details);
                break;

            case 3:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_swap);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_swap);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_swap_details);
                break;

            case 4:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_gravity);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_gravity);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_gravity_details);
                break;

            case 5:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_shuffle);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_shuffle);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_shuffle_details);
                break;

            case 6:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_half);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_half);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_half_details);
                break;

            case 7:
                ((ImageView) findViewById(R.id.handicap_img)).setImageResource(R.drawable.bullet_jail);
                ((TextView) findViewById(R.id.handicap_title)).setText(R.string.handicap_jail);
                ((TextView) findViewById(R.id.handicap_details)).setText(R.string.handicap_jail_details);
                break;

            default:
                break;
        }

        int difficulty = duel.getDifficulty();
        int rows = duel.getRows();
        ((ImageView) findViewById(R.id.difficulty_img)).setImageResource(MemoryApplication.getResourceDrawable(DIFFICULTY_FORMAT, difficulty));
        ((TextView) findViewById(R.id.difficulty_title)).setText(MemoryApplication.getResourceString(DIFFICULTY_FORMAT, difficulty));
        ((TextView) findViewById(R.id.difficulty_details)).setText(MemoryApplication.getResourceString(DIFFICULTY_DETAILS_FORMAT, difficulty));
        ((ImageView) findViewById(R.id.size_img)).setImageResource(MemoryApplication.getResourceDrawable(BULLET_BOARD_SIZE_FORMAT, rows, rows - 1));
        ((TextView) findViewById(R.id.size_title)).setText(MemoryApplication.getResourceString(SIZE_FORMAT, rows, rows - 1));
        ((TextView) findViewById(R.id.size_details)).setText(MemoryApplication.getResourceString(SIZE_DETAILS_FORMAT, rows, rows - 1));

        DecimalFormat time_format = new DecimalFormat(TIME_FORMAT);
        ((TextView) findViewById(R.id.my_name)).setText(MemoryApplication.is_player_name);
        // 999.999 marks an abandon; 0 and 999.998 mean the time is still awaited
        float my_time = duel.getNumPlayer() == 1 ? (float) duel.getScore1() / 1000 : (float) duel.getScore2() / 1000;
        // The sentinels are scores of 999999 and 999998 ms. The float division yields the same
        // float as these literals, so the exact compare holds.
        if (my_time == 999.999F) {
            findViewById(R.id.my_time).setVisibility(View.GONE);
            findViewById(R.id.my_time_abandon).setVisibility(View.VISIBLE);
        } else if (my_time == 0 || my_time == 999.998F) {
            findViewById(R.id.my_time).setVisibility(View.GONE);
            findViewById(R.id.my_time_attente).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.my_time)).setText(time_format.format(my_time));
        }

        ((TextView) findViewById(R.id.opponent_name)).setText(duel.getOpponent());
        // Score1 belongs to player 1, so the opponent takes whichever score is not ours.
        float opponent_time = duel.getNumPlayer() == 1 ? (float) duel.getScore2() / 1000 : (float) duel.getScore1() / 1000;
        if (opponent_time == 999.999F) {
            findViewById(R.id.opponent_time).setVisibility(View.GONE);
            findViewById(R.id.opponent_time_abandon).setVisibility(View.VISIBLE);
        } else if (opponent_time == 0 || opponent_time == 999.998F) {
            findViewById(R.id.opponent_time).setVisibility(View.GONE);
            findViewById(R.id.opponent_time_attente).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.opponent_time)).setText(time_format.format(opponent_time));
        }

        // Status picks one button panel: 2 cancel or close, 1 accept or decline, 3 and 4 play or
        // close, 5 and 6 ok, 7 and 8 rematch or close. Any other status shows none.
        findViewById(R.id.btns_0).setVisibility(duel.getStatus() == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btns_1).setVisibility(duel.getStatus() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btns_2).setVisibility(duel.getStatus() == 3 || duel.getStatus() == 4 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btns_3).setVisibility(duel.getStatus() == 5 || duel.getStatus() == 6 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btns_4).setVisibility(duel.getStatus() == 7 || duel.getStatus() == 8 ? View.VISIBLE : View.GONE);
        // Times are shown only for statuses 6, 7 and 8.
        findViewById(R.id.times).setVisibility(duel.getStatus() == 6 ||
                duel.getStatus() == 7 ||
                duel.getStatus() == 8 ? View.VISIBLE : View.GONE);

        ((RippleView) findViewById(R.id.btns_0_cancel_duel_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                cancelDuel();
            }
        });

        ((RippleView) findViewById(R.id.btns_0_close_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Closing from any panel reports 0, so the caller does nothing more.
                cancel();
                if (inv_listener != null) inv_listener.onClose(0);
            }
        });

        ((RippleView) findViewById(R.id.btns_1_accept_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                acceptDuel();
            }
        });

        ((RippleView) findViewById(R.id.btns_1_decline_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                declineDuel();
            }
        });

        ((RippleView) findViewById(R.id.btns_2_play_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Dismiss rather than cancel, and report 2 so the caller starts the game.
                dismiss();
                if (inv_listener != null) inv_listener.onClose(2);
            }
        });

        ((RippleView) findViewById(R.id.btns_2_close_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                cancel();
                if (inv_listener != null) inv_listener.onClose(0);
            }
        });

        ((RippleView) findViewById(R.id.btns_3_ok_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // OK archives the duel only at status 5. At status 6 it just closes.
                if (duel.getStatus() == 5) {
                    archiveDuel(false);
                } else {
                    cancel();
                    if (inv_listener != null) inv_listener.onClose(0);
                }
            }
        });

        ((RippleView) findViewById(R.id.btns_4_rematch_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Archives first, then reports 3 so the caller can set up a new duel.
                archiveDuel(true);
            }
        });

        ((RippleView) findViewById(R.id.btns_4_close_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                archiveDuel(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a ripple runs, so it cannot race a button whose action fires at
        // ripple end.
        if (!RippleView.animationRunning) {
            cancel();
            if (inv_listener != null) {
                inv_listener.onClose(0);
            }
            // The dialog is not cancelable, so this super call does not cancel it again.
            super.onBackPressed();
        }
    }

    private void cancelDuel() {
        // The string arguments are view ids in this layout, named by their entry names.
        MemoryApplication.inv_dbserver.cancelDuel(duel.getDbId(), "btns_0_progress", new String[]{"btns_0_cancel_duel_ripple", "btns_0_close_ripple"}, this, new DBServer.OnServerInvoke() {
            @Override
            public void onOk(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Only code 0 closes the dialog. Other codes leave it open with its buttons as
                    // they were.
                    if (json.getInt("code") == 0) {
                        Toast.makeText(getContext(), R.string.duel_cancelled, Toast.LENGTH_LONG).show();
                        dismiss();
                        duel.removeFromDisplay();
                        if (inv_listener != null) {
                            inv_listener.onClose(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    private void acceptDuel() {
        MemoryApplication.inv_dbserver.acceptDuel(duel.getDbId(), "btns_1_progress", new String[]{"btns_1_accept_ripple", "btns_1_decline_ripple"}, this, new DBServer.OnServerInvoke() {
            @Override
            public void onOk(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("code") == 0) {
                        Toast.makeText(getContext(), R.string.duel_accepted, Toast.LENGTH_LONG).show();
                        // Status 4 matches the play or close panel set in onCreate, so the panels
                        // are swapped here to agree.
                        duel.setStatus(4);
                        duel.refreshDisplay();
                        ((TextView) findViewById(R.id.status_details)).setText(Html.fromHtml(duel.getStatusDetails()));
                        findViewById(R.id.btns_1).setVisibility(View.GONE);
                        findViewById(R.id.btns_2).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    private void declineDuel() {
        MemoryApplication.inv_dbserver.declineDuel(duel.getDbId(), "btns_1_progress", new String[]{"btns_1_accept_ripple", "btns_1_decline_ripple"}, this, new DBServer.OnServerInvoke() {
            @Override
            public void onOk(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("code") == 0) {
                        Toast.makeText(getContext(), R.string.duel_declined, Toast.LENGTH_LONG).show();
                        dismiss();
                        duel.removeFromDisplay();
                        if (inv_listener != null) {
                            inv_listener.onClose(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * playAnyway only picks the code sent to the listener, 3 or 0.
     */
    private void archiveDuel(final boolean playAnyway) {
        // Status 5 archives from the OK panel, 7 and 8 from the rematch and close panel.
        MemoryApplication.inv_dbserver.archiveDuel(duel.getDbId(), duel.getStatus() == 5 ? "btns_3_progress" : "btns_4_progress",
                duel.getStatus() == 5 ? new String[]{"btns_3_ok_ripple"} : new String[]{"btns_4_rematch_ripple", "btns_4_close_ripple"}, this, new DBServer.OnServerInvoke() {
            @Override
            public void onOk(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("code") == 0) {
                        dismiss();
                        // Status 7 adds a win and 8 a loss against this opponent. This runs only
                        // after the server confirms the archive, so a failed call counts nothing.
                        if (duel.getStatus() == 7) {
                            MemoryApplication.inv_params.setPlayerParamInt("wins." + duel.getOpponentId(),
                                    MemoryApplication.inv_params.getPlayerParamInt("wins." + duel.getOpponentId(), 0) + 1);
                        }
                        if (duel.getStatus() == 8) {
                            MemoryApplication.inv_params.setPlayerParamInt("losts." + duel.getOpponentId(),
                                    MemoryApplication.inv_params.getPlayerParamInt("losts." + duel.getOpponentId(), 0) + 1);
                        }
                        duel.removeFromDisplay();
                        if (inv_listener != null) {
                            inv_listener.onClose(playAnyway ? 3 : 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                // A server error closes the dialog without calling the listener.
                dismiss();
            }
        });
    }

    /**
     * actionType: 0 closed, 2 play the duel, 3 rematch after archiving.
     */
    public interface MatchDialogOnCloseListener {
        void onClose(int actionType);
    }
}
