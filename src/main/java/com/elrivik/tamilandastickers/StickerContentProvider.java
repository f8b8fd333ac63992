/*
 * Serves sticker packs from a JSON catalogue under the app's files directory through a content
 * provider. A UriMatcher maps each URI to a code: query builds MatrixCursors for pack metadata or
 * a pack's sticker list, openAssetFile opens a listed image file read-only, and getType names the
 * MIME type. The parsed catalogue is cached in one field, filled lazily by getStickerPackList and
 * cleared by update, both under the provider's own lock. Every lookup by identifier goes through
 * findPacks over that cached list.
 */
package com.elrivik.tamilandastickers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.elrivik.tamilandastickers.model.Sticker;
import com.elrivik.tamilandastickers.model.StickerPack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the sticker packs to WhatsApp and to the app itself, in the format of WhatsApp's sticker
 * sample. The catalogue is files/Stickers/contents.json (downloaded by StickersFragment) and each
 * pack's files live in files/Stickers/&lt;identifier&gt;/ once the pack's zip has been unzipped.
 * <p>
 * Paths: metadata (all packs), metadata/&lt;id&gt; (one pack), stickers/&lt;id&gt; (a pack's
 * stickers) and stickers_asset/&lt;id&gt;/&lt;file&gt; (a sticker or tray image). update() on any
 * of its URIs re-reads contents.json.
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * URIs reach this provider only when their authority equals this string, so CONTENT_URI and
     * every MATCHER entry are built from it.
     */
    public static final String AUTHORITY = "com.elrivik.kada.StickerContentProvider";

    /**
     * Column names of the pack metadata cursor; readers find columns by these strings, so changing
     * one changes what they see.
     */
    public static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    public static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    public static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    public static final String STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon";
    public static final String ANDROID_APP_DOWNLOAD_LINK_IN_QUERY = "android_play_store_link";
    public static final String IOS_APP_DOWNLOAD_LINK_IN_QUERY = "ios_app_download_link";
    public static final String PUBLISHER_EMAIL = "sticker_pack_publisher_email";
    public static final String PUBLISHER_WEBSITE = "sticker_pack_publisher_website";
    public static final String PRIVACY_POLICY_WEBSITE = "sticker_pack_privacy_policy_website";
    public static final String STICKER_PACK_TYPE = "sticker_pack_type";
    public static final String LICENSE_AGREEMENT_WEBSITE = "sticker_pack_license_agreement_website";
    public static final String IMAGE_DATA_VERSION = "image_data_version";
    public static final String AVOID_CACHE = "whatsapp_will_not_cache_stickers";
    public static final String ANIMATED_STICKER_PACK = "animated_sticker_pack";

    /**
     * Column names of the per-pack sticker cursor, one row per sticker.
     */
    public static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    public static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";

    private static final String STICKERS_DIR = "Stickers";
    private static final String CONTENT_FILE_NAME = "contents.json";

    /**
     * First path segments of the URI shapes matched below.
     */
    static final String METADATA = "metadata";
    static final String STICKERS = "stickers";
    static final String STICKERS_ASSET = "stickers_asset";

    /**
     * The metadata URI (all packs). Querying it lists the packs; updating it reloads contents.json.
     */
    public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath(METADATA).build();

    /**
     * Codes MATCHER.match returns for the four shapes; any other URI gives UriMatcher.NO_MATCH.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" matches exactly one segment, so metadata/a/b matches nothing and an asset URI needs
        // exactly an identifier and a file name.
        MATCHER.addURI(AUTHORITY, METADATA, METADATA_CODE);
        MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
    }

    /**
     * Null before the first read and after update; touched only under the provider's lock.
     */
    private List<StickerPack> stickerPackList;

    @Override
    public boolean onCreate() {
        // Nothing is loaded here; the catalogue is read on the first query or file open.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int code = MATCHER.match(uri);
        if (code == METADATA_CODE) {
            return getStickerPackInfo(uri, getStickerPackList());
        } else if (code == METADATA_CODE_FOR_SINGLE_PACK) {
            // Several catalogue entries may share an identifier, so this can yield more than one
            // row; an unknown identifier gives an empty cursor.
            return getStickerPackInfo(uri, findPacks(uri.getLastPathSegment()));
        } else if (code == STICKERS_CODE) {
            return getStickersForAStickerPack(uri);
        } else {
            // Asset URIs are not queryable and end here as well.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE) {
            // Any URI other than an asset gets null rather than an exception.
            return null;
        }
        List<String> pathSegments = uri.getPathSegments();
        String identifier = pathSegments.get(pathSegments.size() - 2);
        String fileName = pathSegments.get(pathSegments.size() - 1);
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("identifier and file name must not be empty, uri: " + uri);
        }
        // Only the tray image and the stickers listed for the pack are served.
        for (StickerPack stickerPack : findPacks(identifier)) {
            // The name must equal the tray file or one sticker's image file exactly; otherwise the
            // next pack with that identifier is tried, and if none lists it the method throws.
            boolean listed = fileName.equals(stickerPack.trayImageFile);
            for (Sticker sticker : stickerPack.getStickers()) {
                listed = listed || fileName.equals(sticker.imageFileName);
            }
            if (listed) {
                File file = new File(new File(getStickersDir(), identifier), fileName);
                // open throws FileNotFoundException when a listed file is not on disk yet, for
                // instance before the pack's zip has been unpacked.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // Offset 0 with unknown length exposes the whole file.
                return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
        throw new FileNotFoundException("no sticker asset " + fileName + " in pack " + identifier);
    }

    @Override
    public String getType(Uri uri) {
        final int matchCode = MATCHER.match(uri);
        switch (matchCode) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                // Only the suffix counts: 01.png gives image/png, while 01.webp and any other name
                // give image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Drops the parsed catalogue and reads contents.json again, e.g. after StickersFragment has
     * downloaded a new one. Returns the number of packs now served.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        // Clearing and reloading under the lock getStickerPackList also takes keeps other locked
        // readers from seeing the list half-updated; an invalid catalogue throws here and leaves
        // the field null.
        synchronized (this) {
            stickerPackList = null;
            count = getStickerPackList().size();
        }
        // Sent after the lock is released, telling observers of the metadata URI to query again.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        // A missing contents.json gives 0.
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    private File getStickersDir() {
        return new File(getContext().getFilesDir(), STICKERS_DIR);
    }

    /**
     * The catalogue is read on first use and kept until update(). While contents.json is missing
     * nothing is kept, so the next query looks again.
     */
    private synchronized List<StickerPack> getStickerPackList() {
        if (stickerPackList == null) {
            File contentsFile = new File(getStickersDir(), CONTENT_FILE_NAME);
            if (!contentsFile.exists()) {
                // A fresh empty list is returned without caching, so packs appear on the first
                // call after the file exists.
                return new ArrayList<>();
            }
            try {
                stickerPackList = parseStickerPacks(readFile(contentsFile));
            } catch (IOException | JSONException e) {
                // The field stays null, so each later call tries to parse again.
                throw new IllegalStateException(CONTENT_FILE_NAME + " file has some issues: " + e.getMessage(), e);
            }
        }
        return stickerPackList;
    }

    private List<StickerPack> findPacks(String identifier) {
        List<StickerPack> packs = new ArrayList<>();
        for (StickerPack stickerPack : getStickerPackList()) {
            // Matching is exact and case-sensitive; every match is kept, in catalogue order.
            if (stickerPack.identifier.equals(identifier)) {
                packs.add(stickerPack);
            }
        }
        return packs;
    }

    private static String readFile(File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // The buffer is sized from the length at open; if the file shrinks during the read,
            // only the bytes read are decoded, and bytes added after sizing are not read.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = inputStream.read(data, offset, data.length - offset);
                if (read == -1) {
                    break;
                }
                offset += read;
            }
            // Decoded as UTF-8.
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        }
    }

    /**
     * Parses the WhatsApp sample's contents.json: top-level android_play_store_link and
     * ios_app_store_link, and a sticker_packs array whose entries carry identifier, name,
     * publisher, tray_image_file, publisher_email, publisher_website, privacy_policy_website,
     * license_agreement_website, image_data_version, avoid_cache, animated_sticker_pack,
     * sticker_type ("premium" for locked packs) and stickers [{image_file, emojis}].
     */
    static List<StickerPack> parseStickerPacks(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // Read once from the top level and then set on every pack.
        String androidPlayStoreLink = root.optString("android_play_store_link", "");
        String iosAppStoreLink = root.optString("ios_app_store_link", "");
        // getString, getJSONArray and getJSONObject throw JSONException when a key is missing or
        // has the wrong type, so name, publisher, tray_image_file, stickers and each image_file
        // are required.
        JSONArray packsArray = root.getJSONArray("sticker_packs");
        List<StickerPack> stickerPacks = new ArrayList<>();
        for (int i = 0; i < packsArray.length(); i++) {
            JSONObject packObject = packsArray.getJSONObject(i);
            String identifier = packObject.getString("identifier");
            if (TextUtils.isEmpty(identifier)) {
                // An IllegalStateException, not a JSONException, so getStickerPackList's catch
                // lets it through unwrapped.
                throw new IllegalStateException("sticker pack identifier cannot be empty");
            }
            // Absent optional fields become an empty string, except image_data_version, which
            // becomes "1", and the two flags, which become false.
            StickerPack stickerPack = new StickerPack(
                    identifier,
                    packObject.getString("name"),
                    packObject.getString("publisher"),
                    packObject.getString("tray_image_file"),
                    packObject.optString("publisher_email", ""),
                    packObject.optString("publisher_website", ""),
                    packObject.optString("privacy_policy_website", ""),
                    packObject.optString("sticker_type", ""),
                    packObject.optString("license_agreement_website", ""),
                    packObject.optString("image_data_version", "1"),
                    packObject.optBoolean("avoid_cache", false),
                    packObject.optBoolean("animated_sticker_pack", false));
            List<Sticker> stickers = new ArrayList<>();
            JSONArray stickersArray = packObject.getJSONArray("stickers");
            for (int j = 0; j < stickersArray.length(); j++) {
                JSONObject stickerObject = stickersArray.getJSONObject(j);
                // Each sticker gets a list even when emojis is absent, so the join in the sticker
                // cursor always has one to work on.
                List<String> emojis = new ArrayList<>();
                JSONArray emojiArray = stickerObject.optJSONArray("emojis");
                if (emojiArray != null) {
                    for (int k = 0; k < emojiArray.length(); k++) {
                        emojis.add(emojiArray.getString(k));
                    }
                }
                stickers.add(new Sticker(stickerObject.getString("image_file"), emojis));
            }
            stickerPack.setStickers(stickers);
            stickerPack.setAndroidPlayStoreLink(androidPlayStoreLink);
            stickerPack.setIosAppStoreLink(iosAppStoreLink);
            stickerPacks.add(stickerPack);
        }
        return stickerPacks;
    }

    /**
     * Rows follow the column order declared here; the icon column holds the tray file name and the
     * two flags are stored as 1 or 0.
     */
    private Cursor getStickerPackInfo(Uri uri, List<StickerPack> stickerPackList) {
        MatrixCursor cursor = new MatrixCursor(
                new String[]{
                        STICKER_PACK_IDENTIFIER_IN_QUERY,
                        STICKER_PACK_NAME_IN_QUERY,
                        STICKER_PACK_PUBLISHER_IN_QUERY,
                        STICKER_PACK_ICON_IN_QUERY,
                        ANDROID_APP_DOWNLOAD_LINK_IN_QUERY,
                        IOS_APP_DOWNLOAD_LINK_IN_QUERY,
                        PUBLISHER_EMAIL,
                        PUBLISHER_WEBSITE,
                        PRIVACY_POLICY_WEBSITE,
                        STICKER_PACK_TYPE,
                        LICENSE_AGREEMENT_WEBSITE,
                        IMAGE_DATA_VERSION,
                        AVOID_CACHE,
                        ANIMATED_STICKER_PACK,
                });
        for (StickerPack stickerPack : stickerPackList) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(stickerPack.identifier);
            builder.add(stickerPack.name);
            builder.add(stickerPack.publisher);
            builder.add(stickerPack.trayImageFile);
            builder.add(stickerPack.androidPlayStoreLink);
            builder.add(stickerPack.iosAppStoreLink);
            builder.add(stickerPack.publisherEmail);
            builder.add(stickerPack.publisherWebsite);
            builder.add(stickerPack.privacyPolicyWebsite);
            builder.add(stickerPack.stickerType);
            builder.add(stickerPack.licenseAgreementWebsite);
            builder.add(stickerPack.imageDataVersion);
            builder.add(stickerPack.avoidCache ? 1 : 0);
            builder.add(stickerPack.animatedStickerPack ? 1 : 0);
        }
        // Ties the cursor to the query URI so change notifications for it reach whoever holds the
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private Cursor getStickersForAStickerPack(Uri uri) {
        final String identifier = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});
        for (StickerPack stickerPack : findPacks(identifier)) {
            for (Sticker sticker : stickerPack.getStickers()) {
                // Emojis are joined with commas: ["a", "b"] becomes "a,b" and an empty list an
                // empty string.
                cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
}
