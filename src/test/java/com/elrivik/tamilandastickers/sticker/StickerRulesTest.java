package com.elrivik.tamilandastickers.sticker;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.StickerContentProvider;
import com.elrivik.tamilandastickers.model.Sticker;
import com.elrivik.tamilandastickers.model.StickerPack;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import app.sticker.PackLoader;
import app.sticker.PackUtils;
import util.ApiConfig;

/** Validation, premium locking, failed downloads and offline paths. */
public class StickerRulesTest extends StickerTestBase {

    /**
     * A null rule means the pack must pass; otherwise the thrown message must contain rule. Each
     * sticker gets emojis copies of one emoji, so count 2 breaks the 3-to-30 rule and emojis 4
     * exceeds the emoji limit.
     */
    private void assertRule(String rule, String id, String publisher, String email, String site, int count, int emojis) {
        StickerPack pack = new StickerPack(id, "Name", publisher, "tray.png", email, site, "", "", "", "1", false, false);
        List<Sticker> stickers = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            stickers.add(new Sticker(i + ".png", Collections.nCopies(emojis, "🙂")));
        }
        pack.setStickers(stickers);
        try {
            PackUtils.processPack(app, pack);
            // Reached only when processPack returns, so an expected rule that was not enforced
            // fails here. This AssertionError is not caught by the IllegalStateException handler.
            assertNull(rule);
        } catch (IllegalStateException e) {
            // The null check makes an unexpected exception on a valid pack fail, with the
            // exception's message.
            assertTrue(e.getMessage(), rule != null && e.getMessage().contains(rule));
        }
    }

    @Test
    public void validatorNamesTheBrokenRule() throws Exception {
        assertRule(null, "fresh", "Kada", "", "", 3, 1);
        assertRule("contains invalid characters", "bad/id", "Kada", "", "", 3, 1);
        assertRule("cannot contain ..", "a..b", "Kada", "", "", 3, 1);
        assertRule("publisher is empty", "p", "", "", "", 3, 1);
        assertRule("email does not seem valid", "p", "Kada", "nobody", "", 3, 1);
        assertRule("not a valid url", "p", "Kada", "", "ftp://example.com", 3, 1);
        assertRule("between 3 to 30", "p", "Kada", "", "", 2, 1);
        assertRule("emoji count exceed limit", "p", "Kada", "", "", 3, 4);

        // Downloaded images are read back through the provider: a 96 px sticker is refused.
        Robolectric.setupContentProvider(StickerContentProvider.class, StickerContentProvider.AUTHORITY);
        Path pack = Files.createDirectories(app.getFilesDir().toPath().resolve("Stickers/sunny"));
        Path sample = Paths.get("stubs/standin/packs");
        Files.copy(sample.resolve("contents.json"), pack.getParent().resolve("contents.json"));
        for (String file : new String[]{"tray.png", "1.png", "2.png", "3.png"}) {
            Files.copy(sample.resolve("sunny/" + file), pack.resolve(file));
        }
        // With all images valid, the sample catalogue loads as two packs.
        assertEquals(2, PackLoader.fetchStickerPacks(app).size());
        // Overwriting 2.png with the tray image, 96 px tall per the expected message, makes the
        // same load throw.
        Files.copy(sample.resolve("sunny/tray.png"), pack.resolve("2.png"), StandardCopyOption.REPLACE_EXISTING);
        String error = assertThrows(IllegalStateException.class, () -> PackLoader.fetchStickerPacks(app)).getMessage();
        assertTrue(error, error.contains("sticker height should be 512, current height is 96"));
    }

    @Test
    public void premiumPackStaysLockedUntilRewarded() {
        startApp(2);
        offline(true);
        // Row 1 is the premium pack. Offline, tapping add only toasts and starts no activity.
        clickAdd(1);
        assertEquals(app.getString(R.string.internet_connection_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp().peekNextStartedActivityForResult());

        offline(false);
        row(1).performClick();
        // The details screen is built from the intent captured from the row click.
        StickerPackDetailsActivity details = Robolectric.buildActivity(StickerPackDetailsActivity.class, started()).setup().get();
        View button = v(details, R.id.add_to_whatsapp_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.watch_ad), text(details, R.id.add_to_button_text));
        // The reward flow also needs a connection. The offline click only toasts, and the online
        // click ends with "royal" recorded as a premium pack.
        offline(true);
        button.performClick();
        assertEquals(app.getString(R.string.internet_connection_failed), ShadowToast.getTextOfLatestToast());
        offline(false);
        button.performClick();
        waitFor(() -> premiumPacks().contains("royal"));
        assertEquals(app.getString(R.string.add_to_whatsapp), text(details, R.id.add_to_button_text));
        // The button's listener is rebound after unlocking, so the test waits for it before
        // clicking add.
        waitFor(button::hasOnClickListeners);
        button.performClick();
        assertAddIntent(started(), "royal", "Royal Court");
    }

    @Test
    public void failedDownloadsSendNothing() throws Exception {
        JSONObject contents = catalogue();
        JSONObject sunny = contents.getJSONArray("sticker_packs").getJSONObject(0);
        // A copy of the first entry with identifier ghost becomes the third pack, which the server
        // has no files for.
        contents.getJSONArray("sticker_packs").put(new JSONObject(sunny.toString()).put("identifier", "ghost").put("name", "Ghost"));
        server.setContents(contents.toString());
        startApp(3);
        // Baseline toast count; later checks count from it, so toasts shown during start don't
        // matter.
        int toasts = ShadowToast.shownToastCount();
        clickAdd(2); // 404: the server has no such pack
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Sticker Pack can't be downloaded", ShadowToast.getTextOfLatestToast());
        // The progress dialog is dismissed once the download fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ApiConfig.getInstance().setAuthKey("stale-key"); // 401
        clickAdd(0);
        waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals("Sticker Pack can't be downloaded", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowApp().peekNextStartedActivityForResult());
        // The rejected download left no sunny sticker files behind.
        assertFalse(new File(main.getFilesDir(), "Stickers/sunny/1.png").exists());

        byte[] zip = {'P', 'K', 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0};
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // an entry header cut off: unzip throws
        cut.createContext("/", x -> {
            x.sendResponseHeaders(200, zip.length);
            x.getResponseBody().write(zip);
            x.close();
        });
        cut.start();
        // Downloads now go to the local server on an OS-chosen port.
        ApiConfig.getInstance().setBaseUrl("http://127.0.0.1:" + cut.getAddress().getPort() + "/");
        clickAdd(0);
        // Captured right after the click, this is the progress dialog for this download.
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        cut.stop(0);
        // Exactly three toasts since the baseline: one per failed download, the third from the
        // truncated archive.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertNull(shadowApp().peekNextStartedActivityForResult());
    }
}
