/*
 * Three Robolectric tests of the admin screen. The first opens it through the start logo while the
 * admin e-mail is the player's and checks the player count it loads, then shows the same tap
 * starting nothing for another e-mail. The second turns on the robot and cheat switches there and
 * follows their effect into a duel board, up to the elapsed time reaching the server as score2.
 * The third builds a small board by hand and checks which pair the robot removes first.
 */
package com.ixdarel.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdarel.memory.activity.AdminActivity;
import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.DuelsActivity;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.fragment.CardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The admin screen (logo tap with the admin e-mail), its player count, robot and cheat switches. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest extends DuelsBase {

    /**
     * The logo opens the admin screen only while the player e-mail is this one, as the end of the
     * first test checks.
     */
    static final String S_ADMIN = "admin@mail.example";

    @Test
    public void logoOpensAdminWithPlayerCount() throws Exception {
        // The expected count of "2" comes from these two registrations.
        register(S_BOB, "Bob");
        register("carl@mail.example", "Carl");
        storePlayer(S_ADMIN, "Admin");
        StartActivity luo_start = startApp();
        view(luo_start, R.id.start_logo).performClick();
        Intent lnv_next = shadowOf(luo_start).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), lnv_next.getComponent().getClassName());
        AdminActivity luo_admin = Robolectric.buildActivity(AdminActivity.class, lnv_next).setup().get();
        // The count arrives through an asynchronous request, so the text is polled rather than
        // read once.
        waitFor("player count", () -> text(luo_admin, R.id.admin_player_count).equals("2"));

        // With another e-mail, the same tap must start no activity.
        MemoryApplication.is_player_email = S_ANN;
        view(luo_start, R.id.start_logo).performClick();
        assertNull(shadowOf(luo_start).getNextStartedActivity());
    }

    @Test
    public void switchesReachTheBoard() throws Exception {
        // The duel id is kept to look up the sent score on the server at the end.
        int li_id = acceptedDuel();
        AdminActivity luo_admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        view(luo_admin, R.id.admin_robot).performClick();
        view(luo_admin, R.id.admin_cheat).performClick();
        tap(view(luo_admin, R.id.admin_nav_back_ripple));
        assertTrue(luo_admin.isFinishing());

        DuelsActivity luo_duels = openDuels().get();
        BoardActivity luo_board = play(luo_duels, 0);
        for (CardFragment lnv_card : cards(luo_board)) {
            TextView luo_cheat = lnv_card.getView().findViewById(R.id.fragment_card_cheat_txt);
            assertEquals(View.VISIBLE, luo_cheat.getVisibility());
            // The cheat text is the card value plus one, so a card of value 0 shows "1".
            assertEquals(String.valueOf(lnv_card.getValue() + 1), luo_cheat.getText().toString());
        }
        // the robot plays the board to the end on its own
        for (int li_i = 0; li_i < 120 && !luo_board.isFinishing(); li_i++) idle(500);
        assertTrue(luo_board.isFinishing());
        // a removed card's empty place shows no value
        for (CardFragment lnv_card : cards(luo_board)) {
            assertTrue(lnv_card.isRemoved());
            assertFalse(lnv_card.getView().findViewById(R.id.fragment_card_cheat_txt).isShown());
        }
        // Defaults to 0 if the extra is missing; the server's score2 must then equal it.
        long ll_elapsed = shadowOf(luo_board).getResultIntent().getLongExtra("elapsedtime", 0);
        handBack(luo_duels, luo_board);
        waitFor("time sent", () -> serverDuel(S_ANN, li_id).getLong("score2") == ll_elapsed);
    }

    /** With its memory, the robot completes a pair with the card it has seen: [0][0] goes with [1][0]. */
    @Test
    public void robotPairsARememberedCard() throws Exception {
        MemoryApplication.ii_ai_robot = 100;
        // Read row by row over 2 columns, the board gives value 0 at [0][0] and [1][0], value 1 at
        // [0][1] and [1][1], and value 2 on row 2.
        Intent lnv_intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra("rows", 3).putExtra("columns", 2).putExtra("pair_size", 2).putExtra("mode", "duel")
                .putExtra("board", "0-1-0-1-2-2");
        BoardActivity luo_board = Robolectric.buildActivity(BoardActivity.class, lnv_intent).setup().get();
        int li_removed = 0;
        // Polls every 50 ms, up to 200 times, stopping once any card is removed.
        for (int li_i = 0; li_i < 200 && li_removed == 0; li_i++) {
            idle(50);
            // li_c maps to row li_c / 2 and column li_c % 2, so li_c 3 is [1][1].
            for (int li_c = 0; li_c < 6; li_c++) li_removed += card(luo_board, li_c / 2, li_c % 2).isRemoved() ? 1 : 0;
        }
        assertTrue(card(luo_board, 0, 0).isRemoved());
        assertTrue(card(luo_board, 1, 0).isRemoved());
        // The value-1 pair must still be in place, so the first removal was the value-0 pair.
        assertFalse(card(luo_board, 0, 1).isRemoved() || card(luo_board, 1, 1).isRemoved());
    }
}
