/*
 * Shared setup for the sticker-tab tests. Before each test it starts a ContentServer with a fixed
 * auth key and writes a remote-config file into a JUnit temporary folder, pointing the
 * remoteconfig.file system property at it. After each test it stops the server and clears the
 * property. The helpers launch MainActivity and wait for rows, find views inside activities or
 * rows, compare button drawables, switch connectivity, register a com.whatsapp package with its
 * whitelist provider, and take started intents from Robolectric's queue. waitFor advances both the
 * main looper and real time, so background downloads and the UI updates they post both make
 * progress. The row helpers need main, which only startApp sets.
 */
package com.elrivik.tamilandastickers.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.main.MainActivity;
import com.whatsapp.WhitelistCheckProvider;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ContentServer;

/** Starts the content-server stand-in and points the app's remote config at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StickerTestBase {
    /**
     * JUnit creates this folder and deletes it after each test, so config files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context app;
    ContentServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = ContentServer.start("test-auth-key");
        remoteConfig(new HashMap<>());
    }

    @After
    public void stopServer() {
        // Clearing the property stops one test's config path from reaching the next test.
        server.stop();
        System.clearProperty("remoteconfig.file");
    }

    void remoteConfig(Map<String, Object> extra) throws IOException {
        // Each call writes a new temporary file and points the property at it, replacing any
        // earlier path.
        System.setProperty("remoteconfig.file", server.writeRemoteConfig(tmp.newFile(), extra).getPath());
    }

    static JSONObject catalogue() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root; every call parses the file again, so callers can edit the result freely.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/packs/contents.json")), "UTF-8"));
    }

    /** Launches MainActivity and waits until the sticker tab lists {@code rows} packs. */
    void startApp(int rows) {
        // For example, rows = 2 waits until the list exists, row(2) is null and row(1)'s add
        // button has a child; rows = 0 needs only the list and no row 0.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitFor(() -> main.findViewById(R.id.sticker_pack_list) != null && row(rows) == null
                && (rows == 0 || row(rows - 1) != null && ((ViewGroup) row(rows - 1).findViewById(R.id.add_button_view)).getChildCount() > 0));
    }

    View row(int i) {
        // Returns attached child views, so the index counts visible rows and is null past the last
        // one, which startApp relies on.
        return ((RecyclerView) main.findViewById(R.id.sticker_pack_list)).getChildAt(i);
    }

    void clickAdd(int row) {
        row(row).findViewById(R.id.add_button_view).performClick();
    }

    /** The view with this id inside an activity or view (id 0: the view itself). */
    @SuppressWarnings("unchecked")
    static <T extends View> T v(Object root, int id) {
        // For an activity the search starts at the window's decor view, so views anywhere in the
        // window are found.
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        return (T) (id == 0 ? view : view.findViewById(id));
    }

    static String text(Object root, int id) {
        return ((TextView) v(root, id)).getText().toString();
    }

    /** True when the row's add/lock/added button shows this drawable. */
    boolean shows(int row, int drawable) {
        ImageView image = (ImageView) ((ViewGroup) row(row).findViewById(R.id.add_button_view)).getChildAt(0);
        // Drawables are separate objects on each load, but drawables from the same resource share
        // one ConstantState, so these are compared instead.
        return image.getDrawable().getConstantState() == ContextCompat.getDrawable(app, drawable).getConstantState();
    }

    java.util.Set<String> premiumPacks() {
        // Returns an empty set when no pack has been unlocked yet.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getStringSet("premium_packs", java.util.Collections.emptySet());
    }

    void offline(boolean off) {
        // A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(off ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Installs package com.whatsapp with its whitelist provider stand-in, which reports addedPacks as added. */
    static void installWhatsApp(Context context, Set<String> addedPacks) {
        // The package and the exported provider are registered with the shadow PackageManager, so
        // the app's package and provider lookups find them.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.whatsapp";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ProviderInfo info = new ProviderInfo();
        info.authority = WhitelistCheckProvider.AUTHORITY;
        info.packageName = pkg.packageName;
        info.name = WhitelistCheckProvider.class.getName();
        info.applicationInfo = pkg.applicationInfo;
        info.exported = true;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        // The provider built with this info is the one the lookups reach, and its whitelisted set
        // receives the ids to report as added.
        Robolectric.buildContentProvider(WhitelistCheckProvider.class).create(info).get().whitelisted.addAll(addedPacks);
    }

    static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The next activity the app started (Robolectric lists every start in its for-result queue). */
    static IntentForResult startedForResult() {
        // Starts can follow background work, so this waits for one to be queued before taking it.
        waitFor(() -> shadowApp().peekNextStartedActivityForResult() != null);
        return shadowApp().getNextStartedActivityForResult();
    }

    static Intent started() {
        return startedForResult().intent;
    }

    static void assertAddIntent(Intent intent, String id, String name) {
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals(id, intent.getStringExtra("sticker_pack_id"));
        assertEquals(name, intent.getStringExtra("sticker_pack_name"));
        assertEquals("com.elrivik.kada.StickerContentProvider", intent.getStringExtra("sticker_pack_authority"));
    }

    static void waitFor(BooleanSupplier done) {
        // Fails after 20 seconds; each pass idles the main looper for 20 ms and sleeps 20 ms of
        // real time, so background threads can post results.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of leaving the loop silently.
                throw new AssertionError(e);
            }
        }
    }
}
