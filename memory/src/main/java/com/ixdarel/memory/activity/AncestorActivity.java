/*
 * Base activity that keeps the screen on in fullscreen, reads the right-to-left resource flag and
 * tracks whether it is in the foreground. The active flag is true from onCreate until onPause, and
 * true again after onResume. isActive exposes it so callers can tell whether the screen is
 * showing. lockRotation pins or frees the orientation.
 */
package com.ixdarel.memory.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.memory.R;

public class AncestorActivity extends FragmentActivity {

    protected WeakHandler inv_handler = new WeakHandler();
    protected boolean ib_rtl = false;
    private boolean ib_active = false;

    public boolean isActive() {
        return ib_active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The value comes from a boolean resource, so it follows the resource qualifiers of the
        // current configuration.
        ib_rtl = this.getResources().getBoolean(R.bool.is_right_to_left);
        ib_active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ib_active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ib_active = true;
    }

    /**
     * Locking pins whichever orientation is current, so locking itself never rotates the screen;
     * any non-landscape orientation counts as portrait. Unlocking hands orientation back to the
     * system.
     */
    protected void lockRotation(boolean ab_lock) {
        if (ab_lock) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)//means phone is in landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
