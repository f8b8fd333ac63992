/*
 * Shows a swipeable pager of media files passed in the intent, plays a chosen video in a looping
 * VideoView with a mute toggle, and offers share, send and save actions on the page currently
 * shown. onCreate reads the extras and wires the buttons, builds the pager, runs the ad check
 * once, and then registers a page listener that runs the check again whenever the user moves past
 * the furthest page reached. The pager adapter calls back into onFileSelected, which swaps the
 * content layout for the video layout. View lookups go through findViewCached, and SaveMediaTask
 * copies a file to shared storage off the main thread.
 */
package com.elrivik.tamilandastickers.insta.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.FilesModel;

import accounts.MediaPagerAdapter;
import base.BaseActivity;
import callbacks.FilesCallback;
import kotlin.io.FilesKt;
import util.ApiConfig;
import util.PackInstallChecker;
import util.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PreviewActivity extends BaseActivity implements FilesCallback {
    /**
     * Resource id to view, filled lazily by findViewCached so each id is looked up with
     * findViewById at most once after it is found.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Replaced by the intent's list in readIntent; setupPager hands that list to the adapter, so
     * the order of those two calls matters.
     */
    private List<FilesModel> files = new ArrayList<>();
    /**
     * Starts false (sound on) and is kept across every video opened in this activity.
     */
    private boolean isMuted;
    /**
     * Only the starting page from the intent; the actions read the pager's live position instead.
     */
    private int currentPosition;
    private int lastShownPosition;
    /**
     * Forwarded to both share helpers and decides whether download really copies the file or only
     * shows a toast.
     */
    private boolean fromWhatsapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackInstallChecker.setStatusBarColor(this, R.color.black);
        setContentView(R.layout.activity_preview);
        // Must run before setupPager, which reads files and currentPosition set here.
        readIntent();
        setupPager();
        // The listener is registered after setupPager's setCurrentItem jump, so that jump never
        // fires onPageSelected and the open is counted only by this call.
        showInterstitialAd();
        registerPageListener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void registerPageListener() {
        ((ViewPager) findViewCached(R.id.viewPager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // lastShownPosition starts at the intent's preview position; only a page past the
                // furthest one seen so far counts as another open.
                if (position > lastShownPosition) {
                    // Example: opened at page 2, a swipe to 3 runs the check and stores 3; going
                    // back to 2 and forward to 3 again runs nothing, and only reaching 4 runs it
                    // again.
                    showInterstitialAd();
                    lastShownPosition = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupPager() {
        // The activity is passed both as the context and as the FilesCallback, which is how the
        // adapter reaches onFileSelected.
        MediaPagerAdapter adapter = new MediaPagerAdapter(this, files, this);
        ((ViewPager) findViewCached(R.id.viewPager)).setAdapter(adapter);
        ((ViewPager) findViewCached(R.id.viewPager)).setCurrentItem(currentPosition);
        // The pager starts in content mode; onFileSelected switches to the video layout.
        findViewCached(R.id.layoutContent).setVisibility(View.VISIBLE);
        findViewCached(R.id.layoutVideo).setVisibility(View.GONE);
    }

    @Override
    public void onFileSelected(FilesModel file) {
        ((VideoView) findViewCached(R.id.videoView)).setVideoURI(file.getUri());
        ((VideoView) findViewCached(R.id.videoView)).setOnPreparedListener(mp -> {
            mp.setLooping(true);
            if (isMuted) {
                mp.setVolume(0f, 0f);
            }
            // The button is rebound on each prepare so that its toggle acts on the player of the
            // current video.
            setupMuteButton(mp);
        });

        findViewCached(R.id.imageView).setVisibility(View.GONE);
        ((VideoView) findViewCached(R.id.videoView)).start();
        // The icon shows the action a tap would take: volume-off while sound plays, volume-up
        // while muted.
        findViewCached(R.id.btnVolume).setBackgroundResource(
                !isMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_up
        );
        findViewCached(R.id.layoutContent).setVisibility(View.GONE);
        findViewCached(R.id.layoutVideo).setVisibility(View.VISIBLE);
    }

    private void setupMuteButton(MediaPlayer mp) {
        findViewCached(R.id.btnVolume).setOnClickListener(view -> {
            // isMuted is shared across videos; the icon set in onFileSelected and the volume set
            // once the player is prepared both follow the previous toggle.
            if (!isMuted) {
                mp.setVolume(0f, 0f);
                findViewCached(R.id.btnVolume).setBackgroundResource(R.drawable.ic_volume_up);
                isMuted = true;
            } else {
                mp.setVolume(1f, 1f);
                findViewCached(R.id.btnVolume).setBackgroundResource(R.drawable.ic_volume_off);
                isMuted = false;
            }
        });
    }

    private void readIntent() {
        fromWhatsapp = getIntent().getBooleanExtra("is_from_whatsapp", false);
        // A missing "preview_obj" extra throws here, so the activity cannot start without a file
        // list.
        files = Objects.requireNonNull(getIntent().getParcelableArrayListExtra("preview_obj"));
        currentPosition = getIntent().getIntExtra("preview_pos", 0);
        // The ad threshold is seeded with the start position, so only pages past it count.
        lastShownPosition = getIntent().getIntExtra("preview_pos", 0);

        // Consumes clicks so they don't reach the views below the ad overlay
        findViewCached(R.id.layoutAd).setOnClickListener(view -> {
        });

        findViewById(R.id.ivBack).setOnClickListener(view -> finish());

        // Share, WhatsApp and download act on the file of the page shown when tapped.
        findViewById(R.id.ivShare).setOnClickListener(view ->
                ZipExtractor.instance.share(this, currentUri(), fromWhatsapp));

        findViewById(R.id.ivWA).setOnClickListener(view ->
                ZipExtractor.instance.shareToWhatsApp(this, currentUri(), fromWhatsapp));

        findViewById(R.id.ivDownload).setOnClickListener(view -> {
            if (fromWhatsapp) {
                SaveMediaTask task = new SaveMediaTask(this, currentUri());
                // An empty argument array keeps the extension chosen in onPreExecute.
                task.execute(new String[0]);
            } else {
                // Outside the WhatsApp flow nothing is copied here; the user only gets this
                // message.
                Toast.makeText(
                        this,
                        "Saved to Downloads -> InstaSaver",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    private Uri currentUri() {
        // Uses the pager's current item, so each action follows the page on screen rather than the
        // starting position.
        int page = ((ViewPager) findViewCached(R.id.viewPager)).getCurrentItem();
        // Throws if the shown file has no uri.
        return Objects.requireNonNull(files.get(page).getUri());
    }

    private void showInterstitialAd() {
        ApiConfig apiConfig = ApiConfig.getInstance();
        // The config is reloaded on every check, and shouldShowAd alone decides from the opened
        // count whether an ad is requested.
        apiConfig.load();
        Integer openedCount = apiConfig.getOpenedCount();
        Log.d("OpenedCount: ", String.valueOf(openedCount));

        // The ad overlay is shown before loading starts and hidden again once the ad is dismissed
        // or fails to load or show.
        if (apiConfig.shouldShowAd(openedCount)) {
            findViewCached(R.id.layoutAd).setVisibility(View.VISIBLE);

            InterstitialAd.load(
                    this,
                    getString(R.string.play_status_interstitial_id),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    findViewCached(R.id.layoutAd).setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    Log.d("onAdFailedToShow: ", adError.getMessage());
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    findViewCached(R.id.layoutAd).setVisibility(View.GONE);
                                }
                            });
                            // The ad is shown as soon as it loads; the callback set just above
                            // hides the overlay once it closes.
                            ad.show(PreviewActivity.this);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                            Log.d("onAdFailedToLoad: ", error.getMessage());
                            findViewCached(R.id.layoutAd).setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * A missing view returns null and is not cached, so a later call looks it up again.
     */
    public View findViewCached(int id) {
        Map<Integer, View> map = viewCache;
        View view = map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view == null) {
                return null;
            }
            map.put(id, view);
        }
        return view;
    }

    @SuppressLint("StaticFieldLeak")
    public static final class SaveMediaTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private String extension;
        private Context context;
        private Uri uri;

        public SaveMediaTask(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected String doInBackground(String... params) {
            // An explicit extension argument overrides the one guessed from the uri
            if (params.length > 0) {
                extension = Objects.requireNonNull(params[0]);
            }
            // The name is the current time in milliseconds followed by the extension, for example
            // a millisecond count plus ".mp4".
            String fileName = System.currentTimeMillis() + extension;

            String path;
            try {
                // API 29 and up write through MediaStore; older versions copy into a plain file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+ -> MediaStore
                    Uri outUri = ZipExtractor.instance.saveToMediaStore(context, uri, "WaStatuses", fileName);
                    // The returned uri's path becomes the result that onPostExecute checks and
                    // scans.
                    path = Objects.requireNonNull(outUri.getPath());
                } else {
                    // Android 9 and below -> public Downloads folder
                    File outFile = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS
                            ),
                            "WaStatuses/" + fileName
                    );
                    // Copies with overwrite off in 8192-byte chunks; an IOException from the copy
                    // ends up in the catch below.
                    FilesKt.copyTo(ZipExtractor.instance.fileFromUri(uri), outFile, false, 8192);
                    path = outFile.getPath();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An empty path is the failure signal that onPostExecute tests for.
                path = "";
            }
            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            boolean success = result != null && !result.isEmpty();
            if (success) {
                // Scanning the saved path lets media apps see the new file.
                MediaScannerConnection.scanFile(context, new String[]{result}, null, null);
                Toast.makeText(context, "Saved to Downloads -> WaStatuses", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Saving failed", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Decide extension from uri
            if (uri.toString().endsWith(".mp4")) {
                extension = ".mp4";
            } else if (uri.toString().endsWith(".jpg")) {
                extension = ".jpg";
            } else if (uri.toString().endsWith(".jpeg")) {
                extension = ".jpeg";
            } else if (uri.toString().endsWith(".png")) {
                extension = ".png";
            }
            // Indeterminate dialog that stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "Downloading", "Please wait...", true);
        }
    }
}
