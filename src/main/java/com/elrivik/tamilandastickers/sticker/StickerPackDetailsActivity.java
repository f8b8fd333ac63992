/*
 * Shows one sticker pack from the launching intent's "bundle" extra: name, publisher, tray icon,
 * sticker count and a sticker grid whose column count follows the list width. On every resume a
 * background task checks whether the pack is whitelisted. updateAddedState then shows either the
 * already-added view, a plain add button, or, for a premium pack missing from the "premium_packs"
 * preference set, a watch-ad button backed by a rewarded ad. Earning the reward stores the pack
 * identifier in that set and turns the button into an add button. Adding goes through
 * addPackToWhatsApp. It uses the local Stickers folder when PackInstallChecker accepts it, and
 * otherwise downloads and unzips the pack with DownloadPackTask before calling
 * addStickerPackToWhatsApp.
 */
package com.elrivik.tamilandastickers.sticker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.model.StickerPack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import device.DeviceInfo;

import util.ApiConfig;
import util.ConnectivityChecker;
import util.PackDirectoryHelper;
import util.PackInstallChecker;
import util.ZipExtractor;

public class StickerPackDetailsActivity extends StickerBaseActivity {
    /**
     * Runs the whitelist lookup on a worker thread and passes the answer to updateAddedState on
     * the main thread. It holds the activity only weakly, so a pending task does not keep a closed
     * screen alive. If the activity is already gone, the task reports false and onPostExecute does
     * nothing.
     */
    private static class CheckPackAddedTask extends AsyncTask<StickerPack, Void, Boolean> {
        private final WeakReference<StickerPackDetailsActivity> activityRef;

        CheckPackAddedTask(StickerPackDetailsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Boolean doInBackground(StickerPack... stickerPacks) {
            // Only the first argument is read; onResume always passes exactly one pack.
            StickerPack stickerPack = stickerPacks[0];
            StickerPackDetailsActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            return StickerWhitelist.isWhitelisted(activity, stickerPack.identifier);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The weak reference is read again because the activity can be collected between the
            // background step and this main-thread step.
            StickerPackDetailsActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateAddedState(result);
            }
        }
    }

    /**
     * onCreate reads EXTRA_SHOW_UP_BUTTON from the intent and EXTRA_STICKER_PACK_DATA from its
     * nested "bundle" extra. openPackInfo writes the remaining keys into the intent it sends to
     * StickerPackInfoActivity.
     */
    private static final String EXTRA_SHOW_UP_BUTTON = "show_up_button";
    private static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    private static final String EXTRA_STICKER_PACK_IS_ANIMATED = "animated_sticker_pack";
    private static final String EXTRA_STICKER_PACK_DATA = "sticker_pack";
    private static final String EXTRA_STICKER_PACK_WEBSITE = "sticker_pack_website";
    private static final String EXTRA_STICKER_PACK_EMAIL = "sticker_pack_email";
    private static final String EXTRA_STICKER_PACK_TRAY_ICON = "sticker_pack_tray_icon";
    private static final String EXTRA_STICKER_PACK_PRIVACY_POLICY = "sticker_pack_privacy_policy";
    private static final String EXTRA_STICKER_PACK_LICENSE_AGREEMENT = "sticker_pack_license_agreement";
    private static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";

    private CardView addToWhatsAppButton;
    private GridLayoutManager gridLayoutManager;
    private StickerPack stickerPack;
    private View divider;
    private CheckPackAddedTask checkPackTask;
    private View alreadyAddedView;
    private StickerImageAdapter stickerAdapter;
    private TextView addToWhatsAppText;
    private RecyclerView stickerList;
    /**
     * Starts at 0 and changes only through updateSpanCount. The first layout pass therefore
     * applies any non-zero column count, while a computed 0 is ignored and the grid keeps its
     * initial single column.
     */
    private int spanCount;
    /**
     * Null until an ad finishes loading, and cleared again on dismissal, so each showing uses a
     * freshly loaded ad.
     */
    private RewardedAd rewardedAd;
    boolean isAdLoading;
    ProgressBar progressBar;
    private ConnectivityChecker connectivityChecker;

