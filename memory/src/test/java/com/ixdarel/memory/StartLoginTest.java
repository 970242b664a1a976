/*
 * Drives the login flow under Robolectric: registering the device token at start and sending a
 * score queued earlier, the first-start login with a device account, and the login dialog's
 * refusals, name conflict and cancel branch. Helpers add accounts to the shadow AccountManager,
 * host a LoginDialog on a bare Activity, and fill the nickname before tapping OK. Assertions read
 * shared static state on MemoryApplication (player email and name, inv_params) and the forms
 * recorded per service action. That static state is written before the dialog or start screen is
 * built, so the order of these calls matters.
 */
package com.ixdarel.memory;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.memory.dialog.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login through the start screen, then the login dialog's branches. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends MemoryTestBase {

    /**
     * Each account gets the fixed type "com.example"; names that are not mail addresses are still
     * added, so the dialog's filtering can be checked.
     */
    private static void addAccount(String as_name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(as_name, "com.example"));
    }

    /**
     * The player fields are written before the dialog is built, so a logged-in dialog sees them;
     * idle(100) lets it settle before the caller reads its views.
     */
    private Dialog openLogin(boolean ab_logged_in) {
        if (ab_logged_in) {
            MemoryApplication.is_player_email = EMAIL;
            MemoryApplication.is_player_name = "alice";
        }
        Activity lnv_activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginDialog lnv_dialog = new LoginDialog(lnv_activity, null);
        lnv_dialog.show();
        idle(100);
        return lnv_dialog;
    }

    /**
     * The nickname is set first, then OK is tapped on its ripple view.
     */
    private void ok(Dialog anv_dialog, String as_nickname) {
        ((EditText) anv_dialog.findViewById(R.id.dialog_login_nickname)).setText(as_nickname);
        tap(anv_dialog.findViewById(R.id.dialog_login_btns_ok_ripple));
    }

    @Test
    public void startRegistersTheTokenAndSendsWhatWasQueued() throws Exception {
        // the start's token, made by the push stand-in and kept per device, is the one the game service got
        waitFor("token registered", () -> {
            String ls_token = MemoryApplication.inv_params.getGlobalParamString("token." + MemoryApplication.is_device_serial, "0");
            for (Map<String, String> lnv_form : sent("registertoken"))
                if (lnv_form.get("device_reg_token").equals(ls_token))
                    return true;
            return false;
        });

        // A score is queued while alice's email is set, then the email is cleared, so the later
        // start must find the player from storage before the queue can go out.
        storePlayer(EMAIL, "alice");
        MemoryApplication.is_player_email = EMAIL;
        MemoryApplication.inv_params.sendWhenPossibleScore("diff0_3x2_std", 4321, "");
        MemoryApplication.is_player_email = "";
        startApp();
        // The slot tosend.0 empties once the queued score is sent, so an empty string ends the
        // wait.
        waitFor("queued score sent", () -> MemoryApplication.inv_params.getPlayerParamString("tosend.0", "").equals(""));
        // The form carries 4321 as the time and the stored name, not the cleared static field.
        assertEquals("4321", sent("submitscore").get(0).get("score_time"));
        assertEquals("alice", sent("submitscore").get(0).get("player_name"));
    }

    @Test
    public void firstStartLogsInWithTheDeviceAccount() throws Exception {
        // "nomail" is not a mail address, so the spinner below holds one entry, EMAIL.
        addAccount("nomail");
        addAccount(EMAIL);
        StartActivity lnv_start = startApp();

        Dialog lnv_dialog = latestDialog();
        assertTrue(lnv_dialog instanceof LoginDialog);
        Spinner luo_accounts = lnv_dialog.findViewById(R.id.dialog_login_user_account);
        assertEquals(1, luo_accounts.getCount());
        assertEquals(EMAIL, luo_accounts.getItemAtPosition(0));
        // On a first login the cancel ripple is gone, so the player can't skip it.
        assertEquals(View.GONE, lnv_dialog.findViewById(R.id.dialog_login_btns_cancel_ripple).getVisibility());

        // An empty nickname is still accepted here; the stored name and the registerplayer form
        // both end up "alice".
        ok(lnv_dialog, "");
        waitFor("login accepted", () -> !lnv_dialog.isShowing());

        assertEquals(EMAIL, MemoryApplication.inv_params.getGlobalParamString("player.email", ""));
        assertEquals("alice", MemoryApplication.inv_params.getGlobalParamString(EMAIL + ".player.name", ""));
        assertEquals("alice", sent("registerplayer").get(0).get("player_name"));
        // After the dialog closes, the start screen's connected-as text must name both the player
        // and the email.
        String ls_connected = text(lnv_start, R.id.start_connected_as);
        assertTrue(ls_connected, ls_connected.contains("alice") && ls_connected.contains(EMAIL));
    }

    @Test
    public void noAccountAndShortNameAreRefused() {
        // With no device account at all, the dialog refuses with the no-mail message before it
        // looks at the name.
        Dialog lnv_dialog = openLogin(false);
        ok(lnv_dialog, "bob");
        assertEquals(string(R.string.login_error_no_mail), ShadowToast.getTextOfLatestToast());

        addAccount("ab@mail.example");
        // A new dialog is opened so its spinner lists the account added above.
        lnv_dialog = openLogin(false);
        ok(lnv_dialog, "");
        assertEquals(string(R.string.login_error_too_short_name), ShadowToast.getTextOfLatestToast());
        assertTrue(lnv_dialog.isShowing());
        // Neither refusal reached the service.
        assertTrue(sent("registerplayer").isEmpty());
    }

    @Test
    public void takenNameKeepsTheFirstLoginOpen() throws Exception {
        // bob already holds "bobby" on the service, so alice's request for that name conflicts.
        register("bob@mail.example", "bobby");
        addAccount(EMAIL);
        Dialog lnv_dialog = openLogin(false);
        ok(lnv_dialog, "bobby");
        // The refusal arrives from the service asynchronously, so the test waits for any toast
        // before checking which one it is.
        waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(string(R.string.login_error_name_already_used), ShadowToast.getTextOfLatestToast());
        assertTrue(lnv_dialog.isShowing());
        // Nothing is stored for the player after the refusal.
        assertEquals("", MemoryApplication.inv_params.getGlobalParamString("player.email", ""));
        // the first login still can't be skipped
        assertEquals(View.GONE, lnv_dialog.findViewById(R.id.dialog_login_btns_cancel_ripple).getVisibility());
    }

    @Test
    public void loggedInPlayerMayCancelOrKeepHisName() {
        addAccount(EMAIL);
        storePlayer(EMAIL, "alice");
        // A stored name plus logged-in fields make the cancel ripple visible and prefill the
        // nickname.
        Dialog lnv_dialog = openLogin(true);
        assertEquals(View.VISIBLE, lnv_dialog.findViewById(R.id.dialog_login_btns_cancel_ripple).getVisibility());
        assertEquals("alice", text(lnv_dialog, R.id.dialog_login_nickname));

        // Confirming the unchanged name closes the dialog at once and sends no registerplayer
        // request.
        ok(lnv_dialog, "alice");
        assertFalse(lnv_dialog.isShowing());
        assertTrue(sent("registerplayer").isEmpty());
    }
}
