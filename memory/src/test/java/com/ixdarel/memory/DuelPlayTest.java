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
import org.robolectric.annotation.experimental.LazyApplication;

import java.text.DecimalFormat;

/** M9: a duel played on the board, its time (or 999999 when given up) sent, then won or lost and archived. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DuelPlayTest extends DuelsBase {

    @Test
    public void playWinAndArchive() throws Exception {
        int ann = register(ANN, "Ann"), bob = register(BOB, "Bob");
        int id = send(BOB, ann);
        act(ANN, "acceptduel", id);
        DuelsActivity duels = openDuels().get();
        assertSlot(duels, 0, 4, R.drawable.action_required, false);

        BoardActivity board = play(duels, 0);
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == 999998);
        assertEquals("duel", boardIntent.getStringExtra("mode"));
        assertEquals(3, boardIntent.getIntExtra("rows", 0));
        assertEquals(2, boardIntent.getIntExtra("columns", 0));
        assertEquals("0-1-2-0-1-2", boardIntent.getStringExtra("board"));
        assertEquals(View.GONE, board.findViewById(R.id.board_rank_1).getVisibility());
        idle(1000);
        playAll(board);
        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(board).getResultCode());
        long elapsed = shadowOf(board).getResultIntent().getLongExtra("elapsedtime", 0);
        assertTrue(elapsed > 0);
        handBack(duels, board);
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == elapsed);
        waitLoaded(duels);
        assertEquals(status(6), slotText(duels, 0));

        act(BOB, "score1duel", id, "score", 999999);
        ripple(duels.findViewById(R.id.duels_reload));
        waitLoaded(duels);
        assertSlot(duels, 0, 7, R.drawable.action_win, true);
        assertEquals("1 - 0", text(duels, R.id.duels_win_lost));
        ripple(slot(duels, 0));
        Dialog dialog = dialog();
        assertEquals(new DecimalFormat("####0.000").format(elapsed / 1000f), text(dialog, R.id.my_time));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.opponent_time_abandon));
        ripple(dialog.findViewById(R.id.btns_4_close_ripple));
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, MemoryApplication.inv_params.getPlayerParamInt("wins." + bob, 0));
        assertNull(serverDuel(ANN, id));
    }

    @Test
    public void giveUpAndLose() throws Exception {
        register(ANN, "Ann");
        int bob = register(BOB, "Bob");
        int id = send(ANN, bob);
        act(BOB, "acceptduel", id);
        DuelsActivity duels = openDuels().get();
        assertSlot(duels, 0, 3, R.drawable.action_required, true);

        BoardActivity board = play(duels, 0);
        waitFor(() -> serverDuel(ANN, id).getLong("score1") == 999998);
        giveUp(board);
        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        handBack(duels, board);
        waitFor(() -> serverDuel(ANN, id).getLong("score1") == 999999);
        waitLoaded(duels);

        act(BOB, "score2duel", id, "score", 3000);
        ripple(duels.findViewById(R.id.duels_reload));
        waitLoaded(duels);
        assertSlot(duels, 0, 8, R.drawable.action_lost, true);
        ripple(slot(duels, 0));
        Dialog dialog = dialog();
        assertEquals(View.VISIBLE, visibility(dialog, R.id.my_time_abandon));
        assertEquals("3.000", text(dialog, R.id.opponent_time));
        ripple(dialog.findViewById(R.id.btns_4_close_ripple));
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, MemoryApplication.inv_params.getPlayerParamInt("losts." + bob, 0));
    }
}
