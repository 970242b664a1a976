/*
 * Plays accepted duels through BoardActivity. Tapping play in the dialog starts the board, and
 * Ann's score on the server is first set to 999998 as the started mark. When the board ends,
 * handBack passes its result to DuelsActivity, which posts either the elapsed time or 999999 for a
 * give up. Bob's score is then posted and a reload shows the win or loss. Closing the finished
 * dialog archives the duel and raises the matching counter under the opponent's id. Ann is player
 * 2 in the first test and player 1 in the second, so her score lands in score2 and score1
 * respectively.
 */
package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.DuelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DecimalFormat;

/** A duel played on the board, its time (or 999999 when given up) sent, then won or lost and archived. */
@RunWith(RobolectricTestRunner.class)
public class DuelPlayTest extends DuelsBase {

    @Test
    public void playWinAndArchive() throws Exception {
        // Bob sent the duel, so Ann is player 2 and her results land in score2; li_bob keys the
        // wins counter.
        int li_id = acceptedDuel(), li_bob = register(S_BOB, "Bob");
        DuelsActivity luo_duels = openDuels().get();
        // An accepted duel from Bob awaiting Ann's play shows display status 4.
        assertSlot(luo_duels, 0, 4, R.drawable.action_required, false);

        BoardActivity luo_board = play(luo_duels, 0);
        // The started mark is posted as soon as the board opens, before any card is played.
        waitFor("started", () -> serverDuel(S_ANN, li_id).getLong("score2") == 999998);
        assertEquals("duel", luo_board.getIntent().getStringExtra("mode"));
        assertEquals(3, luo_board.getIntent().getIntExtra("rows", 0));
        assertEquals(2, luo_board.getIntent().getIntExtra("columns", 0));
        // The board intent carries duel mode and the duel's own 3 rows, 2 columns and board
        // string, not a new deal.
        assertEquals("0-1-2-0-1-2", luo_board.getIntent().getStringExtra("board"));
        // Duel mode shows no rank on the board.
        assertEquals(View.GONE, visibility(luo_board, R.id.board_rank_1));
        // Idling a second first makes the elapsed time strictly positive.
        idle(1000);
        playToEnd(luo_board);
        assertTrue(luo_board.isFinishing());
        // A board played to the end finishes with RESULT_CANCELED and an elapsedtime extra; a
        // given-up one uses RESULT_OK, as giveUpAndLose checks.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(luo_board).getResultCode());
        long ll_elapsed = shadowOf(luo_board).getResultIntent().getLongExtra("elapsedtime", 0);
        assertTrue(ll_elapsed > 0);
        handBack(luo_duels, luo_board);
        waitFor("time sent", () -> serverDuel(S_ANN, li_id).getLong("score2") == ll_elapsed);
        waitLoaded(luo_duels);
        // Status 6: Ann has played and waits for Bob.
        assertEquals(status(6), slotText(luo_duels, 0));

        // Bob's 999999 counts as giving up, so Ann wins with status 7, the win icon and an unread
        // mark, and the tally reads 1 - 0.
        act(S_BOB, "score1duel", li_id, "score", 999999);
        tap(view(luo_duels, R.id.duels_reload));
        waitLoaded(luo_duels);
        assertSlot(luo_duels, 0, 7, R.drawable.action_win, true);
        assertEquals("1 - 0", text(luo_duels, R.id.duels_win_lost));
        tap(slot(luo_duels, 0));
        Dialog lnv_dialog = latestDialog();
        // My time is the elapsed milliseconds in seconds with three decimals, for example 1234 ms
        // shown as 1.234.
        assertEquals(new DecimalFormat("####0.000").format(ll_elapsed / 1000f), text(lnv_dialog, R.id.my_time));
        // The opponent's give up shows the abandon mark instead of a time.
        assertEquals(View.VISIBLE, visibility(lnv_dialog, R.id.opponent_time_abandon));
        tap(lnv_dialog.findViewById(R.id.btns_4_close_ripple));
        waitFor("archived", () -> !lnv_dialog.isShowing());
        assertEquals(1, MemoryApplication.inv_params.getPlayerParamInt("wins." + li_bob, 0));
        assertNull(serverDuel(S_ANN, li_id));
    }

    @Test
    public void giveUpAndLose() throws Exception {
        register(S_ANN, "Ann");
        int li_bob = register(S_BOB, "Bob");
        // Ann sent this duel, so she is player 1 and her results land in score1.
        int li_id = send(S_ANN, li_bob);
        act(S_BOB, "acceptduel", li_id);
        ActivityController<DuelsActivity> lnv_controller = openDuels();
        // Accepted by Bob and waiting on Ann's play: status 3, unread.
        assertSlot(lnv_controller.get(), 0, 3, R.drawable.action_required, true);

        BoardActivity luo_board = play(lnv_controller.get(), 0);
        waitFor("started", () -> serverDuel(S_ANN, li_id).getLong("score1") == 999998);
        // the duels screen is made again while the board runs
        DuelsActivity luo_duels = lnv_controller.recreate().get();
        giveUp(luo_board);
        assertTrue(luo_board.isFinishing());
        // Giving up ends the board with RESULT_OK, and DuelsActivity answers by posting 999999.
        assertEquals(Activity.RESULT_OK, shadowOf(luo_board).getResultCode());
        handBack(luo_duels, luo_board);
        waitFor("given up", () -> serverDuel(S_ANN, li_id).getLong("score1") == 999999);
        waitLoaded(luo_duels);

        // Bob's 3000 ms against Ann's give up makes her lose: status 8 and the lost icon.
        act(S_BOB, "score2duel", li_id, "score", 3000);
        tap(view(luo_duels, R.id.duels_reload));
        waitLoaded(luo_duels);
        assertSlot(luo_duels, 0, 8, R.drawable.action_lost, true);
        tap(slot(luo_duels, 0));
        Dialog lnv_dialog = latestDialog();
        assertEquals(View.VISIBLE, visibility(lnv_dialog, R.id.my_time_abandon));
        assertEquals("3.000", text(lnv_dialog, R.id.opponent_time));
        tap(lnv_dialog.findViewById(R.id.btns_4_close_ripple));
        waitFor("archived", () -> !lnv_dialog.isShowing());
        // Closing the lost duel raises the counter under "losts." plus Bob's id.
        assertEquals(1, MemoryApplication.inv_params.getPlayerParamInt("losts." + li_bob, 0));
    }
}
