package com.ixdarel.speedmemory.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.badoo.mobile.util.WeakHandler;
import com.ixdarel.speedmemory.R;

/**
 * This base activity keeps the screen on and runs full screen. It also reads the right-to-left
 * flag and records whether the activity is in the foreground.
 */
public class AncestorActivity extends FragmentActivity {

    //Handler avec anti-fuite.
    protected WeakHandler inv_handler = new WeakHandler();

    // For right-to-left language
    protected boolean ib_rtl = false;

    /**
     * This is true from onCreate or onResume until onPause, and false between onPause and the next
     * onResume.
     */
    private boolean ib_active = false;

    /**
     * Lets delayed work, such as handler callbacks, check whether the activity is still in the
     * foreground.
     */
    public boolean isActive() {
        return ib_active;
    }

	/************************************************************************************
	 * 	GLOBAL ACTIVITY EVENTS
	 ************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Utilise le parent
        super.onCreate(savedInstanceState);

		/************************************************************************************
		 * 	Pour ne pas bloquer le device si inactivé
		 ***********************************************************************************/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/************************************************************************************
		 * 	Right to left language support
		 ***********************************************************************************/
        ib_rtl = getResources().getBoolean(R.bool.is_right_to_left);

		/************************************************************************************
		 * 	J'initialise la variable d'activité
		 ***********************************************************************************/
        ib_active = true;
    }

    /**
     * The flag is cleared after the parent call, so it stays true until onPause has actually run.
     */
    @Override
    protected void onPause() {

		/************************************************************************************
		 * 	J'appelle le parent
		 ***********************************************************************************/
        super.onPause();

		/************************************************************************************
		 * 	Je désactive la variable d'activité
		 ***********************************************************************************/
        ib_active = false;
    }

    @Override
    protected void onResume() {

		/************************************************************************************
		 * 	J'appelle le parent
		 ***********************************************************************************/
        super.onResume();

		/************************************************************************************
		 * 	J'active la variable d'activité
		 ***********************************************************************************/
        ib_active = true;
    }

	/************************************************************************************
	 * 	LOCAL FUNCTIONS
	 ***********************************************************************************/
    /*
     * Permet de bloquer (lorsque ab_lock == true) ou de débloquer la rotation de l'écran
     * en fonction de l'orientation de l'écran au moment de l'appel de la fonction.
     */
    protected void lockRotation(boolean ab_lock)
    {
        // Locks the current orientation. Only landscape is kept as landscape; any other reported
        // value is locked to portrait.
        if(ab_lock == true)
        {
            int li_orientation = getResources().getConfiguration().orientation;
            if(li_orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
