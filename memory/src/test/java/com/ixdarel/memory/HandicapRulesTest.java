/*
 * Exercises the board generator and each handicap's rule on 4x3 training boards.
 * StartActivity.playTraining deals a board, and nextBoard picks up the BoardActivity it starts.
 * The tests tap cards and move the clock with idle so animations settle before they read
 * CardFragment values, their shown, removed and jailed flags, and the game progress. The handicaps
 * used are 1 ordinary, 2 bombs (value 9998), 3 swap, 4 gravity, 5 shuffle card (value 9999), 6
 * half and 7 jail. Two more tests cover how the clock banks a pause and the training result
 * against the player's own best.
 */
package com.ixdarel.memory;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.dialog.TrainingResultDialog;
import com.ixdarel.memory.fragment.CardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The board generator and each handicap's board rule, on 4x3 training boards dealt by StartActivity.playTraining. */
@RunWith(RobolectricTestRunner.class)
public class HandicapRulesTest extends MemoryTestBase {

    private StartActivity inv_start;

    @Before
    public void loggedIn() {
        storePlayer(EMAIL, "alice");
        inv_start = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * af_time_me is the player's own best; -1 is passed wherever no comparison with it is tested.
     */
    private BoardActivity training(int ai_handicap, float af_time_me) {
        inv_start.playTraining("lb", 4, 3, ai_handicap, 0, -1, -1, -1, af_time_me);
        return nextBoard(inv_start);
    }

    /**
     * Values are read in the order cards returns them, so two lists compare position by position.
     */
    private static List<Integer> values(List<CardFragment> anv_cards) {
        List<Integer> lnv_values = new ArrayList<>();
        for (CardFragment lnv_card : anv_cards)
            lnv_values.add(lnv_card.getValue());
        return lnv_values;
    }

    /**
     * Tokens are matched whole, so counting "1" never matches "10" or "9998".
     */
    private static int count(String as_board, String as_value) {
        int li_count = 0;
        for (String ls_token : as_board.split("-"))
            if (ls_token.equals(as_value))
                li_count++;
        return li_count;
    }

    @Test
    public void generateBoardPairsValuesByDifficultyAndAddsSpecials() {
        int[] lia_modulo = {3, 5, 7, 9};
        for (int li_d = 0; li_d < 4; li_d++) {
            // generateBoard takes the handicap, difficulty and rows; with 8 rows the board holds
            // 56 values.
            String ls_board = MemoryApplication.generateBoard(1, li_d, 8);
            assertEquals(56, ls_board.split("-").length);
            for (int li_v = 0; li_v < 10; li_v++) {
                int li_count = count(ls_board, String.valueOf(li_v));
                // Difficulty d uses only values below 3, 5, 7 or 9, each an even, nonzero number
                // of times; difficulty 0, for example, deals just 0, 1 and 2.
                assertTrue(ls_board, li_v < lia_modulo[li_d] ? li_count > 0 && li_count % 2 == 0 : li_count == 0);
            }
        }
        // Bombs (handicap 2) and shuffle cards (handicap 5) are counted for two difficulty and row
        // settings each.
        assertEquals(4, count(MemoryApplication.generateBoard(2, 0, 4), "9998"));
        assertEquals(6, count(MemoryApplication.generateBoard(2, 1, 6), "9998"));
        assertEquals(2, count(MemoryApplication.generateBoard(5, 0, 4), "9999"));
        assertEquals(4, count(MemoryApplication.generateBoard(5, 1, 6), "9999"));
        // The jail handicap adds neither special card.
        String ls_jail = MemoryApplication.generateBoard(7, 2, 5);
        assertEquals(0, count(ls_jail, "9998") + count(ls_jail, "9999"));
    }

    @Test
    public void bombsShowFirstStartTheClockLaterAndCostTenSeconds() {
        BoardActivity lnv_board = training(2, -1);
        List<CardFragment> lnv_bombs = new ArrayList<>();
        for (CardFragment lnv_card : cards(lnv_board)) {
            // At the start only the bombs are face up.
            assertEquals(lnv_card.getValue() == 9998, lnv_card.isDisplayed());
            if (lnv_card.getValue() == 9998)
                lnv_bombs.add(lnv_card);
        }
        assertEquals(4, lnv_bombs.size());
        // The clock stays at 0 until the first ordinary card is tapped.
        assertEquals(0, lnv_board.getGameProgress().il_starting_time);

        for (CardFragment lnv_card : cards(lnv_board))
            if (lnv_card.getValue() != 9998) {
                tapCard(lnv_card);
                break;
            }
        // After this pause the first tap has started the clock and the bombs have turned face
        // down.
        idle(800);
        assertTrue(lnv_board.getGameProgress().il_starting_time > 0);
        for (CardFragment lnv_bomb : lnv_bombs)
            assertFalse(lnv_bomb.isDisplayed());

        // A bomb is removed on its own, counts as one found card and adds a 10 second penalty.
        tapCard(lnv_bombs.get(0));
        idle(2500);
        assertTrue(lnv_bombs.get(0).isRemoved());
        assertEquals(1, lnv_board.getGameProgress().ii_found_card);
        assertEquals(10, lnv_board.getGameProgress().ii_time_penality);

        playToEnd(lnv_board);
        assertTrue(latestDialog() instanceof TrainingResultDialog);
        long ll_time = shadowOf(lnv_board).getResultIntent().getLongExtra("elapsedtime", -1);
        // The elapsed time includes the 10 s penalty, hence at least 10000 ms.
        assertTrue(String.valueOf(ll_time), ll_time >= 10000 && ll_time < 40000);
    }

    @Test
    public void swapExchangesTheValuesOfAMismatchedPair() {
        BoardActivity lnv_board = training(3, -1);
        // The loop keeps the last card whose value differs from the top-left card, so the two are
        // a sure miss.
        CardFragment lnv_a = card(lnv_board, 0, 0), lnv_b = null;
        for (CardFragment lnv_card : cards(lnv_board))
            if (lnv_card.getValue() != lnv_a.getValue())
                lnv_b = lnv_card;
        int li_a = lnv_a.getValue(), li_b = lnv_b.getValue();
        tapCard(lnv_a);
        tapCard(lnv_b);
        idle(2000);
        // After the miss settles, the two cards have traded values, and both stay hidden and in
        // play.
        assertEquals(li_b, lnv_a.getValue());
        assertEquals(li_a, lnv_b.getValue());
        assertFalse(lnv_a.isDisplayed() || lnv_b.isDisplayed() || lnv_a.isRemoved());
    }

    @Test
    public void gravityDropsTheCardsAboveAFoundPair() {
        BoardActivity lnv_board = training(4, -1);
        // a pair in the bottom row's first card's value, found below other cards
        CardFragment lnv_a = card(lnv_board, 3, 0), lnv_b = null;
        for (CardFragment lnv_card : cards(lnv_board))
            if (lnv_card != lnv_a && lnv_card.getValue() == lnv_a.getValue())
                lnv_b = lnv_card;
        // For each column, the values left after removing the pair, top to bottom, padded with
        // nulls at the top to 4 rows, where null means a removed card. For example, with the pair
        // at rows 1 and 3 of column 0, values v0 and v2 become null, null, v0, v2.
        List<List<Integer>> lnv_expected = new ArrayList<>();
        for (int li_c = 0; li_c < 3; li_c++) {
            List<Integer> lnv_column = new ArrayList<>();
            for (int li_r = 0; li_r < 4; li_r++)
                if (card(lnv_board, li_r, li_c) != lnv_a && card(lnv_board, li_r, li_c) != lnv_b)
                    lnv_column.add(card(lnv_board, li_r, li_c).getValue());
            while (lnv_column.size() < 4)
                lnv_column.add(0, null);
            lnv_expected.add(lnv_column);
        }
        tapCard(lnv_a);
        tapCard(lnv_b);
        idle(2500);
        for (int li_c = 0; li_c < 3; li_c++)
            for (int li_r = 0; li_r < 4; li_r++) {
                CardFragment lnv_card = card(lnv_board, li_r, li_c);
                Integer li_expected = lnv_expected.get(li_c).get(li_r);
                assertEquals("r" + li_r + "c" + li_c, li_expected == null, lnv_card.isRemoved());
                if (li_expected != null)
                    assertEquals("r" + li_r + "c" + li_c, (int) li_expected, lnv_card.getValue());
                assertFalse(lnv_card.isDisplayed());
            }
        // The board takes taps again after the cards have fallen.
        assertTrue(lnv_board.isClickable());
    }

    @Test
    public void shuffleCardReshufflesTheHiddenCards() {
        BoardActivity lnv_board = training(5, -1);
        CardFragment lnv_shuffle = null;
        for (CardFragment lnv_card : cards(lnv_board))
            if (lnv_card.getValue() == 9999)
                lnv_shuffle = lnv_card;
        List<CardFragment> lnv_others = cards(lnv_board);
        lnv_others.remove(lnv_shuffle);
        // Values of every card except the shuffle card, in board order, taken before the shuffle.
        List<Integer> lnv_before = values(lnv_others);

        tapCard(lnv_shuffle);
        idle(2500);
        assertTrue(lnv_shuffle.isRemoved());
        assertEquals(1, lnv_board.getGameProgress().ii_found_card);
        List<Integer> lnv_after = values(lnv_others);
        // The order changes but the same values remain, checked by comparing sorted copies.
        assertNotEquals(lnv_before, lnv_after);
        Collections.sort(lnv_before);
        Collections.sort(lnv_after);
        assertEquals(lnv_before, lnv_after);
        assertTrue(lnv_board.isClickable());
    }

    @Test
    public void halfPicksTheFirstCardOfEveryPair() {
        BoardActivity lnv_board = training(6, -1);
        // After half a second one card is already shown with its click overlay and counts as
        // selected, so the player picks only the second card of each pair.
        idle(500);
        List<CardFragment> lnv_shown = new ArrayList<>();
        for (CardFragment lnv_card : cards(lnv_board))
            if (lnv_card.isDisplayed())
                lnv_shown.add(lnv_card);
        assertEquals(1, lnv_shown.size());
        assertEquals(View.VISIBLE, lnv_shown.get(0).getView().findViewById(R.id.fragment_card_click).getVisibility());
        assertEquals(1, lnv_board.getSelectedCardCount());

        playPair(lnv_board);
        // After a pair is found the next first card is already selected again.
        assertEquals(2, lnv_board.getGameProgress().ii_found_card);
        assertEquals(1, lnv_board.getSelectedCardCount());
        playToEnd(lnv_board);
        assertTrue(latestDialog() instanceof TrainingResultDialog);
    }

    /**
     * Jail flags in board order, true where getJailed returns 1.
     */
    private static List<Boolean> jailed(BoardActivity anv_board) {
        List<Boolean> lnv_jailed = new ArrayList<>();
        for (CardFragment lnv_card : cards(anv_board))
            lnv_jailed.add(lnv_card.getJailed() == 1);
        return lnv_jailed;
    }

    @Test
    public void jailedCardsRefuseTapsMoveAndAreFreedOnePerPair() {
        BoardActivity lnv_board = training(7, -1);
        List<Boolean> lnv_before = jailed(lnv_board);
        // Five cards start jailed; tapping one does not turn it face up.
        assertEquals(5, Collections.frequency(lnv_before, true));
        CardFragment lnv_prisoner = cards(lnv_board).get(lnv_before.indexOf(true));
        tapCard(lnv_prisoner);
        idle(500);
        assertFalse(lnv_prisoner.isDisplayed());

        // a miss moves the jail marks among the hidden cards and keeps their count
        List<CardFragment> lnv_free = hidden(lnv_board);
        // Pairs the first hidden card with the first hidden card of another value, forcing a miss.
        for (CardFragment lnv_card : lnv_free)
            if (lnv_card.getValue() != lnv_free.get(0).getValue()) {
                tapCard(lnv_free.get(0));
                tapCard(lnv_card);
                break;
            }
        idle(2000);
        List<Boolean> lnv_after = jailed(lnv_board);
        // The miss moves the jail flags but keeps five of them.
        assertNotEquals(lnv_before, lnv_after);
        assertEquals(5, Collections.frequency(lnv_after, true));
        assertTrue(lnv_board.isClickable());

        playPair(lnv_board);
        idle(1000);
        // Finding a pair frees exactly one card.
        assertEquals(4, Collections.frequency(jailed(lnv_board), true));
    }

    /** An ordinary game's clock starts once, with the board; leaving the app while the give-up dialog holds it banks no time twice. */
    @Test
    public void clockStartsOnceAndBanksEachPauseOnce() {
        inv_start.playTraining("lb", 4, 3, 1, 0, -1, -1, -1, -1);
        // The board is built from the started intent through a controller, so the test can pause
        // it later.
        ActivityController<BoardActivity> lnv_controller = Robolectric.buildActivity(BoardActivity.class, shadowOf(inv_start).getNextStartedActivityForResult().intent).setup();
        BoardActivity lnv_board = lnv_controller.get();
        long ll_start = lnv_board.getGameProgress().il_starting_time;
        idle(800);
        // The start time is set once when the board opens and does not move during play.
        assertEquals(ll_start, lnv_board.getGameProgress().il_starting_time);

        // Moving the start 5 s back makes the back key bank at least 5000 ms when it opens the
        // give-up dialog.
        lnv_board.getGameProgress().il_starting_time -= 5000;
        lnv_board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        long ll_banked = lnv_board.getGameProgress().il_cumulative_pre_pause_time;
        assertTrue(ll_banked >= 5000);
        lnv_controller.pause();
        // Pausing while that dialog is open must not bank the same time again.
        assertEquals(ll_banked, lnv_board.getGameProgress().il_cumulative_pre_pause_time);
    }

    @Test
    public void slowerThanTheOwnBestIsNotImproved() {
        // A best time this small is beaten by no game played here, so the result shows the lost
        // icon.
        BoardActivity lnv_board = training(1, 0.001f);
        playToEnd(lnv_board);
        Dialog lnv_result = latestDialog();
        assertEquals(R.drawable.action_lost, shadowOf(((ImageView) lnv_result.findViewById(R.id.dialog_training_result_img)).getDrawable()).getCreatedFromResId());
    }
}
