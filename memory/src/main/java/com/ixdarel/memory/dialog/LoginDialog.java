/*
 * Shows a dialog where the user picks a device e-mail account and a nickname, registers that pair
 * through the shared DBServer, and stores it in MemoryApplication's static player fields and
 * params. onCreate fills the spinner with account names containing "@", preselects the current
 * player's e-mail and prefills the nickname. The OK button validates the input and skips the
 * server when nothing changed. Otherwise it calls savePlayerName and commits only when the reply's
 * id_player is not "-1". Cancel and back work only once a player e-mail of at least three
 * characters exists; both OK success and Cancel notify the close listener.
 */
package com.ixdarel.memory.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.RippleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog
{
	/**
	 * Notified after the dialog closes through OK or Cancel, and may be null.
	 */
	public LoginDialogOnCloseListener inv_listener;
	private String email;
	private String name;

	public LoginDialog(Context context, LoginDialogOnCloseListener listener)
	{
		super(context);
		this.inv_listener = listener;
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_login);
		// The dialog is not cancelable, so back does nothing unless onBackPressed cancels it
		// explicitly.
		setCancelable(false);

		((TextView) findViewById(R.id.dialog_login_title)).setTypeface(MemoryApplication.inv_card_font);
		((TextView) findViewById(R.id.dialog_login_title_bck)).setTypeface(MemoryApplication.inv_card_font_bck);


		boolean is_right_to_left = getContext().getResources().getBoolean(R.bool.is_right_to_left);
		if (is_right_to_left)
		{
			((Spinner) findViewById(R.id.dialog_login_user_account)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			((TextView) findViewById(R.id.dialog_login_nickname)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}

		((RippleView) findViewById(R.id.dialog_login_btns_ok_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
		{
			@Override
			public void onRippleComplete(RippleView rippleView)
			{
				// No account selected when the device has no e-mail account
				Object selected_account = ((Spinner) findViewById(R.id.dialog_login_user_account)).getSelectedItem();
				// With no accounts the spinner has no selected item, so the empty string leads to
				// the no-mail toast below.
				email = selected_account == null ? "" : selected_account.toString().trim();
				name = ((EditText) findViewById(R.id.dialog_login_nickname)).getText().toString().trim();

				if (email.equals(""))
				{
					Toast.makeText(getContext(), R.string.login_error_no_mail, Toast.LENGTH_LONG).show();
				} else
				{
					if (name.equals(""))
					{
						name = email.substring(0, email.indexOf("@"));
					}

					// The nickname "ab" from the example above has length 2 and is rejected here.
					if (name.length() < 3)
					{
						Toast.makeText(getContext(), R.string.login_error_too_short_name, Toast.LENGTH_LONG).show();
					} else
					{
						// If the pair is unchanged, the dialog closes without a server call.
						if (email.equals(MemoryApplication.is_player_email) && name.equals(MemoryApplication.is_player_name))
						{
							dismiss();
							if (inv_listener != null)
							{
								inv_listener.onClose();
							}
						} else
						{
							// The cancel button's id name is passed only while that button is visible,
							// so a rejected first login still cannot be skipped.
							MemoryApplication.inv_dbserver.savePlayerName(email, name, "dialog_login_btns_progress", findViewById(R.id.dialog_login_btns_cancel_ripple).getVisibility() == View.VISIBLE ? new String[]{"dialog_login_btns_ok_ripple", "dialog_login_btns_cancel_ripple"} : new String[]{"dialog_login_btns_ok_ripple"}, LoginDialog.this, new DBServer.OnServerInvoke()
							{
								@Override
								public void onOk(String result)
								{
									try
									{
										JSONObject json = new JSONObject(result);
										// An id_player of "-1" means the server rejected the
										// nickname, and the dialog stays open so the user can
										// retry.
										if (json.getString("id_player").equals("-1"))
										{
											Toast.makeText(getContext(), R.string.login_error_name_already_used, Toast.LENGTH_LONG).show();
										} else
										{
											MemoryApplication.is_player_email = email;
											MemoryApplication.is_player_name = name;
											MemoryApplication.inv_params.setGlobalParamString("player.email", MemoryApplication.is_player_email);
											MemoryApplication.inv_params.setPlayerParamString("player.name", MemoryApplication.is_player_name);
											// The theme falls back to 2 when no value is stored.
											MemoryApplication.ii_theme = MemoryApplication.inv_params.getPlayerParamInt("theme", 2);

											dismiss();
											if (inv_listener != null)
											{
												inv_listener.onClose();
											}
										}
									} catch (JSONException e)
									{
										e.printStackTrace();
									}
								}

								// On a server error the dialog stays open, so the user can press
								// OK again.
								@Override
								public void onError()
								{
								}
							});
						}
					}
				}
			}
		});

		((RippleView) findViewById(R.id.dialog_login_btns_cancel_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
		{
			@Override
			public void onRippleComplete(RippleView rippleView)
			{
				// Cancel leaves the stored player unchanged, but the listener still runs so the
				// caller can continue.
				cancel();
				if (inv_listener != null)
				{
					inv_listener.onClose();
				}
			}
		});

		// The cancel button is hidden while no player e-mail of at least three characters is
		// stored, so a first login must be completed.
		findViewById(R.id.dialog_login_btns_cancel_ripple).setVisibility(MemoryApplication.is_player_email.length() < 3 ? View.GONE : View.VISIBLE);


		Spinner user_account_spinner = (Spinner) findViewById(R.id.dialog_login_user_account);

		List<String> user_account_list = new ArrayList<String>();
		Account[] accounts = AccountManager.get(getContext()).getAccounts();
		for (int i = 0; i < accounts.length; i++)
		{
			// Only e-mail-like names are offered, which guarantees the "@" that the nickname
			// fallback relies on.
			if (accounts[i].name.contains("@"))
			{
				user_account_list.add(accounts[i].name);
			}
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, user_account_list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		user_account_spinner.setAdapter(dataAdapter);
		user_account_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				String user_account = ((Spinner) findViewById(R.id.dialog_login_user_account)).getSelectedItem().toString();
				// Each account remembers its own nickname under a global key of the form
				// "<account>.player.name", which is empty when unset.
				String player_name = MemoryApplication.inv_params.getGlobalParamString(user_account + ".player.name", "");
				((EditText) findViewById(R.id.dialog_login_nickname)).setText(player_name);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}
		});
		// Position 0 is already the default selection, and -1 means the stored e-mail is not among
		// the device accounts, so only later positions need setSelection.
		if (dataAdapter.getPosition(MemoryApplication.is_player_email) > 0)
		{
			user_account_spinner.setSelection(dataAdapter.getPosition(MemoryApplication.is_player_email));
		}

		((EditText) findViewById(R.id.dialog_login_nickname)).setText(MemoryApplication.is_player_name);
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a ripple animation is running.
		if (!RippleView.animationRunning)
		{
			// Because the dialog is not cancelable, super.onBackPressed alone does not close it.
			// This branch closes it only for an existing player, and the close listener is not
			// called on this path.
			if (MemoryApplication.is_player_email.length() >= 3)
			{
				cancel();
			}

			super.onBackPressed();
		}
	}


	/**
	 * Callback run after the dialog is dismissed or cancelled through its buttons.
	 */
	public interface LoginDialogOnCloseListener
	{
		void onClose();
	}
}
