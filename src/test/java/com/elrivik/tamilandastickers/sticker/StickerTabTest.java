/*
 * Drives MainActivity's sticker tab under Robolectric against the content server that
 * StickerTestBase starts before each test. It checks the pack list, refresh, adding free and
 * reward-unlocked packs, packs already added to WhatsApp, banner actions, the share cards and the
 * battery card. Each test calls startApp first, which blocks until the wanted number of rows is
 * bound. It then clicks views and takes the activities the app started from Robolectric's
 * started-activity queue in order, through started() or startedForResult(). Server contents and
 * remote config are set before startApp when a test needs a different catalogue or banners.
 */
package com.elrivik.tamilandastickers.sticker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.games.GamesActivity;
import com.elrivik.tamilandastickers.main.WebViewActivity;
import com.elrivik.tamilandastickers.rewards.RewardsAdDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import device.DeviceInfo;
import util.ApiConfig;

/** The sticker tab's jobs, run from MainActivity against the content-server stand-in. */
public class StickerTabTest extends StickerTestBase {

    @Test
    public void j6_listComesFromServerThroughProvider() {
        // startApp(2) returns only once exactly two rows exist and the second row's add button has
        // its image, so the icon checks below can read both rows.
        startApp(2);
        assertEquals("Sunny Days", text(row(0), R.id.sticker_pack_title));
        assertEquals("Kada Studio", text(row(0), R.id.sticker_pack_publisher));
        assertEquals("3 Stickers", text(row(0), R.id.sticker_pack_filesize));
        // Row 0 has its animation indicator hidden and row 1 has it shown, which is how the
        // catalogue served by the server marks its packs.
        assertEquals(View.GONE, v(row(0), R.id.sticker_pack_animation_indicator).getVisibility());
        assertEquals(View.VISIBLE, v(row(1), R.id.sticker_pack_animation_indicator).getVisibility());
        assertTrue(shows(0, R.drawable.sticker_3rdparty_add));
        assertTrue(shows(1, R.drawable.lock));
        String udid = DeviceInfo.getInstance().getUdid();
        // The server records each request as its path, a space and the device UDID, so these
        // contains checks also prove that the UDID was sent.
        assertTrue(server.requests().contains("/contents.json " + udid));
        // Sticker thumbnails load in the background, so the test waits for the first image request
        // before it counts the row's image views.
        waitFor(() -> server.requests().contains("/packs/sunny/1.png " + udid));
        assertTrue(((ViewGroup) row(0).findViewById(R.id.sticker_packs_list_item_image_list)).getChildCount() > 0);
    }

    @Test
    public void j6_emptyCatalogueShowsError() throws Exception {
        // catalogue() returns a fresh copy of the served JSON, so emptying its sticker_packs array
        // here changes only what this test serves.
        server.setContents(catalogue().put("sticker_packs", new JSONArray()).toString());
        // With rows set to 0, startApp only waits for the list view to exist with no row at index
        // 0.
        startApp(0);
        TextView error = v(main, R.id.error_message);
        // The error text appears asynchronously and is matched by substring, so only its key
        // phrase is checked.
        waitFor(() -> error.getText().toString().contains("at least one sticker pack"));
    }

