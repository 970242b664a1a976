/*
 * Wraps one private SharedPreferences file with a single shared editor. Writes commit at once, but
 * inside nested beginTransaction/endTransaction calls they are held until the outermost
 * endTransaction commits them together. Player-level keys are prefixed with the current player's
 * email and a dot. A numbered "tosend.<n>" queue of scores waiting to be sent is built on top of
 * this, with "tosend.max" recording the highest slot used.
 */
package com.ixdarel.memory.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixdarel.memory.MemoryApplication;

public class Params extends Activity {

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Depth of nested transactions; begin and end calls must be balanced or commits stop
	 * happening.
	 */
	private int transactionDepth;
	// First send index still free in the open transaction, whose claims are not committed yet.
	private int sendIndexFrom = 0;

	public static final String PREFS_NAME = "DualMemoryPrefFile";

	public Params(Context context) {
		transactionDepth = 0;
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.apply();
	}
	
	public void beginTransaction() {
		transactionDepth++;
	}

	public void endTransaction() {
		transactionDepth--;
		// Only the outermost end commits; it also resets the slot cursor because the claimed slots
		// are now visible in the stored settings.
		if (transactionDepth == 0) {
			editor.commit();
			sendIndexFrom = 0;
		}
	}
	
	public int getGlobalParamInt(String key, int defValue) {
		return settings.getInt(key, defValue);
	}

	public long getGlobalParamLong(String key, long defValue) {
		return settings.getLong(key, defValue);
	}

	public String getGlobalParamString(String key, String defValue) {
		return settings.getString(key,   defValue);
		
	}
	
	public void setGlobalParamInt(String key, int value) {		
		editor.putInt(key, value);
		// Reads go to the stored settings, which do not see uncommitted editor writes, so inside a
		// transaction a value set here is not returned by the getters until the commit.
		if (transactionDepth == 0) {
			editor.commit();
		}
	}

	public void setGlobalParamLong(String key, long value) {		
		editor.putLong(key,  value);
		if (transactionDepth == 0) {
			editor.commit();
		}
	}

	public void setGlobalParamString(String key, String value) {		
		editor.putString(key, value);
		if (transactionDepth == 0) {
			editor.commit();
		}
	}

	public int getPlayerParamInt(String key, int defValue) {
		return getGlobalParamInt(MemoryApplication.is_player_email + "." + key, defValue);
	}

	public long getPlayerParamLong(String key, long defValue) {
		return getGlobalParamLong(MemoryApplication.is_player_email + "." + key, defValue);
	}

	public String getPlayerParamString(String key, String defValue) {
		return getGlobalParamString(MemoryApplication.is_player_email + "." + key,  defValue);
		
	}
	
	public void setPlayerParamInt(String key, int value) {		
		setGlobalParamInt(MemoryApplication.is_player_email + "." + key, value);
	}

	public void setPlayerParamLong(String key, long value) {		
		setGlobalParamLong(MemoryApplication.is_player_email + "." + key,  value);
	}

	public void setPlayerParamString(String key, String value) {		
		setGlobalParamString(MemoryApplication.is_player_email + "." + key, value);
	}

	public void removePlayerParam(String key) {
		editor.remove(MemoryApplication.is_player_email + "." + key);
		if (transactionDepth == 0) {
			editor.commit();
		}
	}
	
	/**
	 * Returns the first index whose type tag is missing or empty and that the open transaction has
	 * not taken yet, so slots freed by clearing their tag are reused.
	 */
	public int getAvailableSendIndex() {
		// Starts at the cursor because slots claimed earlier in the same transaction are not
		// committed and would still read as empty. For example, with slots 0 and 1 taken, this
		// returns 2 and, inside a transaction, moves the cursor to 3.
		int available_index = sendIndexFrom;
		while (!getPlayerParamString("tosend." + available_index,  "").equals(""))
			available_index++;
		if (transactionDepth > 0) sendIndexFrom = available_index + 1;
		return available_index;
	}

	public void sendWhenPossibleScore1Duel(long id_duel, long score1) {
		beginTransaction();
		int index = getAvailableSendIndex();
		// Starts from -1, so the first slot ever used sets the maximum to 0; freed lower slots are
		// reused without lowering it.
		setPlayerParamInt("tosend.max", Math.max(index, getPlayerParamInt("tosend.max", -1)));

		// The non-empty type tag marks the slot as taken, and the sub-keys that follow depend on
		// the tag; all writes commit together at endTransaction.
		setPlayerParamString("tosend." + index, "score1");
		setPlayerParamLong("tosend." + index + ".id_duel", id_duel);
		setPlayerParamLong("tosend." + index + ".score", score1);
		endTransaction();
	}

	public void sendWhenPossibleScore2Duel(long id_duel, long score2) {
		beginTransaction();
		int index = getAvailableSendIndex();			
		setPlayerParamInt("tosend.max", Math.max(index, getPlayerParamInt("tosend.max", -1)));

		setPlayerParamString("tosend." + index, "score2");
		setPlayerParamLong("tosend." + index + ".id_duel", id_duel);
		setPlayerParamLong("tosend." + index + ".score", score2);
		endTransaction();
	}

	/**
	 * Leaderboard entries store the score under ".time" and add a details string, unlike the duel
	 * entries.
	 */
	public void sendWhenPossibleScore(String leaderboard, long score, String details) {
		beginTransaction();
		int index = getAvailableSendIndex();			
		setPlayerParamInt("tosend.max", Math.max(index, getPlayerParamInt("tosend.max", -1)));

		setPlayerParamString("tosend." + index, "score");
		setPlayerParamString("tosend." + index + ".leaderboard", leaderboard);
		setPlayerParamLong("tosend." + index + ".time", score);
		setPlayerParamString("tosend." + index + ".details", details);
		endTransaction();
	}

}
