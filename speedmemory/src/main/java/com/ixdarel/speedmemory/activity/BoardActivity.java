/*
 * Runs a timed memory-matching challenge. onCreate reads the starting scores, the time limit and a
 * 66-number board string from the launching intent. It binds each value to a card view across six
 * boards of growing size, then starts a clock that a handler polls every 200 ms. Card taps come
 * back through onCardSelected, which pairs them up and feeds startNextRound; that swaps in the
 * next board once all its cards are found and asks checkWinLost whether the game is over. Elapsed
 * time is a banked total plus a start stamp, so pausing, resuming and the give-up dialog stop and
 * restart the clock without losing time.
 */
package com.ixdarel.speedmemory.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.speedmemory.MemoryApplication;
import com.ixdarel.speedmemory.R;
import com.ixdarel.speedmemory.dialog.ChallengeResultDialog;
import com.ixdarel.speedmemory.dialog.MsgDialog;
import com.ixdarel.speedmemory.tool.CardView;
import com.ixdarel.speedmemory.tool.RippleView;

import java.text.DecimalFormat;

public class BoardActivity extends AncestorActivity {

	public Params getGameParams() {
		return inv_params;
	}
	public GameProgress getGameProgress() {
		return inv_game_progress;
	}
	
	/**
	 * Set by checkWinLost once the game is over, so the score is submitted and the result dialog
	 * shown a single time.
	 */
	boolean ib_ended = false;
	private Params inv_params = new Params();
	/**
	 * Values from the launching intent; scores of 0 are shown as a dash, and ii_board_value holds
	 * the 66 card values in board order.
	 */
	public class Params {
		public String is_board;
		public int[] ii_board_value;
		public int ii_score_1 = 0;
		public int ii_score_2 = 0;
		public int ii_score_3 = 0;
		public int ii_score_me = 0;
		/**
		 * Time limit in seconds; the clock compares it, times 1000, against elapsed milliseconds.
		 */
		public float if_max_time = 60;
		public boolean ib_cheat;
	}
	private GameProgress inv_game_progress = new GameProgress();
	/**
	 * ii_found_card counts cards, not pairs, so it rises by 2 per match and the shown score is
	 * half of it.
	 */
	public class GameProgress {
		public int ii_found_card = 0;
		/**
		 * Zero until startTimer runs, which onPause and the back key use as the sign that the
		 * clock has started; after each resume it holds the stamp of the latest run.
		 */
		public long il_starting_time = 0;
		public boolean ib_paused = false;
		/**
		 * Milliseconds played before the latest pause; elapsed time is now minus il_starting_time
		 * plus this, e.g. 12000 banked plus 3000 since resume gives 15000.
		 */
		public long il_cumulative_pre_pause_time = 0;
		/**
		 * True while the give-up dialog is open, which keeps onResume from restarting the clock
		 * behind it.
		 */
		public boolean ib_giving_up = false;
	}
	
	private ChallengeProgress inv_challenge_progress = new ChallengeProgress();
	/**
	 * Writes the rank, score and timer text views; init must run after setContentView because it
	 * looks the views up and caches the timer view.
	 */
	public class ChallengeProgress {
		
		/**
		 * One decimal place, e.g. 44.96 shows as 45.0.
		 */
		DecimalFormat inv_3d_format = new DecimalFormat("##0.0");
		
		TextView iuo_timer_text;
		
