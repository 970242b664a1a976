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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** M8: DuelDialog's buttons for each status, each one changing the duel on the server and in the list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DuelActionsTest extends DuelsBase {

    static final int[] PANELS = {R.id.btns_0, R.id.btns_1, R.id.btns_2, R.id.btns_3, R.id.btns_4};

    static void assertPanel(Dialog dialog, int shown) {
        for (int panel : PANELS)
            assertEquals(panel == shown ? View.VISIBLE : View.GONE, visibility(dialog, panel));
    }

    @Test
    public void acceptCloseAndDeclineInvitations() throws Exception {
        int ann = register(ANN, "Ann");
        register(BOB, "Bob");
        int declined = send(BOB, ann, 2, 1, 4, "0-0-1-1-2-2-3-3-4-4-0-0");
        int accepted = send(BOB, ann);
        DuelsActivity duels = openDuels().get();

        ripple(slot(duels, 0));
        Dialog dialog = dialog();
        assertSlot(duels, 0, 1, R.drawable.action_required, false);
        assertPanel(dialog, R.id.btns_1);
        assertEquals(View.GONE, visibility(dialog, R.id.times));
        assertEquals(status(1), text(dialog, R.id.status_details));
        assertEquals(string(R.string.handicap_classic), text(dialog, R.id.handicap_title));
        assertEquals(string(R.string.size_3x2), text(dialog, R.id.size_title));
        ripple(dialog.findViewById(R.id.btns_1_accept_ripple));
        waitFor(() -> visibility(dialog, R.id.btns_2) == View.VISIBLE);
        assertEquals(string(R.string.duel_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(dialog, R.id.btns_1));
        assertEquals(2, serverDuel(BOB, accepted).getInt("status"));
        assertEquals(status(4), slotText(duels, 0));
        ripple(dialog.findViewById(R.id.btns_2_close_ripple));
        assertFalse(dialog.isShowing());

        ripple(slot(duels, 1));
        Dialog second = dialog();
        assertEquals(string(R.string.handicap_bomb), text(second, R.id.handicap_title));
        assertEquals(string(R.string.difficulty_1), text(second, R.id.difficulty_title));
        assertEquals(string(R.string.size_4x3), text(second, R.id.size_title));
        ripple(second.findViewById(R.id.btns_1_decline_ripple));
        waitFor(() -> !second.isShowing());
        assertEquals(string(R.string.duel_declined), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, slot(duels, 1).getVisibility());
        assertEquals(1, serverDuel(BOB, declined).getInt("status"));
        assertNull(serverDuel(ANN, declined));
    }

    @Test
    public void cancelArchiveAndRematchOwnDuels() throws Exception {
        register(ANN, "Ann");
        int bob = register(BOB, "Bob");
        int cancelled = send(ANN, bob), declined = send(ANN, bob), won = send(ANN, bob, 3, 2, 5, "0-1-2-3-4-5-6-0-1-2-3-4-5-6-0-0-1-1-2-2");
        act(BOB, "declineduel", declined);
        act(BOB, "acceptduel", won);
        act(ANN, "score1duel", won, "score", 4000);
        act(BOB, "score2duel", won, "score", 5000);
        DuelsActivity duels = openDuels().get();

        ripple(slot(duels, 2));
        Dialog dialog = dialog();
        assertPanel(dialog, R.id.btns_0);
        ripple(dialog.findViewById(R.id.btns_0_cancel_duel_ripple));
        waitFor(() -> !dialog.isShowing());
        assertEquals(string(R.string.duel_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, slot(duels, 2).getVisibility());
        assertNull(serverDuel(BOB, cancelled));

        ripple(slot(duels, 1));
        Dialog declinedDialog = dialog();
        assertPanel(declinedDialog, R.id.btns_3);
        ripple(declinedDialog.findViewById(R.id.btns_3_ok_ripple));
        waitFor(() -> !declinedDialog.isShowing());
        assertEquals(View.GONE, slot(duels, 1).getVisibility());
        assertNull(serverDuel(ANN, declined));

        ripple(slot(duels, 0));
        Dialog wonDialog = dialog();
        assertPanel(wonDialog, R.id.btns_4);
        assertEquals(View.VISIBLE, visibility(wonDialog, R.id.times));
        assertEquals("4.000", text(wonDialog, R.id.my_time));
        assertEquals("5.000", text(wonDialog, R.id.opponent_time));
        ripple(wonDialog.findViewById(R.id.btns_4_rematch_ripple));
        waitFor(() -> dialog() != wonDialog);
        assertEquals(1, MemoryApplication.inv_params.getPlayerParamInt("wins." + bob, 0));
        assertNull(serverDuel(ANN, won));

        // the rematch opens on the summary, with the same opponent and settings
        Dialog rematch = dialog();
        assertEquals(View.VISIBLE, visibility(rematch, R.id.summary));
        assertEquals(View.GONE, visibility(rematch, R.id.choice_opponent));
        assertTrue(text(rematch, R.id.summary_opponent).contains("Bob"));
        assertEquals(string(R.string.handicap_swap), text(rematch, R.id.summary_handicap_title));
        ripple(rematch.findViewById(R.id.btns_challenge_ripple));
        waitFor(() -> !rematch.isShowing());
        waitLoaded(duels);
        JSONObject again = serverDuel(BOB, won + 1);
        assertEquals("Ann", again.getString("player1"));
        assertEquals(3, again.getInt("handicap"));
        assertEquals(2, again.getInt("difficulty"));
        assertEquals(5, again.getInt("rows"));
    }
}
