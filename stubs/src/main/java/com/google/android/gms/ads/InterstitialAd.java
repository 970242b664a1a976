package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for the ads SDK's interstitial (no ad service here): loadAd loads a blank ad, isLoaded tells it,
 * show "shows" it, which uses it up, and calls the listener's onAdClosed.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        if (adListener != null)
            adListener.onAdClosed();
    }
}
