/*
 * Validates a StickerPack's metadata and, when the pack's files are in place, its tray and sticker
 * images against fixed limits, throwing IllegalStateException whose message names the first rule
 * broken and usually the pack identifier. processPack runs the checks in a fixed order:
 * identifier, publisher, name, tray file name, links, email, sticker count and per-sticker fields,
 * then the images. Image bytes are read through the content resolver and only their bounds are
 * decoded, so no bitmap is ever built.
 */
package app.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.elrivik.tamilandastickers.model.Sticker;
import com.elrivik.tamilandastickers.model.StickerPack;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import util.PackInstallChecker;

/**
 * Checks a pack against WhatsApp's sticker rules (as its sample's StickerPackValidator does) and
 * throws IllegalStateException naming the first rule broken.
 * <p>
 * The metadata is always checked. The images are checked only once the pack's zip has been
 * unzipped completely into files/Stickers/&lt;identifier&gt;/, because until then the provider
 * has no file to serve; they are read through the content provider, like WhatsApp reads them.
 */
public class PackUtils {
    /**
     * Inclusive bounds on the number of stickers in a pack: 3 and 30 pass, 2 and 31 fail.
     */
    private static final int STICKER_FILE_SIZE_MIN = 3;
    private static final int STICKER_FILE_SIZE_MAX = 30;
    private static final int CHAR_COUNT_MAX = 128;
    /**
     * Kilobyte limits are turned into bytes with this factor; the static sticker limit of 100 KB
     * is 102400 bytes.
     */
    private static final long KB_IN_BYTES = 1024;
    private static final int TRAY_IMAGE_FILE_SIZE_MAX_KB = 50;
    /**
     * Tray width and height must each lie in 24 to 512 pixels, both ends included.
     */
    private static final int TRAY_IMAGE_DIMENSION_MIN = 24;
    private static final int TRAY_IMAGE_DIMENSION_MAX = 512;
    private static final int STATIC_STICKER_FILE_LIMIT_KB = 100;
    private static final int ANIMATED_STICKER_FILE_LIMIT_KB = 500;
    /**
     * Stickers must be exactly 512 by 512 pixels, unlike the tray's range.
     */
    private static final int IMAGE_HEIGHT = 512;
    private static final int IMAGE_WIDTH = 512;
    private static final int EMOJI_MAX_LIMIT = 3;

