package com.facebook;

import android.content.Context;

/** Plain stand-in for the Facebook SDK (a sign-in/social service, not rebuilt): initialising does nothing. */
public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
