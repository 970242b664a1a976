package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.tool.DuelView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The duel tests' side of the set-up: the player Ann; the opponent Bob acts on the server through form POSTs. */
public abstract class DuelsBase extends MemoryTestBase {

    static final String S_ANN = "ann@mail.example", S_BOB = "bob@mail.example";

    @Before
    public void playAsAnn() {
        MemoryApplication.is_player_email = S_ANN;
        MemoryApplication.is_player_name = "Ann";
    }

    static String name(String as_email) {
        return as_email.equals(S_ANN) ? "Ann" : "Bob";
    }

    /** A duel sent by Ann or Bob to a player id; 3x2 board 0-1-2-0-1-2 unless handicap, difficulty, rows, board are given. */
    int send(String as_from, int ai_to, Object... ao_settings) throws Exception {
        if (ao_settings.length == 0) ao_settings = new Object[]{1, 0, 3, "0-1-2-0-1-2"};
        return post(as_from, name(as_from), "sendduel", "id_opponent", ai_to, "handicap", ao_settings[0],
                "difficulty", ao_settings[1], "rows", ao_settings[2], "board", ao_settings[3]).getInt("code");
    }

    void act(String as_email, String as_mode, int ai_duel, Object... ao_fields) throws Exception {
        Object[] lo_fields = new Object[ao_fields.length + 2];
        lo_fields[0] = "id_duel";
        lo_fields[1] = ai_duel;
        System.arraycopy(ao_fields, 0, lo_fields, 2, ao_fields.length);
        post(as_email, name(as_email), as_mode, lo_fields);
    }

    /** Ann and Bob registered, a duel sent by Bob and accepted by Ann: its id. */
    int acceptedDuel() throws Exception {
        int li_ann = register(S_ANN, "Ann");
        register(S_BOB, "Bob");
        int li_id = send(S_BOB, li_ann);
        act(S_ANN, "acceptduel", li_id);
        return li_id;
    }

    /** The duel as the player's waiting list gives it, null when it is not there. */
    JSONObject serverDuel(String as_email, int ai_id) throws Exception {
        JSONObject lnv_json = post(as_email, name(as_email), "getwaitingduels");
        for (int li_i = 1; li_i <= lnv_json.getInt("count"); li_i++)
            if (lnv_json.getJSONObject("d" + li_i).getInt("id") == ai_id) return lnv_json.getJSONObject("d" + li_i);
        return null;
    }

    /** The text a duel shows for a display status against Bob. */
    static String status(int ai_status) {
        return Html.fromHtml(String.format(string(MemoryApplication.getResourceString("duel_status_%d", ai_status)), "Bob")).toString();
    }

    ActivityController<DuelsActivity> openDuels() throws Exception {
        ActivityController<DuelsActivity> lnv_controller = Robolectric.buildActivity(DuelsActivity.class).setup();
        waitLoaded(lnv_controller.get());
        return lnv_controller;
    }

    static void waitLoaded(DuelsActivity auo_duels) throws Exception {
        waitFor("duels loaded", () -> visibility(auo_duels, R.id.battle_loading) == View.GONE);
    }

    static DuelView slot(DuelsActivity auo_duels, int ai_index) {
        return auo_duels.findViewById(MemoryApplication.getResourceId("duel_%d", ai_index));
    }

    static String slotText(DuelsActivity auo_duels, int ai_index) {
        return ((TextView) ((ViewGroup) slot(auo_duels, ai_index).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** A shown duel: its status text, action icon and unread mark. */
    static void assertSlot(DuelsActivity auo_duels, int ai_index, int ai_status, int ai_icon, boolean ab_unread) {
        ViewGroup luo_row = (ViewGroup) slot(auo_duels, ai_index).getChildAt(0);
        assertEquals(View.VISIBLE, slot(auo_duels, ai_index).getVisibility());
        assertEquals(status(ai_status), slotText(auo_duels, ai_index));
        assertEquals(ai_icon, shadowOf(((ImageView) luo_row.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(ab_unread ? View.VISIBLE : View.GONE, luo_row.getChildAt(2).getVisibility());
    }

    /** Opens the duel in the slot and taps play: the board DuelsActivity starts. */
    static BoardActivity play(DuelsActivity auo_duels, int ai_index) {
        tap(slot(auo_duels, ai_index));
        tap(latestDialog().findViewById(R.id.btns_2_play_ripple));
        return nextBoard(auo_duels);
    }
}
