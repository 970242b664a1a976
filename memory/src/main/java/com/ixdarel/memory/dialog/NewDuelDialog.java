/*
 * A multi-step dialog for setting up a duel: the user picks an opponent, then a handicap, a
 * difficulty and a board size, sees a summary and sends the challenge. The four choice panels and
 * the summary belong to one layout, and the flow shows one at a time by toggling visibility. Each
 * selection handler stores its value in a field, updates the summary views and switches to the
 * next panel after 250 ms, while `ib_locked` blocks further input until then. `goToPreviousView`
 * walks the same chain backwards. The opponent list reuses 50 prebuilt rows, filled either from
 * stored favorites or from a server search.
 */
package com.ixdarel.memory.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;
import com.ixdarel.memory.tool.DBServer;
import com.ixdarel.memory.tool.RippleView;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened either blank, with an opponent id of -1 or 0, or as a rematch, with a positive opponent
 * id and the previous handicap, difficulty and rows, which jumps straight to the summary.
 */
public class NewDuelDialog extends Dialog {
	
    /**
     * In the shown code, the status is 0 when the user backs out or cancels, and 1 after the
     * server accepts the challenge.
     */
    public interface NewMatchDialogOnCloseListener {
    	public void onClose(int status);
	}
    
	/**
	 * Set by each selection handler and cleared by its delayed runnable. While it is true, further
	 * selections and the back key are ignored, so a fast second tap cannot start a second panel
	 * switch.
	 */
	private boolean ib_locked = false;
	/**
	 * Runs the 250 ms delayed panel switches posted by the selection handlers.
	 */
	private WeakHandler inv_handler = new WeakHandler();

	/**
	 * Filled by casting the constructor's context, so the dialog must be created with a
	 * FragmentActivity. It supplies strings and hosts the app invite dialog.
	 */
	FragmentActivity inv_activity;
	public NewMatchDialogOnCloseListener inv_listener;
	
	/**
	 * True only when the constructor received a positive opponent id. It changes how going back
	 * from the handicap and difficulty panels behaves.
	 */
	boolean ib_rematch = false;
	/**
	 * -1 until an opponent is chosen. 0 is the tag of the random-opponent row, so selecting that
	 * row stores 0 here.
	 */
	long il_id_player = -1;
	String is_player = "";
	/**
	 * Handicap code 1 to 7. `is_handicap` holds the matching suffix used to build view ids such as
	 * `choice_handicap_bomb`.
	 */
	int ii_handicap = -1;
	String is_handicap = "";
	int ii_difficulty = -1;
	/**
	 * Number of rows. The board is always rows × (rows − 1), so 5 means a 5x4 board with 20 cards.
	 */
	int ii_rows = -1;
	
    public NewDuelDialog(Context context, NewMatchDialogOnCloseListener listener, int ai_id_player, String as_player, int ai_handicap, int ai_difficulty, int ai_rows) {
        super(context);
        inv_activity = (FragmentActivity)context;
        this.inv_listener = listener;
        il_id_player = ai_id_player;
        is_player = as_player;
        ii_handicap = ai_handicap;
        ii_difficulty = ai_difficulty;
        ii_rows = ai_rows;
		// Maps the handicap code to the id suffix used in `onCreate`. A code outside 1–7 leaves
		// `is_handicap` empty.
		switch (ii_handicap) {
		case 1: is_handicap = "std"; break;
		case 2: is_handicap = "bomb"; break;
		case 3: is_handicap = "swap"; break;
		case 4: is_handicap = "gravity"; break;
		case 5: is_handicap = "shuffle"; break;
		case 6: is_handicap = "half"; break;
		case 7: is_handicap = "jail"; break;
		}
    }