		public void init() {
			((TextView)findViewById(R.id.board_rank_1_time)).setTypeface(MemoryApplication.inv_chrono_font);
			((TextView)findViewById(R.id.board_rank_2_time)).setTypeface(MemoryApplication.inv_chrono_font);
			((TextView)findViewById(R.id.board_rank_3_time)).setTypeface(MemoryApplication.inv_chrono_font);
			((TextView)findViewById(R.id.board_rank_me_time)).setTypeface(MemoryApplication.inv_chrono_font);
			((TextView)findViewById(R.id.board_timer_time)).setTypeface(MemoryApplication.inv_chrono_font);
			((TextView)findViewById(R.id.board_current_score)).setTypeface(MemoryApplication.inv_chrono_font);
			iuo_timer_text = (TextView)findViewById(R.id.board_timer_time);
		}
		public void setScore1(int ai_score) {
			((TextView)findViewById(R.id.board_rank_1_time)).setText(ai_score == 0 ? "-" : ""+ai_score);
		}
		public void setScore2(int ai_score) {
			((TextView)findViewById(R.id.board_rank_2_time)).setText(ai_score == 0 ? "-" : ""+ai_score);
		}
		public void setScore3(int ai_score) {
			((TextView)findViewById(R.id.board_rank_3_time)).setText(ai_score == 0 ? "-" : ""+ai_score);
		}
		public void setScoreMe(int ai_score) {
			((TextView)findViewById(R.id.board_rank_me_time)).setText(ai_score == 0 ? "-" : ""+ai_score);
		}
		public void setScore(int ai_score) {
			((TextView)findViewById(R.id.board_current_score)).setText(ai_score == 0 ? "-" : ""+ai_score);
		}
		/**
		 * Called every 200 ms by the clock, so it uses the cached view instead of a fresh lookup.
		 */
		public void setRemainingTimeNow(float af_time) {
			iuo_timer_text.setText(inv_3d_format.format(af_time));
		}
	}
	
	/**
	 * Carries the clock runnable and the board-swap delays; removeCallbacksAndMessages(null) on it
	 * cancels all of them at game end or give-up.
	 */
	private WeakHandler inv_handler = new WeakHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ib_rtl = getResources().getBoolean(R.bool.is_right_to_left);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle lnv_bundle = getIntent().getExtras();
		lockRotation(true);
		ib_landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		inv_params.ii_score_1 = lnv_bundle.getInt("score_1", 0);
		inv_params.ii_score_2 = lnv_bundle.getInt("score_2", 0);
		inv_params.ii_score_3 = lnv_bundle.getInt("score_3", 0);
		inv_params.ii_score_me = lnv_bundle.getInt("score_me", 0);
		inv_params.ib_cheat = lnv_bundle.getBoolean("cheat", false);
		inv_params.is_board = lnv_bundle.getString("board", "");
		// Read as an int and widened, so only whole seconds come from the intent.
		inv_params.if_max_time = lnv_bundle.getInt("max_time", 60);
		
		// Needs at least 66 dash-separated integers; fewer tokens or a non-number make parsing
		// throw, which stops onCreate.
		String[] ls_token = inv_params.is_board.split("-");
		inv_params.ii_board_value = new int[66];
		for (int li_i = 0; li_i < 66; li_i++) {
			inv_params.ii_board_value[li_i] = Integer.parseInt(ls_token[li_i]);
		}

		// One layer per board; rows and columns up to 5 cover the largest board, 5x4, and cells
		// never set stay null.
		inv_card = new CardView[6][5][5];
		for (int li_b = 0; li_b < 6; li_b++) {
			for (int li_r = 0; li_r < 5; li_r++) {
				for (int li_c = 0; li_c < 5; li_c++) {
					inv_card[li_b][li_r][li_c] = null;
				}
			}
		}
		inv_selected_card = new CardView[2];

		// Must come before initIndicators and the card lookups, which find their views in this
		// layout.
		setContentView(R.layout.activity_board);
		
		initIndicators();
		
