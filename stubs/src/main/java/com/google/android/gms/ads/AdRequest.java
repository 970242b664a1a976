package com.google.android.gms.ads;

/** Plain stand-in for the ads SDK's request: carries nothing. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
