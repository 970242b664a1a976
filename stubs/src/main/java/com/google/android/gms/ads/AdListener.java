package com.google.android.gms.ads;

/** Plain stand-in for the ads SDK's listener: the callbacks the apps override. */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
