package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Working replacement for the WeakHandler library class (not to be had here): posts runnables on the main
 * looper and removes them again. Only the members the apps call.
 */
public class WeakHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    /** With a null token every pending runnable and message is removed. */
    public void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}
