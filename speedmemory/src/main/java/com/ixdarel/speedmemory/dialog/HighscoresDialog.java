/*
 * Shows the leaderboard for one challenge length, fetched from the server when the dialog is
 * created. askLeaderBoard hides the five rank rows and the player's own row, then asks DBServer
 * for the ranking. On success the loading view is hidden, and onReceiveLBRankingDialog fills rows
 * 1 to 5 and bolds the player either in place or in the separate row below. On error nothing
 * changes, so the loading view stays until the user closes the dialog with the OK ripple.
 */
package com.ixdarel.speedmemory.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.R;
import com.ixdarel.speedmemory.tool.DBServer;
import com.ixdarel.speedmemory.tool.RippleView;

import org.json.JSONException;
import org.json.JSONObject;

public class HighscoresDialog extends Dialog {

    /**
     * Read from a boolean resource in onCreate; when true, the row texts are aligned right.
     */
    private boolean ib_rtl = false;
    private WeakHandler inv_handler = new WeakHandler();
    private boolean ib_locked = false;

    int ii_max_time = 30;

    public HighscoresDialog(Context anv_context, int ai_max_time) {
        super(anv_context);

        ii_max_time = ai_max_time;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_highscores);
        ib_rtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        setCancelable(false);

        ((RippleView) findViewById(R.id.dialog_training_btn_ok_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dismiss();
            }
        });

        askLeaderBoard(ii_max_time);
    }

    @Override
    public void onBackPressed() {
        // With setCancelable(false), the default back handling would not close the dialog, so
        // cancel() is called explicitly; nothing happens while a ripple animation runs.
        if (!RippleView.animationRunning) {
            cancel();

            super.onBackPressed();
        }
    }
    private void askLeaderBoard(int ai_max_time) {
        // Rows are found by building the names dialog_training_leaderboard_1 to _5 and resolving
        // them with getIdentifier. Hiding them first keeps empty rows out of view until data
        // arrives.
        for (int li_i = 0; li_i < 5; li_i++) {
            findViewById(getContext().getResources().getIdentifier(String.format("dialog_training_leaderboard_%d", li_i + 1), "id", getContext().getPackageName())).setVisibility(View.GONE);
        }

        findViewById(R.id.dialog_training_leaderboard_me).setVisibility(View.GONE);

        MemoryApplication.inv_dbserver.getRanking("" + ai_max_time, new DBServer.OnServerInvoke() {
            @Override
            public void onOk(String response) {
                findViewById(R.id.dialog_training_leaderboard_loading).setVisibility(View.GONE);

                onReceiveLBRankingDialog(response);
            }

            @Override
            public void onError() {
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    public void onReceiveLBRankingDialog(String as_response) {
        try {
            JSONObject lnv_json = new JSONObject(as_response);
            int li_res_id;

            ViewGroup luo_player_line;

            for (int li_i = 0; li_i < 5; li_i++) {
                li_res_id = getContext().getResources().getIdentifier(String.format("dialog_training_leaderboard_%d", li_i + 1), "id", getContext().getPackageName());

                luo_player_line = (ViewGroup) findViewById(li_res_id);
                // Each row is made visible and set to normal weight here; only the player's row is
                // bolded afterwards.
                luo_player_line.setVisibility(View.VISIBLE);

                ((TextView) luo_player_line.getChildAt(0)).setTypeface(null, Typeface.NORMAL);
                ((TextView) luo_player_line.getChildAt(1)).setTypeface(null, Typeface.NORMAL);

                ((TextView) luo_player_line.getChildAt(0)).setText(lnv_json.getJSONObject("row_" + (li_i + 1)).getString("name"));
                ((TextView) luo_player_line.getChildAt(1)).setText(lnv_json.getJSONObject("row_" + (li_i + 1)).getString("score"));

                // Gravity is changed only for right-to-left layouts; otherwise the layout's own
                // gravity stays.
                if(ib_rtl) {
                    ((TextView) luo_player_line.getChildAt(0)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    ((TextView) luo_player_line.getChildAt(1)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
            }

            // The rank decides where the player is highlighted. Rank 3 bolds
            // dialog_training_leaderboard_3 and keeps the own row hidden, while -1 or anything
            // above 5, such as 12, shows the own row with the name and score from row_me.
            int li_rank = Integer.parseInt(lnv_json.getJSONObject("row_me").getString("rank"));

            if (li_rank != -1 && li_rank <= 5) {
                li_res_id = getContext().getResources().getIdentifier(String.format("dialog_training_leaderboard_%d", li_rank), "id", getContext().getPackageName());

                luo_player_line = (ViewGroup) findViewById(li_res_id);
                ((TextView) luo_player_line.getChildAt(0)).setTypeface(null, Typeface.BOLD);
                ((TextView) luo_player_line.getChildAt(1)).setTypeface(null, Typeface.BOLD);

                findViewById(R.id.dialog_training_leaderboard_me).setVisibility(View.GONE);

            } else {
                luo_player_line = (ViewGroup) findViewById(R.id.dialog_training_leaderboard_me);
                luo_player_line.setVisibility(View.VISIBLE);

                ((TextView) luo_player_line.getChildAt(0)).setTypeface(null, Typeface.BOLD);
                ((TextView) luo_player_line.getChildAt(1)).setTypeface(null, Typeface.BOLD);

                ((TextView) luo_player_line.getChildAt(0)).setText(lnv_json.getJSONObject("row_me").getString("name"));
                ((TextView) luo_player_line.getChildAt(1)).setText(lnv_json.getJSONObject("row_me").getString("score"));
            }

        } catch (JSONException e) {
            // A missing key stops filling at that point. Earlier rows stay filled, later ones stay
            // hidden, and the player highlight is skipped.
            e.printStackTrace();
        }

    }

}
