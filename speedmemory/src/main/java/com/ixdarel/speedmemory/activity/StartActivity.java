/*
 * Runs the start menu of the game. It styles the title and the two challenge buttons, wires the
 * 30- and 60-second play and highscore ripples, and adds share and rate actions. On creation it
 * checks for a stored player name and asks for a login when there is none, then fetches the 30 and
 * 60 rankings. The ranking scores are written to MemoryApplication.inv_params, and playChallenge
 * later reads them to seed a BoardActivity. A return from the board with request code 999 opens
 * the highscores and fetches the rankings again, and every return except code 998 also steps an ad
 * counter that shows an interstitial at most every other time.
 */
package com.ixdarel.speedmemory.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.R;
import com.ixdarel.speedmemory.dialog.HighscoresDialog;
import com.ixdarel.speedmemory.dialog.LoginDialog;
import com.ixdarel.speedmemory.tool.DBServer;
import com.ixdarel.speedmemory.tool.RippleView;
import com.google.android.gms.ads.AdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AncestorActivity implements RippleView.OnRippleCompleteListener {
	/**
	 * Length of the challenge last started, as text such as "30" or "60"; playChallenge sets it
	 * and onActivityResult parses it to pick which highscores to show.
	 */
	String is_challenge;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Kept so that a StartActivity made again while the board runs still gets its result.
		outState.putString("challenge", is_challenge);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			is_challenge = savedInstanceState.getString("challenge");
		}
		setContentView(R.layout.activity_start);

		((TextView) findViewById(R.id.start_title)).setTypeface(MemoryApplication.inv_title_font, Typeface.BOLD);
		((TextView) findViewById(R.id.start_title)).setTextColor(Color.parseColor("#FF005B8D"));

		// Each challenge button is a RelativeLayout whose first two children are TextViews: child
		// 0 gets inv_menu_font_bck and child 1 gets inv_menu_font.
		final int[] ila_challenges = new int[]{ R.id.start_menu_30_challenge, R.id.start_menu_60_challenge };
		for(int li_res_id : ila_challenges) {
			RelativeLayout luo_btn_view = (RelativeLayout) findViewById(li_res_id);

			((TextView) luo_btn_view.getChildAt(0)).setTypeface(MemoryApplication.inv_menu_font_bck);
			((TextView) luo_btn_view.getChildAt(1)).setTypeface(MemoryApplication.inv_menu_font);

		}


		final int[] ila_ripples = new int[]{
				R.id.start_menu_play_30_ripple, R.id.start_menu_highscores_30_ripple,
				R.id.start_menu_play_60_ripple, R.id.start_menu_highscores_60_ripple
		};
		// Every ripple reports to onRippleComplete, which tells them apart by resource name.
		for(int li_res_id : ila_ripples) {
			RippleView luo_btn_view = (RippleView) findViewById(li_res_id);
			luo_btn_view.setOnRippleCompleteListener(this);
		}

		findViewById(R.id.start_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared text is a Play Store link built from this app's package name, offered
				// through a chooser so the user picks the target app.
				String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Speed Memory");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(Intent.createChooser(sharingIntent, "Share"));
			}
		});


		findViewById(R.id.start_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market: scheme targets a store app directly rather than a browser page.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// If no installed app handles the market URI, the exception is only logged and
					// nothing opens.
					e.printStackTrace();
				}
			}
		});


		// The name read here may later be overwritten by the one in a successful ranking response.
		getConnectedPlayer();
		getRankings();
	}

	private void getConnectedPlayer() {
		// The fallback "?" is one character, so with no stored name the length check fails and the
		// login dialog opens; a stored two-character name such as "Al" does the same.
		MemoryApplication.is_player_name = MemoryApplication.inv_params.getString("player.name", "?");

		if(MemoryApplication.is_player_name.length() >= 3) {
			((TextView) findViewById(R.id.start_connected_as)).setText(String.format(getString(R.string.start_connected_as), MemoryApplication.is_player_name));
		} else {
			accountDetail();
		}
	}

	private void getRankings() {
		// Two separate requests, one per challenge length. Each successful response overwrites the
		// player name and stores the top three scores and the player's own score under keys ending
		// in the length, e.g. score_1_30. onError does nothing, so the previously stored scores
		// stay in place.
		MemoryApplication.inv_dbserver.getRanking("30", new DBServer.OnServerInvoke() {
			@Override
			public void onOk(String response) {
				try {
					JSONObject lnv_json = new JSONObject(response);

					MemoryApplication.is_player_name = lnv_json.getString("player.name");
					MemoryApplication.inv_params.setString("player.name", MemoryApplication.is_player_name);

					((TextView) findViewById(R.id.start_connected_as)).setText(String.format(getString(R.string.start_connected_as), MemoryApplication.is_player_name));
					// Only JSONException is caught: if, say, row_2 is missing, score_1_30 is
					// already written and the later keys keep their old values.
					MemoryApplication.inv_params.setInt("score_1_30", Integer.parseInt(lnv_json.getJSONObject("row_1").getString("score")));
					MemoryApplication.inv_params.setInt("score_2_30", Integer.parseInt(lnv_json.getJSONObject("row_2").getString("score")));
					MemoryApplication.inv_params.setInt("score_3_30", Integer.parseInt(lnv_json.getJSONObject("row_3").getString("score")));
					MemoryApplication.inv_params.setInt("score_me_30", Integer.parseInt(lnv_json.getJSONObject("row_me").getString("score")));

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError() {

			}
		});

		// Same handling as the 30 request, but it writes the keys ending in _60.
		MemoryApplication.inv_dbserver.getRanking("60", new DBServer.OnServerInvoke() {
			@Override
			public void onOk(String response) {
				try {
					JSONObject lnv_json = new JSONObject(response);

					MemoryApplication.is_player_name = lnv_json.getString("player.name");
					MemoryApplication.inv_params.setString("player.name", MemoryApplication.is_player_name);

					((TextView) findViewById(R.id.start_connected_as)).setText(String.format(getString(R.string.start_connected_as), MemoryApplication.is_player_name));
					MemoryApplication.inv_params.setInt("score_1_60", Integer.parseInt(lnv_json.getJSONObject("row_1").getString("score")));
					MemoryApplication.inv_params.setInt("score_2_60", Integer.parseInt(lnv_json.getJSONObject("row_2").getString("score")));
					MemoryApplication.inv_params.setInt("score_3_60", Integer.parseInt(lnv_json.getJSONObject("row_3").getString("score")));
					MemoryApplication.inv_params.setInt("score_me_60", Integer.parseInt(lnv_json.getJSONObject("row_me").getString("score")));

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError() {

			}
		});
	}

	@Override
	public void onBackPressed() {
		// RippleView.animationRunning is a static flag, so back is ignored while any ripple
		// animation is still playing.
		if (!RippleView.animationRunning) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRippleComplete(RippleView rippleView) {
		// The switch compares full resource names including the package prefix; a ripple whose
		// name is not listed falls through and does nothing.
		String ls_clicked_name = getResources().getResourceName(rippleView.getId());

		switch (ls_clicked_name) {
			case "com.ixdarel.speedmemory:id/start_menu_play_30_ripple":
				playChallenge(30);
				break;

			case "com.ixdarel.speedmemory:id/start_menu_play_60_ripple":
				playChallenge(60);
				break;

			case "com.ixdarel.speedmemory:id/start_menu_highscores_30_ripple":
				highScores(30);
				break;

			case "com.ixdarel.speedmemory:id/start_menu_highscores_60_ripple":
				highScores(60);
				break;

		}
	}


	public void accountDetail() {
		// Rotation stays locked while the login dialog is open. Its close callback releases the
		// lock and redraws the connected-as label from MemoryApplication.is_player_name.
		lockRotation(true);

		LoginDialog lnv_dialog = new LoginDialog(this, new LoginDialog.LoginDialogOnCloseListener() {
			@Override
			public void onClose() {
				lockRotation(false);

				((TextView) findViewById(R.id.start_connected_as)).setText(String.format(getString(R.string.start_connected_as), MemoryApplication.is_player_name));
			}
		});

		lnv_dialog.show();
	}

	public void onAccountClick(View view) {
		accountDetail();
	}

	public void highScores(int ai_max_time) {
		HighscoresDialog lnv_dialog = new HighscoresDialog(this, ai_max_time);
		lnv_dialog.show();
	}

	/**
	 * Packs the cached scores for this length into the board's extras: for ai_time 30 it reads
	 * score_1_30, score_2_30, score_3_30 and score_me_30, each 0 when not stored yet. cheat is
	 * always false here, and each call gets a new board from MemoryApplication.generateBoard.
	 */
	public void playChallenge(int ai_time) {
		is_challenge = ai_time + "";

		Bundle params = new Bundle();

		params.putInt("max_time", ai_time);
		params.putInt("score_1", MemoryApplication.inv_params.getInt("score_1_" + ai_time, 0));
		params.putInt("score_2", MemoryApplication.inv_params.getInt("score_2_" + ai_time, 0));
		params.putInt("score_3", MemoryApplication.inv_params.getInt("score_3_" + ai_time, 0));
		params.putInt("score_me", MemoryApplication.inv_params.getInt("score_me_" + ai_time, 0));

		params.putBoolean("cheat", false);
		params.putString("board", MemoryApplication.generateBoard());

		Intent intent = new Intent(this, BoardActivity.class);
		intent.putExtras(params);
		// Request code 999 is what onActivityResult uses to recognise a finished challenge.
		startActivityForResult(intent, 999);
	}
	@Override
	protected void onActivityResult(int ai_code, int ai_result, Intent data) {

		// Results with code 998 are ignored entirely; they neither refresh rankings nor count
		// toward ads.
		if (ai_code != 998) {
			if (ai_code == 999) {
				// get ranking if score has been saved
				if (ai_result >= 0) {
					// A non-negative result opens the highscores for the length saved in
					// is_challenge. Rankings are fetched again either way, so the next challenge
					// starts with fresh cached scores.
					highScores(Integer.parseInt(is_challenge));
				}

				getRankings();
			}


			// ii_next_ad is a countdown also stored as next.ad. At 0 with a loaded ad, it is set
			// to 1 and the ad shown; the next return only decrements it back to 0. The pattern is
			// show, skip, show; if no ad is loaded at 0, the counter stays 0 and the next return
			// tries again.
			if(MemoryApplication.ii_next_ad == 0 ) {

				if(MemoryApplication.inv_interstitial_ad.isLoaded()) {
					MemoryApplication.ii_next_ad = 1;
					MemoryApplication.inv_params.setInt("next.ad", MemoryApplication.ii_next_ad);

					// Closing the ad requests the next interstitial, so one can load before the
					// following showing.
					MemoryApplication.inv_interstitial_ad.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
						((MemoryApplication) getApplication()).requestNewInterstitial();
						}
					});

					MemoryApplication.inv_interstitial_ad.show();
				}
			} else {
				MemoryApplication.ii_next_ad--;
				MemoryApplication.inv_params.setInt("next.ad", MemoryApplication.ii_next_ad);
			}
		}
	}

}
