/*
 * Robolectric tests of the board run through the SmBase helpers. play taps a start-screen button
 * and builds BoardActivity from the intent it asked for. flip and findAll click cards, and timeOut
 * or a direct shift of il_starting_time fakes elapsed wall-clock time. backToStart hands the
 * finished board's result back to StartActivity. The server's per-mode counts of this device's
 * requests check how many scores were submitted. MemoryApplication's static state and the server
 * are replaced after each test.
 */
package com.ixdarel.speedmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdarel.speedmemory.activity.BoardActivity;
import com.ixdarel.speedmemory.dialog.ChallengeResultDialog;
import com.ixdarel.speedmemory.dialog.HighscoresDialog;
import com.ixdarel.speedmemory.tool.CardView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BoardActivityTest extends SmBase {

    /**
     * Reads from the BoardActivity that the last play call built.
     */
    private String text(int id) {
        return ((TextView) board.get().findViewById(id)).getText().toString();
    }

    /** Ends the challenge through the result dialog's OK and hands the result to StartActivity. */
    private void closeResult(boolean improved, int pairs, int submits) throws Exception {
        ChallengeResultDialog lnv_result = (ChallengeResultDialog) ShadowDialog.getLatestDialog();
        assertTrue(lnv_result.isShowing());
        // The time view of this dialog shows the pair count, not a time.
        assertEquals("" + pairs, ((TextView) lnv_result.findViewById(R.id.dialog_training_result_time)).getText().toString());
        assertEquals(lnv_result.getContext().getString(improved ? R.string.training_result_improved : R.string.training_result_not_improved),
                ((TextView) lnv_result.findViewById(R.id.dialog_training_result_msg)).getText().toString());
        // The shadow tells which drawable resource the image was made from, which separates the
        // win image from the loss image.
        assertEquals(improved ? R.drawable.action_win : R.drawable.action_lost,
                shadowOf(((ImageView) lnv_result.findViewById(R.id.dialog_training_result_img)).getDrawable()).getCreatedFromResId());
        // submits is the running total for this device, including scores posted during setup, so
        // callers pass 1, 2, 3 as games end.
        idleUntil(() -> server.count("submitscore") == submits);
        tap(lnv_result.findViewById(R.id.dialog_training_result_btn_ok_ripple));
        // The OK tap must have finished the board, since backToStart asserts isFinishing.
        backToStart();
    }

    /** A 30 s challenge ends at time-out, a 60 s one when all cards are found; each opens its highscores. */
    @Test
    public void playChallenges() throws Exception {
        returningPlayer("Tester");
        // Another device ranks first for 30 s with 7 pairs.
        score("dev-a", "Alice", "30", 7);
        startApp();

        BoardActivity lnv_board = play(30);
        assertEquals("7", text(R.id.board_rank_1_time));
        // "-" because this device has only a nickname and no 30 s score yet.
        assertEquals("-", text(R.id.board_rank_me_time));
        // The 2x2 level holds two pairs, so the two cards whose value differs from the first card
        // are the other pair.
        CardView[] lnva_cards = {card("2x2", 1, 1), card("2x2", 1, 2), card("2x2", 2, 1), card("2x2", 2, 2)};
        CardView lnv_b = null, lnv_c = null;
        for (CardView lnv_card : lnva_cards)
            if (lnv_card.getValue() != lnva_cards[0].getValue()) {
                if (lnv_b == null) lnv_b = lnv_card; else lnv_c = lnv_card;
            }
        flip(lnva_cards[0]);
        // Child 0 of the card's first child is the face; flip clicks child 1.
        View lnv_face = ((ViewGroup) lnva_cards[0].getChildAt(0)).getChildAt(0);
        assertTrue(lnv_face.isShown());
        flip(lnv_b);
        assertEquals("-", text(R.id.board_current_score));
        // A third flip hides the two cards that did not match.
        flip(lnv_c);
        assertFalse(lnv_face.isShown());
        // b and c now match, so the pair count goes from "-" to 1.
        flip(lnv_b);
        assertEquals("1", text(R.id.board_current_score));
        // findAll opens the last pair and idles, so the 3x2 level replaces 2x2.
        findAll(2, 2);
        assertEquals("2", text(R.id.board_current_score));
        assertFalse(lnv_board.findViewById(R.id.board_2x2).isShown());
        assertTrue(lnv_board.findViewById(R.id.board_3x2).isShown());
        float lf_left = Float.parseFloat(text(R.id.board_timer_time));
        // Moving the start time 10 s back should lower the remaining time by 10 s. The 250 ms idle
        // bounds the extra elapsed time, so the drop must be at least 10 and under 11.
        lnv_board.getGameProgress().il_starting_time -= 10000;
        idleFor(250);
        lf_left -= Float.parseFloat(text(R.id.board_timer_time));
        assertTrue(lf_left >= 10f && lf_left < 11f);

        timeOut();
        assertEquals("0.0", text(R.id.board_timer_time));
        // Improved because there was no earlier own score; 2 pairs, and this device's first
        // submit.
        closeResult(true, 2, 1);
        assertEquals("2", server.sent("submitscore").get(0).get("game_score"));
        HighscoresDialog lnv_highscores = (HighscoresDialog) ShadowDialog.getLatestDialog();
        assertTrue(lnv_highscores.isShowing());
        // The highscores fetch stores the own rank score under score_me_30.
        idleUntil(() -> MemoryApplication.inv_params.getInt("score_me_30", 0) == 2);
        lnv_highscores.dismiss();

        lnv_board = play(60);
        // Card counts 4, 6, 8, 12, 16, 20 give 2+3+4+6+8+10 = 33 pairs, the final score asserted
        // below.
        int[][] lia_levels = {{2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}, {5, 4}};
        for (int[] lia_level : lia_levels) {
            assertTrue(lnv_board.findViewById(MemoryApplication.getResourceId("board_%dx%d", lia_level[0], lia_level[1])).isShown());
            findAll(lia_level[0], lia_level[1]);
        }
        assertEquals("33", text(R.id.board_current_score));
        closeResult(true, 33, 2);
        Dialog lnv_dialog = ShadowDialog.getLatestDialog();
        assertTrue(lnv_dialog instanceof HighscoresDialog && lnv_dialog.isShowing());
        idleUntil(() -> MemoryApplication.inv_params.getInt("score_me_60", 0) == 33);
    }

    /** 66 values in level order 4, 6, 8, 12, 16, 20; in each level every value twice, each with its card image. */
    @Test
    public void generateBoardPairsEachLevel() {
        // The board comes as card values joined by "-", one level after another.
        String[] lsa_values = MemoryApplication.generateBoard().split("-");
        assertEquals(66, lsa_values.length);
        int[] lia_sizes = {4, 6, 8, 12, 16, 20};
        int li_idx = 0;
        for (int li_size : lia_sizes) {
            int[] lia_count = new int[10];
            // li_idx runs on across levels, so each level reads its own consecutive slice.
            for (int li_i = 0; li_i < li_size; li_i++) lia_count[Integer.parseInt(lsa_values[li_idx++])]++;
            for (int li_value = 0; li_value < 10; li_value++) {
                // Within one level, a value is either absent or present exactly twice.
                assertTrue(lia_count[li_value] == 0 || lia_count[li_value] == 2);
                assertTrue(MemoryApplication.getResourceDrawable("card_%d", li_value) != 0);
            }
        }
    }

    /** The game ends once: at time-out (no better than the own best) or when all cards are found; a start screen made again meanwhile gets the result. */
    @Test
    public void challengeEndsAndSubmitsOnce() throws Exception {
        returningPlayer("Tester");
        // The own earlier best of 5 makes a 0-pair time-out count as not improved.
        score(MemoryApplication.is_device_serial, "Tester", "30", 5);
        startApp();

        BoardActivity lnv_board = play(30);
        // The start screen is rebuilt while the board runs; start.get() returns the new instance,
        // which later receives the result.
        start.recreate();
        timeOut();
        // The game is already over, and asking again must not open a second result.
        assertTrue(lnv_board.checkWinLost());
        idleFor(1000);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ChallengeResultDialog).count());
        // A total of 2 submits: the one posted during setup and this game's.
        closeResult(false, 0, 2);
        // The time-out submit reports no time left.
        assertEquals("0", server.sent("submitscore").get(1).get("game_remaining_ms"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof HighscoresDialog);
        ShadowDialog.getLatestDialog().dismiss();

        lnv_board = play(60);
        int[][] lia_levels = {{2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}, {5, 4}};
        for (int[] lia_level : lia_levels) findAll(lia_level[0], lia_level[1]);
        timeOut();
        closeResult(true, 33, 3);
        // The score was submitted when the last pair was found, not at the later time-out. The
        // remaining time is therefore over half of the 60 s.
        int li_remaining = Integer.parseInt(server.sent("submitscore").get(2).get("game_remaining_ms"));
        assertTrue(li_remaining > 30000 && li_remaining <= 60000);
    }

    /** The back key stops the clock: continue goes on without the paused time (also when the app was left meanwhile). */
    @Test
    public void backKeyPausesUntilContinueOrGivesUp() throws Exception {
        returningPlayer("Tester");
        startApp();

        BoardActivity lnv_board = play(30);
        // Five seconds appear to have passed before the back key pauses the clock.
        lnv_board.getGameProgress().il_starting_time -= 5000;
        lnv_board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 1.2 s of real time pass while paused, including a pause and resume of the activity;
        // continue must not count them.
        board.pause();
        Thread.sleep(600);
        board.resume();
        Thread.sleep(600);
        // Button 2 continues the game.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_btn_2_ripple));
        idleFor(250);
        float lf_left = Float.parseFloat(text(R.id.board_timer_time));
        // 30 - 5 = 25 s minus only the short unpaused moments, so the value lies in (23.5, 25].
        assertTrue("" + lf_left, lf_left > 23.5f && lf_left <= 25f);

        // Button 1 gives up.
        backKey(1);
        backToStart();
        // Waits until the start screen has asked for rankings four times in all.
        idleUntil(() -> server.count("getranking") == 4);
        // Giving up submits no score, so no highscores dialog follows.
        assertEquals(0, server.count("submitscore"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof HighscoresDialog);
    }
}
