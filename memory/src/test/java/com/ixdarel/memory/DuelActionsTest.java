/*
 * Drives DuelDialog's button panels against the test server, first for invitations Ann receives
 * (accept, decline) and then for duels she sent (cancel, archive a declined one, rematch a won
 * one). Each test seeds duels through the send and act POSTs, opens DuelsActivity and taps a slot
 * to open that duel's dialog. It then taps a ripple button and waits until the dialog or list
 * shows the change. Finally it checks the toast, the slot and the duel as serverDuel reads it from
 * each player's waiting list. The list shows the newest duel first, so slot 0 holds the duel sent
 * last.
 */
package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.ixdarel.memory.activity.DuelsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** DuelDialog's buttons for each status, each one changing the duel on the server and in the list. */
@RunWith(RobolectricTestRunner.class)
public class DuelActionsTest extends DuelsBase {

    /**
     * The dialog's five button panels as these tests use them: btns_0 cancel for a duel Ann sent,
     * btns_1 accept or decline for one she received, btns_2 play or close once accepted, btns_3 ok
     * for a declined one, btns_4 rematch or close for a finished one.
     */
    static final int[] II_PANELS = {R.id.btns_0, R.id.btns_1, R.id.btns_2, R.id.btns_3, R.id.btns_4};

    /**
     * Exactly one panel must be VISIBLE and every other one GONE rather than INVISIBLE, so a panel
     * left over from an earlier status fails the check.
     */
    static void assertPanel(Dialog anv_dialog, int ai_shown) {
        for (int li_panel : II_PANELS)
            assertEquals(li_panel == ai_shown ? View.VISIBLE : View.GONE, visibility(anv_dialog, li_panel));
    }

