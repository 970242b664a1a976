/*
 * Drives the nickname dialog that a first start opens when no name is stored. Another device
 * already holds "Carol". Each attempt sets the text and taps OK, then the test checks the toast,
 * whether the dialog stays open, the stored player name and the count of nickname requests.
 */
package com.ixdarel.speedmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixdarel.speedmemory.dialog.LoginDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginDialogTest extends SmBase {

    private LoginDialog dialog;

    /**
     * tap idles past the 250 ms ripple, so OK's listener has run.
     */
    private void ok(String name) {
        ((EditText) dialog.findViewById(R.id.dialog_login_nickname)).setText(name);
        tap(dialog.findViewById(R.id.dialog_login_btns_ok_ripple));
    }

    /** Too short and taken names (taken again on a retry) keep the dialog open with their toast; an unchanged name closes it unasked. */
    @Test
    public void nicknameBranches() throws Exception {
        post("dev-c", "mode", "nickname", "device_nickname", "Carol");
        startApp();
        dialog = (LoginDialog) ShadowDialog.getLatestDialog();

        // Trimmed to "ab", which is too short and is rejected before any request is made.
        ok("  ab  ");
        assertEquals(dialog.getContext().getString(R.string.login_error_too_short_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, server.count("nickname"));

        // A taken name gets an error toast, the OK button comes back and the progress view hides.
        ok("Carol");
        String ls_used = dialog.getContext().getString(R.string.login_error_name_already_used);
        idleUntil(() -> ls_used.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.dialog_login_btns_ok_ripple).isShown());
        assertFalse(dialog.findViewById(R.id.dialog_login_btns_progress).isShown());
        assertEquals("", MemoryApplication.inv_params.getString("player.name", ""));

        // Reset so the wait below needs a new toast, not the earlier one.
        ShadowToast.reset();
        ok("Carol");
        idleUntil(() -> ls_used.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(2, server.count("nickname"));

        ok("Dave");
        idleUntil(() -> !dialog.isShowing());
        assertEquals("Dave", MemoryApplication.inv_params.getString("player.name", ""));

        start.get().findViewById(R.id.start_connected_as).performClick();
        dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        // An unchanged name closes the dialog without a request, so the count stays at 3: Carol,
        // Carol, Dave.
        ok("Dave");
        assertFalse(dialog.isShowing());
        assertEquals(3, server.count("nickname"));
    }
}
