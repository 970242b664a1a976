/*
 * Talks to the game backend with form-encoded POSTs through a Volley queue. Most public methods
 * turn their arguments into a mode plus paired name/value arrays for dbServerInvoke, which toggles
 * optional progress views on an Activity or Dialog, adds the device and player identity from
 * MemoryApplication, and reports back through OnServerInvoke. Failed score uploads are handed to
 * MemoryApplication.inv_params to be resent later. Each successful dbServerInvoke reply calls
 * sendAllWaitingData, which resends one stored item at a time, guarded by ib_sending.
 * getWaintingDuels and getPlayerCount bypass that path and give the caller's listeners the raw
 * results.
 */
package com.ixdarel.memory.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixdarel.memory.MemoryApplication;
import com.ixdarel.memory.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DBServer{
	
	// internal
	private Context inv_context;
	/**
	 * One Volley queue per DBServer, created in the constructor; every request built by this class
	 * is added to it.
	 */
	private RequestQueue inv_rq=null;
	// true while a queued item's resend is in flight
	private boolean ib_sending=false;
	/**
	 * Endpoint for every mode except getplayercount; the system property memory.service.url
	 * replaces the built-in default.
	 */
	private String is_service_url=System.getProperty("memory.service.url", "https://game-backend.example/service_v4.php");
	/**
	 * Used only by getPlayerCount; it can be replaced through the system property
	 * memory.admin.url.
	 */
	private String is_admin_url=  System.getProperty("memory.admin.url", "https://game-backend.example/admin.php");

	public DBServer(Context anv_context){
		inv_context=anv_context;
		inv_rq=Volley.newRequestQueue(anv_context);	
	}
	/*
	 * PRIVATE FACILITIES
	 */
	private void showProgress(Activity anv_caller, String as_progress_id, String[] as_hide_during_progress_id, boolean ab_show){
		// With ab_show true, every listed view is hidden and the progress view is shown; false
		// reverses both. Empty names are skipped, so callers with nothing to hide pass new
		// String[]{""}, and an empty progress id leaves the progress side untouched. Names are
		// turned into ids by MemoryApplication.getResourceId.
		for (String ls_id:as_hide_during_progress_id){
			if (!ls_id.equals("")){
				anv_caller.findViewById(MemoryApplication.getResourceId(ls_id)).setVisibility(
				  ab_show?View.GONE:View.VISIBLE);
			}
		}
		if (!as_progress_id.equals("")) anv_caller.findViewById(MemoryApplication.getResourceId(as_progress_id)).setVisibility(
				ab_show?View.VISIBLE:View.GONE);
	}
	/**
	 * Same as the Activity overload, but views are looked up in the dialog.
	 */
	private void showProgress(Dialog anv_caller, String as_progress_id, String[] as_hide_during_progress_id, boolean ab_show){
		for (String ls_id:as_hide_during_progress_id){
			if (!ls_id.equals("")){
				anv_caller.findViewById(MemoryApplication.getResourceId(ls_id)).setVisibility(
				  ab_show?View.GONE:View.VISIBLE);
			}
		}
		if (!as_progress_id.equals("")) anv_caller.findViewById(MemoryApplication.getResourceId(as_progress_id)).setVisibility(
				ab_show?View.VISIBLE:View.GONE);
	}
	/**
	 * Shows progress on whichever of activity and dialog is non-null; both may be null for
	 * background calls. On the reply, it hides progress again and calls onOk or onError. On
	 * failure, it always shows the network toast itself, so a caller's onError only adds its own
	 * handling.
	 */
	private void dbServerInvoke(final String as_mode, final String[]as_param_name, final String[]as_param_value, 
			final String as_progress_id,final String[] as_hide_during_progress_id, final Activity anv_activity, final Dialog anv_dialog, 
			final OnServerInvoke anv_interface){
		if (anv_activity!=null) showProgress(anv_activity, as_progress_id,as_hide_during_progress_id, true);
		if (anv_dialog!=null) showProgress(anv_dialog, as_progress_id,as_hide_during_progress_id, true);
		StringRequest lnv_request=new StringRequest(Request.Method.POST, 
	    		is_service_url, new Response.Listener<String>() {
	    			public void onResponse(String as_response) {
	    				if (anv_activity!=null) showProgress(anv_activity, as_progress_id,as_hide_during_progress_id, false);
	    				if (anv_dialog!=null) showProgress(anv_dialog, as_progress_id,as_hide_during_progress_id, false);
	    				if (anv_interface!=null) anv_interface.onOk(as_response);
	    				// This runs after onOk, so when the request was a queued resend, its
	    				// callback has already cleared ib_sending and emptied its slot, and this
	    				// scan moves on to the next waiting item.
	    				DBServer.this.sendAllWaitingData(false);
	    			}
	    		}, new Response.ErrorListener() {
	    			@Override
	    			public void onErrorResponse(VolleyError anv_error) {
	    				Toast.makeText(inv_context, R.string.dbserver_network_unavailable, Toast.LENGTH_LONG).show();
	    				if (anv_activity!=null) showProgress(anv_activity, as_progress_id,as_hide_during_progress_id, false);
	    				if (anv_dialog!=null) showProgress(anv_dialog, as_progress_id,as_hide_during_progress_id, false);
	    				if (anv_interface!=null) anv_interface.onError();
	    			}
	    }) {
	            @Override
	            protected Map<String,String> getParams(){
	                Map<String,String> params = new HashMap<String, String>();
	                params.put("mode", as_mode);
	                // These are read inside getParams, so the MemoryApplication identity values
	                // are taken when Volley builds the body, not when dbServerInvoke is called.
	                params.put("device_name", MemoryApplication.is_device_name);
	                params.put("device_serial", MemoryApplication.is_device_serial);
	                params.put("player_email", MemoryApplication.is_player_email);
	                params.put("player_name", MemoryApplication.is_player_name);
	                // The ISO 639-2 three-letter code of the device language, such as eng.
	                params.put("player_pays", Locale.getDefault().getISO3Language());
	                // Names and values are paired by index, so as_param_value needs at least as
	                // many entries as as_param_name. They are put after the identity fields, so a
	                // matching key overrides them: savePlayerName sends the new player_email and
	                // player_name instead of the stored ones.
	                for(int li_i=0; li_i<as_param_name.length; li_i++){
	                	params.put(as_param_name[li_i], as_param_value[li_i]);
	                }
	                return params;
	            }
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                  Map<String, String> params = new HashMap<String, String>();
	                  // The body is sent as a URL-encoded form.
	                  params.put("Content-Type", "application/x-www-form-urlencoded");
	                  return params;
	            }     
	    };
		inv_rq.add(lnv_request);
	}
	
	/*
	 * PUBLIC FACILITIES
	 */
	public void registerGCMToken(String as_token){
		// No progress views and no callback: a failure only shows the toast, and the token is not
		// retried.
		dbServerInvoke("registertoken", 
				new String[]{"device_reg_token"}, new String[]{as_token}, 
				"", new String[]{""}, null, null, null);
	}
	public void savePlayerName(String as_email, String as_name, 
			String as_progress_id,String[] as_hide_during_progress_id, 
			Dialog anv_caller, OnServerInvoke anv_interface){
		dbServerInvoke("registerplayer", 
				new String[]{"player_email", "player_name"}, new String[]{as_email, as_name}, 
				as_progress_id,as_hide_during_progress_id, null, anv_caller, anv_interface);
	}	
	public void getLBRanking(String as_leaderboard, 
			String as_progress_id, String[] as_hide_during_progress_id, 
			Dialog anv_caller, OnServerInvoke anv_interface){
		dbServerInvoke("getlbranking", 
				new String[]{"leaderboard_name"}, new String[]{as_leaderboard}, 
				as_progress_id, as_hide_during_progress_id, null, anv_caller, anv_interface);				
	}
	/**
	 * Fire-and-forget score upload: on failure, the score is passed to sendWhenPossibleScore so
	 * sendAllWaitingData can resend it later.
	 */
	public void submitScore(final String as_leaderboard, final long al_time, final String as_details){
		dbServerInvoke("submitscore", 
				new String[]{"leaderboard_name", "score_time", "score_details"}, new String[]{as_leaderboard, String.valueOf(al_time), as_details},
				"", new String[]{""}, null, null, 
				new OnServerInvoke() {
					@Override
					public void onOk(String response) {
					}
					@Override
					public void onError() {
						// Shown in addition to the toast from dbServerInvoke's error listener.
						Toast.makeText(inv_context, R.string.dbserver_network_unavailable, Toast.LENGTH_LONG).show();
						MemoryApplication.inv_params.sendWhenPossibleScore(as_leaderboard, al_time, as_details);
					}
				});				
	}
	/**
	 * Variant used by the resend queue: it never re-queues on failure, so the stored slot stays
	 * the only copy and is retried on a later scan.
	 */
	public void submitScoreDiffered(String as_leaderboard, long al_time, String as_details, OnServerInvoke anv_interface){
		dbServerInvoke("submitscore", 
				new String[]{"leaderboard_name", "score_time", "score_details"}, new String[]{as_leaderboard, String.valueOf(al_time), as_details},
				"", new String[]{""}, null, null, anv_interface);				
	}
	public void searchPlayers(String as_search, 
			Dialog anv_caller,OnServerInvoke anv_interface){
		// Uses fixed view names: the search icon is hidden while the search progress view is
		// shown.
		dbServerInvoke("searchplayers", 
				new String[]{"search"}, new String[]{as_search}, 
				"nickname_search_progress", new String[]{"nickname_search_img"}, null, anv_caller, anv_interface);				
	}	
	public void sendDuel(long al_id_opponent,int ai_handicap, int ai_difficulty,int ai_rows,String as_board,
							String as_progress_id, String[] as_hide_during_progress_id,
							Dialog anv_caller,OnServerInvoke anv_interface){
		// Each numeric argument is sent as its decimal string; the board string is sent unchanged.
		dbServerInvoke("sendduel", 
				new String[]{"id_opponent", "handicap", "difficulty", "rows", "board"}, 
				new String[]{String.valueOf(al_id_opponent), String.valueOf(ai_handicap), String.valueOf(ai_difficulty), String.valueOf(ai_rows), as_board}, 
				as_progress_id, as_hide_during_progress_id, null, anv_caller, anv_interface);				
	}
	public void cancelDuel(long al_id_duel, String as_progress_id, String[] as_hide_during_progress_id, 
			Dialog anv_caller, OnServerInvoke anv_interface){
		// Same shape as acceptDuel, declineDuel and archiveDuel: only the mode differs, with the
		// duel id as the sole extra parameter.
		dbServerInvoke("cancelduel", 
				new String[]{"id_duel"}, new String[]{String.valueOf(al_id_duel)}, 
				as_progress_id,as_hide_during_progress_id, null, anv_caller, anv_interface);				
	}
	public void acceptDuel(long al_id_duel, String as_progress_id, String[] as_hide_during_progress_id, 
			Dialog anv_caller, OnServerInvoke anv_interface){
		dbServerInvoke("acceptduel", 
				new String[]{"id_duel"}, new String[]{String.valueOf(al_id_duel)}, 
				as_progress_id,as_hide_during_progress_id, null, anv_caller, anv_interface);				
	}
	public void declineDuel(long al_id_duel, String as_progress_id, String[] as_hide_during_progress_id, 
			Dialog anv_caller, OnServerInvoke anv_interface){
		dbServerInvoke("declineduel", 
				new String[]{"id_duel"}, new String[]{String.valueOf(al_id_duel)}, 
				as_progress_id,as_hide_during_progress_id, null, anv_caller, anv_interface);				
	}
	public void archiveDuel(long al_id_duel, String as_progress_id,String[] as_hide_during_progress_id, 
			Dialog anv_caller, OnServerInvoke anv_interface){
		dbServerInvoke("archiveduel", 
				new String[]{"id_duel"}, new String[]{String.valueOf(al_id_duel)}, 
				as_progress_id,as_hide_during_progress_id, null, anv_caller, anv_interface);				
	}
	/**
	 * Like submitScore, but a failed duel score is queued through sendWhenPossibleScore1Duel.
	 */
	public void score1Duel(final long al_id_duel, final long al_score){
		dbServerInvoke("score1duel", 
				new String[]{"id_duel","score"}, new String[]{String.valueOf(al_id_duel),String.valueOf(al_score)},
				"", new String[]{""}, null, null, 
				new OnServerInvoke() {
					@Override
					public void onOk(String response) {	
					}
					@Override
					public void onError() {
						Toast.makeText(inv_context, R.string.dbserver_network_unavailable, Toast.LENGTH_LONG).show(); 
						MemoryApplication.inv_params.sendWhenPossibleScore1Duel(al_id_duel, al_score);
					}
				});				
	}
	/**
	 * Queue variant that uses the caller's callback and never re-queues.
	 */
	public void score1DuelDiffered(long al_id_duel, long al_score, OnServerInvoke anv_interface){
		dbServerInvoke("score1duel", 
				new String[]{"id_duel","score"}, new String[]{String.valueOf(al_id_duel),String.valueOf(al_score)}, 
				"", new String[]{""}, null, null, anv_interface);				
	}	
	/**
	 * Same as score1Duel for mode score2duel, queued through sendWhenPossibleScore2Duel.
	 */
	public void score2Duel(final long al_id_duel, final long al_score){
		dbServerInvoke("score2duel", 
				new String[]{"id_duel","score"}, new String[]{String.valueOf(al_id_duel),String.valueOf(al_score)},
				"", new String[]{""}, null, null,
				new OnServerInvoke() {
				@Override
				public void onOk(String response) {	
				}
				@Override
				public void onError() {	
					Toast.makeText(inv_context, R.string.dbserver_network_unavailable, Toast.LENGTH_LONG).show();
					MemoryApplication.inv_params.sendWhenPossibleScore2Duel(al_id_duel, al_score);
				}
			});				
	}
	public void score2DuelDiffered(long al_id_duel, long al_score, OnServerInvoke anv_interface){
		dbServerInvoke("score2duel", 
				new String[]{"id_duel","score"}, new String[]{String.valueOf(al_id_duel),String.valueOf(al_score)},
				"", new String[]{""}, null, null, anv_interface);				
	}	
	public void getWaintingDuels(Response.Listener<String> anv_response_listener, Response.ErrorListener anv_response_errorlistener){
		// Built directly rather than through dbServerInvoke: the caller's listeners receive the
		// raw result, with no progress views, no error toast and no flush of the resend queue on
		// success.
		StringRequest lnv_request=new StringRequest(Request.Method.POST, 
	    		is_service_url,anv_response_listener,anv_response_errorlistener) {
	            @Override
	            protected Map<String,String> getParams(){
	                Map<String,String> params = new HashMap<String, String>();
	                params.put("mode", "getwaitingduels");
	                params.put("device_name", MemoryApplication.is_device_name);
	                params.put("device_serial", MemoryApplication.is_device_serial);
	                params.put("player_email", MemoryApplication.is_player_email);
	                params.put("player_name", MemoryApplication.is_player_name);
	                params.put("player_pays", Locale.getDefault().getISO3Language());
	                return params;
	            }
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                  Map<String, String> params = new HashMap<String, String>();
	                  params.put("Content-Type", "application/x-www-form-urlencoded");
	                  return params;
	            }     
	    };
		inv_rq.add(lnv_request);				
	}	
	public void getPlayerCount(Response.Listener<String> anv_response){
		// Only the mode is posted, to the admin URL, and errors are dropped by the empty error
		// listener.
		StringRequest lnv_request=new StringRequest(Request.Method.POST, 
	    		is_admin_url,anv_response,
	    		new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {}
		})	{
	            @Override
	            protected Map<String,String> getParams(){
	                Map<String,String> params = new HashMap<String, String>();
	                params.put("mode", "getplayercount");
	                return params;
	            }
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError {
	                  Map<String, String> params = new HashMap<String, String>();
	                  params.put("Content-Type", "application/x-www-form-urlencoded");
	                  return params;
	            }     
	    };
		inv_rq.add(lnv_request);						
	}
	public void sendAllWaitingData(boolean ab_first){
		// highest index ?
		int li_max=MemoryApplication.inv_params.getPlayerParamInt("tosend.max", -1);
		if (li_max!=-1){
			if (ab_first){
				// get first which exists from end
				while((li_max>=0)&&(MemoryApplication.inv_params.getPlayerParamString("tosend."+li_max, "").equals(""))){
					li_max--;
				}
				MemoryApplication.inv_params.setPlayerParamInt("tosend.max", li_max);				
			}
			// send the first waiting item, the next ones follow on success; none while one is in
			// flight, so an unrelated success does not send the same item again
			if (ib_sending) return;
			// Only the lowest-index waiting slot is sent before returning; the next one goes out
			// when that request's success reaches dbServerInvoke's onResponse, which calls this
			// method again.
			for(int li_i=0; li_i<li_max+1; li_i++){
				final int li_idx=li_i;
				
				// what to send
				String ls_tosend=MemoryApplication.inv_params.getPlayerParamString("tosend."+li_i, "");
				switch(ls_tosend){
				case "":
					break;
				case "score":
					// send
					String ls_lb=MemoryApplication.inv_params.getPlayerParamString("tosend."+li_idx+".leaderboard", "");
					// Default used when the field is missing: time 9999999, while ids and scores
					// below default to -1.
					long ll_time=MemoryApplication.inv_params.getPlayerParamLong("tosend."+li_idx+".time", 9999999L);
					String ls_details=MemoryApplication.inv_params.getPlayerParamString("tosend."+li_idx+".details", "");
					ib_sending=true;
					submitScoreDiffered(ls_lb, ll_time, ls_details, 
							new OnServerInvoke() {
								@Override
								public void onOk(String response) {
									// remove send
									ib_sending=false;
									// Emptying the slot marks it as sent; a failure leaves it in
									// place so a later scan retries it.
									MemoryApplication.inv_params.setPlayerParamString("tosend."+li_idx, "");
								}
								@Override
								public void onError() { ib_sending=false; }
					});
					return;
				case "score1":
					// send
					long ll_id_duel1=MemoryApplication.inv_params.getPlayerParamLong("tosend."+li_idx+".id_duel", -1L);
					long ll_score1=MemoryApplication.inv_params.getPlayerParamLong("tosend."+li_idx+".score", -1L);
					ib_sending=true;
					score1DuelDiffered(ll_id_duel1, ll_score1, 
						new OnServerInvoke() {
							@Override
							public void onOk(String response) {
								// remove send
								ib_sending=false;
								MemoryApplication.inv_params.setPlayerParamString("tosend."+li_idx, "");
							}
							@Override
							public void onError() { ib_sending=false; }
					});
					return;
				case "score2":
					// send
					long ll_id_duel2=MemoryApplication.inv_params.getPlayerParamLong("tosend."+li_idx+".id_duel", -1L);
					long ll_score2=MemoryApplication.inv_params.getPlayerParamLong("tosend."+li_idx+".score", -1L);
					ib_sending=true;
					score2DuelDiffered(ll_id_duel2, ll_score2, 
						new OnServerInvoke() {
							@Override
							public void onOk(String response) {
								// remove send
								ib_sending=false;
								MemoryApplication.inv_params.setPlayerParamString("tosend."+li_idx, "");
							}
							@Override
							public void onError() { ib_sending=false; }
					});
					return;
					// Unknown kinds are skipped like empty slots.
					default:
						break;
				}				
			}
		}
	}

	/*
	 * INTERFACES
	 */
	public static interface OnServerInvoke{
		/**
		 * Receives the raw response body.
		 */
		public void onOk(String response);
		/**
		 * Called on any Volley error, with no details passed.
		 */
		public void onError();
	}
}