    @Test
    public void acceptCloseAndDeclineInvitations() throws Exception {
        // Ann's id is kept because Bob's invitations are addressed to it.
        int li_ann = register(S_ANN, "Ann");
        register(S_BOB, "Bob");
        // Sent first, so it lists second, in slot 1: handicap 2, difficulty 1 and 4 rows with a
        // 12-value board, which the dialog shows as bomb, difficulty_1 and 4x3.
        int li_declined = send(S_BOB, li_ann, 2, 1, 4, "0-0-1-1-2-2-3-3-4-4-0-0");
        // No settings, so send uses handicap 1, difficulty 0, 3 rows and the 6-value board, shown
        // as classic and 3x2.
        int li_accepted = send(S_BOB, li_ann);
        DuelsActivity luo_duels = openDuels().get();

        tap(slot(luo_duels, 0));
        Dialog lnv_dialog = latestDialog();
        // Display status 1 with the action-required icon, and the unread mark is already gone once
        // the dialog has been opened.
        assertSlot(luo_duels, 0, 1, R.drawable.action_required, false);
        assertPanel(lnv_dialog, R.id.btns_1);
        // No score has been posted yet, so the times row stays hidden.
        assertEquals(View.GONE, visibility(lnv_dialog, R.id.times));
        assertEquals(status(1), text(lnv_dialog, R.id.status_details));
        assertEquals(string(R.string.handicap_classic), text(lnv_dialog, R.id.handicap_title));
        assertEquals(string(R.string.size_3x2), text(lnv_dialog, R.id.size_title));
        // Accepting keeps the dialog open and switches it to btns_2, so the wait polls for that
        // panel instead of a dismissal.
        tap(lnv_dialog.findViewById(R.id.btns_1_accept_ripple));
        waitFor("accepted", () -> visibility(lnv_dialog, R.id.btns_2) == View.VISIBLE);
        assertEquals(string(R.string.duel_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(lnv_dialog, R.id.btns_1));
        // Bob's side now reads server status 2, and Ann's slot shows display status 4.
        assertEquals(2, serverDuel(S_BOB, li_accepted).getInt("status"));
        assertEquals(status(4), slotText(luo_duels, 0));
        tap(lnv_dialog.findViewById(R.id.btns_2_close_ripple));
        // Close only dismisses the dialog, so it is checked at once without waiting.
        assertFalse(lnv_dialog.isShowing());

        tap(slot(luo_duels, 1));
        Dialog lnv_second = latestDialog();
        assertEquals(string(R.string.handicap_bomb), text(lnv_second, R.id.handicap_title));
        assertEquals(string(R.string.difficulty_1), text(lnv_second, R.id.difficulty_title));
        assertEquals(string(R.string.size_4x3), text(lnv_second, R.id.size_title));
        tap(lnv_second.findViewById(R.id.btns_1_decline_ripple));
        waitFor("declined", () -> !lnv_second.isShowing());
        assertEquals(string(R.string.duel_declined), ShadowToast.getTextOfLatestToast());
        // Declining removes the duel from Ann's waiting list, so a reload leaves its slot hidden.
        assertEquals(View.GONE, slot(luo_duels, 1).getVisibility());
        // Bob still sees the duel, at server status 1, while Ann's list no longer returns it.
        assertEquals(1, serverDuel(S_BOB, li_declined).getInt("status"));
        assertNull(serverDuel(S_ANN, li_declined));
    }

    @Test
    public void cancelArchiveAndRematchOwnDuels() throws Exception {
        // Bob's id is the target of Ann's three duels.
        register(S_ANN, "Ann");
        int li_bob = register(S_BOB, "Bob");
        // Sent in this order, so the won duel ends in slot 0, the declined one in slot 1 and the
        // cancelled one in slot 2.
        int li_cancelled = send(S_ANN, li_bob), li_declined = send(S_ANN, li_bob);
        // Handicap 3, difficulty 2 and 5 rows with a 20-value board: the rematch must carry these
        // settings over.
        int li_won = send(S_ANN, li_bob, 3, 2, 5, "0-1-2-3-4-5-6-0-1-2-3-4-5-6-0-0-1-1-2-2");
        act(S_BOB, "declineduel", li_declined);
        act(S_BOB, "acceptduel", li_won);
        // Times are posted in milliseconds, and the lower one wins: Ann's 4000 beats Bob's 5000,
        // shown as 4.000 and 5.000.
        act(S_ANN, "score1duel", li_won, "score", 4000);
        act(S_BOB, "score2duel", li_won, "score", 5000);
        DuelsActivity luo_duels = openDuels().get();

        tap(slot(luo_duels, 2));
        Dialog lnv_dialog = latestDialog();
        assertPanel(lnv_dialog, R.id.btns_0);
        // Cancelling a pending duel removes it from Bob's list as well.
        tap(lnv_dialog.findViewById(R.id.btns_0_cancel_duel_ripple));
        waitFor("cancelled", () -> !lnv_dialog.isShowing());
        assertEquals(string(R.string.duel_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, slot(luo_duels, 2).getVisibility());
        assertNull(serverDuel(S_BOB, li_cancelled));

        tap(slot(luo_duels, 1));
        Dialog lnv_declined = latestDialog();
        assertPanel(lnv_declined, R.id.btns_3);
        // Ok archives the declined duel, removing it from Ann's server list.
        tap(lnv_declined.findViewById(R.id.btns_3_ok_ripple));
        waitFor("archived", () -> !lnv_declined.isShowing());
        assertEquals(View.GONE, slot(luo_duels, 1).getVisibility());
        assertNull(serverDuel(S_ANN, li_declined));

        tap(slot(luo_duels, 0));
        Dialog lnv_won = latestDialog();
        assertPanel(lnv_won, R.id.btns_4);
        assertEquals(View.VISIBLE, visibility(lnv_won, R.id.times));
        assertEquals("4.000", text(lnv_won, R.id.my_time));
        assertEquals("5.000", text(lnv_won, R.id.opponent_time));
        // Rematch archives the won duel, records the win under "wins." plus Bob's id, and opens a
        // new dialog, which the wait detects by comparing dialog identity.
        tap(lnv_won.findViewById(R.id.btns_4_rematch_ripple));
        waitFor("rematch dialog", () -> latestDialog() != lnv_won);
        assertEquals(1, MemoryApplication.inv_params.getPlayerParamInt("wins." + li_bob, 0));
        assertNull(serverDuel(S_ANN, li_won));

        // the rematch opens on the summary, with the same opponent and settings
        Dialog lnv_rematch = latestDialog();
        // The rematch dialog skips the opponent choice and opens on its summary.
        assertEquals(View.VISIBLE, visibility(lnv_rematch, R.id.summary));
        assertEquals(View.GONE, visibility(lnv_rematch, R.id.choice_opponent));
        assertTrue(text(lnv_rematch, R.id.summary_opponent).contains("Bob"));
        assertEquals(string(R.string.handicap_swap), text(lnv_rematch, R.id.summary_handicap_title));
        tap(lnv_rematch.findViewById(R.id.btns_challenge_ripple));
        waitFor("rematch sent", () -> !lnv_rematch.isShowing());
        // Sending the rematch reloads the list; the wait keeps the server query after that load.
        waitLoaded(luo_duels);
        // The rematch is looked up as the id right after the won duel, since no other duel was
        // created in between.
        JSONObject lnv_again = serverDuel(S_BOB, li_won + 1);
        assertEquals("Ann", lnv_again.getString("player1"));
        assertEquals(3, lnv_again.getInt("handicap"));
        assertEquals(2, lnv_again.getInt("difficulty"));
        assertEquals(5, lnv_again.getInt("rows"));
    }
}
