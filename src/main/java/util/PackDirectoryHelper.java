package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elrivik.tamilandastickers.StickerApp;
import com.elrivik.tamilandastickers.model.Banner;
import com.elrivik.tamilandastickers.model.StickerPack;

import java.io.File;

/**
 * Small helpers shared by the sticker screens, the banners and the Instagram link field.
 */
public class PackDirectoryHelper {
    private static final String BANNER_CLICKS_PREFS = "banner_clicks";

    /**
     * Readies files/Stickers/&lt;identifier&gt;/ for a fresh download: leftovers of an earlier,
     * possibly broken copy are removed and the empty folder is created.
     */
    public static void preparePackDirectory(StickerPack stickerPack) {
        File stickersDir = new File(StickerApp.appContext.getFilesDir(), "Stickers");
        File packDir = new File(stickersDir, stickerPack.identifier);
        // Old contents are removed before mkdirs, so files from an earlier copy that the new
        // download lacks cannot survive.
        deleteRecursively(packDir);
        packDir.mkdirs();
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a missing path or a plain file. Those are simply deleted, or
        // ignored if absent.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A directory can only be deleted once empty, which is why its children go first.
        file.delete();
    }

    /**
     * Counts a click on a banner, keyed by the banner's title, in the app's preferences.
     */
    public static void onBannerClick(Banner banner) {
        SharedPreferences preferences = StickerApp.appContext.getSharedPreferences(BANNER_CLICKS_PREFS, Context.MODE_PRIVATE);
        // A banner without a title is counted under its action data. Untitled banners with the
        // same action data therefore share one counter.
        String key = banner.getTitle() != null ? banner.getTitle() : String.valueOf(banner.getActionData());
        // The read and the write are separate steps, so two clicks handled at the same moment can
        // count as one.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }

    /**
     * Makes the link field a single-line URL input whose Done action hides the keyboard and
     * drops the focus.
     */
    public static void setupEditText(EditText editText) {
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returning true consumes Done. Any other action returns false, so the default handling
        // still runs.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Clearing the focus stops the field from taking the keyboard back straight away.
                v.clearFocus();
                return true;
            }
            return false;
        });
    }
}