		CardView lnv_card;
		// li_idx carries on across all six boards, which take 4, 6, 8, 12, 16 and 20 values,
		// summing to 66.
		int li_idx = 0;
		for (int li_r = 0; li_r < 2; li_r ++) {
			for (int li_c = 0; li_c < 2; li_c ++) {
				// Views are looked up by a name built from the 1-based row and column, such as
				// board_2x2_r1c2.
				lnv_card = (CardView) findViewById(MemoryApplication.getResourceId("board_2x2_r%1$dc%2$d", li_r+1, li_c+1));
				lnv_card.setRow(li_r);
				lnv_card.setCol(li_c);
				lnv_card.initMe(this, true);
				lnv_card.setValue(inv_params.ii_board_value[li_idx++]);
				inv_card[0][li_r][li_c] = lnv_card;
			}
		}
		for (int li_r = 0; li_r < 3; li_r ++) {
			for (int li_c = 0; li_c < 2; li_c ++) {
				lnv_card = (CardView) findViewById(MemoryApplication.getResourceId("board_3x2_r%1$dc%2$d", li_r+1, li_c+1));
				lnv_card.setRow(li_r);
				lnv_card.setCol(li_c);
				lnv_card.initMe(this, true);
				lnv_card.setValue(inv_params.ii_board_value[li_idx++]);
				inv_card[1][li_r][li_c] = lnv_card;
			}
		}
		for (int li_r = 0; li_r < 3; li_r ++) {
			for (int li_c = 0; li_c < 3; li_c ++) {
				lnv_card = (CardView) findViewById(MemoryApplication.getResourceId("board_3x3_r%1$dc%2$d", li_r+1, li_c+1));
				lnv_card.setRow(li_r);
				lnv_card.setCol(li_c);
				lnv_card.initMe(this, true);
				// The centre of the 3x3 board is removed without consuming a value, so that board
				// has 8 cards and its cell stays null.
				if (li_r == 1 && li_c == 1) {
					lnv_card.remove(false);
				} else {
					lnv_card.setValue(inv_params.ii_board_value[li_idx++]);
					inv_card[2][li_r][li_c] = lnv_card;
				}
			}
		}
		for (int li_r = 0; li_r < 4; li_r ++) {
			for (int li_c = 0; li_c < 3; li_c ++) {
				lnv_card = (CardView) findViewById(MemoryApplication.getResourceId("board_4x3_r%1$dc%2$d", li_r+1, li_c+1));
				lnv_card.setRow(li_r);
				lnv_card.setCol(li_c);
				lnv_card.initMe(this, true);
				lnv_card.setValue(inv_params.ii_board_value[li_idx++]);
				inv_card[3][li_r][li_c] = lnv_card;
			}
		}
		for (int li_r = 0; li_r < 4; li_r ++) {
			for (int li_c = 0; li_c < 4; li_c ++) {
				lnv_card = (CardView) findViewById(MemoryApplication.getResourceId("board_4x4_r%1$dc%2$d", li_r+1, li_c+1));
				lnv_card.setRow(li_r);
				lnv_card.setCol(li_c);
				lnv_card.initMe(this, true);
				lnv_card.setValue(inv_params.ii_board_value[li_idx++]);
				inv_card[4][li_r][li_c] = lnv_card;
			}
		}
		for (int li_r = 0; li_r < 5; li_r ++) {
			for (int li_c = 0; li_c < 4; li_c ++) {
				lnv_card = (CardView) findViewById(MemoryApplication.getResourceId("board_5x4_r%1$dc%2$d", li_r+1, li_c+1));
				lnv_card.setRow(li_r);
				lnv_card.setCol(li_c);
				lnv_card.initMe(this, true);
				lnv_card.setValue(inv_params.ii_board_value[li_idx++]);
				inv_card[5][li_r][li_c] = lnv_card;
			}
		}
		// Started last, once the indicators and the clock runnable exist.
		startTimer();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Not again while the give-up dialog already holds the clock.
		if (inv_game_progress.il_starting_time > 0 && !inv_game_progress.ib_paused) {
			pauseGame();
		}
	}
	private void pauseGame() {
		// Banks the time since the last start so the total survives the pause.
		inv_game_progress.il_cumulative_pre_pause_time += (System.currentTimeMillis() - inv_game_progress.il_starting_time);
		inv_game_progress.ib_paused = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Leaves the clock stopped while the give-up dialog is still open; its continue button
		// resumes instead.
		if (inv_game_progress.ib_paused && ! inv_game_progress.ib_giving_up) {
			resumeGame();
		}
	}
	private void resumeGame() {
		// Only a new start stamp is needed, since earlier play is already in
		// il_cumulative_pre_pause_time.
		inv_game_progress.il_starting_time = System.currentTimeMillis();
		inv_game_progress.ib_paused = false;
	}

	private CardView[] inv_selected_card;
	CardView[][][] inv_card;

	@Override
	public void onBackPressed() {
		// Back is ignored while a ripple animation is running.
		if(!RippleView.animationRunning) {
		super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean lb_result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before startTimer the start stamp is 0 and there is nothing to bank.
			if (inv_game_progress.il_starting_time > 0) {
				pauseGame();
			}
			inv_game_progress.ib_giving_up = true;
			MsgDialog lnv_dialog = new MsgDialog(BoardActivity.this, new MsgDialog.MsgDialogOnCloseListener() {
				@Override
				public void onClose(int ai_status) {
					switch (ai_status) {
					case 1:
						// Status 1 is give-up: pending clock ticks and board swaps are cancelled
						// so nothing runs after finish.
						inv_handler.removeCallbacksAndMessages(null);
						setResult(RESULT_OK);
						finish();
						break;
					case 2:
						// Status 2 is continue: the flag is cleared first and the clock restarts
						// from the banked time.
						inv_game_progress.ib_giving_up = false;
						if (inv_game_progress.ib_paused) {
							resumeGame();
						}
						break;
					}
				}
			}, getString(R.string.board_cancel_title), getString(R.string.board_cancel_message), getString(R.string.btn_give_up), getString(R.string.btn_continue));
			lnv_dialog.show();
			// The back key is consumed here, so the activity closes only through the dialog.
			lb_result = true;
		}
		else {
			lb_result = super.onKeyDown(keyCode, event);
		}
		return lb_result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Null slots are skipped; each card has its animation reset before it is hidden.
	 */
	public void hideCards(CardView[] anv_card) {
		for (int li_i = 0; li_i < anv_card.length; li_i ++) {
			if (anv_card[li_i] != null) {
				anv_card[li_i].resetAnimation();
				anv_card[li_i].hide();
			}
		}
	}
	public void removeCards(CardView[] anv_card) {
		for (int li_i = 0; li_i < anv_card.length; li_i ++) {
			if (anv_card[li_i] != null) {
				anv_card[li_i].remove(true);
			}
		}
	}
	Runnable inv_challenge_runnable;

	/**
	 * ab_match is true for a found pair; the checks below are cumulative card counts at which each
	 * board is cleared (4, 10, 18, 30 and 46), and 66 ends the game.
	 */
	public void startNextRound(boolean ab_match) {
		if (ab_match) {
			getGameProgress().ii_found_card += 2;
			inv_challenge_progress.setScore(getGameProgress().ii_found_card / 2);
		}
		if (getGameProgress().ii_found_card == 4) {
			// The 100 ms delay lets the last card's handling finish before the finished board is
			// hidden and the next one shown.
			inv_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.board_2x2).setVisibility(View.GONE);
					findViewById(R.id.board_3x2).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		if (getGameProgress().ii_found_card == 10) {
			inv_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.board_3x2).setVisibility(View.GONE);
					findViewById(R.id.board_3x3).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		if (getGameProgress().ii_found_card == 18) {
			inv_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.board_3x3).setVisibility(View.GONE);
					findViewById(R.id.board_4x3).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		if (getGameProgress().ii_found_card == 30) {
			inv_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.board_4x3).setVisibility(View.GONE);
					findViewById(R.id.board_4x4).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		if (getGameProgress().ii_found_card == 46) {
			inv_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.board_4x4).setVisibility(View.GONE);
					findViewById(R.id.board_5x4).setVisibility(View.VISIBLE);
				}
			}, 100);
		}
		// Checked after every pair attempt, matched or not, so the end also fires when the last
		// pair is found.
		if (checkWinLost()) {
			return;
		}
	}

	public void onCardAttached(CardView anv_card) {
		// A value of -1 or less is not reapplied; any other value is set again on the attached
		// view.
		if (anv_card.getValue() > -1) {
			anv_card.setValue(anv_card.getValue());
		}
	}
	public void onCardSelected(CardView anv_card) {
		// A full pair here means the previous two did not match; they are hidden and cleared
		// before this tap counts as a new first card.
		if (inv_selected_card[1] != null) {
			hideCards(inv_selected_card);
			inv_selected_card[0] = null;
			inv_selected_card[1] = null;
		}
		if (inv_selected_card[0] == null) {
			inv_selected_card[0] = anv_card;
		}
		else {
			inv_selected_card[1] = anv_card;
			// Matching slots are cleared at once so the found cards are not hidden on the next
			// tap; mismatched ones stay until then.
			if (inv_selected_card[0].getValue() == inv_selected_card[1].getValue()) {
				inv_selected_card[0] = null;
				inv_selected_card[1] = null;
				startNextRound(true);
			}
			else {
				startNextRound(false);
			}
		}
	}
	private boolean ib_landscape = false;

	private void initIndicators() {
		inv_challenge_progress.init();
		inv_challenge_progress.setScore1(inv_params.ii_score_1);
		inv_challenge_progress.setScore2(inv_params.ii_score_2);
		inv_challenge_progress.setScore3(inv_params.ii_score_3);
		inv_challenge_progress.setScoreMe(inv_params.ii_score_me);
		inv_challenge_progress.setScore(0);
		inv_challenge_progress.setRemainingTimeNow(inv_params.if_max_time);

		// Polls every 200 ms and, while paused, only reschedules itself. With a 60 s limit and
		// 15000 ms elapsed it shows 60 - 15.0 = 45.0.
		inv_challenge_runnable = new Runnable() {
			public void run() {
				if (inv_game_progress.ib_paused == false) {
					long ll_elapsed_time = System.currentTimeMillis() - inv_game_progress.il_starting_time + inv_game_progress.il_cumulative_pre_pause_time;
					// Past the limit it shows 0, lets checkWinLost end the game, and returns
					// without rescheduling, which stops the loop.
					if (ll_elapsed_time > inv_params.if_max_time * 1000) {
						inv_challenge_progress.setRemainingTimeNow(0);
						checkWinLost();
						return;
					}
					inv_challenge_progress.setRemainingTimeNow(inv_params.if_max_time - ((ll_elapsed_time) ) / 1000f);
				}
				inv_handler.postDelayed(this, 200L);
			}
		};

	}
	
	private void startTimer() {
		getGameProgress().il_starting_time = System.currentTimeMillis();
		// The first tick comes after 10 ms; after that the runnable keeps itself going.
		inv_handler.postDelayed(inv_challenge_runnable, 10L);
	}

	/**
	 * Returns true once the game is over, including on later calls after ib_ended is set.
	 */
	public boolean checkWinLost() {
		boolean lb_result = true;
		if (ib_ended) {
			return lb_result;
		}
		else {
			// determine win/loss and throw dialog appropriately
			long ll_current_time = System.currentTimeMillis();
			long ll_elapsed_time = ll_current_time - getGameProgress().il_starting_time + inv_game_progress.il_cumulative_pre_pause_time;
			// Elapsed time is clamped to the limit, e.g. 61234 ms with 60 s becomes 60000, so the
			// equality below catches time-out and the remaining time is never negative.
			if (ll_elapsed_time > inv_params.if_max_time * 1000) {
				ll_elapsed_time = ((int) inv_params.if_max_time) * 1000;
			}
			if (getGameProgress().ii_found_card == 66 || ll_elapsed_time == inv_params.if_max_time * 1000) {
				ib_ended = true;
				inv_handler.removeCallbacksAndMessages(null);
				inv_challenge_progress.setRemainingTimeNow(inv_params.if_max_time - ((ll_elapsed_time) ) / 1000f);
				// Submits the limit as text, the pairs found and the remaining milliseconds; all
				// 66 cards found at 42000 ms of 60 s gives 33 pairs and 18000.
				MemoryApplication.inv_dbserver.submitScore(""+(int)inv_params.if_max_time, getGameProgress().ii_found_card / 2, (int) (inv_params.if_max_time * 1000 - ((ll_elapsed_time)) ));
				// The dialog flag is true when the pairs found beat the incoming score_me; closing
				// the dialog finishes the activity.
				ChallengeResultDialog lnv_dialog = new ChallengeResultDialog(BoardActivity.this, new ChallengeResultDialog.ChallengeResultDialogOnCloseListener() {
					@Override
					public void onClose() {
						finish();
					}
				}, getGameProgress().ii_found_card / 2 > inv_params.ii_score_me, getGameProgress().ii_found_card / 2);
				lnv_dialog.show();
				return true;
			}
			else {
				return false;
			}
		}
	}
	
}
