package com.elrivik.tamilandastickers.sticker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

/**
 * Test helper standing in for WhatsApp (a host program): installs package com.whatsapp with its
 * sticker whitelist provider (authority com.whatsapp.provider.sticker_whitelist_check), which
 * answers is_whitelisted?authority=..&identifier=.. with result 1 for the identifiers it is given.
 */
public class WhitelistCheckProvider extends ContentProvider {
    private final Set<String> added = new HashSet<>();

    static void install(Context context, Set<String> addedPacks) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.whatsapp";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.whatsapp.provider.sticker_whitelist_check";
        info.packageName = pkg.packageName;
        info.name = WhitelistCheckProvider.class.getName();
        info.applicationInfo = pkg.applicationInfo;
        info.exported = true;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(WhitelistCheckProvider.class).create(info).get().added.addAll(addedPacks);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
        boolean ours = "com.elrivik.kada.StickerContentProvider".equals(uri.getQueryParameter("authority"));
        cursor.addRow(new Object[]{ours && added.contains(uri.getQueryParameter("identifier")) ? 1 : 0});
        return cursor;
    }

    // @formatter:off
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
