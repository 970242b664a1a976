/*
 * Checks the duels list as built from the server's waiting duels: each slot's status text, icon
 * and unread mark, and the win-lost tally. It covers the blinking new-duels button that askReload
 * raises and the reloads that follow server changes. It checks how server status and the two
 * scores map to display statuses 1 to 8. It also checks that a duel left at 999998 is rewritten to
 * 999999 when the list loads.
 */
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

/** The duels list, its statuses and reloads. */
@RunWith(RobolectricTestRunner.class)
public class DuelsTest extends DuelsBase {

    @Test
    public void listShowsDuelsAndReloads() throws Exception {
        // Duels are seeded as a won one, one from Ann, then one from Bob, so newest first the list
        // reads status 1, 2 and 7, and slot 3 stays hidden.
        int li_ann = register(S_ANN, "Ann"), li_bob = register(S_BOB, "Bob");
        int li_won = send(S_ANN, li_bob);
        act(S_BOB, "acceptduel", li_won);
        act(S_ANN, "score1duel", li_won, "score", 4000);
        act(S_BOB, "score2duel", li_won, "score", 5000);
        send(S_ANN, li_bob);
        send(S_BOB, li_ann);

        DuelsActivity luo_duels = openDuels().get();
        assertSlot(luo_duels, 0, 1, R.drawable.action_required, true);
        assertSlot(luo_duels, 1, 2, R.drawable.action_wait, false);
        assertSlot(luo_duels, 2, 7, R.drawable.action_win, true);
        assertEquals(View.GONE, slot(luo_duels, 3).getVisibility());
        assertEquals("1 - 0", text(luo_duels, R.id.duels_win_lost));

        // askReload swaps the reload button for duels_new and starts its blink animation.
        luo_duels.askReload();
        assertEquals(View.VISIBLE, visibility(luo_duels, R.id.duels_new));
        assertEquals(View.GONE, visibility(luo_duels, R.id.duels_reload));
        ImageView luo_blink = (ImageView) ((ViewGroup) view(luo_duels, R.id.duels_new)).getChildAt(0);
        assertTrue(((AnimationDrawable) luo_blink.getDrawable()).isRunning());

        // A fourth duel appears on the server; tapping duels_new reloads the list, shows slot 3
        // and brings back the reload button.
        int li_fresh = send(S_BOB, li_ann);
        tap(view(luo_duels, R.id.duels_new));
        waitLoaded(luo_duels);
        assertEquals(View.GONE, visibility(luo_duels, R.id.duels_new));
        assertEquals(View.VISIBLE, visibility(luo_duels, R.id.duels_reload));
        assertSlot(luo_duels, 0, 1, R.drawable.action_required, true);
        assertEquals(View.VISIBLE, slot(luo_duels, 3).getVisibility());

        // Once Bob cancels, a plain reload drops the list back to three duels.
        act(S_BOB, "cancelduel", li_fresh);
        tap(view(luo_duels, R.id.duels_reload));
        waitLoaded(luo_duels);
        assertEquals(View.GONE, slot(luo_duels, 3).getVisibility());
    }

    /** Server status 0..3, from either side, gives display statuses 1..8 (newest duel first). */
    @Test
    public void serverStatusMapsToDisplayStatus() throws Exception {
        // Each case is sent in turn by the player who is player 1; server status 3 is reached by
        // posting both scores, not by a separate call.
        int li_ann = register(S_ANN, "Ann"), li_bob = register(S_BOB, "Bob");
        // Ann is player 1, server status wanted, score1, score2
        Object[][] lo_cases = {
                {true, 0, 0, 0}, {false, 0, 0, 0}, {true, 1, 0, 0}, {true, 2, 0, 0}, {false, 2, 0, 0},
                {true, 2, 3000, 0}, {true, 3, 3000, 4000}, {false, 3, 4000, 3000}, {false, 3, 3000, 4000},
                {true, 3, 4000, 4000}};
        // Expected display status per case. For example, case 8 ({false, 3, 4000, 3000}) has Ann
        // as player 2 with 3000 against 4000, so she wins, status 7; the tie in the last case
        // counts as lost, status 8.
        int[] li_display = {2, 1, 5, 3, 4, 6, 7, 7, 8, 8};
        for (Object[] lo_case : lo_cases) {
            String ls_player1 = (Boolean) lo_case[0] ? S_ANN : S_BOB, ls_player2 = (Boolean) lo_case[0] ? S_BOB : S_ANN;
            // Cases are created in order, so case i lands in slot length - 1 - i, for example case
            // 0 in slot 9.
            int li_id = send(ls_player1, (Boolean) lo_case[0] ? li_bob : li_ann);
            if ((Integer) lo_case[1] == 1) act(ls_player2, "declineduel", li_id);
            if ((Integer) lo_case[1] >= 2) act(ls_player2, "acceptduel", li_id);
            if ((Integer) lo_case[2] != 0) act(ls_player1, "score1duel", li_id, "score", lo_case[2]);
            if ((Integer) lo_case[3] != 0) act(ls_player2, "score2duel", li_id, "score", lo_case[3]);
        }
        DuelsActivity luo_duels = openDuels().get();
        for (int li_i = 0; li_i < li_display.length; li_i++)
            assertEquals("duel " + (li_i + 1), status(li_display[li_i]), slotText(luo_duels, li_display.length - 1 - li_i));
    }

    /** A duel left at 999998 (started, no result) counts as given up at the next load. */
    @Test
    public void startedDuelWithoutResultIsGivenUp() throws Exception {
        // Ann is player 2, so the started mark goes in score2.
        int li_id = acceptedDuel();
        act(S_ANN, "score2duel", li_id, "score", 999998);
        // Loading the list alone must rewrite the started mark as a give up.
        openDuels();
        waitFor("given up", () -> serverDuel(S_ANN, li_id).getLong("score2") == 999999);
    }
}
