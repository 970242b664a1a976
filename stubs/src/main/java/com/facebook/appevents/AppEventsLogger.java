package com.facebook.appevents;

import android.app.Activity;

/** Plain stand-in for the Facebook SDK's app events (a social service, not rebuilt): logs nothing. */
public class AppEventsLogger {

    public static void activateApp(Activity activity) {
    }

    public static void deactivateApp(Activity activity) {
    }
}
