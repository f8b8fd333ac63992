package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;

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
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {
    private static final String STATUSES = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    private File dir;

    @Before
    public void setUp() {
        File root = Environment.getExternalStorageDirectory();
        dir = new File(root, STATUSES);
        // Thumbnail loads of an earlier test may still reach the provider and so re-use that test's storage folder.
        dir.mkdirs();
        for (File f : dir.listFiles()) assertTrue(f.delete());
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void grantedStatusesFolderListsStatusesWithoutHiddenFilesAndOpensThem() throws Exception {
        write("a.jpg");
        write("b.mp4");
        write(".nomedia");
        MainActivity activity = openStatusTab();
        View view = statusView(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.llPermissionWarning).getVisibility());

        pick(activity, "primary:" + STATUSES, Activity.RESULT_OK);
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.findViewById(R.id.llPermissionWarning).getVisibility());
        RecyclerView list = view.findViewById(R.id.lvwStatus);
        assertEquals(2, list.getAdapter().getItemCount());

        // Each card opens PlayStatusActivity with its document once its thumbnail is bound.
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < 100 && !(list.getChildCount() == 2 && list.getChildAt(1).hasOnClickListeners()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayStatusActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("is_from_whatsapp", false));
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
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvNoStatuses).getVisibility());

        write("c.jpg");
        SwipeRefreshLayout refresh = view.findViewById(R.id.srlRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.findViewById(R.id.tvNoStatuses).getVisibility());
        assertEquals(1, ((RecyclerView) view.findViewById(R.id.lvwStatus)).getAdapter().getItemCount());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void pickerWithoutTheStatusesFolderLoadsNothing() throws Exception {
        write("a.jpg");
        MainActivity activity = openStatusTab();
        View view = statusView(activity);

        pick(activity, "primary:" + STATUSES, Activity.RESULT_CANCELED);
        pick(activity, null, Activity.RESULT_OK);
        assertEquals("Permission not granted, please try again", ShadowToast.getTextOfLatestToast());
        pick(activity, "primary:WhatsApp", Activity.RESULT_OK);
        assertEquals("Please grant permission to .Statuses folder", ShadowToast.getTextOfLatestToast());

        assertEquals(View.VISIBLE, view.findViewById(R.id.llPermissionWarning).getVisibility());
        assertNull(((RecyclerView) view.findViewById(R.id.lvwStatus)).getAdapter());
    }

    private void write(String name) throws Exception {
        Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
    }

    private static MainActivity openStatusTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View statusView(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatusFragment) return f.requireView();
        }
        throw new AssertionError("no StatusFragment");
    }

    /** Taps "grant" and answers the folder picker with the tree of documentId (null: no folder). */
    private static void pick(MainActivity activity, String documentId, int resultCode) {
        statusView(activity).findViewById(R.id.btnGrantPermissionFragment).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Intent result = new Intent();
        if (documentId != null) {
            result.setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId));
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        ShadowLooper.idleMainLooper();
    }
}
