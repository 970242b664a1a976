package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

/**
 * Plain stand-in for the Facebook SDK's invite dialog (a social service, not rebuilt): it can always show, and
 * show keeps the last invite sent so that a caller can see it went out.
 */
public class AppInviteDialog {

    public static AppInviteContent lastShown;

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        lastShown = content;
    }
}
