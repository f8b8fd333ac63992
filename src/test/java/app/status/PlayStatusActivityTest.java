/*
 * Robolectric tests of PlayStatusActivity, which opens one status file by its document uri. Images
 * show in an ImageView, videos loop in a VideoView with a mute toggle, and the share, WhatsApp and
 * save buttons act on that same uri. setUp writes four small files under external storage and
 * registers ExternalStorageProvider, so the tree document uris built by status() resolve to real
 * files. AsyncTasks run inline, and the interstitial interval is 0 unless a test sets its own.
 * Saved copies are detected through the paths ShadowMediaScannerConnection records.
 */
package app.status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.VideoView;

import com.android.externalstorage.ExternalStorageProvider;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.status.PlayStatusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import util.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class PlayStatusActivityTest {
    /**
     * A document id made of the volume prefix and a folder path; substring(8) drops the eight
     * characters of "primary:" to get the path under external storage.
     */
    private static final String STATUSES = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    /**
     * Every status file holds these bytes, and saved copies are compared against them to show the
     * content was copied.
     */
    private static final byte[] BYTES = {1, 2, 3};

    @Before
    public void setUp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), STATUSES.substring(8));
        dir.mkdirs();
        for (String name : new String[]{"a.jpg", "b.mp4", "c.png", "d.gif"}) {
            Files.write(new File(dir, name).toPath(), BYTES);
        }
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // AsyncTasks run on the calling thread, so work the activity hands to one is done when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With interval 0, tests that keep the default see no interstitial, as the first test's
        // adLayout check shows.
        ApiConfig.getInstance().setPlayStatusInterval(0);
    }

    /** The document uri a status card opens, as DocumentFile gives it from the granted tree. */
    private static Uri status(String name) {
        return DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, STATUSES), STATUSES + "/" + name);
    }

    private static ActivityController<PlayStatusActivity> open(Uri uri, boolean fromWhatsapp) {
        // The controller is returned without any lifecycle step, so each test picks setup() or
        // single steps; is_from_whatsapp is put only when true, so false means the extra is
        // absent.
        Intent intent = new Intent().setData(uri);
        if (fromWhatsapp) intent.putExtra("is_from_whatsapp", true);
        return Robolectric.buildActivity(PlayStatusActivity.class, intent);
    }

    @Test
    public void imageStatusShowsAndSharesAndSavesToWaStatuses() throws Exception {
        Uri uri = status("a.jpg");
        PlayStatusActivity activity = open(uri, true).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        // An image has no volume control, and with interval 0 the ad layout stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.volumeButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());

        activity.findViewById(R.id.ivShare).performClick();
        // Share goes through a chooser, and the actual ACTION_SEND is its EXTRA_INTENT, streaming
        // the same uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.ivWA).performClick();
        Intent wa = shadowOf(activity).getNextStartedActivity();
        // The WhatsApp button targets that app by its package name.
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals(uri, wa.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.ivDownload).performClick();
        ShadowLooper.idleMainLooper();
        // The copy's path must be Download/WaStatuses/ followed by digits and a name ending in
        // .jpg, keeping the source's extension.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved, saved.matches(".*/Download/WaStatuses/\\d+[^/]*\\.jpg"));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void videoStatusLoopsAndMutes() {
        PlayStatusActivity activity = open(status("b.mp4"), true).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(status("b.mp4").toString(), shadowOf(video).getVideoURIString());

        MediaPlayer player = new MediaPlayer();
        // The prepared callback is invoked by hand with a new MediaPlayer, and the activity is
        // expected to set looping on the player it receives.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        View volume = activity.findViewById(R.id.volumeButton);
        // The first click mutes the player to volume 0 and the second click restores it to 1.
        volume.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        volume.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void interstitialShowsOnEveryNthOpenBeforeTheMedia() {
        // The open count carries across activities, so with interval 2 the second and fourth of
        // four opens show the ad first.
        ApiConfig.getInstance().setPlayStatusInterval(2);
        boolean[] adShown = new boolean[4];
        for (int open = 0; open < 4; open++) {
            // Only create() runs and the looper is not idled, so an ad, if shown, still covers the
            // media.
            PlayStatusActivity activity = open(status("a.jpg"), true).create().get();
            adShown[open] = activity.findViewById(R.id.adLayout).getVisibility() == View.VISIBLE;
            // The ad and the image are never visible at the same time.
            assertEquals(!adShown[open], activity.findViewById(R.id.imageView).getVisibility() == View.VISIBLE);
            // Idling the looper ends the ad, and afterwards the image shows in every case.
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        }
        assertArrayEquals(new boolean[]{false, true, false, true}, adShown);

        // A video waits for the dismissal although onResume runs first; later resumes restart it.
        ApiConfig.getInstance().setPlayStatusInterval(1);
        // resume() runs while the ad is still up, so no video uri has been set yet.
        ActivityController<PlayStatusActivity> video = open(status("b.mp4"), true).create().start().resume();
        VideoView view = video.get().findViewById(R.id.videoView);
        assertNull(shadowOf(view).getVideoURIString());
        // visible() plus an idle ends the ad, and only then is the video given its uri and
        // started.
        video.visible();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        view.stopPlayback();
        // A later pause and resume starts the stopped video again.
        video.pause().resume();
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }

    /** Calls back on a worker thread, as the platform's media scanner does. */
    @Implements(MediaScannerConnection.class)
    public static class WorkerThreadScanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, OnScanCompletedListener callback) {
            // Records the paths through the parent shadow without a callback, then runs the
            // callback itself.
            ShadowMediaScannerConnection.scanFile(context, paths, types, null);
            // The callback runs on a new thread that is joined before returning, so the activity's
            // UI work from it must reach the main thread; the toast check after the idle relies on
            // that.
            Thread worker = new Thread(() -> callback.onScanCompleted(paths[0], null));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Being interrupted while joining fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = WorkerThreadScanner.class)
    public void saveKeepsTheFileTypeAndCopiesOnlyWhatsAppMedia() {
        // A png status is copied once, with its extension kept, and the WaStatuses toast follows
        // the worker-thread callback.
        open(status("c.png"), true).setup().get().findViewById(R.id.ivDownload).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertEquals("Saved to Downloads -> WaStatuses", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().endsWith(".png"));

        // A gif is not copied: the recorded paths still number one.
        open(status("d.gif"), true).setup().get().findViewById(R.id.ivDownload).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());

        // A file uri without the WhatsApp extra reports InstaSaver, and no new path is scanned, so
        // nothing is copied.
        open(Uri.fromFile(new File("/x/e.jpg")), false).setup().get().findViewById(R.id.ivDownload).performClick();
        assertEquals("Saved to Downloads -> InstaSaver", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }
}
