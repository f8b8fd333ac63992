package util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.elrivik.tamilandastickers.model.Sticker;
import com.elrivik.tamilandastickers.model.StickerPack;

import java.io.File;

/**
 * Checks an unzipped pack on disk, and colours the status bar of the full-screen viewers.
 */
public class PackInstallChecker {

    /**
     * A pack folder is complete when the tray image and every sticker listed for the pack are
     * there and not empty.
     */
    public static boolean isPackValid(Context context, File dir, StickerPack stickerPack) {
        // A pack with no stickers listed counts as incomplete, as does a missing folder.
        if (dir == null || !dir.isDirectory() || stickerPack.getStickers() == null || stickerPack.getStickers().isEmpty()) {
            return false;
        }
        if (!isFilePresent(dir, stickerPack.trayImageFile)) {
            return false;
        }
        for (Sticker sticker : stickerPack.getStickers()) {
            if (!isFilePresent(dir, sticker.imageFileName)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFilePresent(File dir, String fileName) {
        // A null or empty file name fails the check instead of resolving to the folder itself.
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        File file = new File(dir, fileName);
        // A zero-byte file counts as missing, so a write that stopped partway does not pass.
        return file.isFile() && file.length() > 0;
    }

    /**
     * Takes a colour resource id, not a colour value. It is resolved against the activity's theme.
     */
    public static void setStatusBarColor(Activity activity, @ColorRes int colorRes) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
