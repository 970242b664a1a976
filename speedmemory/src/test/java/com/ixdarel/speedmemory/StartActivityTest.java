package com.ixdarel.speedmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.ixdarel.speedmemory.activity.StartActivity;
import com.ixdarel.speedmemory.dialog.LoginDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends SmBase {

    /** SM1: the Application sets up, the start screen shows, both rankings are fetched and cached. */
    @Test
    public void startShowsMenuAndCachesRankings() throws Exception {
        score("dev-a", "Alice", "30", 5);
        score("dev-b", "Bruno", "30", 3);
        score("dev-a", "Alice", "60", 9);
        score(MemoryApplication.is_device_serial, "Tester", "30", 4);
        MemoryApplication.inv_params.setString("player.name", "Tester");

        StartActivity lnv_start = startApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MemoryApplication);
        assertTrue(MemoryApplication.inv_interstitial_ad.isLoaded());
        assertEquals("Speed Memory", ((TextView) lnv_start.findViewById(R.id.start_title)).getText().toString());
        assertTrue(lnv_start.findViewById(R.id.start_menu_30_challenge).isShown());
        assertTrue(lnv_start.findViewById(R.id.start_menu_60_challenge).isShown());
        assertEquals("Connected as Tester", ((TextView) lnv_start.findViewById(R.id.start_connected_as)).getText().toString());
        assertEquals("Tester", MemoryApplication.inv_params.getString("player.name", ""));
        int[] lia_expected = {5, 4, 3, 4, 9, 0, 0, 0};
        String[] lsa_keys = {"score_1_30", "score_2_30", "score_3_30", "score_me_30", "score_1_60", "score_2_60", "score_3_60", "score_me_60"};
        for (int li_i = 0; li_i < lsa_keys.length; li_i++)
            assertEquals(lsa_keys[li_i], lia_expected[li_i], MemoryApplication.inv_params.getInt(lsa_keys[li_i], -1));
    }

    /** SM2: a first start asks for a nickname; the accepted one is stored and shown; the "connected as" line asks again. */
    @Test
    public void firstStartAsksNickname() throws Exception {
        StartActivity lnv_start = startApp();
        LoginDialog lnv_dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(lnv_dialog.isShowing());
        assertFalse(lnv_dialog.findViewById(R.id.dialog_login_btns_cancel_ripple).isShown());

        ((EditText) lnv_dialog.findViewById(R.id.dialog_login_nickname)).setText(" Bobby ");
        tap(lnv_dialog.findViewById(R.id.dialog_login_btns_ok_ripple));
        idleUntil(() -> !lnv_dialog.isShowing());

        assertEquals("Bobby", MemoryApplication.inv_params.getString("player.name", ""));
        assertEquals("Connected as Bobby", ((TextView) lnv_start.findViewById(R.id.start_connected_as)).getText().toString());
        assertEquals("Bobby", server.forms.get(server.forms.size() - 1).get("device_nickname"));

        lnv_start.findViewById(R.id.start_connected_as).performClick();
        LoginDialog lnv_again = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(lnv_again != lnv_dialog && lnv_again.isShowing());
        assertEquals("Bobby", ((EditText) lnv_again.findViewById(R.id.dialog_login_nickname)).getText().toString());
        assertTrue(lnv_again.findViewById(R.id.dialog_login_btns_cancel_ripple).isShown());
    }
}
