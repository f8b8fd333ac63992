// Stand-in for the host's external storage documents provider (authority com.android.externalstorage.documents).
// It serves the primary volume, Environment.getExternalStorageDirectory(), with document ids "primary:<relative path>",
// in the DocumentsContract URI shapes (root, document/<id>, tree/<id>/document/<id>[/children]), so a tree grant such as
// content://com.android.externalstorage.documents/tree/primary%3AWhatsApp%2FMedia%2F.Statuses can be listed with
// DocumentFile.fromTreeUri(...).listFiles() and its documents read. It is a plain ContentProvider rather than a
// DocumentsProvider: Robolectric hands ContentResolver.query(uri, projection, selection, args, sortOrder) to the
// provider's query of the same shape, which DocumentsProvider makes final and refuses.
// Register it in a run or test with
// Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY).
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";
    private static final String[] DEFAULT_ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        try {
            // Every URI whose first segment is root gets the single-root list here, including the
            // root/<id>/search and root/<id>/recent shapes, which DocumentsProvider routes to its
            // search and recent-documents queries instead.
            if ("root".equals(path.get(0))) {
                return queryRoots(projection);
            }
            String documentId = documentIdOf(uri);
            return "children".equals(path.get(path.size() - 1))
                    ? queryChildDocuments(documentId, projection) : queryDocument(documentId, projection);
        } catch (FileNotFoundException e) {
            // As DocumentsProvider does: a missing document gives no cursor.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(fileFor(documentIdOf(uri)));
        } catch (FileNotFoundException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(documentIdOf(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    private Cursor queryRoots(String[] projection) {
        File root = Environment.getExternalStorageDirectory();
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        // Only the primary volume is listed. The flags mark it local and able to answer is-child
        // checks, with no create or search support advertised.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_DOCUMENT_ID, documentId(root))
                .add(Root.COLUMN_AVAILABLE_BYTES, root.getFreeSpace());
        return cursor;
    }

    private Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        addRow(cursor, fileFor(documentId));
        return cursor;
    }

    private Cursor queryChildDocuments(String parentDocumentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        File[] children = fileFor(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(cursor, child);
            }
        }
        return cursor;
    }

    /**
     * The document a URI names. Through a tree URI only the tree's own document and the documents
     * below it are reachable, as the platform enforces for tree grants.
     */
    private static String documentIdOf(Uri uri) throws FileNotFoundException {
        String documentId = DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            if (!treeId.equals(documentId) && !isChildDocument(treeId, documentId)) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + treeId);
            }
        }
        return documentId;
    }

    private static boolean isChildDocument(String parentDocumentId, String documentId) throws FileNotFoundException {
        try {
            return fileFor(documentId).getCanonicalPath()
                    .startsWith(fileFor(parentDocumentId).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private static File fileFor(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT_ID + ":")) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        File file = new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT_ID.length() + 1));
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private static String documentId(File file) {
        String path = file.getPath().substring(Environment.getExternalStorageDirectory().getPath().length());
        return ROOT_ID + ":" + (path.startsWith(File.separator) ? path.substring(1) : path);
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, File file) {
        // Only writable files get a flag, FLAG_SUPPORTS_WRITE, and directories always get 0. The
        // platform's file-backed provider also marks writable documents as deletable and
        // renamable, and writable directories with FLAG_DIR_SUPPORTS_CREATE.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, file.isFile() && file.canWrite() ? Document.FLAG_SUPPORTS_WRITE : 0)
                .add(Document.COLUMN_SIZE, file.length());
    }
}
