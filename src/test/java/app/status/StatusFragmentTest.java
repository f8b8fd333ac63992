/*
 * Robolectric tests of the status tab. StatusFragment asks for the WhatsApp statuses folder
 * through the document-tree picker, lists its files through StatusAdapter, and opens each one in
 * PlayStatusActivity. setUp empties that folder under external storage, registers
 * ExternalStorageProvider and a primary storage volume so that tree uris with the primary: id
 * resolve, and makes AsyncTasks run inline. pick() answers the picker with a chosen tree, and the
 * checks read the toast, warning layout and list that the answer leaves. Thumbnail binding still
 * finishes on other threads, so some steps poll the main looper.
 */
package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.FrameLayout;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.externalstorage.ExternalStorageProvider;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.main.MainActivity;
import com.elrivik.tamilandastickers.status.PlayStatusActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.status2.StatusAdapter;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {
    /**
     * Relative to external storage; the document id is this path with "primary:" in front.
     */
    private static final String STATUSES = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    /**
     * The folder each test writes its files into, reset by setUp.
     */
    private File dir;

    @Before
    public void setUp() {
        File root = Environment.getExternalStorageDirectory();
        dir = new File(root, STATUSES);
        // Thumbnail loads of an earlier test may still reach the provider and so re-use that test's storage folder.
        dir.mkdirs();
        // Leftover files are deleted one by one, and a failed delete fails the setup, so every
        // test starts from an empty folder.
        for (File f : dir.listFiles()) assertTrue(f.delete());
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // The volume maps the id "primary" to root and is marked primary, emulated and mounted.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void grantedStatusesFolderListsStatusesWithoutHiddenFilesAndOpensThem() throws Exception {
        write("a.jpg");
        write("b.mp4");
        // .nomedia is a hidden file, so only two of the three files are listed.
        write(".nomedia");
        MainActivity activity = openStatusTab();
        View view = statusView(activity);
        // Until a folder is granted, the permission warning shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.llPermissionWarning).getVisibility());

        pick(activity, "primary:" + STATUSES, Activity.RESULT_OK);
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.findViewById(R.id.llPermissionWarning).getVisibility());
        RecyclerView list = view.findViewById(R.id.lvwStatus);
        // Granting the statuses tree lists its two visible files.
        assertEquals(2, list.getAdapter().getItemCount());

        // Each card opens PlayStatusActivity with its document once its thumbnail is bound.
        Set<String> opened = new HashSet<>();
        // Polls up to 100 rounds of 50 ms until both cards are attached and the second has a click
        // listener, which is set once its thumbnail is bound.
        for (int i = 0; i < 100 && !(list.getChildCount() == 2 && list.getChildAt(1).hasOnClickListeners()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayStatusActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("is_from_whatsapp", false));
            // Only the name after the last slash of the document id is kept, so the set compares
            // file names.
            String docId = DocumentsContract.getDocumentId(started.getData());
            opened.add(docId.substring(docId.lastIndexOf('/') + 1));
        }
        assertEquals(Set.of("a.jpg", "b.mp4"), opened);
    }

    @Test
    public void emptyFolderShowsMessageUntilRefreshFindsStatuses() throws Exception {
        MainActivity activity = openStatusTab();
        pick(activity, "primary:" + STATUSES, Activity.RESULT_OK);
        View view = statusView(activity);
        // The folder is granted but empty, so the no-statuses text shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvNoStatuses).getVisibility());

        write("c.jpg");
        SwipeRefreshLayout refresh = view.findViewById(R.id.srlRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.findViewById(R.id.tvNoStatuses).getVisibility());
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.lvwStatus)).getAdapter().getItemCount());
        // A finished load turns the refreshing indicator off.
        assertFalse(refresh.isRefreshing());

        // A load that ends after the view is gone leaves it alone.
        StatusFragment fragment = (StatusFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StatusFragment).findFirst().get();
        // The load is started and the fragment detached before the looper runs, so the load ends
        // with no view; the test passes if idling throws nothing and the view stays null.
        fragment.loadStatuses();
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        ShadowLooper.idleMainLooper();
        assertNull(fragment.getView());
    }

    /** Holds the name lookup of a.jpg until released, as a slow storage read does. */
    public static class SlowProvider extends ExternalStorageProvider {
        /**
         * Counted down once by the test; after that, an a.jpg query passes straight through.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                // Only a uri whose path ends in a.jpg waits, for at most ten seconds, so a release
                // that never comes slows the test but does not hang it.
                if (uri.getPath().endsWith("a.jpg")) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void lateThumbnailLoadLeavesAReusedCard() throws Exception {
        write("a.jpg");
        write("b.mp4");
        // Registers the slow provider under the same authority for this test.
        Robolectric.setupContentProvider(SlowProvider.class, ExternalStorageProvider.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentFile[] docs = DocumentFile.fromTreeUri(activity, DocumentsContract.buildTreeDocumentUri(
                ExternalStorageProvider.AUTHORITY, "primary:" + STATUSES)).listFiles();
        // The listing order is not relied on, so the documents are sorted by uri: a.jpg becomes
        // index 0 and b.mp4 index 1.
        Arrays.sort(docs, Comparator.comparing(d -> d.getUri().toString()));
        StatusAdapter adapter = new StatusAdapter(activity, new ArrayList<>(Arrays.asList(docs)));
        // View type 0 and a bare FrameLayout parent are enough to make a card outside any
        // RecyclerView.
        RecyclerView.ViewHolder card = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(card, 0); // a.jpg: its load is held
        // The field is private in ViewHolder, so it is reached by reflection.
        Field bound = RecyclerView.ViewHolder.class.getDeclaredField("mBindingAdapter");
        bound.setAccessible(true);
        bound.set(card, null); // as RecyclerView does before it rebinds a reused card
        adapter.bindViewHolder(card, 1); // the card now shows b.mp4
        // Waits for the b.mp4 bind to set the click listener while the a.jpg load is still held.
        for (int i = 0; i < 100 && !card.itemView.hasOnClickListeners(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Releasing the held a.jpg load makes it finish late, and the idles give its result time
        // to reach the card.
        SlowProvider.release.countDown();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        card.itemView.performClick();
        // The card must still open b.mp4 and show the play button of a video, so the late a.jpg
        // result was not applied to it.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("b.mp4"));
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.playButtonImage).getVisibility());
    }

    @Test
    public void pickerWithoutTheStatusesFolderLoadsNothing() throws Exception {
        write("a.jpg");
        MainActivity activity = openStatusTab();
        View view = statusView(activity);

        // A cancelled picker is answered first; only the final state below is checked for it.
        pick(activity, "primary:" + STATUSES, Activity.RESULT_CANCELED);
        // RESULT_OK without a uri counts as not granted.
        pick(activity, null, Activity.RESULT_OK);
        assertEquals("Permission not granted, please try again", ShadowToast.getTextOfLatestToast());
        // A tree other than .Statuses is refused with its own message.
        pick(activity, "primary:WhatsApp", Activity.RESULT_OK);
        assertEquals("Please grant permission to .Statuses folder", ShadowToast.getTextOfLatestToast());

        // After all three answers, the warning still shows and the list never got an adapter.
        assertEquals(View.VISIBLE, view.findViewById(R.id.llPermissionWarning).getVisibility());
        assertNull(((RecyclerView) view.findViewById(R.id.lvwStatus)).getAdapter());
    }

    private void write(String name) throws Exception {
        // Every file holds the same three bytes; only the names matter to these tests.
        Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
    }

    private static MainActivity openStatusTab() {
        // Tab 2 holds the status fragment; the looper is idled before and after selecting it so
        // the fragment is added and its view is created.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View statusView(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // requireView throws if the fragment has no view yet.
            if (f instanceof StatusFragment) return f.requireView();
        }
        throw new AssertionError("no StatusFragment");
    }

    /** Taps "grant" and answers the folder picker with the tree of documentId (null: no folder). */
    private static void pick(MainActivity activity, String documentId, int resultCode) {
        statusView(activity).findViewById(R.id.btnGrantPermissionFragment).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The grant button must start ACTION_OPEN_DOCUMENT_TREE for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Intent result = new Intent();
        if (documentId != null) {
            result.setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId));
        }
        // The answer is delivered against the same request intent, and the looper is idled so its
        // effects are visible to the caller's checks.
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        ShadowLooper.idleMainLooper();
    }
}
