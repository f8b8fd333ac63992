// Stand-in for Google Mobile Ads' AdLoadCallback (no registry serves play-services-ads): base of
// the full-screen ad load callbacks; the base bodies do nothing, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
