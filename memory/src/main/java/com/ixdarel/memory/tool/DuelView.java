/*
 * Holds one duel's data in a clickable row and shows it as a status icon, an unread marker and an
 * HTML status line. The status is stored per player in Params under "duel.<dbId>.status", and
 * setStatus only ever raises it. Because of that key and the opponent name used in the status
 * line, setDbId and setOpponent must run before setStatus. refreshDisplay reads the fields and
 * stored read flags to update the child views, and removeFromDisplay deletes every stored key for
 * the duel and hides the row.
 */
package com.ixdarel.memory.tool;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;

public class DuelView extends RippleView {

	/**
	 * Forms part of every stored key for this duel, so changing it after setStatus points the view
	 * at another duel's stored values.
	 */
	private int dbId;
	private String opponent;
	private int opponentId;
	private int status;
	private String statusDetails;
	private int handicap;
	private int difficulty;
	private int rows;
	private String board;
	private int numPlayer;
	private long score1;
	private long score2;
	
	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getOpponent() {
		return opponent;
	}

	public int getOpponentId() {
		return opponentId;
	}

	public void setOpponent(String opponent, int opponentId) {
		this.opponent = opponent;
		this.opponentId = opponentId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// Takes the larger of the new and the stored status. For example, with 3 stored,
		// setStatus(2) keeps 3 and writes 3 back, so a late or repeated update cannot move a duel
		// back to an earlier state.
		int cur_status = MemoryApplication.inv_params.getPlayerParamInt(String.format("duel.%d.status",  dbId),  0);
		this.status = Math.max(status, cur_status);
		MemoryApplication.inv_params.setPlayerParamInt(String.format("duel.%d.status",  dbId),  this.status);

		// The text comes from the string resource found for the pattern "duel_status_%d" and the
		// final status, formatted with the opponent name, so the row always describes the kept
		// status rather than the requested one.
		this.setStatusDetails(String.format(MemoryApplication.inv_resources.getString(MemoryApplication.getResourceString("duel_status_%d", this.status)), getOpponent()));		
	}

	public String getStatusDetails() {
		return statusDetails;
	}

	public void setStatusDetails(String statusDetails) {
		this.statusDetails = statusDetails;
	}

	public int getHandicap() {
		return handicap;
	}

	public void setHandicap(int handicap) {
		this.handicap = handicap;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public String getBoard() {
		return board;
	}

	public void setBoard(String board) {
		this.board = board;
	}

	public int getNumPlayer() {
		return numPlayer;
	}

	public void setNumPlayer(int numPlayer) {
		this.numPlayer = numPlayer;
	}
	
	public long getScore1() {
		return score1;
	}

	public void setScore1(long score1) {
		this.score1 = score1;
	}

	public long getScore2() {
		return score2;
	}

	public void setScore2(long score2) {
		this.score2 = score2;
	}

	public DuelView(Context context) {
		super(context);
	}

	public DuelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DuelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Only returns early in the layout editor; nothing else is set up here.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		if (isInEditMode()) {
			return;
		}
	}
	
	/**
	 * Expects child 0 to be a LinearLayout holding the action ImageView at index 0, the status
	 * TextView at 1 and the unread ImageView at 2.
	 */
	public void refreshDisplay() {
		LinearLayout linear = (LinearLayout) this.getChildAt(0);
		
		ImageView action = (ImageView) linear.getChildAt(0);
		ImageView unread = (ImageView) linear.getChildAt(2);
		// The marker is shown first so that each case below only has to decide whether to hide it.
		unread.setVisibility(View.VISIBLE);
		
        // A status counts as read only when its flag "duel.<dbId>.read.<status>" holds "O"; a
        // missing flag defaults to "N", which means unread.
        boolean is_read = MemoryApplication.inv_params.getPlayerParamString(String.format("duel.%1$d.read.%2$d", this.dbId, this.getStatus()), "N").equals("O");		

		// Statuses 2, 4 and 6 always hide the marker, while 1, 3, 5, 7 and 8 hide it only once
		// read. Any other value leaves the icon unchanged and the marker visible.
		switch(this.getStatus())
		{
			case 1:
				action.setImageResource(R.drawable.action_required);
		        if (is_read) {
		        	unread.setVisibility(View.GONE);
		        }
				break;
			case 2:
				action.setImageResource(R.drawable.action_wait);
				unread.setVisibility(View.GONE);
				break;
			case 3:
				action.setImageResource(R.drawable.action_required);
		        if (is_read) {
		        	unread.setVisibility(View.GONE);
		        }
				break;
			case 4:
				action.setImageResource(R.drawable.action_required);
				unread.setVisibility(View.GONE);
				break;
			case 5:
				action.setImageResource(R.drawable.action_decline);
		        if (is_read) {
		        	unread.setVisibility(View.GONE);
		        }
				break;
			case 6:
				action.setImageResource(R.drawable.action_wait);
				unread.setVisibility(View.GONE);
				break;
			case 7:
				action.setImageResource(R.drawable.action_win);
		        if (is_read) {
		        	unread.setVisibility(View.GONE);
		        }
				break;
			case 8:
				action.setImageResource(R.drawable.action_lost);
		        if (is_read) {
		        	unread.setVisibility(View.GONE);
		        }
				break;			
		}

		TextView statusdetails = (TextView) linear.getChildAt(1);
		// The status line is parsed as HTML, so markup in the resource string is rendered rather
		// than shown as text.
		statusdetails.setText(Html.fromHtml(this.statusDetails));
	}
	
	public void removeFromDisplay() {
		// Remove the duel's parameters
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.status", dbId));		
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.score", dbId));		
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.1", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.2", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.3", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.4", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.5", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.6", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.7", dbId));
		MemoryApplication.inv_params.removePlayerParam(String.format("duel.%d.read.8", dbId));
		// The view is only hidden, not detached, so its fields stay available to the code that
		// holds it.
		this.setVisibility(View.GONE);
	}
	
}