    /**
     * Recomputes the column count on every layout pass as the list width divided by the cell size,
     * using integer division. For example, a width of 1080 px and a cell of 240 px gives 4
     * columns, because 4.5 is truncated. The listener stays registered, so updateSpanCount drops
     * unchanged values.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int layoutWidth = stickerList.getWidth();
            int columnWidth = stickerList.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size);
            int numColumns = layoutWidth / columnWidth;
            updateSpanCount(numColumns);
        }
    };

    /**
     * Shows the divider once the grid has scrolled away from the top (offset above 0). At the top
     * it is set INVISIBLE rather than GONE, so the layout does not shift.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private void updateDividerVisibility(RecyclerView recyclerView) {
            boolean shouldDisplayElevation = recyclerView.computeVerticalScrollOffset() > 0;
            // onCreate looks up the divider only after this listener has been attached, so an
            // early callback can still see null.
            if (divider != null) {
                divider.setVisibility(shouldDisplayElevation ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateDividerVisibility(recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateDividerVisibility(recyclerView);
        }
    };

    /**
     * The ad is shown only when the device is online. Offline, the toast appears and the click
     * listener stays in place, so the user can tap again to retry.
     */
    private void onWatchAdClick(View view) {
        if(connectivityChecker.isConnected()) {
            showRewardedAd();
        }
        else{
            Toast.makeText(StickerPackDetailsActivity.this,
                    getResources().getString(R.string.internet_connection_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void onDownloadClick(View view) {
        addPackToWhatsApp();
    }

    /**
     * Invoked through showRewardedAd when the user earns the reward. It persists the unlock first,
     * then restyles the button into the add state.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        SharedPreferences preferences =
                getSharedPreferences(getResources().getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // A missing key yields null, so a new set is created. Adding an identifier that is already
        // present leaves the set unchanged.
        Set<String> prempacks = preferences.getStringSet("premium_packs", null);
        if (prempacks == null) {
            prempacks = new HashSet<>();
        }
        prempacks.add(stickerPack.identifier);
        // The key is removed and applied before the set is put back. This makes the next
        // putStringSet write a new value, so a set changed in place is not skipped as equal to the
        // stored one. commit then writes it synchronously.
        editor.remove("premium_packs");
        editor.apply();
        editor.putStringSet("premium_packs", prempacks).commit();

        addToWhatsAppButton.setCardBackgroundColor(getResources().getColor(R.color.whatsapp_green));
        addToWhatsAppText.setCompoundDrawablePadding(8);
        addToWhatsAppText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,  R.drawable.sticker_3rdparty_wa), null, null, null);
        addToWhatsAppText.setText(getResources().getString(R.string.add_to_whatsapp));
        // The button now downloads and adds the pack instead of showing another ad.
        addToWhatsAppButton.setOnClickListener(this::onDownloadClick);
        Toast.makeText(this, "You've unlocked " + stickerPack.name + " sticker pack.", Toast.LENGTH_LONG).show();
    }

    private void onPremiumAddClick(View view) {
        addPackToWhatsApp();
    }

    private void onAddClick(View view) {
        addPackToWhatsApp();
    }

    /**
     * Copies each pack field into the intent under the matching EXTRA_ key so the info screen can
     * show it without the parcelable pack.
     */
    private void openPackInfo() {
        Intent intent = new Intent(this, StickerPackInfoActivity.class);
        intent.putExtra(EXTRA_STICKER_PACK_ID, stickerPack.identifier);
        intent.putExtra(EXTRA_STICKER_PACK_WEBSITE, stickerPack.publisherWebsite);
        intent.putExtra(EXTRA_STICKER_PACK_IS_ANIMATED, stickerPack.animatedStickerPack);
        intent.putExtra(EXTRA_STICKER_PACK_EMAIL, stickerPack.publisherEmail);
        intent.putExtra(EXTRA_STICKER_PACK_PRIVACY_POLICY, stickerPack.privacyPolicyWebsite);
        intent.putExtra(EXTRA_STICKER_PACK_LICENSE_AGREEMENT, stickerPack.licenseAgreementWebsite);
        intent.putExtra(EXTRA_STICKER_PACK_TRAY_ICON, stickerPack.trayImageFile);
        intent.putExtra(EXTRA_STICKER_PACK_NAME, stickerPack.name);
        startActivity(intent);
    }

    /**
     * While a request is pending, the add button is hidden and the progress bar shown, so there is
     * nothing to tap. If an ad is already held, no request is made and the button is simply
     * rewired to onWatchAdClick.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
            addToWhatsAppButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Attached to the ad in onAdLoaded, so it only fires for an ad this method loaded.
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                private void addPackOnClick(View view) {
                    addPackToWhatsApp();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    rewardedAd = null;
                    // The preference set is read again here because onRewardEarned may have added
                    // this pack during the ad. rewardedAd was cleared just above, so the else
                    // branch requests a new ad and the user can try again.
                    SharedPreferences preferences =
                            getSharedPreferences(getResources().getString(R.string.preference_file_key), MODE_PRIVATE);
                    Set<String> prempacks = preferences.getStringSet("premium_packs", null);
                    // Unlocked packs can be added right away; otherwise load another ad
                    if(prempacks != null && prempacks.contains(stickerPack.identifier)) {
                        isAdLoading = false;
                        addToWhatsAppButton.setOnClickListener(this::addPackOnClick);
                        addToWhatsAppButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        loadRewardedAd();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                }
            };

            // The ad unit id comes from resources. Exactly one of the two callbacks below receives
            // the outcome.
            RewardedAd.load(StickerPackDetailsActivity.this, getResources().getString(R.string.rewarded_video_ad_id),
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // Code to be executed when an ad request fails.
                            if (connectivityChecker.isConnected()) {
                                // When still online, a failure restores the button and at once
                                // calls loadRewardedAd again, which hides the button again while
                                // the new request runs. When offline, only the toast is shown: the
                                // button stays hidden and the progress bar stays visible.
                                isAdLoading = false;
                                addToWhatsAppButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loadRewardedAd();
                            } else {
                                Toast.makeText(StickerPackDetailsActivity.this,
                                        getResources().getString(R.string.internet_connection_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            // Ad successfully loaded.
                            rewardedAd = ad;
                            // The dismissal callback is set before the ad can be shown, so
                            // dismissal handling runs for this ad.
                            rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                            isAdLoading = false;
                            addToWhatsAppButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            addToWhatsAppButton.setOnClickListener(view -> onWatchAdClick(view));
                        }
                    });
        } else {
            // An ad is already loaded, so the watch-ad button is shown right away.
            addToWhatsAppButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            addToWhatsAppButton.setOnClickListener(view -> onWatchAdClick(view));
        }
    }

    /**
     * Applies a new column count only when it differs from the stored one. The adapter is then
     * told to rebind its cells for the new grid.
     */
    private void updateSpanCount(int spanCount) {
        if (this.spanCount != spanCount) {
            gridLayoutManager.setSpanCount(spanCount);
            this.spanCount = spanCount;
            if (stickerAdapter != null) {
                stickerAdapter.notifyDataSetChanged();
            }
        }
    }

    @SuppressLint("MutatingSharedPrefs")
    private void showRewardedAd() {
        // The click listener is removed before the ad opens so repeated taps cannot trigger a
        // second show. onRewardEarned or the dismissal callback sets a new listener afterwards.
        addToWhatsAppButton.setOnClickListener(null);
        if (rewardedAd != null) {
            rewardedAd.show(StickerPackDetailsActivity.this, rewardItem -> onRewardEarned(rewardItem));
        }
    }

    /**
     * Chooses among three button states. A whitelisted pack shows the already-added view.
     * Otherwise, a pack with stickerType exactly "premium" that is not in the stored set goes to
     * lockPackForAd; for example, the set {"a","b"} with identifier "c" locks. Any other type,
     * including null or "Premium" (the comparison is case-sensitive), gets the plain add button.
     */
    private void updateAddedState(Boolean isWhitelisted) {
        if (isWhitelisted) {
            progressBar.setVisibility(View.GONE);
            addToWhatsAppButton.setVisibility(View.GONE);
            alreadyAddedView.setVisibility(View.VISIBLE);
        } else {
            if (stickerPack.stickerType != null && stickerPack.stickerType.equals("premium")) {
                SharedPreferences pref =
                        getSharedPreferences(getResources().getString(R.string.preference_file_key), MODE_PRIVATE);
                Set<String> premiumPacks = pref.getStringSet("premium_packs", null);
                if(premiumPacks == null || !premiumPacks.contains(stickerPack.identifier)) {
                    lockPackForAd();
                }
                else{
                    addToWhatsAppButton.setOnClickListener(view -> onPremiumAddClick(view));
                    addToWhatsAppButton.setVisibility(View.VISIBLE);
                }
            } else {
                addToWhatsAppButton.setOnClickListener(view -> onAddClick(view));
                addToWhatsAppButton.setVisibility(View.VISIBLE);
            }
            alreadyAddedView.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class, so it can use the activity's connectivityChecker, resources and
     * addStickerPackToWhatsApp. It still holds a weak reference for the lifecycle checks. It
     * expects data[0] to be the StickerPack and data[1] the Stickers directory path. Progress
     * values run from 0 to 100, and -1 marks the end of the download.
     */
    @SuppressLint("StaticFieldLeak")
    class DownloadPackTask extends AsyncTask<Object, Integer, File> {
        ProgressDialog progressDialog;
        StickerPack pack;
        String stickersDir;
        private final WeakReference<StickerPackDetailsActivity> activityRef;

        DownloadPackTask(StickerPackDetailsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final File doInBackground(Object... data) {
            File zipPack = null;
            pack = (StickerPack) data[0];
            stickersDir = (String) data[1];
            // Runs before any network access, so the pack's directory is prepared even when the
            // download fails.
            PackDirectoryHelper.preparePackDirectory(pack);

            String zipName = pack.identifier + ".zip";
            // The zip lives under the base URL as identifier/identifier.zip; for example,
            // identifier "p1" gives baseUrl + "p1/p1.zip".
            String urlStr = ApiConfig.getInstance().baseUrl + pack.identifier + "/" + zipName;
            URL url;
            try {
                url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Every download request carries the device udid and the configured auth token as
                // headers.
                urlConnection.setRequestProperty("udid", DeviceInfo.getInstance().getUdid());
                urlConnection.setRequestProperty("Authorization", ApiConfig.getInstance().authToken);
                urlConnection.setUseCaches(false);

                try {
                    // Reading the response message sends the request. The code is then read from
                    // the same response.
                    String responseMessage = urlConnection.getResponseMessage();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        int fileSize = urlConnection.getContentLength();

                        Log.d("Pack download: ", "Response Code: " + responseCode + ", Response Message: " + responseMessage + ", Content Length: " + fileSize);

                        zipPack = new File(stickersDir, zipName);
                        // download the file
                        try (InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                             FileOutputStream output = new FileOutputStream(zipPack)) {
                            // Copies the stream in 1 KB chunks and publishes a percentage after
                            // each one. For example, 51200 bytes read of a 204800-byte content
                            // length publishes 25.
                            byte[] buffer = new byte[1024];
                            long downloaded = 0;
                            int bytesRead;

                            while ((bytesRead = input.read(buffer)) != -1) {
                                downloaded += bytesRead;
                                publishProgress((int) (downloaded * 100 / fileSize));
                                output.write(buffer, 0, bytesRead);
                            }

                            output.flush();
                        }
                        // Sent only after the copy finishes, to switch the dialog into its
                        // unzipping state.
                        publishProgress(-1);
                    } else {
                        // Any status other than 200 leaves zipPack null, so onPostExecute reports
                        // failure.
                        Log.d("Pack download failed: ", "Response Code: " + responseCode);
                    }
                } catch (Exception e) {
                    // A failure while reading the response or writing the file returns null, even
                    // if part of the zip was already written.
                    e.printStackTrace();
                    zipPack = null;
                } finally {
                    // The connection is released whether the download succeeded, got a non-200
                    // status or threw.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                // Reached when building the URL or opening the connection fails; zipPack is still
                // null here.
                e.printStackTrace();
            }
            return zipPack;
        }

        /**
         * Runs on the main thread. It unzips into stickersDir/identifier, dismisses the dialog,
         * and validates the extracted folder. It then either adds the pack or shows a toast.
         */
        @Override
        protected void onPostExecute(File zipPack) {
            Activity activity = activityRef.get();

            Context appContext = activity.getApplicationContext();
            // Continues only with a returned file that exists on disk. A null result from any
            // failure above takes the final else branch.
            if (appContext != null && zipPack != null && zipPack.exists()) {
                try {
                    ZipExtractor.unzip(zipPack, stickersDir + "/" + pack.identifier, true);
                    if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }

                    // After a failed check the message depends on the network: online gives a
                    // generic error, offline gives the connection-failed text.
                    if (PackInstallChecker.isPackValid(appContext, new File(stickersDir, pack.identifier), pack)) {
                        addStickerPackToWhatsApp(pack.identifier, pack.name);
                    } else {
                        if (connectivityChecker.isConnected())
                            Toast.makeText(appContext, "Sticker Pack can't be downloaded",
                                    Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(appContext, getResources().getString(R.string.internet_connection_failed),
                                    Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    // Reached when unzipping throws. The dialog is dismissed and the generic
                    // failure toast shown.
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(appContext, "Sticker Pack can't be downloaded", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The download failed or produced no file.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(StickerPackDetailsActivity.this, "Sticker Pack can't be downloaded",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Any value except -1 is a percentage for the bar. -1 switches the dialog to an
            // indeterminate unzipping state with the bar full.
            if (progress[0] != -1)
                progressDialog.setProgress(progress[0]);
            else {
                progressDialog.setTitle("Unzipping...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(true);
                progressDialog.setProgress(100);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            progressDialog = new ProgressDialog(StickerPackDetailsActivity.this);
            progressDialog.setTitle("Downloading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }

    /**
     * Switches the button to the locked look with the watch-ad label. It stays hidden until
     * loadRewardedAd reports a loaded ad.
     */
    void lockPackForAd() {
        addToWhatsAppButton.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
        addToWhatsAppText.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                R.drawable.lock_24_px_1, null), null, null, null);
        addToWhatsAppText.setText(R.string.watch_ad);
        addToWhatsAppButton.setVisibility(View.GONE);
        loadRewardedAd();
    }

    /**
     * Adds the pack from the Stickers/identifier folder under the app files directory. An existing
     * folder that passes PackInstallChecker is added right away, even offline. A missing or
     * invalid folder is downloaded again, but only when online. Every other case, such as a
     * missing folder while offline, ends at the connection toast.
     */
    void addPackToWhatsApp() {
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        DownloadPackTask downloadPackTask = new DownloadPackTask(this);

        // The same directory path is passed to DownloadPackTask, which unzips into the identical
        // pack folder checked here.
        String stickersDirPath = getFilesDir().getAbsolutePath() + File.separator+"Stickers";
        File stickerPackDir = new File(stickersDirPath,stickerPack.identifier);
        boolean packExists = stickerPackDir.exists() ;
        if(!packExists) {
            Log.d("AddPack: ", "Sticker Pack Not Exists");
            if(connectivityChecker.isConnected()) {
                downloadPackTask.execute(stickerPack, stickersDirPath);
                return;
            }
        }
        else {
            Log.d("AddPack: ", "Sticker Pack Exists");
            if (PackInstallChecker.isPackValid(getApplicationContext(), stickerPackDir, stickerPack)) {
                addStickerPackToWhatsApp(stickerPack.identifier, stickerPack.name);
                return;
            }
            else if(connectivityChecker.isConnected()) {
                downloadPackTask.execute(stickerPack, stickersDirPath);
                return;
            }

        }

        Toast.makeText(StickerPackDetailsActivity.this,
                getResources().getString(R.string.internet_connection_failed),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.sticker_pack_details);
        connectivityChecker = new ConnectivityChecker(StickerPackDetailsActivity.this);
        boolean showUpButton = getIntent().getBooleanExtra(
                EXTRA_SHOW_UP_BUTTON, false);
        stickerPack = getIntent().getBundleExtra("bundle").getParcelable(EXTRA_STICKER_PACK_DATA);
        progressBar = findViewById(R.id.progress_bar);
        TextView packNameTextView = findViewById(R.id.pack_name);
        TextView authorTextView = findViewById(R.id.author);
        ImageView trayIcon = findViewById(R.id.tray_image);
        TextView packSizeTextView = findViewById(R.id.pack_size);
        AdView mAdView = findViewById(R.id.adView);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.d("isTestDevice: ", String.valueOf(adRequest.isTestDevice(this)));
        // Requests the banner ad shown in the layout.
        mAdView.loadAd(adRequest);

        // The offline toast is only informational; the rest of the screen is still set up.
        if (!connectivityChecker.isConnected()) {
            Toast.makeText(StickerPackDetailsActivity.this, getResources().getString(R.string.internet_connection_failed),
                    Toast.LENGTH_SHORT).show();
        }
        addToWhatsAppButton = findViewById(R.id.add_to_whatsapp_button);
        addToWhatsAppText = findViewById(R.id.add_to_button_text);
        alreadyAddedView = findViewById(R.id.already_added_view);
        // The grid starts with one column until globalLayoutListener measures the list.
        gridLayoutManager = new GridLayoutManager(this, 1);
        stickerList = findViewById(R.id.sticker_list);
        stickerList.setLayoutManager(gridLayoutManager);
        stickerList.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        stickerList.addOnScrollListener(scrollListener);
        divider = findViewById(R.id.divider);

        // The adapter is built once from the pack, using the same cell size that
        // globalLayoutListener divides by.
        if (stickerAdapter == null) {
            stickerAdapter = new StickerImageAdapter(
                    getLayoutInflater(),
                    R.drawable.sticker_error,
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size),
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding),
                    stickerPack
            );
            stickerList.setAdapter(stickerAdapter);
        }
        packNameTextView.setText(stickerPack.name);
        authorTextView.setText(stickerPack.publisher);
        try {
            // The tray icon is fetched only when both the base URL and the token are set.
            // Otherwise the icon keeps its layout default and the share button gets no listener.
            if(ApiConfig.getInstance().authToken != null && ApiConfig.getInstance().baseUrl != null) {
                String trayImage = ApiConfig.getInstance().baseUrl + stickerPack.identifier + "/" + stickerPack.trayImageFile;
                // Loads the tray image with the same auth and udid headers as the zip download,
                // rounds its corners by 16 px, and shows the error drawable if loading fails.
                Glide.with(this).asBitmap().load(new GlideUrl(trayImage,
                        new LazyHeaders.Builder().addHeader("Authorization", ApiConfig.getInstance().authToken).addHeader("udid", DeviceInfo.getInstance().getUdid()).build())
                ).transform(new RoundedCorners(16)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.sticker_error).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        trayIcon.setImageBitmap(resource);
                        // The share button is wired only once the bitmap exists, because sharing
                        // writes this bitmap to a file.
                        findViewById(R.id.shareButton).setOnClickListener((v) -> {
                            try {
                                File cachePath = new File(getCacheDir(), "images");
                                cachePath.mkdirs(); // don't forget to make the directory
                                // Writes the bitmap as PNG to cache/images, appending ".png" to
                                // the tray file name. For example, "tray.webp" becomes
                                // "tray.webp.png". The file is then exposed through the
                                // FileProvider authority.
                                String stringPath = cachePath + File.separator + stickerPack.trayImageFile + ".png";
                                FileOutputStream stream = new FileOutputStream(stringPath);
                                resource.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.close();
                                File newFile = new File(stringPath);
                                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),
                                        getResources().getString(R.string.file_provider_authority), newFile);
                                if (contentUri != null) {
                                    sharePackImage(contentUri);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                });
            }
        }catch (Exception e) {
            // Any failure while building the tray request is logged, and the rest of onCreate
            // continues.
            e.printStackTrace();
        }
        // Shows the sticker count, for example 30 stickers gives "30 Stickers".
        packSizeTextView.setText(stickerPack.getStickers().size() + " Stickers");

        // With the up button the title uses the multiple-pack string; otherwise it uses the
        // singular form of the pack-list plural.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUpButton);
            getSupportActionBar().setTitle(showUpButton ?
                    getResources().getString(R.string.title_activity_sticker_pack_details_multiple_pack)
                    : getResources().getQuantityString(R.plurals.title_activity_sticker_packs_list, 1));
        }
        // The animation indicator is visible only for animated packs.
        findViewById(R.id.sticker_pack_animation_indicator).setVisibility(stickerPack.animatedStickerPack ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rewardedAd != null) {
            rewardedAd = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the info screen only once a pack is loaded; other items fall through to the
        // superclass.
        if (item.getItemId() == R.id.action_info && stickerPack != null) {
            openPackInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (checkPackTask != null && !checkPackTask.isCancelled()) {
            checkPackTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPackTask = new CheckPackAddedTask(this);
        checkPackTask.execute(stickerPack);
    }

     void sharePackImage(Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        Intent chooser = Intent.createChooser(share, "Share " + getResources().getString(R.string.app_short_name) + " sticker pack via");
        // With a uri the image is shared as PNG; without one only the text is shared. The share
        // text is added in both cases.
        if (uri != null) {
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            share.setType("text/plain");
        }
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        // Grants read and write access to the uri to each package with an activity matching the
        // chooser intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(chooser);
    }
}
