/*
 * Opens the highscores dialog from the start screen's 30 s and 60 s buttons and reads its rows.
 * Each row is reduced to a "name score" string with " bold" added for the own player, or null when
 * the row is hidden. Rankings are seeded on the server before the app starts.
 */
package com.ixdarel.speedmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdarel.speedmemory.dialog.HighscoresDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HighscoresDialogTest extends SmBase {

    private HighscoresDialog dialog;

    /** Taps that highscores button and waits for the rows. */
    private void open(int seconds) throws Exception {
        tap(start.get().findViewById(MemoryApplication.getResourceId("start_menu_highscores_%d_ripple", seconds)));
        dialog = (HighscoresDialog) ShadowDialog.getLatestDialog();
        // The rows are read only after the loading view is hidden, which is when the ranking
        // answer has arrived.
        idleUntil(() -> !dialog.findViewById(R.id.dialog_training_leaderboard_loading).isShown());
    }

    /** Name, score and whether the row shows in bold; null when the row is hidden. */
    private String row(String which) {
        // Row ids are dialog_training_leaderboard_ followed by 1 to 5 or "me".
        ViewGroup luo_row = (ViewGroup) dialog.findViewById(MemoryApplication.getResourceId("dialog_training_leaderboard_" + which));
        if (!luo_row.isShown()) return null;
        TextView luo_name = (TextView) luo_row.getChildAt(0);
        // The typeface may be null, which counts as not bold.
        boolean lb_bold = luo_name.getTypeface() != null && (luo_name.getTypeface().getStyle() & Typeface.BOLD) != 0;
        return luo_name.getText() + " " + ((TextView) luo_row.getChildAt(1)).getText() + (lb_bold ? " bold" : "");
    }

    /** Both buttons show rows 1 to 5 of their duration and the own row below them. */
    @Test
    public void buttonsShowTopFiveAndOwnRow() throws Exception {
        returningPlayer("Tester");
        // Players 1 to 6 score 11 to 16, so the top five run from Player6 at 16 down to Player2 at
        // 12, and Player1 drops out.
        for (int li_i = 1; li_i <= 6; li_i++) score("dev-" + li_i, "Player" + li_i, "30", 10 + li_i);
        score("dev-1", "Player1", "60", 20);
        // The own score of 2 is below the top five, so it shows in the own row.
        score(MemoryApplication.is_device_serial, "Tester", "30", 2);
        startApp();

        open(30);
        String[] lsa_expected = {"Player6 16", "Player5 15", "Player4 14", "Player3 13", "Player2 12", "Tester 2 bold"};
        String[] lsa_rows = {"1", "2", "3", "4", "5", "me"};
        for (int li_i = 0; li_i < 6; li_i++) assertEquals(lsa_expected[li_i], row(lsa_rows[li_i]));
        tap(dialog.findViewById(R.id.dialog_training_btn_ok_ripple));
        assertFalse(dialog.isShowing());

        open(60);
        assertEquals("Player1 20", row("1"));
        // An empty rank shows a blank name and 0.
        assertEquals(" 0", row("2"));
        // With no own 60 s score, the own row shows 0.
        assertEquals("Tester 0 bold", row("me"));
        // The last ranking request asked for the 60 s game.
        assertEquals("60", server.sent("getranking").get(server.count("getranking") - 1).get("game_name"));
    }

    /** An own rank within the top five is shown in bold in its row, without the own row. */
    @Test
    public void ownRankInTopFiveIsBold() throws Exception {
        returningPlayer("Tester");
        score("dev-1", "Player1", "30", 9);
        score(MemoryApplication.is_device_serial, "Tester", "30", 4);
        // The own score of 4 sits between 9 and 3, so it takes rank 2.
        score("dev-2", "Player2", "30", 3);
        startApp();

        open(30);
        assertEquals("Player1 9", row("1"));
        assertEquals("Tester 4 bold", row("2"));
        assertEquals("Player2 3", row("3"));
        assertEquals(null, row("me"));
    }
}
