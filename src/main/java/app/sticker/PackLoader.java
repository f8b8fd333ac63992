/*
 * Reads sticker packs and their stickers from the app's sticker content provider.
 * fetchStickerPacks queries the pack table, turns each row into a StickerPack and rejects
 * duplicate identifiers or an empty result with IllegalStateException. It then queries each pack's
 * stickers by identifier and hands the pack to PackUtils.processPack. readAssetBytes reads one
 * sticker file through a content URI from getAssetUri; the URI builders share one authority and
 * use path segments "stickers" or "stickers_asset" followed by the identifier.
 */
package app.sticker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elrivik.tamilandastickers.StickerContentProvider;
import com.elrivik.tamilandastickers.model.Sticker;
import com.elrivik.tamilandastickers.model.StickerPack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PackLoader {

    /**
     * An empty cursor gives an empty list. Every named column must exist, or getColumnIndexOrThrow
     * throws IllegalArgumentException.
     */
    private static ArrayList<StickerPack> parsePacks(Cursor cursor) {
        ArrayList<StickerPack> stickerPackList = new ArrayList<>();

        // moveToFirst returns false on an empty cursor, so the do-while body only runs with a
        // current row.
        if (!cursor.moveToFirst()) return stickerPackList;

        do {
            String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name"));
            String publisher = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            String trayImage = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon"));
            String androidPlayStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("android_play_store_link"));
            String iosAppStoreLink = cursor.getString(cursor.getColumnIndexOrThrow("ios_app_download_link"));
            String publisherEmail = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_email"));
            String publisherWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher_website"));
            String privacyPolicyWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_privacy_policy_website"));
            String packType = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_type"));
            String licenseAgreementWebsite = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_license_agreement_website"));
            String imageDataVersion = cursor.getString(cursor.getColumnIndexOrThrow("image_data_version"));
            // Stored as integers: any value above zero is true, while zero and negatives are
            // false.
            boolean avoidCache = cursor.getShort(cursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")) > 0;
            boolean animatedStickerPack = cursor.getShort(cursor.getColumnIndexOrThrow("animated_sticker_pack")) > 0;

            StickerPack stickerPack = new StickerPack(identifier, name, publisher, trayImage, publisherEmail, publisherWebsite, privacyPolicyWebsite, packType,
                    licenseAgreementWebsite, imageDataVersion, avoidCache, animatedStickerPack);

            // The store links are not constructor arguments and are set after construction.
            stickerPack.setAndroidPlayStoreLink(androidPlayStoreLink);
            stickerPack.setIosAppStoreLink(iosAppStoreLink);
            stickerPackList.add(stickerPack);
        } while (cursor.moveToNext());

        return stickerPackList;
    }

    private static List<Sticker> getStickersForPack(String identifier, ContentResolver contentResolver) {
        Uri uri = getStickersUri(identifier);
        Cursor cursor = contentResolver.query(
                uri,
                new String[]{"sticker_file_name", "sticker_emoji"},
                null,
                null,
                null
        );

        List<Sticker> stickers = new ArrayList<>();

        // A null cursor or zero rows give an empty list; any non-null cursor is closed below
        // either way.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name"));
                String emojisConcatenated = cursor.getString(cursor.getColumnIndexOrThrow("sticker_emoji"));
                // Emojis arrive as one comma-separated string, so "a,b" becomes the fixed-size
                // list ["a", "b"].
                stickers.add(new Sticker(name, Arrays.asList(emojisConcatenated.split(","))));

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return stickers;
    }

    public static byte[] readAssetBytes(String identifier, String fileName, ContentResolver contentResolver) throws IOException {
        byte[] data;
        // try-with-resources closes both streams on every path, including the IOException thrown
        // for a null stream.
        try (InputStream assetStream = contentResolver.openInputStream(getAssetUri(identifier, fileName))) {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (assetStream == null) {
                    // openInputStream can return null; that becomes an IOException naming the pack
                    // and file.
                    throw new IOException("cannot read sticker asset:" + identifier + "/" + fileName);
                }
                // Reads in 16384-byte chunks until read returns -1, at which point the buffer
                // holds the whole file.
                byte[] chunk = new byte[16384];
                while (true) {
                    int read = assetStream.read(chunk, 0, chunk.length);
                    if (read != -1) {
                        buffer.write(chunk, 0, read);
                    } else {
                        data = buffer.toByteArray();
                        break;
                    }
                }
            }
        }

        return data;
    }

    public static ArrayList<StickerPack> fetchStickerPacks(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(StickerContentProvider.CONTENT_URI, null, null, null, null);

        if (cursor == null) {
            throw new IllegalStateException("could not fetch from content provider, com.elrivik.kada.StickerContentProvider");
        }

        HashSet<String> identifiers = new HashSet<>();
        ArrayList<StickerPack> stickerPackList;
        // The cursor is closed even when parsePacks throws for a missing column.
        try {
            stickerPackList = parsePacks(cursor);
        } finally {
            cursor.close();
        }

        // The first repeated identifier aborts the whole load; this check runs before the empty
        // check.
        for (StickerPack stickerPack : stickerPackList) {
            if (identifiers.contains(stickerPack.identifier)) {
                throw new IllegalStateException("sticker pack identifiers should be unique, there are more than one pack with identifier:" + stickerPack.identifier);
            } else {
                identifiers.add(stickerPack.identifier);
            }
        }

        if (stickerPackList.isEmpty()) {
            throw new IllegalStateException("There should be at least one sticker pack in the app");
        }

        // Each pack gets its own provider query, in list order, and has its stickers set before
        // processPack sees it.
        for (StickerPack stickerPack : stickerPackList) {
            stickerPack.setStickers(getPackStickers(context, stickerPack));
            PackUtils.processPack(context, stickerPack);
        }

        return stickerPackList;
    }

    public static Uri getAssetUri(String identifier, String fileName) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.elrivik.kada.StickerContentProvider")
                .appendPath("stickers_asset")
                .appendPath(identifier)
                .appendPath(fileName).build();
    }

    private static Uri getStickersUri(String identifier) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.elrivik.kada.StickerContentProvider")
                .appendPath("stickers")
                .appendPath(identifier).build();
    }

    private static List<Sticker> getPackStickers(Context context, StickerPack stickerPack) {
        return getStickersForPack(stickerPack.identifier, context.getContentResolver());
    }
}