    @Test
    public void j7_refreshReloadsList() throws Exception {
        startApp(2);
        JSONObject renamed = catalogue();
        // Only the first pack is renamed, so seeing the new title proves the list was loaded again
        // from the server and not kept from startup.
        renamed.getJSONArray("sticker_packs").getJSONObject(0).put("name", "Sunny Nights");
        server.setContents(renamed.toString());
        v(main, R.id.ivRefresh).performClick();
        // row(0) can be null while the list is rebuilt, so it is checked before its title is read.
        waitFor(() -> row(0) != null && text(row(0), R.id.sticker_pack_title).equals("Sunny Nights"));
        assertEquals("Sticker packs are up to date.", ShadowToast.getTextOfLatestToast());

        // This key differs from the "test-auth-key" the server was started with, so the next
        // refresh request fails.
        ApiConfig.getInstance().setAuthKey("stale-key"); // a failing request stops the spinner too
        v(main, R.id.ivRefresh).performClick();
        SwipeRefreshLayout swipe = v(main, R.id.swipeRecyclerView);
        // The spinner is read straight after the click, before any looper idling, and it must then
        // stop once the failed request returns.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void j8_addFreePackDownloadsThenSendsLocalCopy() {
        startApp(2);
        // offline(true) clears the active network, so the first add must show the connection toast
        // and start no activity.
        offline(true);
        clickAdd(0);
        assertEquals(main.getString(R.string.internet_connection_failed), ShadowToast.getTextOfLatestToast());
        // peek leaves the queue untouched, so it only shows that nothing was started.
        assertNull(shadowApp().peekNextStartedActivityForResult());

        offline(false);
        clickAdd(0);
        // Once online, the add downloads the pack and then starts the add intent, and started()
        // waits for it.
        assertAddIntent(started(), "sunny", "Sunny Days");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog shown during the download must be closed by the time the intent has
        // been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Sticker 3 of pack "sunny" stored under the app's files dir shows that the whole pack was
        // saved locally.
        assertTrue(new File(main.getFilesDir(), "Stickers/sunny/3.png").isFile());

        // Offline again, the intent is taken without waiting, so it must be queued as soon as the
        // click returns, which works only because the local copy is used.
        offline(true);
        clickAdd(0);
        assertAddIntent(shadowApp().getNextStartedActivityForResult().intent, "sunny", "Sunny Days");
    }

    @Test
    public void j9_rewardUnlocksPremiumPack() {
        startApp(2);
        // Row 1 shows the lock, so its add click starts RewardsAdDialog for a result instead of
        // the add intent.
        clickAdd(1);
        IntentForResult ask = startedForResult();
        // Robolectric does not launch started activities, so the dialog is built from the captured
        // intent.
        RewardsAdDialog dialog = Robolectric.buildActivity(RewardsAdDialog.class, ask.intent).setup().get();
        assertEquals("Royal Court sticker pack is locked", text(dialog, R.id.pack_text));
        // The watch button is shown only once an ad is ready, hence the wait before clicking it.
        waitFor(() -> v(dialog, R.id.watch_ad_button).getVisibility() == View.VISIBLE);
        v(dialog, R.id.watch_ad_button).performClick();
        // The dialog finishing marks the reward as granted, after which the pack id "royal" must
        // be saved in the premium_packs preference.
        waitFor(dialog::isFinishing);
        assertTrue(premiumPacks().contains("royal"));

        // Hands the dialog's result code and intent back to MainActivity as the system would,
        // which makes it show the add_stickers tip popup.
        shadowOf(main).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        ViewGroup tip = (ViewGroup) shadowApp().getLatestPopupWindow().getContentView();
        assertEquals(main.getString(R.string.add_stickers), ((TextView) tip.getChildAt(0)).getText().toString());
        // After the pause and resume cycle, row 1 must show the add icon instead of the lock, and
        // its add click then sends the normal add intent.
        controller.pause().resume();
        waitFor(() -> shows(1, R.drawable.sticker_3rdparty_add));
        clickAdd(1);
        assertAddIntent(started(), "royal", "Royal Court");
    }

