/*
 * Wraps the app's private SharedPreferences file: reads go straight to it, and each setter commits
 * at once unless a transaction is open. beginTransaction and endTransaction nest through a
 * counter, and a single commit happens when the outermost endTransaction brings the counter back
 * to zero.
 */
package com.ixdarel.speedmemory.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Params extends Activity {
    public static final String PREFS_NAME = "SpeedMemoryPrefFile";

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Depth of open transactions. Each beginTransaction must be matched by one endTransaction.
     */
    private int ii_commit = 0;

    public Params(Context activity) {
        settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.apply();
    }

    public void beginTransaction() {
        ii_commit++;
    }

    /**
     * Example: begin, begin, setInt, end leaves the depth at 1 and commits nothing. The second end
     * reaches 0 and commits.
     */
    public void endTransaction() {
        ii_commit--;
        if ( ii_commit == 0 ) {
            editor.commit();
        }
    }

    /**
     * Values put inside an open transaction are not visible here until the commit.
     */
    public int getInt(String as_key, int ai_default) {
        return settings.getInt(as_key, ai_default);
    }

    public long getLong(String as_key, long al_default) {
        return settings.getLong(as_key, al_default);
    }

    public String getString(String as_key, String as_default) {
        return settings.getString(as_key, as_default);
    }

    public void setInt(String as_key, int ai_value) {
        editor.putInt(as_key, ai_value);
        if ( ii_commit == 0 ) {
            editor.commit();
        }
    }

    public void setLong(String as_key, long al_value) {
        editor.putLong(as_key, al_value);
        if ( ii_commit == 0 ) {
            editor.commit();
        }
    }

    public void setString(String as_key, String as_value) {
        editor.putString(as_key, as_value);
        if ( ii_commit == 0 ) {
            editor.commit();
        }
    }
}
