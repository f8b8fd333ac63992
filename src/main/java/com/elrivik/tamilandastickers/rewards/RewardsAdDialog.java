/*
 * Runs a dialog-styled screen that unlocks a locked sticker pack once the user watches a rewarded
 * video ad. onCreate reads the pack from the intent and starts loading an ad. A progress bar shows
 * until the ad arrives, and then the watch button shows it. Earning the reward adds the pack's
 * identifier to the "premium_packs" string set in shared preferences. Closing the ad returns the
 * pack to the caller with result code 1000 and finishes the activity. Tapping the outer container
 * acts like the back button.
 */
package com.elrivik.tamilandastickers.rewards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.model.StickerPack;

import java.util.HashSet;
import java.util.Set;

import util.ConnectivityChecker;

public class RewardsAdDialog extends AppCompatActivity {
    Button watchAdButton;
    View progressBar;
    /**
     * Holds the loaded ad. It is null until a load succeeds and again after the ad is dismissed or
     * the activity is destroyed. loadRewardedAd requests a new ad only while this is null.
     */
    private RewardedAd rewardedAd;
    private ConnectivityChecker connectivityChecker;
    StickerPack stickerPack;
    TextView packText;
    boolean adLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_ad_dialog);
        connectivityChecker = new ConnectivityChecker(this);
        View container = findViewById(R.id.coinDialogContainer);
        // Giving the buttons container its own click listener makes it consume its taps, so they
        // do not fall through to the outer container, whose click closes the dialog.
        findViewById(R.id.buttonsContainer).setOnClickListener(RewardsAdDialog::onButtonsClicked);
        packText = findViewById(R.id.pack_text);
        progressBar = findViewById(R.id.progress_bar);
        watchAdButton = findViewById(R.id.watch_ad_button);
        Bundle extras = getIntent().getBundleExtra("bundle");
        // The pack arrives inside a nested Bundle under "bundle", not as a direct extra.
        if (extras != null) {
            stickerPack = extras.getParcelable("sticker_pack");
            packText.setText(stickerPack.name + " sticker pack is locked");
        }
        loadRewardedAd();
        container.setOnClickListener(this::onContainerClicked);
    }

    private static void onButtonsClicked(View v) {
        //DO nothing
    }

    private void onContainerClicked(View v) {
        onBackPressed();
    }

    /**
     * Runs as the reward listener when the user earns the reward. It reads the stored set of
     * unlocked pack identifiers, or starts an empty set, and adds this pack's identifier. Adding a
     * duplicate leaves the set unchanged.
     */
    private void grantPremiumReward(RewardItem rewardItem) {
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> premiumPacks = sharedPref.getStringSet("premium_packs", null);
        if (premiumPacks == null)
            premiumPacks = new HashSet<>();
        premiumPacks.add(stickerPack.identifier);
        // The set being changed is the same instance getStringSet returned. The key is therefore
        // removed and applied first, so the later put counts as a change and gets written.
        editor.remove("premium_packs").apply();
        editor.putStringSet("premium_packs", premiumPacks).commit();
        Toast.makeText(this, "You've unlocked " + stickerPack.name + " sticker pack.", Toast.LENGTH_LONG).show();
    }

    private void loadRewardedAd() {
        // The dismiss callback is built first so it can be attached as soon as an ad loads.
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // When ad is shown
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the reference means a dismissed ad object is never shown again.
                rewardedAd = null;
                Bundle extras = new Bundle();
                extras.putParcelable("sticker_pack", stickerPack);
                Intent intent = new Intent();
                intent.putExtra("bundle", extras);
                if (getIntent() != null && getIntent().hasExtra("item_index")) {
                    int itemPosition = getIntent().getIntExtra("item_index", 0);
                    intent.putExtra("item_index", itemPosition);
                }
                // The caller gets back the layout of extras it sent: the pack in a nested "bundle"
                // and "item_index" only if the caller supplied it.
                setResult(1000, intent);
                finish();
            }
        };
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, getResources().getString(R.string.rewarded_video_ad_id),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            rewardedAd = ad;
                            rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                            adLoading = false;
                            watchAdButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // The watch listener is attached only here, once an ad is ready, so
                            // earlier taps do nothing.
                            watchAdButton.setOnClickListener(RewardsAdDialog.this::onWatchClicked);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // When online, the button and progress bar return to their ready
                            // state. When offline, only a toast is shown and the progress bar
                            // stays. In both cases a new load starts at once.
                            if (connectivityChecker.isConnected()) {
                                adLoading = false;
                                watchAdButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(RewardsAdDialog.this, getResources().getString(R.string.internet_connection_failed), Toast.LENGTH_SHORT).show();
                            }
                            loadRewardedAd();
                        }
                    });
            // These lines run right after the request is sent and before either callback fires, so
            // the progress bar shows while the ad loads.
            watchAdButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears our reference to the RewardedAd class.
        if (rewardedAd != null) {
            rewardedAd = null;
        }
    }

    private void showRewardedAd() {
        // Removing the listener first means a second tap during the ad cannot call show again.
        watchAdButton.setOnClickListener(null);
        if (rewardedAd != null) {
            rewardedAd.show(this, this::grantPremiumReward);
        }
    }

    private void onWatchClicked(View v) {
        showRewardedAd();
    }
}