    @Test
    public void j11_whitelistedPacksShowAdded() {
        // WhatsApp and its whitelist provider are registered before startApp, so the very first
        // list load can query them.
        installWhatsApp(app, Collections.singleton("sunny"));
        startApp(2);
        // The added icon appears only after the whitelist query completes, hence the wait, while
        // the premium pack stays locked.
        waitFor(() -> shows(0, R.drawable.sticker_3rdparty_added));
        assertTrue(shows(1, R.drawable.lock));

        // Clicking the row starts the details screen, which is built from that intent and must
        // show the already-added view instead of the add button.
        row(0).performClick();
        StickerPackDetailsActivity details = Robolectric.buildActivity(StickerPackDetailsActivity.class, started()).setup().get();
        waitFor(() -> v(details, R.id.already_added_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v(details, R.id.add_to_whatsapp_button).getVisibility());
    }

    @Test
    public void j13_bannersOpenTheirTargets() throws Exception {
        String page = server.baseUrl() + "page/";
        // Written with single quotes for readability: each object gets an image key set to the
        // served tray image, quotes become double, and each % becomes the page base, so '%news'
        // becomes baseUrl + "page/news".
        String banners = ("[{'title':'Games','action':'games','subBanners':[{'title':'Puzzle','actionData':'%puzzle'}]},"
                + "{'title':'News','action':'webview','subAction':'show_ad','actionData':'%news'},"
                + "{'title':'Shop','action':'browser','subAction':'custom_tab','actionData':'%shop'},"
                + "{'title':'Blog','action':'browser','actionData':'%blog'},{'title':'Other','action':'none'},{'title':'Bare'}]")
                .replace("{'title'", "{'image':'#','title'").replace('\'', '"').replace("%", page)
                .replace("#", server.baseUrl() + "packs/sunny/tray.png");
        // The banners are written into the remote config before startApp, so they are present when
        // MainActivity first loads.
        remoteConfig(Collections.singletonMap("banners", new JSONArray(banners)));
        startApp(2);
        RecyclerView slider = v(main, R.id.bannerSlider);

        // Banner 0 has action "games", which opens GamesActivity.
        Intent games = clickBanner(slider, 0);
        assertEquals(GamesActivity.class.getName(), games.getComponent().getClassName());
        Intent news = clickBanner(slider, 1);
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        // The "show_ad" subAction is passed on as a boolean extra, next to the page URL.
        assertTrue(news.getBooleanExtra("show_ad", false));
        assertEquals(page + "news", news.getStringExtra("url"));
        Intent shop = clickBanner(slider, 2);
        // The "custom_tab" subAction targets Chrome's package, while the plain browser banner only
        // uses ACTION_VIEW.
        assertEquals("com.android.chrome", shop.getPackage());
        assertEquals(page + "shop", shop.getDataString());
        Intent blog = clickBanner(slider, 3);
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        // Banner 4 has action "none" and banner 5 has no action at all, so neither starts anything
        // and clickBanner returns null.
        assertNull(clickBanner(slider, 4));
        assertNull(clickBanner(slider, 5));
        // Each click is counted under the banner's title in the banner_clicks preferences; Shop
        // was clicked once.
        assertEquals(1, app.getSharedPreferences("banner_clicks", Context.MODE_PRIVATE).getInt("Shop", 0));

        // The games intent opens a grid built from the banner's subBanners, here the single Puzzle
        // cell whose click opens its actionData URL.
        GamesActivity grid = Robolectric.buildActivity(GamesActivity.class, games).setup().get();
        RecyclerView cells = v(grid, R.id.recycler_view);
        waitFor(() -> cells.getChildCount() == 1);
        assertEquals("Puzzle", text(cells.getChildAt(0), R.id.title));
        cells.getChildAt(0).performClick();
        assertEquals(page + "puzzle", started().getStringExtra("url"));
    }

    /**
     * Scrolls so that the holder gets bound, waits for it, clicks it, then takes the next started
     * activity without waiting, so it returns null when the click started nothing synchronously.
     */
    private Intent clickBanner(RecyclerView slider, int position) {
        slider.scrollToPosition(position);
        waitFor(() -> slider.findViewHolderForAdapterPosition(position) != null);
        slider.findViewHolderForAdapterPosition(position).itemView.performClick();
        IntentForResult next = shadowApp().getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    @Test
    public void j16_shareCardsShareTheApp() {
        startApp(2);
        // The WhatsApp card sends the share text directly to the com.whatsapp package.
        v(main, R.id.waShare).performClick();
        Intent wa = started();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals(main.getString(R.string.share_text), wa.getStringExtra(Intent.EXTRA_TEXT));
        // The general share card wraps an ACTION_SEND intent in a chooser.
        v(main, R.id.ivShare).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void j17_batteryCardAsksForExemption() {
        startApp(2);
        // The card is visible at start because the app is not yet exempt from battery optimisation
        // in Robolectric's PowerManager.
        View card = v(main, R.id.battery_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        v(main, R.id.battery_card_allow_btn).performClick();
        IntentForResult ask = startedForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.intent.getAction());
        assertEquals("package:" + main.getPackageName(), ask.intent.getDataString());
        // The exemption is set before the result is delivered, so MainActivity's check on that
        // result sees it and hides the card.
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, card.getVisibility());
    }
}
