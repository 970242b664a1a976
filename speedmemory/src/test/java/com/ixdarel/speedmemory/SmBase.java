package com.ixdarel.speedmemory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixdarel.speedmemory.activity.BoardActivity;
import com.ixdarel.speedmemory.activity.StartActivity;
import com.ixdarel.speedmemory.dialog.MsgDialog;
import com.ixdarel.speedmemory.tool.CardView;
import com.ixdarel.speedmemory.tool.RippleView;
import com.ixdarel.stubs.ScoreServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Base of the Speed Memory tests: each test gets its own stand-in score service, started before the test's
 * Application is created (its DBServer reads the address once), and a fresh Application state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SmBase {

    /** The stand-in score service, keeping every form it was sent. */
    static class Server extends ScoreServer {
        final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();

        Server() throws IOException {
        }

        @Override
        protected String answer(String script, Map<String, String> form) {
            forms.add(form);
            return super.answer(script, form);
        }

        /** This device's requests of that mode. */
        List<Map<String, String>> sent(String mode) {
            return forms.stream().filter(f -> mode.equals(f.get("mode")) && MemoryApplication.is_device_serial.equals(f.get("device_serial")))
                    .collect(java.util.stream.Collectors.toList());
        }

        int count(String mode) {
            return sent(mode).size();
        }
    }

    static Server server;

    ActivityController<StartActivity> start;
    ActivityController<BoardActivity> board;
    ShadowActivity.IntentForResult challenge;

    @BeforeClass
    public static void firstServer() throws IOException {
        if (server == null) nextServer();
    }

    private static void nextServer() throws IOException {
        server = new Server();
        System.setProperty("speedmemory.service.url", server.url("sm_v1.php"));
    }

    @After
    public void nextApplication() throws IOException {
        server.stop();
        MemoryApplication.inv_params = null;
        MemoryApplication.inv_dbserver = null;
        MemoryApplication.inv_interstitial_ad = null;
        MemoryApplication.ii_next_ad = 0;
        MemoryApplication.is_player_name = "";
        RippleView.animationRunning = false;
        nextServer();
    }

    /** The main looper runs (Volley answers arrive only while it idles) until the condition holds, for at most 10 s. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long ll_end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + server.forms, System.currentTimeMillis() < ll_end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    static void idleFor(long al_ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(al_ms));
    }

    /** A tap; a RippleView calls its listener once its 250 ms ripple has played. */
    static void tap(View view) {
        view.performClick();
        idleFor(300);
    }

    /** A request of another device (or of this one) straight to the score service. */
    static void post(String serial, String... kv) throws IOException {
        StringBuilder lnv_body = new StringBuilder("device_serial=" + URLEncoder.encode(serial, "UTF-8") + "&device_pays=eng");
        for (int li_i = 0; li_i < kv.length; li_i += 2)
            lnv_body.append('&').append(kv[li_i]).append('=').append(URLEncoder.encode(kv[li_i + 1], "UTF-8"));
        HttpURLConnection lnv_connection = (HttpURLConnection) new URL(server.url("sm_v1.php")).openConnection();
        lnv_connection.setDoOutput(true);
        try (OutputStream lnv_out = lnv_connection.getOutputStream()) {
            lnv_out.write(lnv_body.toString().getBytes(StandardCharsets.UTF_8));
        }
        lnv_connection.getInputStream().readAllBytes();
    }

    static void score(String serial, String name, String game, int pairs) throws IOException {
        post(serial, "mode", "nickname", "device_nickname", name);
        post(serial, "mode", "submitscore", "game_name", game, "game_score", "" + pairs, "game_remaining_ms", "0");
    }

    /** This device is a returning player known to the service under that name. */
    static void returningPlayer(String name) throws IOException {
        post(MemoryApplication.is_device_serial, "mode", "nickname", "device_nickname", name);
        MemoryApplication.inv_params.setString("player.name", name);
    }

    /** Starts the launcher activity and waits for both rankings. */
    StartActivity startApp() throws InterruptedException {
        start = Robolectric.buildActivity(StartActivity.class).setup();
        idleUntil(() -> MemoryApplication.inv_params.getInt("score_me_30", -1) >= 0 && MemoryApplication.inv_params.getInt("score_me_60", -1) >= 0);
        return start.get();
    }

    /** Taps the play button of that duration and starts the BoardActivity it asked for. */
    BoardActivity play(int seconds) {
        tap(start.get().findViewById(MemoryApplication.getResourceId("start_menu_play_%d_ripple", seconds)));
        challenge = shadowOf(start.get()).getNextStartedActivityForResult();
        board = Robolectric.buildActivity(BoardActivity.class, challenge.intent).setup();
        return board.get();
    }

    /** The back key on the board, then a tap on the give-up dialog's button 1 (give up) or 2 (continue). */
    void backKey(int button) {
        board.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog lnv_dialog = ShadowDialog.getLatestDialog();
        assertTrue(lnv_dialog instanceof MsgDialog && lnv_dialog.isShowing());
        tap(lnv_dialog.findViewById(button == 1 ? R.id.dialog_msg_btn_1_ripple : R.id.dialog_msg_btn_2_ripple));
    }

    /** Hands the finished BoardActivity's result back to StartActivity. */
    void backToStart() {
        assertTrue(board.get().isFinishing());
        shadowOf(start.get()).receiveResult(challenge.intent, shadowOf(board.get()).getResultCode(), shadowOf(board.get()).getResultIntent());
        idleFor(10);
    }

    CardView card(String level, int r, int c) {
        return (CardView) board.get().findViewById(MemoryApplication.getResourceId("board_%s_r%dc%d", level, r, c));
    }

    static void flip(CardView card) {
        ((ViewGroup) card.getChildAt(0)).getChildAt(1).performClick();
    }

    /** Finds every pair of a level (rows x cols), then lets the next level come in. */
    void findAll(int rows, int cols) {
        String ls_level = rows + "x" + cols;
        for (int li_i = 0; li_i < rows * cols; li_i++) {
            CardView lnv_card = card(ls_level, li_i / cols + 1, li_i % cols + 1);
            if (lnv_card.isRemoved() || lnv_card.isDisplayed()) continue;
            for (int li_j = li_i + 1; li_j < rows * cols; li_j++) {
                CardView lnv_twin = card(ls_level, li_j / cols + 1, li_j % cols + 1);
                if (!lnv_twin.isRemoved() && !lnv_twin.isDisplayed() && lnv_twin.getValue() == lnv_card.getValue()) {
                    flip(lnv_card);
                    flip(lnv_twin);
                    break;
                }
            }
        }
        idleFor(150);
    }

    /** The clock of the running challenge passes its limit (the board counts wall-clock time). */
    void timeOut() {
        board.get().getGameProgress().il_starting_time -= (long) (board.get().getGameParams().if_max_time * 1000) + 1000;
        idleFor(250);
    }
}
