/*
 * Displays one status media item given as the intent's data URI. A URI ending in ".mp4" plays in a
 * looping video view with a mute toggle. Any other URI is shown in a zoomable image view. When
 * ApiConfig says an ad is due, an interstitial is loaded first, and loadMedia runs only after the
 * ad is dismissed or fails to show. Once media loads, back, share, WhatsApp and download buttons
 * are wired up. Download runs SaveStatusTask, which copies WhatsApp-sourced media into a
 * "WaStatuses" folder. Views are looked up through findCachedView, which stores findViewById
 * results by id.
 */
package com.elrivik.tamilandastickers.status;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.ironsource.mediationsdk.IronSource;
import com.ornach.nobobutton.NoboButton;
import com.elrivik.kada.R;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import base.BaseActivity;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import ui.Loader;
import util.ApiConfig;
import util.PackInstallChecker;
import util.ZipExtractor;

public final class PlayStatusActivity extends BaseActivity {
    private Loader loader;
    /**
     * The URI comes from the intent data. A case-sensitive ".mp4" suffix on its string form
     * selects video handling in loadMedia, onDownloadClicked and onResume.
     */
    private Uri mediaUri;
    /**
     * Taken from the "is_from_whatsapp" extra, false by default. It decides whether download
     * copies a file or only shows a toast, and it is passed to both share helpers.
     */
    private boolean fromWhatsapp;

    /**
     * Backs findCachedView and is keyed by view id. Only views that were actually found are
     * stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Mute state for the video. It outlives player restarts within this activity and is reapplied
     * in onVideoPrepared and to the button icon in playVideo.
     */
    private boolean muted;

    /**
     * These static accessors let SaveStatusTask and the interstitial callback reach the private
     * state and loadMedia.
     */
    public static final Loader getLoader(PlayStatusActivity activity) {
        return activity.loader;
    }

    public static final Uri getMediaUri(PlayStatusActivity activity) {
        return activity.mediaUri;
    }

    public static final void onInterstitialDismissed(PlayStatusActivity activity) {
        activity.loadMedia();
    }

    /**
     * Runs on every prepare, so the toggle always controls the latest MediaPlayer rather than an
     * earlier one.
     */
    private final void setupVolumeButton(final MediaPlayer mp) {
        View button = findCachedView(R.id.volumeButton);
        button.setOnClickListener(v -> toggleVolume(PlayStatusActivity.this, mp, v));
    }