    /**
     * Failure is signalled only by the exception; the method returns normally both when all checks
     * pass and when the images are not checked.
     */
    public static void processPack(Context context, StickerPack stickerPack) throws IllegalStateException {
        if (TextUtils.isEmpty(stickerPack.identifier)) {
            throw new IllegalStateException("sticker pack identifier is empty");
        }
        // A 128-character identifier passes and a 129-character one fails; publisher and name use
        // the same bound.
        if (stickerPack.identifier.length() > CHAR_COUNT_MAX) {
            throw new IllegalStateException("sticker pack identifier cannot exceed " + CHAR_COUNT_MAX + " characters");
        }
        // Only the identifier goes through the character check; publisher and name are checked for
        // emptiness and length alone.
        checkStringValidity(stickerPack.identifier);
        if (TextUtils.isEmpty(stickerPack.publisher)) {
            throw new IllegalStateException("sticker pack publisher is empty, sticker pack identifier:" + stickerPack.identifier);
        }
        if (stickerPack.publisher.length() > CHAR_COUNT_MAX) {
            throw new IllegalStateException("sticker pack publisher cannot exceed " + CHAR_COUNT_MAX + " characters, sticker pack identifier:" + stickerPack.identifier);
        }
        if (TextUtils.isEmpty(stickerPack.name)) {
            throw new IllegalStateException("sticker pack name is empty, sticker pack identifier:" + stickerPack.identifier);
        }
        if (stickerPack.name.length() > CHAR_COUNT_MAX) {
            throw new IllegalStateException("sticker pack name cannot exceed " + CHAR_COUNT_MAX + " characters, sticker pack identifier:" + stickerPack.identifier);
        }
        // Only the tray file name's presence is checked here; the image itself is checked later.
        if (TextUtils.isEmpty(stickerPack.trayImageFile)) {
            throw new IllegalStateException("sticker pack tray id is empty, sticker pack identifier:" + stickerPack.identifier);
        }
        // Each link is optional: an empty value passes, a non-empty one must be an http or https
        // URL.
        checkWebsite("android play store link", stickerPack.androidPlayStoreLink);
        checkWebsite("ios app store link", stickerPack.iosAppStoreLink);
        checkWebsite("license agreement link", stickerPack.licenseAgreementWebsite);
        checkWebsite("privacy policy link", stickerPack.privacyPolicyWebsite);
        checkWebsite("publisher website link", stickerPack.publisherWebsite);
        // The email is optional as well, but when present must match Android's EMAIL_ADDRESS
        // pattern.
        if (!TextUtils.isEmpty(stickerPack.publisherEmail) && !Patterns.EMAIL_ADDRESS.matcher(stickerPack.publisherEmail).matches()) {
            throw new IllegalStateException("publisher email does not seem valid, email is: " + stickerPack.publisherEmail);
        }

        final List<Sticker> stickers = stickerPack.getStickers();
        // A null list is reported as a count of 0 in the message.
        if (stickers == null || stickers.size() < STICKER_FILE_SIZE_MIN || stickers.size() > STICKER_FILE_SIZE_MAX) {
            throw new IllegalStateException("sticker pack sticker count should be between 3 to 30 inclusive, it currently has "
                    + (stickers == null ? 0 : stickers.size()) + ", sticker pack identifier:" + stickerPack.identifier);
        }
        for (Sticker sticker : stickers) {
            if (TextUtils.isEmpty(sticker.imageFileName)) {
                throw new IllegalStateException("no file path for sticker, sticker pack identifier:" + stickerPack.identifier);
            }
            // A null emoji list passes; 3 emojis pass and 4 fail.
            if (sticker.emojis != null && sticker.emojis.size() > EMOJI_MAX_LIMIT) {
                throw new IllegalStateException("emoji count exceed limit, sticker pack identifier:" + stickerPack.identifier + ", filename:" + sticker.imageFileName);
            }
        }

        // A pack not (or not completely) downloaded yet has no images to check; adding it
        // downloads it again.
        File packDir = new File(new File(context.getFilesDir(), "Stickers"), stickerPack.identifier);
        // When the checker returns false the image checks are skipped and the method returns; it
        // runs after every metadata check, so metadata errors are still reported for such a pack.
        if (!PackInstallChecker.isPackValid(context, packDir, stickerPack)) {
            return;
        }
        // Tray first, then stickers in list order, so the first failing image decides the message.
        checkTrayImage(context, stickerPack);
        for (Sticker sticker : stickers) {
            checkStickerImage(context, stickerPack, sticker);
        }
    }

    private static void checkTrayImage(Context context, StickerPack stickerPack) {
        final byte[] bytes;
        try {
            // A read error becomes an IllegalStateException with the IOException as its cause, so
            // callers handle a single exception type.
            bytes = PackLoader.readAssetBytes(stickerPack.identifier, stickerPack.trayImageFile, context.getContentResolver());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open tray image, " + stickerPack.trayImageFile, e);
        }
        // The limit is 50 × 1024 = 51200 bytes: a 51200-byte tray passes and a 51201-byte one
        // fails.
        if (bytes.length > TRAY_IMAGE_FILE_SIZE_MAX_KB * KB_IN_BYTES) {
            throw new IllegalStateException("tray image should be less than " + TRAY_IMAGE_FILE_SIZE_MAX_KB + " KB, tray image file: " + stickerPack.trayImageFile);
        }
        // Bytes that do not decode leave width and height at -1, which the range checks then
        // reject.
        BitmapFactory.Options options = decodeBounds(bytes);
        if (options.outHeight > TRAY_IMAGE_DIMENSION_MAX || options.outHeight < TRAY_IMAGE_DIMENSION_MIN) {
            throw new IllegalStateException("tray image height should between " + TRAY_IMAGE_DIMENSION_MIN + " and " + TRAY_IMAGE_DIMENSION_MAX
                    + " pixels, current tray image height is " + options.outHeight + ", tray image file: " + stickerPack.trayImageFile);
        }
        if (options.outWidth > TRAY_IMAGE_DIMENSION_MAX || options.outWidth < TRAY_IMAGE_DIMENSION_MIN) {
            throw new IllegalStateException("tray image width should be between " + TRAY_IMAGE_DIMENSION_MIN + " and " + TRAY_IMAGE_DIMENSION_MAX
                    + " pixels, current tray image width is " + options.outWidth + ", tray image file: " + stickerPack.trayImageFile);
        }
    }

