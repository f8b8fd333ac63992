// Stand-in for Google Mobile Ads' FullScreenContentCallback (no registry serves play-services-ads):
// events of a shown interstitial or rewarded ad; the base bodies do nothing, as in the SDK.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
