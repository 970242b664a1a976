package com.ixdarel.memory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.dialog.MsgDialog;
import com.ixdarel.memory.fragment.CardFragment;
import com.ixdarel.stubs.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the memory tests: a fresh stand-in game server per test (recording what the app sends), the app's
 * static state reset and the (lazily created) Application started against that server, and small helpers to let app
 * time pass, tap views, play a board and act on the server as another device.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class MemoryTestBase {

    protected static final String EMAIL = "alice@mail.example";
    protected GameServer server;
    protected final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** A condition that may ask the stand-in (and so throw). */
    protected interface Cond {
        boolean ok() throws Exception;
    }

    @Before
    public void freshApp() throws IOException {
        server = new GameServer() {
            @Override
            protected String answer(String as_script, Map<String, String> anv_form) {
                sent.add(anv_form);
                return super.answer(as_script, anv_form);
            }
        };
        System.setProperty("memory.service.url", server.url("service_v4.php"));
        System.setProperty("memory.admin.url", server.url("admin.php"));
        MemoryApplication.inv_params = null;
        MemoryApplication.inv_dbserver = null;
        MemoryApplication.inv_interstitial_ad = null;
        MemoryApplication.inv_duels_activity = null;
        MemoryApplication.ii_theme = 2;
        MemoryApplication.ii_ai_robot = -1;
        MemoryApplication.ib_cheat = false;
        MemoryApplication.is_player_email = "";
        MemoryApplication.is_player_name = "";
        // only now the Application is made: its onCreate fills the singletons against this server
        RuntimeEnvironment.getApplication();
    }

    /** The next test starts its own server and Application. */
    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle(long al_ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(al_ms));
    }

    /** Lets app time (and some wall time, for Volley and the app's own clock) pass until the condition holds. */
    protected static void waitFor(String as_what, Cond anv_condition) throws Exception {
        long ll_end = System.currentTimeMillis() + 10000;
        while (!anv_condition.ok()) {
            assertTrue("timed out waiting for " + as_what, System.currentTimeMillis() < ll_end);
            idle(20);
            Thread.sleep(20);
        }
    }

    /** A tap on a ripple button: its listener runs once the 250 ms ripple is over. */
    protected static void tap(View auo_view) {
        auo_view.performClick();
        idle(300);
    }

    /** A view of an Activity or a Dialog. */
    protected static View view(Object anv_parent, int ai_id) {
        return anv_parent instanceof Activity ? ((Activity) anv_parent).findViewById(ai_id) : ((Dialog) anv_parent).findViewById(ai_id);
    }

    protected static String text(Object anv_parent, int ai_id) {
        return ((TextView) view(anv_parent, ai_id)).getText().toString();
    }

    protected static int visibility(Object anv_parent, int ai_id) {
        return view(anv_parent, ai_id).getVisibility();
    }

    protected static String string(int ai_id) {
        return RuntimeEnvironment.getApplication().getString(ai_id);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void storePlayer(String as_email, String as_name) {
        MemoryApplication.inv_params.setGlobalParamString("player.email", as_email);
        MemoryApplication.inv_params.setGlobalParamString(as_email + ".player.name", as_name);
    }

    /** StartActivity after its splash, menu A shown. */
    protected static StartActivity startApp() {
        StartActivity lnv_start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(3000);
        return lnv_start;
    }

    /** The BoardActivity the start or duels screen asked for, built from the app's own intent. */
    protected static BoardActivity nextBoard(Activity anv_from) {
        BoardActivity lnv_board = Robolectric.buildActivity(BoardActivity.class, shadowOf(anv_from).getNextStartedActivityForResult().intent).setup().get();
        idle(800);
        return lnv_board;
    }

    /** Hands the board's result back to the screen that started it, as the system does when the board finishes. */
    protected static void handBack(Activity anv_from, BoardActivity anv_board) {
        shadowOf(anv_from).receiveResult(anv_board.getIntent(), shadowOf(anv_board).getResultCode(), shadowOf(anv_board).getResultIntent());
        idle(100);
    }

    /** Back key on the board, then "give up" in its message dialog. */
    protected static void giveUp(BoardActivity anv_board) {
        anv_board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(latestDialog() instanceof MsgDialog);
        tap(latestDialog().findViewById(R.id.dialog_msg_btn_1_ripple));
    }

    protected static CardFragment card(BoardActivity anv_board, int ai_r, int ai_c) {
        return (CardFragment) anv_board.getSupportFragmentManager().findFragmentById(MemoryApplication.getResourceId("board_r%dc%d", ai_r + 1, ai_c + 1));
    }

    protected static List<CardFragment> cards(BoardActivity anv_board) {
        List<CardFragment> lnv_cards = new ArrayList<>();
        for (int li_r = 0; li_r < anv_board.getGameParams().ii_rows; li_r++)
            for (int li_c = 0; li_c < anv_board.getGameParams().ii_columns; li_c++)
                lnv_cards.add(card(anv_board, li_r, li_c));
        return lnv_cards;
    }

    protected static void tapCard(CardFragment anv_card) {
        anv_card.getView().findViewById(R.id.fragment_cell_back).performClick();
    }

    /** Hidden cards still in play that the player may tap. */
    protected static List<CardFragment> hidden(BoardActivity anv_board) {
        List<CardFragment> lnv_cards = new ArrayList<>();
        for (CardFragment lnv_card : cards(anv_board))
            if (!lnv_card.isRemoved() && !lnv_card.isDisplayed() && lnv_card.getJailed() != 1)
                lnv_cards.add(lnv_card);
        return lnv_cards;
    }

    /** Taps a first card (unless one is already face up) and a second one of the same value. */
    protected static void playPair(BoardActivity anv_board) {
        CardFragment lnv_first = null;
        for (CardFragment lnv_card : cards(anv_board))
            if (!lnv_card.isRemoved() && lnv_card.isDisplayed() && lnv_card.getValue() < 100)
                lnv_first = lnv_card;
        List<CardFragment> lnv_hidden = hidden(anv_board);
        for (CardFragment lnv_a : lnv_hidden) {
            if (lnv_first != null && lnv_a.getValue() == lnv_first.getValue()) {
                tapCard(lnv_a);
                idle(1500);
                return;
            }
            for (CardFragment lnv_b : lnv_hidden) {
                if (lnv_first == null && lnv_a != lnv_b && lnv_a.getValue() < 100 && lnv_a.getValue() == lnv_b.getValue()) {
                    tapCard(lnv_a);
                    tapCard(lnv_b);
                    idle(1500);
                    return;
                }
            }
        }
        throw new AssertionError("no pair left to play");
    }

    /** Plays pairs until the board reports its end. */
    protected static void playToEnd(BoardActivity anv_board) {
        for (int li_i = 0; li_i < 40 && anv_board.getGameProgress().ii_found_card < anv_board.getGameParams().ii_cards_count; li_i++)
            playPair(anv_board);
    }

    /** A form POST to the game service as the given player, as another device would send it; the JSON answer. */
    protected JSONObject post(String as_email, String as_name, String as_mode, Object... ao_fields) throws Exception {
        StringBuilder lnv_body = new StringBuilder("mode=" + as_mode + "&player_email=" + as_email + "&player_name=" + as_name);
        for (int li_i = 0; li_i < ao_fields.length; li_i += 2)
            lnv_body.append('&').append(ao_fields[li_i]).append('=').append(URLEncoder.encode(String.valueOf(ao_fields[li_i + 1]), "UTF-8"));
        HttpURLConnection lnv_connection = (HttpURLConnection) new URL(server.url("service_v4.php")).openConnection();
        lnv_connection.setDoOutput(true);
        lnv_connection.getOutputStream().write(lnv_body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(lnv_connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    protected int register(String as_email, String as_name) throws Exception {
        return post(as_email, as_name, "registerplayer").getInt("id_player");
    }

    /** The requests of one mode the app sent to the stand-in (the app always sends its device_name, post() doesn't). */
    protected List<Map<String, String>> sent(String as_mode) {
        List<Map<String, String>> lnv_list = new ArrayList<>();
        synchronized (sent) {
            for (Map<String, String> lnv_form : sent)
                if (as_mode.equals(lnv_form.get("mode")) && lnv_form.containsKey("device_name"))
                    lnv_list.add(lnv_form);
        }
        return lnv_list;
    }
}
