// Stand-in for Google Mobile Ads' AdListener (no registry serves play-services-ads): callbacks of
// a banner AdView; the base bodies do nothing, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdLoaded exists here; the SDK's AdListener also has failure, open, close and click
     * callbacks.
     */
    public void onAdLoaded() {
    }
}
