package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdarel.memory.activity.DuelsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** M6: the duels list, its statuses and reloads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DuelsTest extends DuelsBase {

    @Test
    public void listShowsDuelsAndReloads() throws Exception {
        int ann = register(ANN, "Ann"), bob = register(BOB, "Bob");
        int won = send(ANN, bob);
        act(BOB, "acceptduel", won);
        act(ANN, "score1duel", won, "score", 4000);
        act(BOB, "score2duel", won, "score", 5000);
        send(ANN, bob);
        send(BOB, ann);

        DuelsActivity duels = openDuels().get();
        assertSlot(duels, 0, 1, R.drawable.action_required, true);
        assertSlot(duels, 1, 2, R.drawable.action_wait, false);
        assertSlot(duels, 2, 7, R.drawable.action_win, true);
        assertEquals(View.GONE, slot(duels, 3).getVisibility());
        assertEquals("1 - 0", text(duels, R.id.duels_win_lost));

        duels.askReload();
        assertEquals(View.VISIBLE, visibility(duels, R.id.duels_new));
        assertEquals(View.GONE, visibility(duels, R.id.duels_reload));
        ImageView blink = (ImageView) ((ViewGroup) duels.findViewById(R.id.duels_new)).getChildAt(0);
        assertTrue(((AnimationDrawable) blink.getDrawable()).isRunning());

        int fresh = send(BOB, ann);
        ripple(duels.findViewById(R.id.duels_new));
        waitLoaded(duels);
        assertEquals(View.GONE, visibility(duels, R.id.duels_new));
        assertEquals(View.VISIBLE, visibility(duels, R.id.duels_reload));
        assertSlot(duels, 0, 1, R.drawable.action_required, true);
        assertEquals(View.VISIBLE, slot(duels, 3).getVisibility());

        act(BOB, "cancelduel", fresh);
        ripple(duels.findViewById(R.id.duels_reload));
        waitLoaded(duels);
        assertEquals(View.GONE, slot(duels, 3).getVisibility());
    }

    /** Server status 0..3, from either side, gives display statuses 1..8 (newest duel first). */
    @Test
    public void serverStatusMapsToDisplayStatus() throws Exception {
        int ann = register(ANN, "Ann"), bob = register(BOB, "Bob");
        // sender (true = Ann is player 1), server status wanted, score1, score2
        Object[][] cases = {
                {true, 0, 0, 0}, {false, 0, 0, 0}, {true, 1, 0, 0}, {true, 2, 0, 0}, {false, 2, 0, 0},
                {true, 2, 3000, 0}, {true, 3, 3000, 4000}, {false, 3, 4000, 3000}, {false, 3, 3000, 4000},
                {true, 3, 4000, 4000}};
        int[] display = {2, 1, 5, 3, 4, 6, 7, 7, 8, 8};
        for (Object[] c : cases) {
            String player1 = (Boolean) c[0] ? ANN : BOB, player2 = (Boolean) c[0] ? BOB : ANN;
            int id = send(player1, (Boolean) c[0] ? bob : ann);
            if ((Integer) c[1] == 1) act(player2, "declineduel", id);
            if ((Integer) c[1] >= 2) act(player2, "acceptduel", id);
            if ((Integer) c[2] != 0) act(player1, "score1duel", id, "score", c[2]);
            if ((Integer) c[3] != 0) act(player2, "score2duel", id, "score", c[3]);
        }
        DuelsActivity duels = openDuels().get();
        for (int i = 0; i < display.length; i++)
            assertEquals("duel " + (i + 1), status(display[i]), slotText(duels, display.length - 1 - i));
    }

    /** A duel left at 999998 (started, no result) counts as given up at the next load. */
    @Test
    public void startedDuelWithoutResultIsGivenUp() throws Exception {
        int ann = register(ANN, "Ann"), bob = register(BOB, "Bob");
        int id = send(BOB, ann);
        act(ANN, "acceptduel", id);
        act(ANN, "score2duel", id, "score", 999998);
        openDuels();
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == 999999);
    }
}
