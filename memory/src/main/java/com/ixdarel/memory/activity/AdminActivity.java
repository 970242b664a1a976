/*
 * Shows a debug panel with a back button, the player count fetched from the server and two
 * switches that flip static test flags in MemoryApplication. The count arrives asynchronously. It
 * is written into its label only if the response parses as a JSON object with a "count" field;
 * otherwise the exception is printed and the label keeps its layout text. Each switch starts from
 * the current flag value, so the panel reflects changes made earlier in the same process.
 */
package com.ixdarel.memory.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.RippleView;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_admin);

        ((TextView) this.findViewById(R.id.admin_title)).setTypeface(MemoryApplication.inv_card_font);
        ((TextView) this.findViewById(R.id.admin_title_bck)).setTypeface(MemoryApplication.inv_card_font_bck);

        RippleView luo_back_btn = (RippleView) this.findViewById(R.id.admin_nav_back_ripple);
        luo_back_btn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                AdminActivity.this.finish();
            }
        });

        // The expected body is a JSON object such as {"count": ...}. getString also accepts a
        // numeric value and returns it as text.
        MemoryApplication.inv_dbserver.getPlayerCount(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject lnv_json = new JSONObject(response);
                    ((TextView) AdminActivity.this.findViewById(R.id.admin_player_count)).setText(lnv_json.getString("count"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final Switch luo_switch_robot = (Switch) this.findViewById(R.id.admin_robot);
        // ii_ai_robot above -1 means a robot opponent is on. Switching it on sets a starting score
        // of 100, and switching it off restores -1.
        luo_switch_robot.setChecked(MemoryApplication.ii_ai_robot > -1);
        luo_switch_robot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Switch) v).isChecked())
                    MemoryApplication.ii_ai_robot = 100;
                else
                    MemoryApplication.ii_ai_robot = -1;
            }
        });

        final Switch luo_switch_cheat = (Switch) this.findViewById(R.id.admin_cheat);
        luo_switch_cheat.setChecked(MemoryApplication.ib_cheat);
        luo_switch_cheat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets reveal-all mode through the static flag, so the change holds for every
                // later game in this process.
                MemoryApplication.ib_cheat = ((Switch) v).isChecked();
            }
        });

    }

}