    private static void checkStickerImage(Context context, StickerPack stickerPack, Sticker sticker) {
        final byte[] bytes;
        try {
            bytes = PackLoader.readAssetBytes(stickerPack.identifier, sticker.imageFileName, context.getContentResolver());
        } catch (IOException e) {
            throw new IllegalStateException("cannot open sticker file: sticker pack identifier:" + stickerPack.identifier + ", filename:" + sticker.imageFileName, e);
        }
        // The size is recorded before the limit check, so it is set even when the check then
        // throws.
        sticker.setSize(bytes.length);
        // Animated packs allow 500 KB (512000 bytes) per sticker, static ones 100 KB (102400
        // bytes).
        long limitKb = stickerPack.animatedStickerPack ? ANIMATED_STICKER_FILE_LIMIT_KB : STATIC_STICKER_FILE_LIMIT_KB;
        if (bytes.length > limitKb * KB_IN_BYTES) {
            // The reported size is rounded down by integer division: 150000 bytes shows as 146 KB.
            throw new IllegalStateException("sticker should be less than " + limitKb + "KB, current file is " + bytes.length / KB_IN_BYTES
                    + " KB, sticker pack identifier:" + stickerPack.identifier + ", filename:" + sticker.imageFileName);
        }
        BitmapFactory.Options options = decodeBounds(bytes);
        // An undecodable file gives -1 here and fails at this check.
        if (options.outHeight != IMAGE_HEIGHT) {
            throw new IllegalStateException("sticker height should be " + IMAGE_HEIGHT + ", current height is " + options.outHeight
                    + ", sticker pack identifier:" + stickerPack.identifier + ", filename:" + sticker.imageFileName);
        }
        if (options.outWidth != IMAGE_WIDTH) {
            throw new IllegalStateException("sticker width should be " + IMAGE_WIDTH + ", current width is " + options.outWidth
                    + ", sticker pack identifier:" + stickerPack.identifier + ", filename:" + sticker.imageFileName);
        }
    }

    private static BitmapFactory.Options decodeBounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray returns no bitmap and only fills outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    /**
     * The label only names the field in the message; an empty website is never checked.
     */
    private static void checkWebsite(String label, String website) {
        if (!TextUtils.isEmpty(website) && !isValidWebsiteUrl(website)) {
            throw new IllegalStateException("Make sure to include http or https in url links, " + label + " is not a valid url: " + website);
        }
    }

    private static boolean isValidWebsiteUrl(String websiteUrl) {
        try {
            new URL(websiteUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        return URLUtil.isHttpUrl(websiteUrl) || URLUtil.isHttpsUrl(websiteUrl);
    }

    private static void checkStringValidity(String string) {
        String pattern = "[\\w-.,'\\s]+"; // [a-zA-Z0-9_-.' ]
        // String.matches needs the pattern to match the whole string, so one character outside the
        // class rejects it.
        if (!string.matches(pattern)) {
            throw new IllegalStateException(string + " contains invalid characters, allowed characters are a to z, A to Z, _ , ' - . and space character");
        }
        // The character class allows dots, so a run of two is refused by this separate check.
        if (string.contains("..")) {
            throw new IllegalStateException(string + " cannot contain ..");
        }
    }
}
