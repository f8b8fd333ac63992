/*
 * Asks each installed WhatsApp variant, through that app's content provider, whether the pack with
 * a given identifier has been added. The query URI names the app's provider authority, the
 * is_whitelisted path, this app's provider authority and the pack identifier; a result column
 * value of 1 means added. The per-app answers are joined with AND, and an app that is not
 * installed counts as true so it does not veto the other.
 */
package com.elrivik.tamilandastickers.sticker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.elrivik.tamilandastickers.StickerContentProvider;

/**
 * Asks WhatsApp (and WhatsApp Business, when installed) whether a pack has already been added,
 * as WhatsApp's sample WhitelistCheck does.
 */
public class StickerWhitelist {
    private static final String AUTHORITY_QUERY_PARAM = "authority";
    private static final String IDENTIFIER_QUERY_PARAM = "identifier";
    private static final String CONSUMER_WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String SMB_WHATSAPP_PACKAGE_NAME = "com.whatsapp.w4b";
    /**
     * Appended to an app's package name to form its provider authority, e.g. com.whatsapp + this
     * suffix.
     */
    private static final String CONTENT_PROVIDER = ".provider.sticker_whitelist_check";
    private static final String QUERY_PATH = "is_whitelisted";
    private static final String QUERY_RESULT_COLUMN_NAME = "result";

    /**
     * False when neither app is installed; otherwise every installed app must report the pack.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // With neither app installed there is nothing to add the pack to, so the answer is
            // false.
            if (!isPackageInstalled(CONSUMER_WHATSAPP_PACKAGE_NAME, packageManager)
                    && !isPackageInstalled(SMB_WHATSAPP_PACKAGE_NAME, packageManager)) {
                return false;
            }
            // Both apps are queried even if the first says no. The result is true only if each
            // installed app says yes, e.g. consumer yes and business not installed gives true &&
            // true.
            boolean consumerResult = isWhitelistedFromProvider(context, identifier, CONSUMER_WHATSAPP_PACKAGE_NAME);
            boolean smbResult = isWhitelistedFromProvider(context, identifier, SMB_WHATSAPP_PACKAGE_NAME);
            return consumerResult && smbResult;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isWhitelistedFromProvider(Context context, String identifier, String whatsappPackageName) {
        final PackageManager packageManager = context.getPackageManager();
        // Counted as true so that the AND in isWhitelisted depends only on the installed apps.
        if (!isPackageInstalled(whatsappPackageName, packageManager)) {
            // An app that is not installed has nothing to say about the pack.
            return true;
        }
        final String whatsappProviderAuthority = whatsappPackageName + CONTENT_PROVIDER;
        final ProviderInfo providerInfo = packageManager.resolveContentProvider(whatsappProviderAuthority, PackageManager.GET_META_DATA);
        // No provider means an old WhatsApp that cannot tell.
        if (providerInfo == null) {
            return false;
        }
        final Uri queryUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(whatsappProviderAuthority)
                .appendPath(QUERY_PATH)
                .appendQueryParameter(AUTHORITY_QUERY_PARAM, StickerContentProvider.AUTHORITY)
                .appendQueryParameter(IDENTIFIER_QUERY_PARAM, identifier).build();
        // try-with-resources closes the cursor on every path; a null cursor is allowed and is
        // skipped.
        try (final Cursor cursor = context.getContentResolver().query(queryUri, null, null, null, null)) {
            // A null or empty cursor means no answer, which counts as not added.
            if (cursor != null && cursor.moveToFirst()) {
                final int whiteListResult = cursor.getInt(cursor.getColumnIndexOrThrow(QUERY_RESULT_COLUMN_NAME));
                // Only the value 1 means added; any other number is false.
                return whiteListResult == 1;
            }
        }
        return false;
    }

    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // An app that is installed but disabled counts as not installed.
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
