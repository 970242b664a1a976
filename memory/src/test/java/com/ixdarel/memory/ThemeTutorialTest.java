/*
 * Tests the start menu's theme dialog and the tutorial board for a logged-in player. Setup stores
 * alice and starts the start screen; menu entries are found by their position in start_menu_a,
 * where 0 opens the tutorial board and 3 the theme dialog. Theme checks compare the resource each
 * preview ImageView was built from with the drawables named card_<theme>_<index>. The tutorial is
 * stepped by drawing its TutoView onto an off-screen canvas while polling its animation state,
 * then touching it, then letting the board act.
 */
package com.ixdarel.memory;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixdarel.memory.activity.BoardActivity;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.dialog.MsgDialog;
import com.ixdarel.memory.dialog.ThemeSelectionDialog;
import com.ixdarel.memory.fragment.CardFragment;
import com.ixdarel.memory.tool.TutoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Theme selection and tutorial, from the start screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTutorialTest extends MemoryTestBase {

    /**
     * The start screen built in loggedIn; menu() reads from it, and nextBoard takes it as the
     * board's parent.
     */
    private StartActivity inv_start;

    @Before
    public void loggedIn() {
        // The player is stored before startApp, so the start screen opens logged in and shows no
        // first-login dialog.
        storePlayer(EMAIL, "alice");
        inv_start = startApp();
    }

    /**
     * Menu entries are picked by child index, so reordering start_menu_a's children changes which
     * entry each test opens.
     */
    private View menu(int ai_index) {
        return ((android.view.ViewGroup) inv_start.findViewById(R.id.start_menu_a)).getChildAt(ai_index);
    }

    /**
     * The shadow returns the resource id the drawable was created from, giving a plain int to
     * compare with a looked-up drawable id.
     */
    private static int shownImage(ImageView auo_image) {
        return shadowOf(auo_image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Checks the 9 preview slots dialog_theme_selection_card_0 to 8, resolving both view and
     * drawable ids by name in the com.ixdarel.memory package.
     */
    private static void assertTheme(Dialog anv_dialog, int ai_theme) {
        for (int li_i = 0; li_i < 9; li_i++) {
            ImageView luo_card = anv_dialog.findViewById(anv_dialog.getContext().getResources().getIdentifier("dialog_theme_selection_card_" + li_i, "id", "com.ixdarel.memory"));
            assertEquals(anv_dialog.getContext().getResources().getIdentifier("card_" + ai_theme + "_" + li_i, "drawable", "com.ixdarel.memory"), shownImage(luo_card));
        }
    }

    /**
     * performClick is repeated with no idle in between, so several steps happen in one burst.
     */
    private static void click(Dialog anv_dialog, int ai_id, int ai_times) {
        for (int li_i = 0; li_i < ai_times; li_i++)
            anv_dialog.findViewById(ai_id).performClick();
    }

    @Test
    public void themeIsChosenStoredAndUsedOnTheBoard() {
        tap(menu(3));
        Dialog lnv_dialog = latestDialog();
        assertTrue(lnv_dialog instanceof ThemeSelectionDialog);
        // With nothing chosen yet, the preview opens on theme 2.
        assertTheme(lnv_dialog, 2);

        // Three steps back from 2 would reach -1, but the index stops at 0 and the previous arrow
        // dims to alpha 0.2.
        click(lnv_dialog, R.id.dialog_theme_selection_previous, 3);
        assertTheme(lnv_dialog, 0);
        assertEquals(0.2f, lnv_dialog.findViewById(R.id.dialog_theme_selection_previous).getAlpha(), 0.001f);
        // Five steps forward from 0 would reach 5, but the index stops at 4 and the next arrow
        // dims.
        click(lnv_dialog, R.id.dialog_theme_selection_next, 5);
        assertTheme(lnv_dialog, 4);
        assertEquals(0.2f, lnv_dialog.findViewById(R.id.dialog_theme_selection_next).getAlpha(), 0.001f);
        tap(lnv_dialog.findViewById(R.id.dialog_theme_selection_btn_select_ripple));
        assertFalse(lnv_dialog.isShowing());
        // The chosen theme is stored per player, under the email followed by ".theme".
        assertEquals(4, MemoryApplication.inv_params.getGlobalParamInt(EMAIL + ".theme", -1));

        // cancel keeps the stored theme
        tap(menu(3));
        lnv_dialog = latestDialog();
        assertTheme(lnv_dialog, 4);
        // One step back moves the preview to theme 3; cancelling must leave both the live and the
        // stored theme at 4.
        click(lnv_dialog, R.id.dialog_theme_selection_previous, 1);
        tap(lnv_dialog.findViewById(R.id.dialog_theme_selection_btn_cancel_ripple));
        assertEquals(4, MemoryApplication.ii_theme);
        assertEquals(4, MemoryApplication.inv_params.getGlobalParamInt(EMAIL + ".theme", -1));

        // the tutorial board deals its cards with theme 4's images
        tap(menu(0));
        BoardActivity lnv_board = nextBoard(inv_start);
        // The card at row 0, column 1 must show the theme 4 image for its own value.
        CardFragment lnv_card = card(lnv_board, 0, 1);
        assertEquals(lnv_board.getResources().getIdentifier("card_4_" + lnv_card.getValue(), "drawable", "com.ixdarel.memory"),
                shownImage((ImageView) lnv_card.getView().findViewById(R.id.fragment_card_value)));
    }

    /** Lets time pass while drawing the tutorial overlay, which only moves on in onDraw. */
    private static void drawUntil(TutoView auo_tuto, String as_what, java.util.function.BooleanSupplier anv_condition) throws Exception {
        // The canvas is at least 1x1, because Bitmap.createBitmap throws for a zero size, which
        // the view can have before layout.
        Canvas lnv_canvas = new Canvas(Bitmap.createBitmap(Math.max(1, auo_tuto.getWidth()), Math.max(1, auo_tuto.getHeight()), Bitmap.Config.ARGB_8888));
        // Each poll draws the overlay once more, so its animation advances between checks.
        waitFor(as_what, () -> {
            auo_tuto.draw(lnv_canvas);
            return anv_condition.getAsBoolean();
        });
    }

    /** One tutorial step: wait for its text to be shown, touch the screen, let the overlay close and the step act. */
    private static void nextStep(TutoView auo_tuto) throws Exception {
        // Waits until the overlay is visible with ii_animation_type 2 before touching it.
        drawUntil(auo_tuto, "tutorial step shown", () -> auo_tuto.getVisibility() == View.VISIBLE && auo_tuto.ii_animation_type == 2);
        long ll_now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is dispatched; no ACTION_UP follows.
        auo_tuto.dispatchTouchEvent(MotionEvent.obtain(ll_now, ll_now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // After the touch, the type must move off 2 and then off 3 before the step counts as
        // closed.
        drawUntil(auo_tuto, "tutorial step closing", () -> auo_tuto.ii_animation_type != 2);
        drawUntil(auo_tuto, "tutorial step closed", () -> auo_tuto.ii_animation_type != 3);
        // 1200 ms of idle lets the step's own action on the board run.
        idle(1200);
    }

    @Test
    public void tutorialWalksItsStepsThenPlaysToTheEnd() throws Exception {
        tap(menu(0));
        BoardActivity lnv_board = nextBoard(inv_start);
        // The tutorial is a fixed 4x3 board without the rank column.
        assertEquals("tutorial", lnv_board.getGameParams().is_mode);
        assertEquals(4, lnv_board.getGameParams().ii_rows);
        assertEquals(3, lnv_board.getGameParams().ii_columns);
        assertEquals(View.GONE, lnv_board.findViewById(R.id.board_rank_1).getVisibility());
        // The deal is read row by row: index i is row i / 3, column i % 3, so i = 7 is row 2,
        // column 1, value 1.
        int[] lia_dealt = {0, 1, 0, 2, 1, 2, 0, 1, 1, 0, 2, 2};
        for (int li_i = 0; li_i < 12; li_i++)
            assertEquals(lia_dealt[li_i], card(lnv_board, li_i / 3, li_i % 3).getValue());

        TutoView luo_tuto = lnv_board.findViewById(R.id.board_tutoview);
        nextStep(luo_tuto); // 0: first card turned
        // Cards (0,0) and (0,1) hold 0 and 1, so the first pair misses and both are turned back.
        assertTrue(card(lnv_board, 0, 0).isDisplayed());
        nextStep(luo_tuto); // 1: second card turned
        nextStep(luo_tuto); // 2: no pair, both turned back
        assertFalse(card(lnv_board, 0, 0).isDisplayed() || card(lnv_board, 0, 1).isDisplayed());
        // Card (0,2) holds 0, the match for (0,0), so step 4 removes that pair.
        nextStep(luo_tuto); // 3: the matching card
        nextStep(luo_tuto); // 4: the pair goes
        assertTrue(card(lnv_board, 0, 0).isRemoved() && card(lnv_board, 0, 2).isRemoved());
        // Until the timer step, the starting time stays 0 and the board takes no taps; step 5
        // starts the clock and enables the board.
        assertEquals(0, lnv_board.getGameProgress().il_starting_time);
        assertFalse(lnv_board.isClickable());
        nextStep(luo_tuto); // 5: the timer
        assertTrue(lnv_board.getGameProgress().il_starting_time > 0);
        assertTrue(lnv_board.isClickable());

        playToEnd(lnv_board);
        Dialog lnv_dialog = latestDialog();
        assertTrue(lnv_dialog instanceof MsgDialog);
        assertEquals(lnv_board.getString(R.string.board_tutorial_finished_title), text(lnv_dialog, R.id.dialog_msg_title));
        // The finished dialog's first button closes the board.
        tap(lnv_dialog.findViewById(R.id.dialog_msg_btn_1_ripple));
        assertTrue(lnv_board.isFinishing());
    }
}
