/*
 * Tests of the launcher screen against a per-test score server that is seeded before startApp.
 * startApp waits until both own rank scores are cached. The tests check rankings cached under
 * score_* keys, the nickname dialog on a first start, the share and rate intents, and the
 * interstitial counter over repeated challenges that are given up.
 */
package com.ixdarel.speedmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdarel.speedmemory.activity.StartActivity;
import com.ixdarel.speedmemory.dialog.LoginDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends SmBase {

    /** The Application sets up, the start screen shows, both rankings are fetched and cached. */
    @Test
    public void startShowsMenuAndCachesRankings() throws Exception {
        // 30 s scores are Alice 5, Tester 4 and Bruno 3; the only 60 s score is Alice's 9.
        score("dev-a", "Alice", "30", 5);
        score("dev-b", "Bruno", "30", 3);
        score("dev-a", "Alice", "60", 9);
        score(MemoryApplication.is_device_serial, "Tester", "30", 4);
        // A stored name keeps the nickname dialog from opening.
        MemoryApplication.inv_params.setString("player.name", "Tester");

        StartActivity lnv_start = startApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MemoryApplication);
        // The Application has loaded the interstitial by the time both rankings are cached.
        assertTrue(MemoryApplication.inv_interstitial_ad.isLoaded());
        assertEquals("Speed Memory", ((TextView) lnv_start.findViewById(R.id.start_title)).getText().toString());
        assertTrue(lnv_start.findViewById(R.id.start_menu_30_challenge).isShown());
        assertTrue(lnv_start.findViewById(R.id.start_menu_60_challenge).isShown());
        assertEquals("Connected as Tester", ((TextView) lnv_start.findViewById(R.id.start_connected_as)).getText().toString());
        assertEquals("Tester", MemoryApplication.inv_params.getString("player.name", ""));
        // Ranks 1 to 3 and the own score, first for 30 s and then for 60 s; empty ranks and the
        // missing own 60 s score are cached as 0.
        int[] lia_expected = {5, 4, 3, 4, 9, 0, 0, 0};
        String[] lsa_keys = {"score_1_30", "score_2_30", "score_3_30", "score_me_30", "score_1_60", "score_2_60", "score_3_60", "score_me_60"};
        for (int li_i = 0; li_i < lsa_keys.length; li_i++)
            assertEquals(lsa_keys[li_i], lia_expected[li_i], MemoryApplication.inv_params.getInt(lsa_keys[li_i], -1));
    }

    /** A first start asks for a nickname; the accepted one is stored and shown; the "connected as" line asks again. */
    @Test
    public void firstStartAsksNickname() throws Exception {
        // No stored name, so startApp ends with the nickname dialog open.
        StartActivity lnv_start = startApp();
        LoginDialog lnv_dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(lnv_dialog.isShowing());
        // On a first start there is no cancel, so a name must be given.
        assertFalse(lnv_dialog.findViewById(R.id.dialog_login_btns_cancel_ripple).isShown());

        ((EditText) lnv_dialog.findViewById(R.id.dialog_login_nickname)).setText(" Bobby ");
        tap(lnv_dialog.findViewById(R.id.dialog_login_btns_ok_ripple));
        idleUntil(() -> !lnv_dialog.isShowing());

        assertEquals("Bobby", MemoryApplication.inv_params.getString("player.name", ""));
        assertEquals("Connected as Bobby", ((TextView) lnv_start.findViewById(R.id.start_connected_as)).getText().toString());
        // The last form the server received carried the trimmed name.
        assertEquals("Bobby", server.forms.get(server.forms.size() - 1).get("device_nickname"));

        lnv_start.findViewById(R.id.start_connected_as).performClick();
        LoginDialog lnv_again = (LoginDialog) ShadowDialog.getLatestDialog();
        // The "connected as" line opens a new dialog that is prefilled and can be cancelled.
        assertTrue(lnv_again != lnv_dialog && lnv_again.isShowing());
        assertEquals("Bobby", ((EditText) lnv_again.findViewById(R.id.dialog_login_nickname)).getText().toString());
        assertTrue(lnv_again.findViewById(R.id.dialog_login_btns_cancel_ripple).isShown());
    }

    /** Share sends a chooser of ACTION_SEND with the store link, Rate an ACTION_VIEW of the market link. */
    @Test
    public void shareAndRate() throws Exception {
        returningPlayer("Tester");
        StartActivity lnv_start = startApp();

        // Share wraps an ACTION_SEND in a chooser.
        lnv_start.findViewById(R.id.start_share).performClick();
        Intent lnv_chooser = shadowOf(lnv_start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, lnv_chooser.getAction());
        Intent lnv_send = lnv_chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, lnv_send.getAction());
        assertEquals("text/plain", lnv_send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixdarel.speedmemory", lnv_send.getStringExtra(Intent.EXTRA_TEXT));

        lnv_start.findViewById(R.id.start_rate).performClick();
        Intent lnv_rate = shadowOf(lnv_start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lnv_rate.getAction());
        assertEquals("market://details?id=com.ixdarel.speedmemory", lnv_rate.getDataString());
    }

    /** The interstitial shows after every second challenge, starting with the first, and loads again after. */
    @Test
    public void interstitialEverySecondChallenge() throws Exception {
        returningPlayer("Tester");
        startApp();

        // ii_next_ad after each game is 1, 0, 1, 0, so the ad shows on the first game and then on
        // every second one.
        int[] lia_counter = {1, 0, 1, 0};
        for (int li_counter : lia_counter) {
            play(30);
            // Giving up ends each game at once.
            backKey(1);
            backToStart();
            assertEquals(li_counter, MemoryApplication.ii_next_ad);
            // A fresh interstitial is loaded after each game.
            assertTrue(MemoryApplication.inv_interstitial_ad.isLoaded());
        }
    }
}
