// Stand-in for WhatsApp's sticker whitelist provider (authority com.whatsapp.provider.sticker_whitelist_check),
// part of an outside app that no registry serves. It answers is_whitelisted?authority=..&identifier=.. with
// result 1 for the identifiers in `whitelisted` that belong to this app's sticker provider, else 0.
// Register it in a run or test under package com.whatsapp with Robolectric.buildContentProvider(...).create(info).
package com.whatsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class WhitelistCheckProvider extends ContentProvider {
    public static final String AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";
    public final Set<String> whitelisted = new HashSet<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
        boolean ours = "com.elrivik.kada.StickerContentProvider".equals(uri.getQueryParameter("authority"));
        cursor.addRow(new Object[]{ours && whitelisted.contains(uri.getQueryParameter("identifier")) ? 1 : 0});
        return cursor;
    }

    // @formatter:off
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
