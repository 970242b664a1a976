/*
 * Shows a nickname dialog that the user cannot close by tapping outside it. On OK it trims the
 * entry and rejects short names with a toast. A changed name goes to DBServer.updateNickname,
 * which swaps the dialog's buttons for a progress view while the request runs. When the server
 * accepts the name, it is saved in MemoryApplication.is_player_name and in the stored params. The
 * OK and cancel paths call the close listener after closing, but the back key closes without
 * calling it.
 */
package com.ixdarel.speedmemory.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.R;
import com.ixdarel.speedmemory.tool.DBServer;
import com.ixdarel.speedmemory.tool.RippleView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a nickname of at least 3 characters after trimming and registers any change with the
 * server.
 */
public class LoginDialog extends Dialog {

    /**
     * May be null, so every call site checks it before calling onClose.
     */
    public LoginDialogOnCloseListener inv_listener = null;
    /**
     * Holds the trimmed entry from the OK tap until the server replies, so onOk saves exactly the
     * name that was sent.
     */
    private String is_name;

    public LoginDialog(Context anv_context, LoginDialogOnCloseListener anv_listener) {
        super(anv_context);
        inv_listener = anv_listener;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        // Outside taps never close the dialog, and back only closes it through the explicit
        // cancel() in onBackPressed.
        setCancelable(false);

        ((TextView) findViewById(R.id.dialog_login_title)).setTypeface(MemoryApplication.inv_menu_font);
        ((TextView) findViewById(R.id.dialog_login_title_bck)).setTypeface(MemoryApplication.inv_menu_font_bck);

        // Right-to-left layouts align the nickname field to the right, keeping it vertically
        // centred.
        boolean lb_rtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        if(lb_rtl) ((TextView) findViewById(R.id.dialog_login_nickname)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        ((RippleView) findViewById(R.id.dialog_login_btns_ok_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Trimmed, so a name of only spaces counts as too short.
                is_name = ((EditText) findViewById(R.id.dialog_login_nickname)).getText().toString().trim();

                if (is_name.length() < 3) {
                    Toast.makeText(getContext(), R.string.login_error_too_short_name, Toast.LENGTH_LONG).show();

                } else if(!is_name.equals(MemoryApplication.is_player_name)) {
                    // The cancel button's id name is passed only while that button is visible.
                    MemoryApplication.inv_dbserver.updateNickname(is_name, "dialog_login_btns_progress", findViewById(R.id.dialog_login_btns_cancel_ripple).getVisibility() == View.VISIBLE ? new String[]{"dialog_login_btns_ok_ripple", "dialog_login_btns_cancel_ripple"} : new String[]{"dialog_login_btns_ok_ripple"}, LoginDialog.this, new DBServer.OnServerInvoke() {
                        // DBServer restores the buttons and hides the progress view before either
                        // callback runs, so a refused name leaves OK usable for another try.
                        @Override
                        public void onOk(String response) {
                            try {
                                JSONObject lnv_json = new JSONObject(response);

                                // Code "0" means the name was accepted. Any other code keeps the
                                // dialog open and reports the name as taken.
                                if (!lnv_json.getString("code").equals("0")) {
                                    Toast.makeText(getContext(), R.string.login_error_name_already_used, Toast.LENGTH_LONG).show();
                                } else {
                                    // Persisting the name means getConnectedPlayer reads it on the
                                    // next start and skips this dialog.
                                    MemoryApplication.is_player_name = is_name;
                                    MemoryApplication.inv_params.setString("player.name", MemoryApplication.is_player_name);

                                    dismiss();

                                    if (inv_listener != null) {
                                        inv_listener.onClose();
                                    }
                                }
                            } catch (JSONException e) {
                                // A response that is not JSON or has no "code" leaves the dialog
                                // open and the name unchanged.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                            // On a network error the dialog closes without saving, so the listener
                            // shows the previous name.
                            dismiss();

                            if (inv_listener != null) {
                                inv_listener.onClose();
                            }
                        }
                    });
                }else {
                    // An unchanged name sends no request and just closes.
                    dismiss();

                    if (inv_listener != null) {
                        inv_listener.onClose();
                    }
                }
            }

        });


        ((RippleView) findViewById(R.id.dialog_login_btns_cancel_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                // Nothing is saved here, and the entered text is discarded.
                cancel();

                if (inv_listener != null) {
                    inv_listener.onClose();
                }
            }
        });

        // Cancel is hidden until a valid name exists, so a first-time player must choose one.
        findViewById(R.id.dialog_login_btns_cancel_ripple).setVisibility(MemoryApplication.is_player_name.length() < 3 ? View.GONE : View.VISIBLE);

        ((EditText) findViewById(R.id.dialog_login_nickname)).setText(MemoryApplication.is_player_name);
    }

    @Override
    public void onBackPressed() {
        if (!RippleView.animationRunning) {
            // Back closes the dialog only when a valid name already exists. Otherwise
            // super.onBackPressed does nothing because the dialog is not cancelable.
            if (MemoryApplication.is_player_name.length() >= 3){
                cancel();
            }

            super.onBackPressed();
        }
    }

    /**
     * StartActivity uses onClose to unlock rotation and refresh its "connected as" label.
     */
    public interface LoginDialogOnCloseListener {
        void onClose();
    }
}