    /**
     * `requestWindowFeature` must run before `setContentView`, and the layout must be set before
     * any `findViewById` call below.
     */
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_new_duel);
        // Back presses are routed through the overridden `onBackPressed`, which steps back one
        // panel instead of closing the dialog outright.
        setCancelable(false);
                
        // Fills the list with the random-opponent row plus stored favorites before the row
        // listeners are attached.
        loadFavoritePlayers();
        
        // Pressing Enter in the search field runs the same search as the magnifier icon. Returning
        // false leaves the key event to the field's normal handling.
        findViewById(R.id.nickname_search).setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int ai_key, KeyEvent akv_key) {
				if (ai_key == KeyEvent.KEYCODE_ENTER) searchPlayers();
				return false;
			}
		});

        findViewById(R.id.nickname_search_img).setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) { searchPlayers(); } });
        					
        findViewById(R.id.fb_invite).setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) { inviteFB(); } });
        	        	
        ((RippleView)findViewById(R.id.btns_challenge_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override public void onRippleComplete(RippleView rippleView) {
				sendDuel();
			}
		});
        ((RippleView)findViewById(R.id.btns_cancel_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override public void onRippleComplete(RippleView rippleView) {
	            cancel();
	            if (inv_listener != null) inv_listener.onClose(0);
			}
		});
        
        // Shared by every row's name area. It clears the highlight on rows 1 to 50 of the
        // container, skipping child 0. It then highlights the clicked row and passes the row's
        // tag, parsed as the id, and the first TextView's text, as the name, to `setPlayer`.
        View.OnClickListener lnv_onclick_listener_select = new View.OnClickListener() {
        	@Override public void onClick(View v) {
            	LinearLayout luo_container = (LinearLayout)findViewById(R.id.players_box);
            	for (int li_i = 0; li_i < 50; li_i++)
            		luo_container.getChildAt(li_i + 1).setBackgroundResource(0);
            	((View) v.getParent()).setBackgroundResource(R.drawable.xml_mystery_background);
        		setPlayer(Long.parseLong(((View)v.getParent()).getTag().toString()), ((TextView)((LinearLayout)v).getChildAt(0)).getText().toString());
        	}
        };

        // Shared by every row's star. It toggles the row's id in the stored favorites and shows a
        // filled or empty star to match the new state.
        View.OnClickListener lnv_onclick_listener_favorite = new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		((ImageView) v).setImageResource(switchPlayerFavorite(Long.parseLong(((View)v.getParent()).getTag().toString())) ? R.drawable.star : R.drawable.star_dis);
        	}
        };

        // Rows sit at children 1 to 50 of `players_box`. In each row, child 0 is the clickable
        // name block and child 1 is the star.
        final LinearLayout luo_container = (LinearLayout) findViewById(R.id.players_box);
        for (int li_i = 0; li_i < 50; li_i++) {
        	
			((LinearLayout)luo_container.getChildAt(li_i + 1)).getChildAt(0).setOnClickListener(lnv_onclick_listener_select);
			((LinearLayout)luo_container.getChildAt(li_i + 1)).getChildAt(1).setOnClickListener(lnv_onclick_listener_favorite);
        }
        
        // The codes and suffixes here must match the constructor's switch and the array in
        // `setHandicap`, because views are looked up by building these names.
        findViewById(R.id.choice_handicap_std).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(1, "std"); }});
        findViewById(R.id.choice_handicap_bomb).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(2, "bomb"); }});
        findViewById(R.id.choice_handicap_swap).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(3, "swap"); }});
        findViewById(R.id.choice_handicap_gravity).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(4, "gravity"); }});
        findViewById(R.id.choice_handicap_shuffle).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(5, "shuffle"); }});
        findViewById(R.id.choice_handicap_half).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(6, "half"); }});
        findViewById(R.id.choice_handicap_jail).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setHandicap(7, "jail"); }});

        findViewById(R.id.choice_difficulty_0).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setDifficulty(0); }});
        findViewById(R.id.choice_difficulty_1).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setDifficulty(1); }});
        findViewById(R.id.choice_difficulty_2).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setDifficulty(2); }});
        findViewById(R.id.choice_difficulty_3).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setDifficulty(3); }});

        // `setSize` takes the row count. For example, 3 gives a 3x2 board and 8 gives an 8x7
        // board.
        findViewById(R.id.choice_size_3x2).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setSize(3); }});
        findViewById(R.id.choice_size_4x3).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setSize(4); }});
        findViewById(R.id.choice_size_5x4).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setSize(5); }});
        findViewById(R.id.choice_size_6x5).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setSize(6); }});
        findViewById(R.id.choice_size_7x6).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setSize(7); }});
        findViewById(R.id.choice_size_8x7).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setSize(8); }});
        
		((RippleView)findViewById(R.id.btns_previous_ripple)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
			@Override public void onRippleComplete(RippleView rippleView) {
				goToPreviousView();
			}
		});
		
		// A known opponent means a rematch: jump straight to the summary
		if (il_id_player > 0) {
        	// Opponent, handicap, difficulty and size come from the constructor, so every summary
        	// field is filled here rather than by the selection handlers.
        	ib_rematch = true;
			
			((TextView)findViewById(R.id.summary_opponent)).setText(Html.fromHtml(String.format(getContext().getString(R.string.duel_status_0), is_player)));

			switch (ii_handicap) {
			case 1:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_std);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_classic);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_classic_details);
				break;
			case 2:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_bomb);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_bomb);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_bomb_details);
				break;
			case 3:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_swap);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_swap);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_swap_details);
				break;
			case 4:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_gravity);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_gravity);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_gravity_details);
				break;
			case 5:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_shuffle);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_shuffle);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_shuffle_details);
				break;
			case 6:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_half);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_half);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_half_details);
				break;
			case 7:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_jail);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_jail);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_jail_details);
				break;
			}

			((ImageView)findViewById(R.id.summary_difficulty_img)).setImageResource(getContext().getResources().getIdentifier("difficulty_" + ii_difficulty, "drawable", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_difficulty_title)).setText(getContext().getResources().getIdentifier("difficulty_" + ii_difficulty, "string", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_difficulty_details)).setText(getContext().getResources().getIdentifier("difficulty_" + ii_difficulty + "_details", "string", getContext().getPackageName()));

			((ImageView)findViewById(R.id.summary_size_img)).setImageResource(getContext().getResources().getIdentifier("bullet_board_size_" + ii_rows + "x" + (ii_rows - 1), "drawable", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_size_title)).setText(getContext().getResources().getIdentifier("size_" + ii_rows + "x" + (ii_rows - 1), "string", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_size_details)).setText(getContext().getResources().getIdentifier("size_" + ii_rows + "x" + (ii_rows - 1) + "_details", "string", getContext().getPackageName()));
			
			// Marks the current picks in the hidden panels, so they show highlighted if the user
			// steps back. For example, handicap 3 resolves to `choice_handicap_swap` and rows 6 to
			// `choice_size_6x5`.
			findViewById(getContext().getResources().getIdentifier("choice_handicap_" + is_handicap, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
			findViewById(getContext().getResources().getIdentifier("choice_difficulty_" + ii_difficulty, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
			findViewById(getContext().getResources().getIdentifier("choice_size_" + ii_rows + "x" + (ii_rows - 1), "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
	
			// Minimum card count per difficulty: 0→6, 1→10, 2→14, 3→18. Rows 3 to 8 give 6, 12,
			// 20, 30, 42 and 56 cards. Difficulty 2 therefore hides 3x2 (6) and 4x3 (12) and keeps
			// 5x4 and larger.
			int li_min_count = 0;
			switch (ii_difficulty) {
			case 0: li_min_count = 6; break;
			case 1: li_min_count = 10; break;
			case 2: li_min_count = 14; break;
			case 3: li_min_count = 18; break;
			}
			
			// Only offer board sizes with enough cards for the chosen difficulty
			for (int li_i = 3; li_i < 9; li_i++)
				findViewById(MemoryApplication.getResourceId("choice_size_%1$dx%2$d", li_i, li_i - 1)).setVisibility((li_i - 1) * li_i >= li_min_count ? View.VISIBLE : View.GONE);

			// The summary opens directly, with the previous button and the challenge button shown
			// and all four choice panels hidden.
			findViewById(R.id.btns_previous_ripple).setVisibility(View.VISIBLE);
	        findViewById(R.id.choice_opponent).setVisibility(View.GONE);
	        findViewById(R.id.choice_handicap).setVisibility(View.GONE);
	        findViewById(R.id.choice_difficulty).setVisibility(View.GONE);
	        findViewById(R.id.choice_size).setVisibility(View.GONE);
	        findViewById(R.id.summary).setVisibility(View.VISIBLE);
	        findViewById(R.id.btns_challenge_ripple).setVisibility(View.VISIBLE);
		}
    }
        
    /**
     * Ignored while a ripple animation runs or a panel switch is pending. Otherwise it steps back
     * one panel.
     */
    @Override public void onBackPressed() {
    	if (!RippleView.animationRunning && !ib_locked) { goToPreviousView(); super.onBackPressed(); }
    }
    /**
     * Decides what to do from whichever panel is visible, checked in the order handicap,
     * difficulty, size, summary. When none of these is visible, the opponent panel is showing, so
     * the dialog closes with status 0.
     */
    private void goToPreviousView() {
    	if (findViewById(R.id.choice_handicap).getVisibility() == View.VISIBLE) {
    		// In a rematch the opponent is fixed and there is no opponent panel to return to, so
    		// leaving the handicap panel closes the dialog.
    		if (!ib_rematch) {
	            findViewById(R.id.choice_opponent).setVisibility(View.VISIBLE);
	            findViewById(R.id.choice_handicap).setVisibility(View.GONE);
	    	    findViewById(R.id.btns_previous_ripple).setVisibility(View.GONE);
    		} else {
	            cancel();
	            if (inv_listener != null) inv_listener.onClose(0);
    		}
    	} else if (findViewById(R.id.choice_difficulty).getVisibility() == View.VISIBLE) {
    		findViewById(R.id.choice_handicap).setVisibility(View.VISIBLE);
            findViewById(R.id.choice_difficulty).setVisibility(View.GONE);
    		// In a rematch the handicap panel is the first step, so the previous button is hidden
    		// there.
    		if (ib_rematch) findViewById(R.id.btns_previous_ripple).setVisibility(View.GONE);
	    } else if (findViewById(R.id.choice_size).getVisibility() == View.VISIBLE) {
            findViewById(R.id.choice_difficulty).setVisibility(View.VISIBLE);
            findViewById(R.id.choice_size).setVisibility(View.GONE);
	    } else if (findViewById(R.id.summary).getVisibility() == View.VISIBLE) {
            findViewById(R.id.choice_size).setVisibility(View.VISIBLE);
            findViewById(R.id.summary).setVisibility(View.GONE);
            findViewById(R.id.btns_challenge_ripple).setVisibility(View.GONE);
		} else {
            cancel();
            if (inv_listener != null) inv_listener.onClose(0);
		}
    }
	    
	// Favorites are stored as a single string of "[id]" entries
	private boolean switchPlayerFavorite(long al_id_player) {
		boolean lb_favorite;
		String ls_favorites = MemoryApplication.inv_params.getPlayerParamString("favorites", "");
		if (!ls_favorites.contains("[" + al_id_player + "]")) {
			MemoryApplication.inv_params.setPlayerParamString("favorites", ls_favorites + "[" + al_id_player + "]"); lb_favorite = true;
		} else {
			MemoryApplication.inv_params.setPlayerParamString("favorites", ls_favorites.replace("[" + al_id_player + "]", "")); lb_favorite = false;
		}
		return(lb_favorite);
	}
    
	/**
	 * Stores the opponent and writes the summary line immediately. The switch to the handicap
	 * panel waits 250 ms so the row highlight is seen first.
	 */
	private void setPlayer(long al_id_player, String as_player) {
		if (!ib_locked) {
			ib_locked = true;
			
			il_id_player = al_id_player;
			is_player = as_player;
			
			((TextView)findViewById(R.id.summary_opponent)).setText(Html.fromHtml(String.format(getContext().getString(R.string.duel_status_0), as_player)));
			
			inv_handler.postDelayed(new Runnable() { public void run() {
				findViewById(R.id.choice_handicap).setVisibility(View.VISIBLE);
				findViewById(R.id.choice_opponent).setVisibility(View.GONE);
				findViewById(R.id.btns_previous_ripple).setVisibility(View.VISIBLE);
				ib_locked = false;
			}}, 250);
		}
	}
	
	/**
	 * Stores the handicap and fills the summary image, title and details for the chosen code. It
	 * moves the highlight to the chosen option, then after 250 ms moves on to the difficulty
	 * panel.
	 */
	private void setHandicap(int ai_handicap, String as_handicap) {
		if (!ib_locked) {
			ib_locked = true;
			
			ii_handicap = ai_handicap;
			is_handicap = as_handicap;
			
			switch (ai_handicap) {
			case 1:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_std);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_classic);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_classic_details);
				break;
			case 2:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_bomb);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_bomb);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_bomb_details);
				break;
			case 3:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_swap);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_swap);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_swap_details);
				break;
			case 4:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_gravity);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_gravity);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_gravity_details);
				break;
			case 5:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_shuffle);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_shuffle);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_shuffle_details);
				break;
			case 6:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_half);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_half);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_half_details);
				break;
			case 7:
				((ImageView)findViewById(R.id.summary_handicap_img)).setImageResource(R.drawable.bullet_jail);
				((TextView)findViewById(R.id.summary_handicap_title)).setText(R.string.handicap_jail);
				((TextView)findViewById(R.id.summary_handicap_details)).setText(R.string.handicap_jail_details);
				break;
			}
			
			// Every handicap option is cleared first so exactly one stays highlighted. This list
			// must hold the same suffixes as the layout's `choice_handicap_` ids.
			String[] larr_handicap = {"std", "bomb", "swap", "gravity", "shuffle", "half", "jail"};
			for (String ls_handicap : larr_handicap)
				findViewById(getContext().getResources().getIdentifier("choice_handicap_" + ls_handicap, "id", getContext().getPackageName())).setBackgroundResource(0);
			findViewById(getContext().getResources().getIdentifier("choice_handicap_" + as_handicap, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
			
			inv_handler.postDelayed(new Runnable() { public void run() {
				findViewById(R.id.choice_difficulty).setVisibility(View.VISIBLE);
				findViewById(R.id.choice_handicap).setVisibility(View.GONE);
				findViewById(R.id.btns_previous_ripple).setVisibility(View.VISIBLE);
				ib_locked = false;
			}}, 250);
		}
	}
	
	/**
	 * Stores the difficulty and fills its summary from resources named after it. For example, 2
	 * reads the drawable `difficulty_2` and the strings `difficulty_2` and `difficulty_2_details`.
	 * It also filters the size options before showing the size panel.
	 */
	private void setDifficulty(int ai_difficulty) {
		if (!ib_locked) {
			ib_locked = true;
			
			ii_difficulty = ai_difficulty;
			
			((ImageView)findViewById(R.id.summary_difficulty_img)).setImageResource(getContext().getResources().getIdentifier("difficulty_" + ai_difficulty, "drawable", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_difficulty_title)).setText(getContext().getResources().getIdentifier("difficulty_" + ai_difficulty, "string", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_difficulty_details)).setText(getContext().getResources().getIdentifier("difficulty_" + ai_difficulty + "_details", "string", getContext().getPackageName()));
			
			for (int li_i = 0; li_i < 4; li_i++)
				findViewById(getContext().getResources().getIdentifier("choice_difficulty_" + li_i, "id", getContext().getPackageName())).setBackgroundResource(0);
			findViewById(getContext().getResources().getIdentifier("choice_difficulty_" + ai_difficulty, "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
			
			// Same thresholds as the rematch branch of `onCreate`. Both tables must stay in step,
			// or the two paths would offer different board sizes.
			int li_min_count = 0;
			switch (ii_difficulty) {
			case 0: li_min_count = 6; break;
			case 1: li_min_count = 10; break;
			case 2: li_min_count = 14; break;
			case 3: li_min_count = 18; break;
			}
			
			// Hides each size whose card count, rows × (rows − 1), is below the minimum. For
			// example, difficulty 3 needs 18 cards, so only 5x4 (20) and larger stay visible.
			for (int li_i = 3; li_i < 9; li_i++)
				findViewById(getContext().getResources().getIdentifier("choice_size_" + li_i + "x" + (li_i - 1), "id", getContext().getPackageName())).setVisibility((li_i - 1) * li_i >= li_min_count ? View.VISIBLE : View.GONE);

			inv_handler.postDelayed(new Runnable() { public void run() {
				findViewById(R.id.choice_size).setVisibility(View.VISIBLE);
				findViewById(R.id.choice_difficulty).setVisibility(View.GONE);
				ib_locked = false;
			}}, 250);
		}
	}

	/**
	 * Last choice step. It fills the size summary, moves the highlight, and after 250 ms shows the
	 * summary together with the challenge button.
	 */
	private void setSize(int ai_rows) {
		if (!ib_locked) {
			ib_locked = true;
			
			ii_rows = ai_rows;

			((ImageView)findViewById(R.id.summary_size_img)).setImageResource(getContext().getResources().getIdentifier("bullet_board_size_" + ai_rows + "x" + (ai_rows - 1), "drawable", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_size_title)).setText(getContext().getResources().getIdentifier("size_" + ai_rows + "x" + (ai_rows - 1), "string", getContext().getPackageName()));
			((TextView)findViewById(R.id.summary_size_details)).setText(getContext().getResources().getIdentifier("size_" + ai_rows + "x" + (ai_rows - 1) + "_details", "string", getContext().getPackageName()));

			for (int li_i = 3; li_i < 9; li_i++)
				findViewById(getContext().getResources().getIdentifier("choice_size_" + li_i + "x" + (li_i - 1), "id", getContext().getPackageName())).setBackgroundResource(0);
			findViewById(getContext().getResources().getIdentifier("choice_size_" + ai_rows + "x" + (ai_rows - 1), "id", getContext().getPackageName())).setBackgroundResource(R.drawable.xml_mystery_background);
			
			inv_handler.postDelayed(new Runnable() { public void run() {
				findViewById(R.id.summary).setVisibility(View.VISIBLE);
				findViewById(R.id.choice_size).setVisibility(View.GONE);
				findViewById(R.id.btns_challenge_ripple).setVisibility(View.VISIBLE);
				ib_locked = false;
			}}, 250);
		}
	}
	
	/**
	 * Hides the soft keyboard if a view has focus, then validates the query. An empty query
	 * restores the favorites list, and a one-character query only shows a toast.
	 */
	private void searchPlayers() {
    	View view = getCurrentFocus();
    	if (view != null) {
    	    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
    	
    	String ls_search = ((EditText)findViewById(R.id.nickname_search)).getText().toString();
    	
    	if (ls_search.equals("")) { loadFavoritePlayers(); return; }
    	else if (ls_search.length() < 2) { Toast.makeText(getContext(), R.string.new_duel_at_least_2_char, Toast.LENGTH_LONG).show(); return; }
    	
		// The search icon is swapped for a progress indicator until the server reply is handled.
		findViewById(R.id.nickname_search_img).setVisibility(View.GONE);
        findViewById(R.id.nickname_search_progress).setVisibility(View.VISIBLE);
        
        // The reply is read as JSON with a "count" and entries "p1" to "pN". Each entry has a
        // name, an id, wins and losts.
        MemoryApplication.inv_dbserver.searchPlayers(ls_search, this, new DBServer.OnServerInvoke(){ @Override public void onOk(String as_result) {
    		try {
    			String ls_favorites = MemoryApplication.inv_params.getPlayerParamString("favorites", "");
    			JSONObject lnv_json = new JSONObject(as_result);
    			int li_count = lnv_json.getInt("count");
    			LinearLayout luo_container = (LinearLayout) findViewById(R.id.players_box);
    			for (int li_i = 0; li_i < li_count; li_i++) {
    				// Newlines are removed so each name fits on one line in its row.
    				String ls_player_name = lnv_json.getJSONObject("p" + (li_i + 1)).getString("name").replace("\n", "");
    				String ls_player_id = lnv_json.getJSONObject("p" + (li_i + 1)).getString("id");
    				// Caches the name globally and the win/loss record per player, so
    				// `loadFavoritePlayers` can show them later without a search.
    				MemoryApplication.inv_params.setGlobalParamString("player.name." + ls_player_id, ls_player_name);
    				int li_wins = lnv_json.getJSONObject("p" + (li_i + 1)).getInt("wins");
    				int li_losts = lnv_json.getJSONObject("p" + (li_i + 1)).getInt("losts");
    				MemoryApplication.inv_params.setPlayerParamInt("wins." + ls_player_id, li_wins);
    				MemoryApplication.inv_params.setPlayerParamInt("losts." + ls_player_id, li_losts);
    				
    				LinearLayout luo_player = (LinearLayout)luo_container.getChildAt(li_i + 1);
                    luo_player.setVisibility(View.VISIBLE);
                    ((TextView)((LinearLayout)luo_player.getChildAt(0)).getChildAt(0)).setText(ls_player_name);
                    ((TextView)((LinearLayout)luo_player.getChildAt(0)).getChildAt(1)).setText(getContext().getString(R.string.new_duel_h2h) + " " + String.format(li_wins <= 1 ? getContext().getString(R.string.new_duel_win) : getContext().getString(R.string.new_duel_wins), li_wins) + " - " + String.format(li_losts <= 1 ? getContext().getString(R.string.new_duel_lost) : getContext().getString(R.string.new_duel_losts), li_losts));
                    // The id is stored as text, and the select listener turns it back into a
                    // number with `Long.parseLong`.
                    luo_player.setTag(ls_player_id);
                    luo_player.getChildAt(1).setVisibility(View.VISIBLE);
                    ((ImageView) luo_player.getChildAt(1)).setImageResource(ls_favorites.contains("[" + ls_player_id + "]") ? R.drawable.star : R.drawable.star_dis);
    			}
    			// Rows beyond the result count are hidden and tagged 0, so stale results from an
    			// earlier list do not remain.
    			for (int li_i = li_count; li_i < 50; li_i++) {
    				LinearLayout luo_player = (LinearLayout)luo_container.getChildAt(li_i + 1);
                    luo_player.setVisibility(View.GONE);
                    luo_player.setTag(0);
    			}
                // The "no player found" note shows only when the count is 0. The search icon then
                // replaces the progress indicator again.
                findViewById(R.id.no_player_found).setVisibility(li_count > 0 ? View.GONE : View.VISIBLE);
                findViewById(R.id.nickname_search_img).setVisibility(View.VISIBLE);
                findViewById(R.id.nickname_search_progress).setVisibility(View.GONE);
    			
    		} catch (JSONException e) { e.printStackTrace(); }
		}@Override public void onError() {}});
	}
	
	/**
	 * Opens the Facebook app invite over the host activity only when the SDK reports it can be
	 * shown. Otherwise the click does nothing.
	 */
	private void inviteFB() {
		if (AppInviteDialog.canShow()) {
		    AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID").setPreviewImageUrl("https://game-server.example/facebook.jpg").build();
		    AppInviteDialog.show(inv_activity, content);
		}
	}
	
	/**
	 * Rebuilds the list with row 1 as the random opponent (tag 0, no star) followed by stored
	 * favorites sorted by name, capped at 50 entries in total.
	 */
	private void loadFavoritePlayers() {
		String ls_favorites = MemoryApplication.inv_params.getPlayerParamString("favorites", "");
		String[] ls_id = new String[50]; String[] ls_name = new String[50];

		ls_id[0] = "0"; ls_name[0] = inv_activity.getString(R.string.new_duel_random_opponent);
		
		int li_count = 1;
		// Takes off one "[id]" at a time. For example, "[12][7]" yields "[12]" and leaves "[7]",
		// then yields "[7]" and leaves "". When no "]" remains, `indexOf` returns -1 and the loop
		// stops.
		while (ls_favorites.indexOf("]") > 0 && li_count < 50) {
			ls_id[li_count] = ls_favorites.substring(0, ls_favorites.indexOf("]") + 1);
			ls_favorites = ls_favorites.replace(ls_id[li_count], "");
			// Strips the brackets, so "[12]" becomes "12". The name comes from the cache written
			// by searches, or "<???>" if none was stored.
			ls_id[li_count] = ls_id[li_count].substring(1, ls_id[li_count].indexOf("]"));
			ls_name[li_count] = MemoryApplication.inv_params.getGlobalParamString("player.name." + ls_id[li_count], "<???>"); ls_name[li_count] = ls_name[li_count].replace("\n", "");
			li_count++;
		}
		
		// Sort favorites by name, keeping the random opponent entry first
		for (int n = 1; n < li_count; n++) {
			for (int m = 1; m < li_count - n; m++) {
				if (ls_name[m].compareTo(ls_name[m + 1]) > 0) {
					String swap = ls_name[m]; ls_name[m] = ls_name[m + 1]; ls_name[m + 1] = swap;
					swap = ls_id[m]; ls_id[m] = ls_id[m + 1]; ls_id[m + 1] = swap;
				}
			}
		}
		
		LinearLayout luo_container = (LinearLayout) findViewById(R.id.players_box);
		
		// Row 1 always holds the random opponent. Its tag 0 becomes the opponent id 0 when it is
		// selected, and its star is hidden so it cannot be made a favorite.
		LinearLayout luo_player = (LinearLayout)luo_container.getChildAt(1);
        luo_player.setVisibility(View.VISIBLE);
        ((TextView)((LinearLayout)luo_player.getChildAt(0)).getChildAt(0)).setText(ls_name[0]);
        ((TextView)((LinearLayout)luo_player.getChildAt(0)).getChildAt(1)).setText(R.string.new_duel_random_opponent_detail);
        luo_player.setTag(0);
        luo_player.getChildAt(1).setVisibility(View.GONE);

        for (int li_i = 1; li_i < li_count; li_i++) {
			String ls_player_name = ls_name[li_i];
			String ls_player_id = ls_id[li_i];
			// Writes the name back without newlines, so later lookups return the cleaned form.
			MemoryApplication.inv_params.setGlobalParamString("player.name." + ls_player_id, ls_player_name);
			// The record comes from values stored by earlier searches, and is 0–0 if none was
			// stored. A count of 0 or 1 uses the singular win or loss string, and larger counts
			// use the plural.
			int li_wins = MemoryApplication.inv_params.getPlayerParamInt("wins." + ls_player_id, 0);
			int li_losts = MemoryApplication.inv_params.getPlayerParamInt("losts." + ls_player_id, 0);
			
			LinearLayout luo_player1 = (LinearLayout)luo_container.getChildAt(li_i + 1);
            luo_player1.setVisibility(View.VISIBLE);
            ((TextView)((LinearLayout)luo_player1.getChildAt(0)).getChildAt(0)).setText(ls_player_name);
            ((TextView)((LinearLayout)luo_player1.getChildAt(0)).getChildAt(1)).setText(getContext().getString(R.string.new_duel_h2h) + " " + String.format(li_wins <= 1 ? getContext().getString(R.string.new_duel_win) : getContext().getString(R.string.new_duel_wins), li_wins) + " - " + String.format(li_losts <= 1 ? getContext().getString(R.string.new_duel_lost) : getContext().getString(R.string.new_duel_losts), li_losts));
            // Every listed player here is a favorite, so the star is always shown filled.
            luo_player1.setTag(ls_player_id);
            ((ImageView) luo_player1.getChildAt(1)).setImageResource(R.drawable.star);
		}
		
		// Rows after the last favorite are hidden and tagged 0, clearing any earlier search
		// results.
		for (int li_i = li_count; li_i < 50; li_i++) {
			LinearLayout luo_player1 = (LinearLayout)luo_container.getChildAt(li_i + 1);
            luo_player1.setVisibility(View.GONE);
            luo_player1.setTag(0);
		}
		
        // The "no player found" note never shows for the favorites list, because the
        // random-opponent row is always present.
        findViewById(R.id.no_player_found).setVisibility(View.GONE);
	}
	
	/**
	 * Sends the chosen opponent, handicap, difficulty and rows together with a board generated
	 * from the same three settings. The names of the progress view and the three button views are
	 * passed as well.
	 */
	private void sendDuel() {
		MemoryApplication.inv_dbserver.sendDuel(il_id_player, ii_handicap, ii_difficulty, ii_rows, MemoryApplication.generateBoard(ii_handicap, ii_difficulty, ii_rows), "btns_progress", new String[] {"btns_previous_ripple", "btns_challenge_ripple", "btns_cancel_ripple"}, this, new DBServer.OnServerInvoke(){ @Override public void onOk(String as_result) {
    		try {
    			int li_code = new JSONObject(as_result).getInt("code");
    			// Only a positive "code" counts as success: it shows a toast, dismisses the dialog
    			// and reports status 1. Any other code leaves the dialog open on the summary.
    			if (li_code > 0) {
    				Toast.makeText(getContext(), R.string.new_duel_sent, Toast.LENGTH_LONG).show();
    				dismiss();	
    				if (inv_listener != null) inv_listener.onClose(1);
    			}
    		} catch (JSONException e) { e.printStackTrace(); }
		}@Override public void onError() {}});
	}
}