    /**
     * Flips both channels between volume 0 and 1. While muted the button shows ic_volume_up, and
     * while sound is on it shows ic_volume_off, the same as playVideo. Any exception is printed,
     * and because the flag is set last, muted then keeps its old value.
     */
    private static final void toggleVolume(PlayStatusActivity activity, MediaPlayer mp, View v) {
        try {
            if (!activity.muted) {
                mp.setVolume(0f, 0f);
                NoboButton button;
                button = (NoboButton) activity.findCachedView(R.id.volumeButton);
                button.setBackgroundResource(R.drawable.ic_volume_up);
                activity.muted = true;
            } else {
                mp.setVolume(1f, 1f);
                NoboButton button;
                button = (NoboButton) activity.findCachedView(R.id.volumeButton);
                button.setBackgroundResource(R.drawable.ic_volume_off);
                activity.muted = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from loadMedia, so these buttons respond only after media has been shown. It uses
     * findViewById directly rather than the cache.
     */
    private void setupActionButtons() {
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackClicked(PlayStatusActivity.this, v));
        findViewById(R.id.ivShare).setOnClickListener(v -> onShareClicked(PlayStatusActivity.this, v));
        findViewById(R.id.ivWA).setOnClickListener(v -> onWhatsAppClicked(PlayStatusActivity.this, v));
        findViewById(R.id.ivDownload).setOnClickListener(v -> onDownloadClicked(PlayStatusActivity.this, v));
    }

    private static final void onBackClicked(PlayStatusActivity activity, View v) {
        activity.finish();
    }

    private static final void onShareClicked(PlayStatusActivity activity, View v) {
        ZipExtractor.Helper companion = ZipExtractor.instance;
        Uri uri = activity.mediaUri;
        companion.share(activity, uri, activity.fromWhatsapp);
    }

    private static final void onWhatsAppClicked(PlayStatusActivity activity, View v) {
        ZipExtractor.Helper companion = ZipExtractor.instance;
        Uri uri = activity.mediaUri;
        companion.shareToWhatsApp(activity, uri, activity.fromWhatsapp);
    }

    /**
     * Only WhatsApp-sourced media is copied. The suffix is tested in the order .mp4, .jpg, .jpeg,
     * .png, and any other suffix does nothing. For example, "a.jpeg" does not end with ".jpg", so
     * it reaches the ".jpeg" branch and is saved as "<millis>.jpeg". Other media only gets a
     * toast.
     */
    private static final void onDownloadClicked(PlayStatusActivity activity, View v) {
        if (activity.fromWhatsapp) {
            if (StringsKt.endsWith(String.valueOf(activity.mediaUri), ".mp4", false)) {
                activity.new SaveStatusTask().execute(".mp4");
            } else if (StringsKt.endsWith(String.valueOf(activity.mediaUri), ".jpg", false)) {
                activity.new SaveStatusTask().execute(".jpg");
            } else if (StringsKt.endsWith(String.valueOf(activity.mediaUri), ".jpeg", false)) {
                activity.new SaveStatusTask().execute(".jpeg");
            } else if (StringsKt.endsWith(String.valueOf(activity.mediaUri), ".png", false)) {
                activity.new SaveStatusTask().execute(".png");
            }
        } else {
            Toast.makeText(activity, "Saved to Downloads -> InstaSaver", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when the intent had no data URI, so the action buttons then stay unbound.
     */
    private final void loadMedia() {
        if (mediaUri != null) {
            if (StringsKt.endsWith(String.valueOf(mediaUri), ".mp4", false)) {
                playVideo();
            } else {
                NoboButton button;
                button = (NoboButton) findCachedView(R.id.volumeButton);
                // The volume button and video view are hidden for images.
                button.setVisibility(View.GONE);

                VideoView videoView;
                videoView = (VideoView) findCachedView(R.id.videoView);
                videoView.setVisibility(View.GONE);

                SubsamplingScaleImageView imageView;
                imageView = (SubsamplingScaleImageView) findCachedView(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);

                imageView = (SubsamplingScaleImageView) findCachedView(R.id.imageView);
                Uri uri = mediaUri;
                imageView.setImage(ImageSource.uri(uri));
            }

            setupActionButtons();
        }
    }

    /**
     * Shows the video view, sets mediaUri on it and starts playback, then shows the volume button
     * with the icon for the current mute state. It runs from loadMedia and from onResume, and each
     * call sets the URI again, which reopens the video.
     */
    private final void playVideo() {
        VideoView videoView;
        videoView = (VideoView) findCachedView(R.id.videoView);
        // The view is null only if the layout lacks it. In that case nothing is shown and no
        // volume button appears.
        if (videoView != null) {
            videoView = (VideoView) findCachedView(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);

            videoView = (VideoView) findCachedView(R.id.videoView);
            videoView.setVideoURI(mediaUri);

            videoView = (VideoView) findCachedView(R.id.videoView);
            videoView.requestFocus();

            videoView = (VideoView) findCachedView(R.id.videoView);
            // The listeners are attached before start, so the prepare callback can turn on looping
            // and reapply mute.
            videoView.setOnPreparedListener((final MediaPlayer player) -> onVideoPrepared(PlayStatusActivity.this, player));

            videoView = (VideoView) findCachedView(R.id.videoView);
            videoView.setOnCompletionListener((final MediaPlayer it) -> onVideoCompleted(PlayStatusActivity.this, it));

            videoView = (VideoView) findCachedView(R.id.videoView);
            videoView.start();

            NoboButton button;
            button = (NoboButton) findCachedView(R.id.volumeButton);
            button.setVisibility(View.VISIBLE);

            boolean isMuted = this.muted;
            button = (NoboButton) findCachedView(R.id.volumeButton);
            button.setBackgroundResource(isMuted ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
        }
    }

    /**
     * Turns on looping for this player, then binds the volume toggle to it.
     */
    private static final void onVideoPrepared(PlayStatusActivity activity, MediaPlayer mp) {
        mp.setLooping(true);
        // A player prepared after a restart starts at full volume, so a kept mute is applied again.
        if (activity.muted) mp.setVolume(0f, 0f);
        activity.setupVolumeButton(mp);
    }

    /**
     * Starts playback again whenever the player reports completion.
     */
    private static final void onVideoCompleted(PlayStatusActivity activity, MediaPlayer it) {
        VideoView videoView = (VideoView) activity.findCachedView(R.id.videoView);
        videoView.start();
    }

    @SuppressLint("StaticFieldLeak")
    public final class SaveStatusTask extends AsyncTask<String, String, String> {
        private String extension;

        public SaveStatusTask() {
        }

        private void onScanCompleted(PlayStatusActivity activity, String path, Uri uri) {
            // The scanner may call back on a worker thread, so the toast is shown on the UI thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, "Saved to Downloads -> WaStatuses", Toast.LENGTH_LONG).show());
        }

        @Override
        protected String doInBackground(final String[] params) {
            // params[0] is the extension chosen in onDownloadClicked, dot included.
            extension = params[0];
            // For example, a clock reading of 123456 ms with ".mp4" gives "123456.mp4".
            String mediaFileName = new StringBuilder().append(System.currentTimeMillis()).append(extension).toString();
            String downloadedPath = null;
            try {
                // On API 29 and above, the file is saved through ZipExtractor.saveFile into
                // "WaStatuses". Older versions copy the source file into Downloads/WaStatuses with
                // an 8192-byte buffer, creating missing parent folders. Because overwrite is
                // false, an existing file of that name throws, which is caught here and leaves the
                // path null.
                if (Build.VERSION.SDK_INT >= 29) {
                    ZipExtractor.Helper companion = ZipExtractor.instance;
                    Uri uri = PlayStatusActivity.getMediaUri(PlayStatusActivity.this);
                    File file = companion.saveFile(PlayStatusActivity.this, uri, "WaStatuses", mediaFileName);
                    downloadedPath = file.getPath();
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WaStatuses/" + mediaFileName);
                    ZipExtractor.Helper companion = ZipExtractor.instance;
                    Uri uri = PlayStatusActivity.getMediaUri(PlayStatusActivity.this);
                    File sourceFile = companion.fileFromUri(uri);
                    FilesKt.copyTo(sourceFile, file, false, 8192);
                    downloadedPath = file.getPath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return downloadedPath;
        }

        @Override
        protected void onPostExecute(final String result) {
            if (PlayStatusActivity.getLoader(PlayStatusActivity.this) != null) {
                Loader loader = PlayStatusActivity.getLoader(PlayStatusActivity.this);
                loader.dismiss();
            }
            // A non-empty path is scanned so the saved file shows up in the media store. A null or
            // empty path reports failure.
            if (result != null && result.length() > 0) {
                final PlayStatusActivity activity = PlayStatusActivity.this;
                MediaScannerConnection.scanFile(activity, new String[]{result}, null, (path, uri) -> onScanCompleted(activity, path, uri));
            } else {
                Toast.makeText(PlayStatusActivity.this, "Saving failed", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // If the activity is finishing, the loader is not shown, and onPostExecute still
            // dismisses it safely.
            if (!PlayStatusActivity.this.isFinishing()) {
                Loader loader = PlayStatusActivity.getLoader(PlayStatusActivity.this);
                loader.setMessage(PlayStatusActivity.this.getResources().getString(R.string.downloading)).show();
            }
        }
    }

    /**
     * Returns the cached view for the id, or else looks it up and caches it. A missing view
     * returns null and is not cached, so the next call searches again. The cache is never cleared,
     * which only holds because the content view is set once, in onCreate, before any lookup.
     */
    public View findCachedView(int i) {
        Map<Integer, View> viewCache;
        viewCache = this.viewCache;

        Integer key = i;
        View view = viewCache.get(key);
        if (view == null) {
            view = findViewById(i);
            if (view == null) {
                return null;
            }

            key = i;
            viewCache.put(key, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the status bar color before the layout is inflated.
        PackInstallChecker.setStatusBarColor(this, R.color.black);

        setContentView(R.layout.activity_play_status);

        loader = new Loader(this);

        mediaUri = getIntent().getData();
        fromWhatsapp = getIntent().getBooleanExtra("is_from_whatsapp", false);

        ApiConfig apiConfig = ApiConfig.getInstance();
        // The config is loaded before reading the opened count, which shouldShowAd uses to decide
        // whether an interstitial comes before the media.
        apiConfig.load();

        Integer openedCount = apiConfig.getOpenedCount();
        Log.d("OpenedCount: ", String.valueOf(openedCount));

        // On the ad path the media is not loaded here. The ad layout stays visible until the
        // dismiss callback hides it, and onResume checks this to hold back the video.
        if (apiConfig.shouldShowAd(openedCount)) {
            StatusInterstitialLoadCallback loadCallback = new StatusInterstitialLoadCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    LinearLayout linearLayout;
                    linearLayout = (LinearLayout) findCachedView(R.id.adLayout);
                    linearLayout.setVisibility(View.GONE);

                    onInterstitialDismissed(PlayStatusActivity.this);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that cannot be shown is handled as a dismissed one, so the media loads.
                    onAdDismissedFullScreenContent();
                }
            }, PlayStatusActivity.this);

            InterstitialAd.load(PlayStatusActivity.this, getString(R.string.play_status_interstitial_id),
                    new AdRequest.Builder().build(), loadCallback);
        } else {
            // Without an ad, the ad layout is hidden at once, which also lets onResume restart the
            // video.
            View adLayout = findCachedView(R.id.adLayout);

            adLayout.setVisibility(View.GONE);

            loadMedia();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loader when the activity is destroyed.
        super.onDestroy();
        if (loader != null) {
            loader.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);

        // Also dismissed on pause, so a save still running does not keep showing the loader after
        // the user leaves.
        if (loader != null) {
            loader.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Video is restarted on every resume once the interstitial is gone (the ad layout is
        // hidden); until then loadMedia starts it on dismissal. Images need nothing.
        // IronSource.onResume is called only on this video path.
        if (StringsKt.endsWith(String.valueOf(mediaUri), ".mp4", false)) {
            if (findCachedView(R.id.adLayout).getVisibility() == View.GONE) playVideo();
            IronSource.onResume(this);
        }
    }
}
