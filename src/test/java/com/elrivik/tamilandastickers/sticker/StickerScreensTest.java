/*
 * Walks the sticker screens using StickerTestBase helpers. A click starts an intent, started()
 * returns it, and Robolectric builds the next activity from it, so each step checks what the
 * previous screen sent. Covered are the details and info screens and the content provider queried
 * through the app's ContentResolver. Also covered are WebViewActivity with and without title and
 * ad extras, and help topics in portrait and landscape.
 */
package com.elrivik.tamilandastickers.sticker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.help.HelpActivity;
import com.elrivik.tamilandastickers.help.HelpDetailsActivity;
import com.elrivik.tamilandastickers.main.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Pack details/info, the content provider, the web page and help screens. */
public class StickerScreensTest extends StickerTestBase {

    @Test
    public void j10_detailsShowPackAndAddIt() {
        startApp(2);
        row(0).performClick();
        // Building the activity from the captured intent stands in for the system launching it.
        StickerPackDetailsActivity details = Robolectric.buildActivity(StickerPackDetailsActivity.class, started()).setup().get();
        assertEquals("Sunny Days", text(details, R.id.pack_name));
        assertEquals("Kada Studio", text(details, R.id.author));
        assertEquals("3 Stickers", text(details, R.id.pack_size));
        RecyclerView grid = v(details, R.id.sticker_list);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The expected span count is the grid width divided by the image size, using integer
        // division: a 1000 px grid with 240 px images gives 4 columns.
        int columns = grid.getWidth() / details.getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View share = v(details, R.id.shareButton);
        // The share listener is attached after background work, so the test waits for it.
        waitFor(share::hasOnClickListeners);
        share.performClick();
        // The share intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT
        // and its stream is the tray image URI.
        Uri tray = ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elrivik.kada.fileprovider", tray.getAuthority());

        View add = v(details, R.id.add_to_whatsapp_button);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        assertAddIntent(started(), "sunny", "Sunny Days");

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_info));
        StickerPackInfoActivity info = Robolectric.buildActivity(StickerPackInfoActivity.class, started()).setup().get();
        assertEquals("Sunny Days", text(info, R.id.info_pack_name));
        v(info, R.id.info_view_webpage).performClick();
        assertEquals("https://example.com/sunny", started().getDataString());
        v(info, R.id.info_send_email).performClick();
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void j12_providerServesPacksToWhatsApp() throws Exception {
        startApp(2);
        // Adding pack 0 downloads sunny's files for the provider to serve. started() consumes the
        // resulting add intent.
        clickAdd(0);
        started();
        ContentResolver resolver = main.getContentResolver();
        String base = "content://com.elrivik.kada.StickerContentProvider/";
        try (Cursor all = resolver.query(Uri.parse(base + "metadata"), null, null, null, null)) {
            assertEquals(14, all.getColumnCount()); // the app's loader reads every column by its WhatsApp name
            assertEquals(2, all.getCount());
        }
        try (Cursor one = resolver.query(Uri.parse(base + "metadata/royal"), null, null, null, null)) {
            assertTrue(one.moveToFirst());
            // Columns are read by index, so this pins the column order as well as the royal pack's
            // values.
            assertEquals("premium", one.getString(9));
            assertEquals(1, one.getInt(13));
        }
        try (Cursor stickers = resolver.query(Uri.parse(base + "stickers/sunny"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            assertTrue(stickers.moveToFirst());
            assertEquals("1.png", stickers.getString(0));
            // A sticker's emojis come back as one comma-joined string.
            assertEquals("☀,😎", stickers.getString(1));
        }
        // stickers_asset streams the file's bytes unchanged, so the length equals the sample
        // file's size.
        try (InputStream in = resolver.openInputStream(Uri.parse(base + "stickers_asset/sunny/tray.png"))) {
            assertEquals(Files.size(Paths.get("stubs/standin/packs/sunny/tray.png")), in.readAllBytes().length);
        }
        assertEquals("image/png", resolver.getType(Uri.parse(base + "stickers_asset/sunny/1.png")));
        // A file in the pack folder that is not an image is refused, and an unknown path is
        // rejected outright.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + "stickers_asset/sunny/contents.json")));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse(base + "other"), null, null, null, null));
    }

    @Test
    public void j14_webPageLoadsUrlWithTitleAndOptionalAd() {
        String url = server.baseUrl() + "page";
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", url);
        WebViewActivity untitled = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Without title or show_ad extras, the toolbar and the ad box stay hidden.
        assertEquals(url, shadowOf((WebView) v(untitled, R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, v(untitled, R.id.toolBar).getVisibility());
        assertEquals(View.GONE, v(untitled, R.id.adBox).getVisibility());

        // The same intent is reused with extras added, so each later build inherits the earlier
        // extras.
        intent.putExtra("title", "News").putExtra("show_ad", true);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("News", ((Toolbar) v(page, R.id.toolBar)).getTitle());
        assertEquals(View.VISIBLE, v(page, R.id.adBox).getVisibility());
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home)); // handled only with a parent to go up to
        intent.removeExtra("title"); // no action bar is installed to hide for the ad
        // With show_ad but no title, the ad box still shows.
        assertEquals(View.VISIBLE, v(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get(), R.id.adBox).getVisibility());
    }

    @Test
    public void j15_helpTopicsOpenDetailsAsideOrAlone() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView topics = v(help, android.R.id.list);
        assertEquals(help.getResources().getStringArray(R.array.HELP_LIST).length, topics.getAdapter().getCount());
        // In portrait, picking topic 1 starts a separate HelpDetailsActivity.
        topics.performItemClick(null, 1, 1);
        HelpDetailsActivity details = Robolectric.buildActivity(HelpDetailsActivity.class, started()).setup().get();
        assertEquals(help.getString(R.string.help_step_2), details.getSupportActionBar().getTitle());
        assertEquals(help.getString(R.string.help_step_2_line_1), text(((ViewGroup) v(details, R.id.layout)).getChildAt(0), 0));

        RuntimeEnvironment.setQualifiers("+land"); // the layout now has a details pane beside the list
        // In landscape, the first topic is shown in the pane without any click.
        HelpActivity wide = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup pane = v(wide, R.id.layout);
        assertEquals(help.getString(R.string.help_step_1_line_1), text(pane.getChildAt(0), 0));
        ((ViewGroup) pane.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("https://youtu.be/23XB2FMVXrM", started().getDataString());
        ((ListView) v(wide, android.R.id.list)).performItemClick(null, 2, 2);
        // Picking topic 2 replaces the pane's content on a later looper turn, hence the wait.
        waitFor(() -> help.getString(R.string.help_step_3_line_1).equals(text(((ViewGroup) v(wide, R.id.layout)).getChildAt(0), 0)));
        ((ListView) v(wide, android.R.id.list)).performItemClick(null, 0, 0);
        // Returning to topic 0 must leave exactly one child in the details container, so the old
        // pane is replaced rather than stacked.
        waitFor(() -> ((ViewGroup) v(wide, R.id.details)).getChildCount() == 1
                && help.getString(R.string.help_step_1_line_1).equals(text(((ViewGroup) v(wide, R.id.layout)).getChildAt(0), 0)));
        // Started with no topic in its intent, the details activity finishes itself.
        assertTrue(Robolectric.buildActivity(HelpDetailsActivity.class).setup().get().isFinishing());
    }
}
