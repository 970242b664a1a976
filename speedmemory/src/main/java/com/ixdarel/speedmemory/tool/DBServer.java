/*
 * Sends score, ranking and nickname requests to a remote service as form-encoded POSTs through a
 * Volley queue owned by the instance. Each public method sets a mode and parameter arrays and
 * passes them to dbServerInvoke. That method can show a progress view in an Activity or Dialog,
 * queues the request, and on success or error restores the views and calls the OnServerInvoke
 * listener. Every request also carries the mode, the device serial from MemoryApplication and the
 * default locale's three-letter language code. Responses arrive as raw strings, and the listener
 * does any parsing.
 */
package com.ixdarel.speedmemory.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixdarel.speedmemory.MemoryApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DBServer {

    //
    // score service
    //
    private String is_service_url = System.getProperty("speedmemory.service.url", "http://scores.example/sm_v1.php");

    /**
     * Volley delivers these callbacks on the main thread, so implementations may touch views
     * directly. onOk gets the response body unparsed.
     */
    public interface OnServerInvoke {
        void onOk(String as_response);
        void onError();
    }

    private RequestQueue inv_rq = null;
    private Context inv_context = null;

    public DBServer(Context anv_context) {

        // save android context
        this.inv_context = anv_context;

        // initialize volley queue
        this.inv_rq = Volley.newRequestQueue(anv_context);
    }

    /**
     * While ab_show is true, each listed view is GONE and the progress view is VISIBLE, and false
     * reverses both. Empty ids are skipped, so "" and {""} mean no UI changes. Ids are resource
     * names resolved through MemoryApplication.getResourceId.
     */
    private void showProgress(Activity anv_caller, String as_progress_id, String[] as_hide_during_progress_id, boolean ab_show) {

        // hide/show ids
        for ( String ls_id : as_hide_during_progress_id ) {
            if ( !ls_id.equals("")  ) {
                anv_caller.findViewById(MemoryApplication.getResourceId(ls_id)).setVisibility(ab_show ? View.GONE : View.VISIBLE);
            }
        }

        // progressbar
        if ( !as_progress_id.equals("") ) {
            anv_caller.findViewById(MemoryApplication.getResourceId(as_progress_id)).setVisibility(ab_show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same as the Activity version. A separate overload is needed because Activity and Dialog
     * share no type that declares findViewById.
     */
    private void showProgress(Dialog anv_caller, String as_progress_id, String[] as_hide_during_progress_id, boolean ab_show) {

        // hide/show ids
        for ( String ls_id : as_hide_during_progress_id ) {
            if ( !ls_id.equals("") ) {
                anv_caller.findViewById(MemoryApplication.getResourceId(ls_id)).setVisibility(ab_show ? View.GONE : View.VISIBLE);
            }
        }

        // progressbar
        if ( !as_progress_id.equals("") ) {
            anv_caller.findViewById(MemoryApplication.getResourceId(as_progress_id)).setVisibility(ab_show ? View.VISIBLE : View.GONE);
        }
    }

    private void dbServerInvoke(final String as_mode,
                                final String[] as_param_name,
                                final String[] as_param_value,
                                final String as_progress_id,
                                final String[] as_hide_during_progress_id,
                                final Activity anv_activity,
                                final Dialog anv_dialog,
                                final OnServerInvoke anv_interface) {

        // show progress
        if ( anv_activity != null ) {
            showProgress(anv_activity, as_progress_id, as_hide_during_progress_id, true);
        }
        if ( anv_dialog != null ) {
            showProgress(anv_dialog, as_progress_id, as_hide_during_progress_id, true);
        }

        // send request
        StringRequest lnv_request = new StringRequest(Request.Method.POST, is_service_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String ls_response) {

                // hide progress
                if ( anv_activity != null ) {
                    showProgress(anv_activity, as_progress_id, as_hide_during_progress_id, false);
                }
                if ( anv_dialog != null ) {
                    showProgress(anv_dialog, as_progress_id, as_hide_during_progress_id, false);
                }

                // call listener
                if ( anv_interface != null ) {
                    anv_interface.onOk(ls_response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // hide progress
                if ( anv_activity != null ) {
                    showProgress(anv_activity, as_progress_id, as_hide_during_progress_id, false);
                }
                if ( anv_dialog != null ) {
                    showProgress(anv_dialog, as_progress_id, as_hide_during_progress_id, false);
                }

                // call listener
                if ( anv_interface != null ) {
                    anv_interface.onError();
                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // application data
                params.put("mode", as_mode);
                params.put("device_serial", MemoryApplication.is_device_serial);
                // Three-letter language code of the default locale, for example "eng" for English.
                params.put("device_pays", Locale.getDefault().getISO3Language());

                // specific data
                for ( int li_i = 0; li_i < as_param_name.length; li_i++ ) {
                    params.put(as_param_name[li_i], as_param_value[li_i]);
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        this.inv_rq.add(lnv_request);
    }

    /**
     * Sent without progress views or a listener, so the result and any failure are not reported.
     * Numbers go as decimal strings, for example 1500 becomes "1500".
     */
    public void submitScore(String as_game_name, long al_score, long al_remaining_ms) {

        this.dbServerInvoke("submitscore",
                new String[] {"game_name", "game_score", "game_remaining_ms"},
                              new String[] { as_game_name,  String.valueOf(al_score), String.valueOf(al_remaining_ms)},
                "",
                new String[] {""},
                null,
                null,
                null
        );

    }

    /**
     * Shows no progress views. The ranking body goes to anv_interface.onOk unchanged, or onError
     * runs on failure.
     */
    public void getRanking(String as_game_name, OnServerInvoke anv_interface) {

        this.dbServerInvoke("getranking",
                new String[] {"game_name"},
                              new String[] { as_game_name},
                "",
                new String[] {""},
                null,
                null,
                anv_interface
        );

    }

    /**
     * The only call that shows progress. It runs inside the given dialog and uses resource-name
     * ids.
     */
    public void updateNickname(String as_device_nickname, String as_progress_id, String[] as_hide_during_progress_id, Dialog anv_dialog, OnServerInvoke anv_interface) {

        this.dbServerInvoke("nickname",
                new String[] {"device_nickname"},
                              new String[] { as_device_nickname},
                as_progress_id,
                as_hide_during_progress_id,
                null,
                anv_dialog,
                anv_interface
        );

    }
}
