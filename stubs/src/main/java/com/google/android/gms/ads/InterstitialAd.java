package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial, a service that is not rebuilt here: no ad
 * network is reachable, so it never loads and show does nothing.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false, unlike the SDK's.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
