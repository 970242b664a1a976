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
 * (lazily created) application starts, the player Ann; the opponent acts on the server through plain form POSTs.
 */
public abstract class DuelsBase {

    static final String ANN = "ann@mail.example", BOB = "bob@mail.example";

    GameServer server;
    /** The intent DuelsActivity started the board with, to hand the board's result back. */
    Intent boardIntent;

    interface Cond {
        boolean ok() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        System.setProperty("memory.service.url", server.url("service_v4.php"));
        System.setProperty("memory.admin.url", server.url("admin.php"));
        MemoryApplication.inv_params = null;
        MemoryApplication.inv_dbserver = null;
        MemoryApplication.inv_interstitial_ad = null;
        MemoryApplication.inv_duels_activity = null;
        MemoryApplication.ii_ai_robot = -1;
        MemoryApplication.ib_cheat = false;
        MemoryApplication.is_player_email = ANN;
        MemoryApplication.is_player_name = "Ann";
    }

    @After
    public void stopServer() {
        server.stop();
        MemoryApplication.ii_ai_robot = -1;
        MemoryApplication.ib_cheat = false;
        MemoryApplication.inv_duels_activity = null;
    }

    /** A form POST to the game service as the given player; the JSON answer. */
    JSONObject post(String email, String name, String mode, Object... kv) throws Exception {
        StringBuilder body = new StringBuilder("mode=" + mode + "&player_email=" + email + "&player_name=" + name);
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url("service_v4.php")).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    int register(String email, String name) throws Exception {
        return post(email, name, "registerplayer").getInt("id_player");
    }

    String name(String email) {
        return email.equals(ANN) ? "Ann" : "Bob";
    }

    /** A duel sent by one player to the other, 3x2 board 0-1-2-0-1-2 unless settings are given. */
    int send(String from, int to, Object... settings) throws Exception {
        if (settings.length == 0) settings = new Object[]{1, 0, 3, "0-1-2-0-1-2"};
        return post(from, name(from), "sendduel", "id_opponent", to, "handicap", settings[0], "difficulty", settings[1],
                "rows", settings[2], "board", settings[3]).getInt("code");
    }

    void act(String email, String mode, int duel, Object... kv) throws Exception {
        Object[] all = new Object[kv.length + 2];
        all[0] = "id_duel";
        all[1] = duel;
        System.arraycopy(kv, 0, all, 2, kv.length);
        post(email, name(email), mode, all);
    }

    /** The duel as the player's waiting list gives it, null when it is not there. */
    JSONObject serverDuel(String email, int id) throws Exception {
        JSONObject all = post(email, name(email), "getwaitingduels");
        for (int i = 1; i <= all.getInt("count"); i++)
            if (all.getJSONObject("d" + i).getInt("id") == id) return all.getJSONObject("d" + i);
        return null;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(Cond cond) throws Exception {
        for (int i = 0; i < 200 && !cond.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", cond.ok());
    }

    static void ripple(View view) {
        view.performClick();
        idle(300);
    }

    static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static int visibility(Object parent, int id) {
        return (parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id)).getVisibility();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text a duel shows for a display status against Bob. */
    static String status(int status) {
        return Html.fromHtml(String.format(string(MemoryApplication.getResourceString("duel_status_%d", status)), "Bob")).toString();
    }

    ActivityController<DuelsActivity> openDuels() throws Exception {
        ActivityController<DuelsActivity> controller = Robolectric.buildActivity(DuelsActivity.class).setup();
        waitLoaded(controller.get());
        return controller;
    }

    static void waitLoaded(DuelsActivity duels) throws Exception {
        waitFor(() -> duels.findViewById(R.id.battle_loading).getVisibility() == View.GONE);
    }

    static DuelView slot(DuelsActivity duels, int index) {
        return duels.findViewById(MemoryApplication.getResourceId("duel_%d", index));
    }

    static String slotText(DuelsActivity duels, int index) {
        return ((TextView) ((ViewGroup) slot(duels, index).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** A shown duel: its status text, action icon and unread mark. */
    static void assertSlot(DuelsActivity duels, int index, int status, int icon, boolean unread) {
        ViewGroup row = (ViewGroup) slot(duels, index).getChildAt(0);
        assertEquals(View.VISIBLE, slot(duels, index).getVisibility());
        assertEquals(status(status), slotText(duels, index));
        assertEquals(icon, shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(unread ? View.VISIBLE : View.GONE, row.getChildAt(2).getVisibility());
    }

    /** Opens the duel in the slot and taps play: the board DuelsActivity starts, built from its own intent. */
    BoardActivity play(DuelsActivity duels, int index) {
        ripple(slot(duels, index));
        ripple(dialog().findViewById(R.id.btns_2_play_ripple));
        boardIntent = shadowOf(duels).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BoardActivity.class, boardIntent).setup().get();
    }

    static CardFragment card(BoardActivity board, int row, int column) {
        return (CardFragment) board.getSupportFragmentManager().findFragmentById(
                MemoryApplication.getResourceId("board_r%dc%d", row + 1, column + 1));
    }

    /** Finds every pair by tapping the backs of two cards of one value at a time. */
    static void playAll(BoardActivity board) {
        int rows = board.getParams_2().ii_rows, columns = board.getParams_2().ii_columns;
        for (int i = 0; i < rows * columns; i++) {
            CardFragment first = card(board, i / columns, i % columns);
            if (first == null || first.isRemoved()) continue;
            for (int j = i + 1; j < rows * columns; j++) {
                CardFragment second = card(board, j / columns, j % columns);
                if (!second.isRemoved() && second.getValue() == first.getValue()) {
                    first.getView().findViewById(R.id.fragment_cell_back).performClick();
                    second.getView().findViewById(R.id.fragment_cell_back).performClick();
                    idle(1500);
                    break;
                }
            }
        }
    }

    /** Back key on the board, then "give up" in its message dialog. */
    static void giveUp(BoardActivity board) {
        board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ripple(dialog().findViewById(R.id.dialog_msg_btn_1_ripple));
    }

    void handBack(DuelsActivity duels, BoardActivity board) {
        shadowOf(duels).receiveResult(boardIntent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
    }
}
