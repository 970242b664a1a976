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
import org.robolectric.annotation.experimental.LazyApplication;

/** M12: the admin screen (logo tap with the admin e-mail), its player count, robot and cheat switches. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdminTest extends DuelsBase {

    static final String ADMIN = "admin@mail.example";

    @Test
    public void logoOpensAdminWithPlayerCount() throws Exception {
        register(BOB, "Bob");
        register("carl@mail.example", "Carl");
        RuntimeEnvironment.getApplication();
        MemoryApplication.inv_params.setGlobalParamString("player.email", ADMIN);
        MemoryApplication.inv_params.setGlobalParamString(ADMIN + ".player.name", "Admin");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(3000);
        start.findViewById(R.id.start_logo).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
        waitFor(() -> text(admin, R.id.admin_player_count).equals("2"));

        MemoryApplication.is_player_email = ANN;
        start.findViewById(R.id.start_logo).performClick();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void switchesReachTheBoard() throws Exception {
        int ann = register(ANN, "Ann");
        register(BOB, "Bob");
        int id = send(BOB, ann);
        act(ANN, "acceptduel", id);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        admin.findViewById(R.id.admin_robot).performClick();
        admin.findViewById(R.id.admin_cheat).performClick();
        ripple(admin.findViewById(R.id.admin_nav_back_ripple));
        assertTrue(admin.isFinishing());

        DuelsActivity duels = openDuels().get();
        BoardActivity board = play(duels, 0);
        for (int i = 0; i < 6; i++) {
            CardFragment card = card(board, i / 2, i % 2);
            TextView cheat = card.getView().findViewById(R.id.fragment_card_cheat_txt);
            assertEquals(View.VISIBLE, cheat.getVisibility());
            assertEquals(String.valueOf(card.getValue() + 1), cheat.getText().toString());
        }
        // the robot plays the board to the end on its own
        for (int i = 0; i < 120 && !board.isFinishing(); i++) idle(500);
        assertTrue(board.isFinishing());
        long elapsed = shadowOf(board).getResultIntent().getLongExtra("elapsedtime", 0);
        handBack(duels, board);
        waitFor(() -> serverDuel(ANN, id).getLong("score2") == elapsed);
    }

    /** With its memory, the robot completes a pair with the card it has seen: [0][0] goes with [1][0]. */
    @Test
    public void robotPairsARememberedCard() throws Exception {
        MemoryApplication.ii_ai_robot = 100;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra("rows", 3).putExtra("columns", 2).putExtra("pair_size", 2).putExtra("mode", "duel")
                .putExtra("board", "0-1-0-1-2-2");
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
        int removed = 0;
        for (int i = 0; i < 200 && removed == 0; i++) {
            idle(50);
            for (int c = 0; c < 6; c++) removed += card(board, c / 2, c % 2).isRemoved() ? 1 : 0;
        }
        assertTrue(card(board, 0, 0).isRemoved());
        assertTrue(card(board, 1, 0).isRemoved());
        assertFalse(card(board, 0, 1).isRemoved() || card(board, 1, 1).isRemoved());
    }
}
