/*
 * Drives MainActivity under Robolectric against a remote config read from a temp JSON file. The
 * file's path is put in the "remoteconfig.file" system property before each test, and
 * AppUpdateManagerFactory is reset so no update type is recorded. start sets up the activity and
 * drains the main looper. onScreen and findText search the window's views for a text.
 * useAsyncRemoteConfig swaps StickerApp.remoteConfig for a subclass whose activation completes on
 * a later looper turn and whose fetch fails while offline is set. The tests check tabs, the popup
 * menu, back handling, config refresh and the update flows.
 */
package com.elrivik.tamilandastickers.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.StickerApp;
import com.elrivik.tamilandastickers.help.HelpActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import util.ApiConfig;

/** J1-J5: start, popup menu, back, config refresh and in-app update, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rewritten by writeConfig. A later start sees the new content only if it actually fetches
     * again, which refreshIconAndStaleFlagForceAFreshFetch relies on.
     */
    private File configFile;
    /**
     * Read by the overriding fetch at call time, so a test can flip it mid-run to simulate losing
     * or regaining the network.
     */
    private boolean offline;
    /**
     * Counts fetches that failed while offline was set.
     */
    private int failedFetches;

    @Before
    public void pointRemoteConfigAtThisMachine() throws Exception {
        // A fresh temp file per test keeps one test's rewritten config from leaking into the next.
        configFile = File.createTempFile("remote-config", ".json");
        writeConfig("http://127.0.0.1:9/privacy.html", false);
        System.setProperty("remoteconfig.file", configFile.getPath());
        AppUpdateManagerFactory.reset();
    }

    /**
     * The JSON is built by string concatenation, so privacyUrl must hold no quote or backslash.
     * forced is written as a bare JSON boolean under app_update.
     */
    private void writeConfig(String privacyUrl, boolean forced) throws Exception {
        Files.writeString(configFile.toPath(), "{\"privacy_policy_url\":\"" + privacyUrl + "\","
                + "\"content_json_url\":\"http://127.0.0.1:9/contents.json\",\"base_url\":\"http://127.0.0.1:9/\","
                + "\"auth_key\":\"key\",\"app_update\":{\"forced\":" + forced + "}}");
    }

    /** Remote config timed as the real one: activation ends later; while offline each fetch fails. */
    private void useAsyncRemoteConfig() {
        Handler main = new Handler(Looper.getMainLooper());
        StickerApp.remoteConfig = new FirebaseRemoteConfig() {
            @Override
            public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
                // Online fetches go straight to the superclass, which reads the file named by the
                // system property.
                if (!offline) return super.fetch(minimumFetchIntervalInSeconds);
                // The first failure makes the counter 1 and the second makes it 2; a third would
                // fail the test. This catches code that retries a failed fetch in a tight loop.
                assertTrue("a failed fetch is retried at once", ++failedFetches < 3);
                return Tasks.forException(new IOException("offline"));
            }

            @Override
            public Task<Boolean> activate() {
                TaskCompletionSource<Boolean> done = new TaskCompletionSource<>();
                // Completion is posted to the main looper, so anything chained on activate runs
                // only once the looper is idled, as start does.
                main.post(() -> done.setResult(super.activate().getResult()));
                return done.getTask();
            }
        };
    }

    private static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs create through resume. Idling afterwards runs work posted during those steps,
        // such as the deferred activation and the tab build.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first match. contentEquals compares the characters
        // of any CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View onScreen(Activity activity, String text) {
        // Idling first lets pending posts attach their views, such as a message shown after a
        // click, before the tree is searched.
        ShadowLooper.idleMainLooper();
        return findText(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void startAppliesRemoteConfigAndBuildsTheThreeTabs() {
        useAsyncRemoteConfig();
        MainActivity activity = start();
        assertEquals("http://127.0.0.1:9/privacy.html", ApiConfig.getInstance().privacyPolicyUrl);
        assertEquals("key", ApiConfig.getInstance().authToken);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"Stickers", "Instagram", "Status"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        TextView title = activity.findViewById(R.id.titleText);
        // Selecting tab 2 changes the title text and hides the refresh icon. Tab 1 shows the
        // Instagram toolbar and hides the popup icon, and tab 0 restores both.
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.whatsapp_text), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ivRefresh).getVisibility());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.insta_toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivPopUp).getVisibility());
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.app_name_regional), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivRefresh).getVisibility());
    }

    /** Icon-only buttons (main toolbar, preview and status player toolbar) carry a word on their shape. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconButtonsShowAWord() {
        MainActivity main = start();
        View actions = main.getLayoutInflater().inflate(R.layout.layout_media_actions, null);
        for (View button : new View[]{main.findViewById(R.id.ivRefresh), main.findViewById(R.id.ivPopUp),
                main.findViewById(R.id.searchButton), main.findViewById(R.id.historyButton),
                actions.findViewById(R.id.ivBack), actions.findViewById(R.id.ivShare),
                actions.findViewById(R.id.ivWA), actions.findViewById(R.id.ivDownload)}) {
            // ImageViews are checked through their source drawable and other buttons through their
            // background.
            Drawable icon = button instanceof ImageView ? ((ImageView) button).getDrawable() : button.getBackground();
            // The bitmap takes the drawable's intrinsic size, so the drawable must report a
            // positive width and height.
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            Set<Integer> opaque = new HashSet<>();
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    // Only fully opaque pixels count, so antialiased edges don't add colours. More
                    // than one distinct opaque colour means something is drawn in a contrasting
                    // colour on the shape.
                    if (Color.alpha(bitmap.getPixel(x, y)) == 255) opaque.add(bitmap.getPixel(x, y));
                }
            }
            // The failure message is the button's resource entry name, which identifies which
            // button drew a single colour.
            assertTrue(main.getResources().getResourceEntryName(button.getId()), opaque.size() > 1);
        }
    }

    @Test
    public void failedFetchIsRetriedLaterAndBuildsTheTabsOnceOnline() {
        useAsyncRemoteConfig();
        offline = true;
        MainActivity activity = start();
        // Exactly one fetch has failed after start, so the failure was not retried at once.
        assertEquals(1, failedFetches);
        // The tab layout exists only after a config is applied, so it is not inflated yet.
        assertNull(activity.findViewById(R.id.tabs));
        offline = false;
        // Advancing simulated time by 5 s lets the delayed retry fire, and it now succeeds because
        // offline is false.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void startOfflineTellsSo() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is how the activity detects having no connection at start.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.internet_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    private static void clickPopupItem(MainActivity activity, int position) {
        activity.findViewById(R.id.ivPopUp).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Uses the popup content's android.R.id.list when present, otherwise the first ListView
        // found by searching the content's views.
        ListView list = (ListView) ((ViewGroup) popup.getContentView()).findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : findList(popup.getContentView());
        // Positions map to menu entries: 0 opens help, 1 opens the privacy page and 2 shares the
        // app.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void popupMenuOpensHelpPrivacyPolicyAndShare() {
        MainActivity activity = start();
        clickPopupItem(activity, 0);
        // Each getNextStartedActivity call takes the oldest started intent not yet read, so each
        // click's intent is checked on its own.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickPopupItem(activity, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/privacy.html", web.getStringExtra("url"));
        clickPopupItem(activity, 2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backReturnsToFirstTabThenNeedsTwoPressesToLeave() {
        MainActivity activity = start();
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        // The first back press from tab 2 only returns to tab 0. The second shows the exit prompt,
        // and the third finishes.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertNotNull(onScreen(activity, activity.getString(R.string.press_once_again_to_exit)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // create/start/resume without setup or idling leaves the deferred config activation
        // pending, so the main layout is not inflated.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertNull(early.findViewById(R.id.coordinatorLayout)); // the config is not in yet
        // Before the layout exists, two presses are enough to finish the activity.
        early.onBackPressed();
        early.onBackPressed();
        assertTrue(early.isFinishing());
    }

    @Test
    public void refreshIconAndStaleFlagForceAFreshFetch() throws Exception {
        MainActivity activity = start();
        writeConfig("http://127.0.0.1:9/second.html", false);
        // A second start after rewriting the file still sees the first URL, showing that the
        // cached config is reused.
        start();
        assertEquals("a cached config is used within its age", "http://127.0.0.1:9/privacy.html",
                ApiConfig.getInstance().privacyPolicyUrl);
        // The refresh icon forces a fetch that ignores the cache, so the rewritten URL is applied.
        activity.findViewById(R.id.ivRefresh).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1:9/second.html", ApiConfig.getInstance().privacyPolicyUrl);
        writeConfig("http://127.0.0.1:9/third.html", false);
        // commit writes synchronously, so the next start sees CONFIG_STALE and fetches fresh.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("CONFIG_STALE", true).commit();
        start();
        assertEquals("http://127.0.0.1:9/third.html", ApiConfig.getInstance().privacyPolicyUrl);
    }

    @Test
    public void forcedUpdateUsesTheImmediateFlow() throws Exception {
        AppUpdateManagerFactory.setUpdateAvailable(true);
        writeConfig("http://127.0.0.1:9/privacy.html", true);
        start();
        // 1 is the Play Core immediate update type; with forced false the flexible type 0 is
        // recorded instead.
        assertEquals(1, AppUpdateManagerFactory.getLastUpdateType());
    }

    @Test
    public void flexibleUpdateOffersRestartWhenDownloadedAndRetryWhenTheFlowFails() {
        AppUpdateManagerFactory.setUpdateAvailable(true);
        MainActivity activity = start();
        assertEquals(0, AppUpdateManagerFactory.getLastUpdateType());
        // Install status 11 is Play Core's downloaded state, which makes the activity offer a
        // RESTART action.
        AppUpdateManagerFactory.pushInstallState(11);
        assertNotNull(onScreen(activity, "RESTART"));
        // A cancelled result for request code 100 is treated as the update flow failing, and a
        // RETRY action appears.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertNotNull(onScreen(activity, "RETRY"));
    }

    @Test
    public void noUpdateStartsNoFlow() {
        start();
        // -1 is the reset value, meaning no update flow was started.
        assertEquals(-1, AppUpdateManagerFactory.getLastUpdateType());
    }
}
