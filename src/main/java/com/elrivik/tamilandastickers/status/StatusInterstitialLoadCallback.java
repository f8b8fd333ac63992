package com.elrivik.tamilandastickers.status;

import android.view.View;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.elrivik.kada.R;

/**
 * Shows the play-status interstitial once it has loaded. When it fails to load, the ad overlay is
 * hidden and the media is loaded at once, as after a dismissed ad.
 */
public class StatusInterstitialLoadCallback extends InterstitialAdLoadCallback {
    private final FullScreenContentCallback contentCallback;
    private final PlayStatusActivity activity;

    public StatusInterstitialLoadCallback(FullScreenContentCallback contentCallback, PlayStatusActivity activity) {
        this.contentCallback = contentCallback;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        // The content callback goes on before show, so the dismissal of this ad reaches it.
        ad.setFullScreenContentCallback(contentCallback);
        ad.show(activity);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // Hides the overlay, then takes the same path as a dismissed ad, so the media does not
        // wait on an ad that will not show.
        activity.findCachedView(R.id.adLayout).setVisibility(View.GONE);
        PlayStatusActivity.onInterstitialDismissed(activity);
    }
}
