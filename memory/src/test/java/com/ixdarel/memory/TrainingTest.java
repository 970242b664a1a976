/*
 * Tests training mode against the game service: the training dialog's leaderboard and steps, a
 * timed board, score submission, the interstitial countdown and the queue for scores that fail to
 * send. Other players' scores are posted straight to the service with post, and sent() reads back
 * the forms the app sent for each action. The long test keeps one ActivityController, so it can
 * recreate the start screen while a board runs and still hand the board's result back to it. The
 * other tests build a TrainingDialog on a bare Activity and record what its close listener
 * receives.
 */
package com.ixdarel.memory;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.dialog.TrainingDialog;
import com.ixdarel.memory.dialog.TrainingResultDialog;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Training from the start screen (with the interstitial cadence), then the training dialog's branches. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest extends MemoryTestBase {

    /**
     * The name joins difficulty, size and handicap, as
     * diff<difficulty>_<rows>x<columns>_<handicap>; a difficulty 3, 8x7, bomb choice below asks
     * for diff3_8x7_bomb.
     */
    private static final String LEADERBOARD = "diff0_4x3_std";

    @Before
    public void loggedIn() {
        storePlayer(EMAIL, "alice");
    }

    /**
     * Times are in milliseconds and shown in seconds with three decimals: 500000 is shown as
     * "500.000", 1 as "0.001".
     */
    private void otherScore(String as_name, long al_ms) throws Exception {
        post(as_name + "@mail.example", as_name, "submitscore", "leaderboard_name", LEADERBOARD, "score_time", al_ms);
    }

    /**
     * In a leaderboard row, child 0 holds the name and child 1 the time.
     */
    private static String row(Dialog anv_dialog, int ai_id, int ai_child) {
        return ((TextView) ((ViewGroup) anv_dialog.findViewById(ai_id)).getChildAt(ai_child)).getText().toString();
    }

    private static boolean visible(Dialog anv_dialog, int ai_id) {
        return anv_dialog.findViewById(ai_id).getVisibility() == View.VISIBLE;
    }

    /**
     * After each click, 300 ms of idle pass before the next choice is clicked.
     */
    private static void choose(Dialog anv_dialog, int... aia_ids) {
        for (int li_id : aia_ids) {
            anv_dialog.findViewById(li_id).performClick();
            idle(300);
        }
    }

    @Test
    public void trainingPlaysRanksSubmitsAndReopens() throws Exception {
        // bob's 1 ms ranks first and can't be beaten; carol and dave are slow enough for alice to
        // pass one of them.
        otherScore("bob", 1);
        otherScore("carol", 500000);
        otherScore("dave", 600000);
        // The start screen is built through a kept controller instead of startApp, so it can be
        // recreated later.
        ActivityController<StartActivity> lnv_controller = Robolectric.buildActivity(StartActivity.class).setup();
        idle(3000);
        StartActivity lnv_start = lnv_controller.get();

        // Menu child 1 opens the training dialog.
        tap(((ViewGroup) lnv_start.findViewById(R.id.start_menu_a)).getChildAt(1));
        Dialog lnv_dialog = latestDialog();
        assertTrue(lnv_dialog instanceof TrainingDialog);
        // Standard handicap, difficulty 0 and size 4x3 select the leaderboard named in
        // LEADERBOARD.
        choose(lnv_dialog, R.id.dialog_training_choice_handicap_std, R.id.dialog_training_choice_difficulty_0, R.id.dialog_training_choice_size_4x3);
        Dialog lnv_summary = lnv_dialog;
        waitFor("leaderboard", () -> visible(lnv_summary, R.id.dialog_training_leaderboard_me));
        // Only three other players scored, so row 4 shows "-" for its time, and alice, with no
        // score yet, sits on her own line.
        assertEquals("bob", row(lnv_dialog, R.id.dialog_training_leaderboard_1, 0));
        assertEquals("500.000", row(lnv_dialog, R.id.dialog_training_leaderboard_2, 1));
        assertEquals("-", row(lnv_dialog, R.id.dialog_training_leaderboard_4, 1));
        assertEquals("alice", row(lnv_dialog, R.id.dialog_training_leaderboard_me, 0));

        tap(lnv_dialog.findViewById(R.id.dialog_training_btn_play_ripple));
        BoardActivity lnv_board = nextBoard(lnv_start);
        assertEquals("training", lnv_board.getGameParams().is_mode);
        // A 4x3 board deals 12 cards.
        assertEquals(12, lnv_board.getGameParams().ii_cards_count);
        // The board shows the top times in seconds, and "-" for alice, who has none.
        assertEquals("0.001", text(lnv_board, R.id.board_rank_1_time));
        assertEquals("600.000", text(lnv_board, R.id.board_rank_3_time));
        assertEquals("-", text(lnv_board, R.id.board_rank_me_time));
        // bob's 1 ms is passed almost at once, so rank 1's dead mark shows, while carol's 500 s is
        // still far away.
        waitFor("first time passed", () -> lnv_board.findViewById(R.id.board_rank_1_dead).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lnv_board.findViewById(R.id.board_rank_2_dead).getVisibility());
        // the start screen is made again while the board runs
        lnv_start = lnv_controller.recreate().get();

        playToEnd(lnv_board);
        Dialog lnv_result = latestDialog();
        assertTrue(lnv_result instanceof TrainingResultDialog);
        // alice had no time before, so any finish shows the win image and the improved message.
        assertEquals(R.drawable.action_win, shadowOf(((ImageView) lnv_result.findViewById(R.id.dialog_training_result_img)).getDrawable()).getCreatedFromResId());
        assertEquals(lnv_board.getString(R.string.training_result_improved), text(lnv_result, R.id.dialog_training_result_msg));
        tap(lnv_result.findViewById(R.id.dialog_training_result_btn_ok_ripple));
        assertTrue(lnv_board.isFinishing());
        // A finished training returns RESULT_CANCELED with the time in the "elapsedtime" extra;
        // giving up further down returns RESULT_OK instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lnv_board).getResultCode());
        long ll_time = shadowOf(lnv_board).getResultIntent().getLongExtra("elapsedtime", -1);
        assertTrue(ll_time > 0);

        handBack(lnv_start, lnv_board);
        waitFor("score submitted", () -> sent("submitscore").size() == 1);
        assertEquals(LEADERBOARD, sent("submitscore").get(0).get("leaderboard_name"));
        // The submitted score_time is the same value as the board's elapsedtime extra.
        assertEquals(String.valueOf(ll_time), sent("submitscore").get(0).get("score_time"));
        // Asked back from the service, alice ranks 2nd: faster than carol's 500000 ms, slower than
        // bob's 1 ms.
        assertEquals("2", post(EMAIL, "alice", "getlbranking", "leaderboard_name", LEADERBOARD).getJSONObject("row_me").getString("rank"));
        // the dialog is back on its summary, its leaderboard asked again
        Dialog lnv_again = latestDialog();
        // A new TrainingDialog instance is shown, opened on its summary rather than its first
        // choice.
        assertTrue(lnv_again != lnv_dialog && lnv_again instanceof TrainingDialog);
        assertTrue(visible(lnv_again, R.id.dialog_training_summary));
        waitFor("leaderboard again", () -> visible(lnv_again, R.id.dialog_training_leaderboard_1));
        assertEquals("bob", row(lnv_again, R.id.dialog_training_leaderboard_1, 0));

        // The first result shows the interstitial, which is loaded again once closed; 3 results until the next
        assertEquals(3, MemoryApplication.inv_params.getGlobalParamInt("next.ad", -1));
        assertTrue(MemoryApplication.inv_interstitial_ad.isLoaded());

        // giving up a game submits nothing and counts down to the next ad
        tap(lnv_again.findViewById(R.id.dialog_training_btn_play_ripple));
        BoardActivity lnv_board2 = nextBoard(lnv_start);
        // Giving up moves next.ad from 3 to 2 and leaves the single submitscore form as it was.
        giveUp(lnv_board2);
        assertEquals(Activity.RESULT_OK, shadowOf(lnv_board2).getResultCode());
        handBack(lnv_start, lnv_board2);
        assertEquals(2, MemoryApplication.inv_params.getGlobalParamInt("next.ad", -1));
        assertEquals(1, sent("submitscore").size());
    }

    @Test
    public void failedScoreSendIsQueued() throws Exception {
        MemoryApplication.is_player_email = EMAIL;
        // Once the server is stopped, its URL leads nowhere; the property is set before DBServer
        // is rebuilt, so the new instance sends there.
        GameServer lnv_gone = new GameServer();
        lnv_gone.stop();
        System.setProperty("memory.service.url", lnv_gone.url("service_v4.php"));
        MemoryApplication.inv_dbserver = new DBServer(RuntimeEnvironment.getApplication());
        MemoryApplication.inv_dbserver.submitScore(LEADERBOARD, 12345, "");
        // The wait reads the player-level key tosend.0; the checks below read the same entry under
        // the email followed by ".tosend.0".
        waitFor("send failed", () -> !MemoryApplication.inv_params.getPlayerParamString("tosend.0", "").equals(""));
        assertEquals("score", MemoryApplication.inv_params.getGlobalParamString(EMAIL + ".tosend.0", ""));
        assertEquals(LEADERBOARD, MemoryApplication.inv_params.getGlobalParamString(EMAIL + ".tosend.0.leaderboard", ""));
        // The queued entry keeps kind "score", its leaderboard, and the time as a long.
        assertEquals(12345L, MemoryApplication.inv_params.getGlobalParamLong(EMAIL + ".tosend.0.time", -1));
    }

    private TrainingDialog openDialog(List<Integer> anv_closed) {
        Activity lnv_activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener records only the close type; an empty leaderboard and -1 for each choice
        // open the dialog with nothing chosen.
        TrainingDialog lnv_dialog = new TrainingDialog(lnv_activity, (ai_type, as_lb, ai_h, ai_d, ai_r, af_1, af_2, af_3, af_me) -> anv_closed.add(ai_type), "", -1, -1, -1);
        lnv_dialog.show();
        idle(100);
        return lnv_dialog;
    }

    @Test
    public void sizesFollowTheDifficultyAndPreviousStepsBack() throws Exception {
        List<Integer> lnv_closed = new ArrayList<>();
        TrainingDialog lnv_dialog = openDialog(lnv_closed);
        int[] lia_sizes = {R.id.dialog_training_choice_size_3x2, R.id.dialog_training_choice_size_4x3, R.id.dialog_training_choice_size_5x4,
                R.id.dialog_training_choice_size_6x5, R.id.dialog_training_choice_size_7x6, R.id.dialog_training_choice_size_8x7};
        // Index of the first size shown for each difficulty: difficulty 1 starts at 4x3 and hides
        // only 3x2, and difficulties 2 and 3 start at 5x4.
        int[] lia_first_shown = {0, 1, 2, 2};
        choose(lnv_dialog, R.id.dialog_training_choice_handicap_bomb);
        for (int li_d = 0; li_d < 4; li_d++) {
            choose(lnv_dialog, lnv_dialog.getContext().getResources().getIdentifier("dialog_training_choice_difficulty_" + li_d, "id", "com.ixdarel.memory"));
            assertTrue(visible(lnv_dialog, R.id.dialog_training_choice_size));
            for (int li_s = 0; li_s < 6; li_s++)
                assertEquals("difficulty " + li_d + " size " + li_s, li_s >= lia_first_shown[li_d], visible(lnv_dialog, lia_sizes[li_s]));
            // Previous from the size step goes back to the difficulty step, ready for the next
            // difficulty.
            tap(lnv_dialog.findViewById(R.id.dialog_training_btn_previous_ripple));
            assertTrue(visible(lnv_dialog, R.id.dialog_training_choice_difficulty));
        }
        choose(lnv_dialog, R.id.dialog_training_choice_difficulty_3, R.id.dialog_training_choice_size_8x7);
        assertTrue(visible(lnv_dialog, R.id.dialog_training_summary) && visible(lnv_dialog, R.id.dialog_training_btn_play_ripple));
        // Reaching the summary asks for exactly one ranking, for diff3_8x7_bomb.
        waitFor("leaderboard asked", () -> sent("getlbranking").size() == 1);
        assertEquals("diff3_8x7_bomb", sent("getlbranking").get(0).get("leaderboard_name"));

        // back walks summary, size, difficulty, handicap, then closes as a cancel
        for (int li_id : new int[]{R.id.dialog_training_choice_size, R.id.dialog_training_choice_difficulty, R.id.dialog_training_choice_handicap}) {
            // Each back press steps one level up: summary to size, size to difficulty, difficulty
            // to handicap.
            lnv_dialog.onBackPressed();
            assertTrue(visible(lnv_dialog, li_id));
        }
        assertFalse(visible(lnv_dialog, R.id.dialog_training_btn_play_ripple));
        lnv_dialog.onBackPressed();
        assertFalse(lnv_dialog.isShowing());
        // Back from the handicap step closes the dialog, which reports type 0 once.
        assertEquals(List.of(0), lnv_closed);
    }

    @Test
    public void ownRankIsTakenFromTheTopFiveOrFromItsOwnLine() throws Exception {
        // player1 to player6 take 1000 to 6000 ms, which fills the top five.
        for (int li_i = 1; li_i <= 6; li_i++)
            otherScore("player" + li_i, li_i * 1000);
        MemoryApplication.is_player_email = EMAIL;
        MemoryApplication.is_player_name = "alice";
        List<Float> lnv_own = new ArrayList<>();
        // With 9000 ms alice ranks 7th and shows on her own line; with 500 ms she ranks 1st and
        // her own line is hidden.
        for (String ls_time : new String[]{"9000", "500"}) {
            post(EMAIL, "alice", "submitscore", "leaderboard_name", LEADERBOARD, "score_time", ls_time);
            TrainingDialog lnv_dialog = new TrainingDialog(Robolectric.buildActivity(Activity.class).setup().get(),
                    (ai_type, as_lb, ai_h, ai_d, ai_r, af_1, af_2, af_3, af_me) -> lnv_own.add(af_me), LEADERBOARD, 1, 0, 4);
            lnv_dialog.show();
            waitFor("leaderboard", () -> visible(lnv_dialog, R.id.dialog_training_leaderboard_1));
            // 7th: on its own line; 1st: in the top row, no own line
            assertEquals(ls_time.equals("9000"), visible(lnv_dialog, R.id.dialog_training_leaderboard_me));
            assertEquals(ls_time.equals("9000") ? "player1" : "alice", row(lnv_dialog, R.id.dialog_training_leaderboard_1, 0));
            // Play closes the dialog, which hands the listener the player's own time.
            tap(lnv_dialog.findViewById(R.id.dialog_training_btn_play_ripple));
        }
        // 9000 ms and 500 ms arrive as 9.0 and 0.5 seconds; the first is read from the player's
        // own line, the second from the top row.
        assertEquals(List.of(9.0f, 0.5f), lnv_own);
    }
}
