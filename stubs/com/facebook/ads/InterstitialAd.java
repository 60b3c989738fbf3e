// Stand-in for the Facebook Audience Network interstitial, which MainActivity only declares: an ad
// service is not rebuilt here, and no ad ever loads.
package com.facebook.ads;

public final class InterstitialAd {
}
