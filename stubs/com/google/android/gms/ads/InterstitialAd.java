// Stand-in for the Google Mobile Ads interstitial: an ad service is not rebuilt here, so no ad ever
// loads and isLoaded is always false.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Takes the request; no ad ever loads, so isLoaded stays false.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
    }
}
