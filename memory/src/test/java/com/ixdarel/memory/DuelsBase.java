package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.fragment.CardFragment;
import com.ixdarel.memory.tool.DuelView;
import com.ixdarel.stubs.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Shared set-up of the duel tests: a fresh stand-in game server for each test, the app pointed at it before the
 * (lazily created) application starts, the player Ann; the opponent Bob acts on the server through form POSTs.
 */
public abstract class DuelsBase {

    static final String S_ANN = "ann@mail.example", S_BOB = "bob@mail.example";

    GameServer inv_server;
    /** The intent DuelsActivity started the board with, to hand the board's result back. */
    Intent inv_board_intent;

    interface Cond {
        boolean ok() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        inv_server = new GameServer();
        System.setProperty("memory.service.url", inv_server.url("service_v4.php"));
        System.setProperty("memory.admin.url", inv_server.url("admin.php"));
        MemoryApplication.inv_params = null;
        MemoryApplication.inv_dbserver = null;
        MemoryApplication.inv_interstitial_ad = null;
        MemoryApplication.inv_duels_activity = null;
        MemoryApplication.ii_ai_robot = -1;
        MemoryApplication.ib_cheat = false;
        MemoryApplication.is_player_email = S_ANN;
        MemoryApplication.is_player_name = "Ann";
    }

    /** Leaves the singletons fresh for the tests that follow in this sandbox. */
    @After
    public void stopServer() {
        inv_server.stop();
        MemoryApplication.inv_params = null;
        MemoryApplication.inv_dbserver = null;
        MemoryApplication.ii_ai_robot = -1;
        MemoryApplication.ib_cheat = false;
        MemoryApplication.inv_duels_activity = null;
    }

    /** A form POST to the game service as the given player; the JSON answer. */
    JSONObject post(String as_email, String as_name, String as_mode, Object... ao_fields) throws Exception {
        StringBuilder lnv_body = new StringBuilder("mode=" + as_mode + "&player_email=" + as_email + "&player_name=" + as_name);
        for (int li_i = 0; li_i < ao_fields.length; li_i += 2)
            lnv_body.append('&').append(ao_fields[li_i]).append('=').append(URLEncoder.encode(String.valueOf(ao_fields[li_i + 1]), "UTF-8"));
        HttpURLConnection lnv_connection = (HttpURLConnection) new URL(inv_server.url("service_v4.php")).openConnection();
        lnv_connection.setDoOutput(true);
        lnv_connection.getOutputStream().write(lnv_body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(lnv_connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    int register(String as_email, String as_name) throws Exception {
        return post(as_email, as_name, "registerplayer").getInt("id_player");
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

    /** The duel as the player's waiting list gives it, null when it is not there. */
    JSONObject serverDuel(String as_email, int ai_id) throws Exception {
        JSONObject lnv_json = post(as_email, name(as_email), "getwaitingduels");
        for (int li_i = 1; li_i <= lnv_json.getInt("count"); li_i++)
            if (lnv_json.getJSONObject("d" + li_i).getInt("id") == ai_id) return lnv_json.getJSONObject("d" + li_i);
        return null;
    }

    static void idle(long al_ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(al_ms));
    }

    /** Lets the main looper run (server answers reach the app only then) until the condition holds, at most ~10 s. */
    static void waitFor(Cond anv_cond) throws Exception {
        for (int li_i = 0; li_i < 200 && !anv_cond.ok(); li_i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", anv_cond.ok());
    }

    /** A tap on a RippleView: its listener runs once the 250 ms ripple is over. */
    static void ripple(View auo_view) {
        auo_view.performClick();
        idle(300);
    }

    static View view(Object anv_parent, int ai_id) {
        return anv_parent instanceof Activity ? ((Activity) anv_parent).findViewById(ai_id) : ((Dialog) anv_parent).findViewById(ai_id);
    }

    static String text(Object anv_parent, int ai_id) {
        return ((TextView) view(anv_parent, ai_id)).getText().toString();
    }

    static int visibility(Object anv_parent, int ai_id) {
        return view(anv_parent, ai_id).getVisibility();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String string(int ai_id) {
        return RuntimeEnvironment.getApplication().getString(ai_id);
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
        waitFor(() -> visibility(auo_duels, R.id.battle_loading) == View.GONE);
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

    /** Opens the duel in the slot and taps play: the board DuelsActivity starts, built from its own intent. */
    BoardActivity play(DuelsActivity auo_duels, int ai_index) {
        ripple(slot(auo_duels, ai_index));
        ripple(dialog().findViewById(R.id.btns_2_play_ripple));
        inv_board_intent = shadowOf(auo_duels).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BoardActivity.class, inv_board_intent).setup().get();
    }

    static CardFragment card(BoardActivity auo_board, int ai_row, int ai_column) {
        return (CardFragment) auo_board.getSupportFragmentManager().findFragmentById(
                MemoryApplication.getResourceId("board_r%dc%d", ai_row + 1, ai_column + 1));
    }

    /** Finds every pair by tapping the backs of two cards of one value at a time. */
    static void playAll(BoardActivity auo_board) {
        int li_columns = auo_board.getParams_2().ii_columns, li_count = auo_board.getParams_2().ii_rows * li_columns;
        for (int li_i = 0; li_i < li_count; li_i++) {
            CardFragment lnv_first = card(auo_board, li_i / li_columns, li_i % li_columns);
            for (int li_j = li_i + 1; li_j < li_count && !lnv_first.isRemoved(); li_j++) {
                CardFragment lnv_second = card(auo_board, li_j / li_columns, li_j % li_columns);
                if (!lnv_second.isRemoved() && lnv_second.getValue() == lnv_first.getValue()) {
                    lnv_first.getView().findViewById(R.id.fragment_cell_back).performClick();
                    lnv_second.getView().findViewById(R.id.fragment_cell_back).performClick();
                    idle(1500);
                }
            }
        }
    }

    /** Back key on the board, then "give up" in its message dialog. */
    static void giveUp(BoardActivity auo_board) {
        auo_board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ripple(dialog().findViewById(R.id.dialog_msg_btn_1_ripple));
    }

    void handBack(DuelsActivity auo_duels, BoardActivity auo_board) {
        shadowOf(auo_duels).receiveResult(inv_board_intent, shadowOf(auo_board).getResultCode(), shadowOf(auo_board).getResultIntent());
    }
}
