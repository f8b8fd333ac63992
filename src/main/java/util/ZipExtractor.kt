package util

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.elrivik.kada.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * File helpers: sticker-pack unzip, status/media share and save. Java reaches the companion as
 * `ZipExtractor.instance` (type `ZipExtractor.Helper`) or through the @JvmStatic members.
 */
class ZipExtractor {
    companion object Helper {
        @JvmField
        val instance: Helper = this

        /** Extracts [zip] into [destDir]; the zip is deleted afterwards when [deleteZip] is set. */
        @JvmStatic
        @Throws(IOException::class)
        fun unzip(zip: File, destDir: String, deleteZip: Boolean) {
            // Canonical paths resolve ".." and symlinks, so the prefix check below compares real
            // locations.
            val dest = File(destDir).canonicalFile
            ZipInputStream(zip.inputStream().buffered()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val out = File(dest, entry.name).canonicalFile
                    // An entry such as ../x that would land outside dest aborts the whole
                    // extraction. Files already written stay in place. The separator is appended
                    // so a sibling folder like destX does not pass as dest.
                    if (!out.path.startsWith(dest.path + File.separator)) throw IOException("Bad zip entry: " + entry.name)
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        // Existing files with the same name are overwritten.
                        out.outputStream().use { zis.copyTo(it) }
                    }
                    entry = zis.nextEntry
                }
            }
            // The zip is kept whenever extraction throws, because this line is never reached then.
            if (deleteZip) zip.delete()
        }

        @JvmStatic
        fun getFileUri(file: File): Uri = Uri.fromFile(file)

        /** True when a persisted read grant is held for [uri] (e.g. the .Statuses tree). */
        fun hasUriPermission(context: Context, uri: Uri): Boolean =
            context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }

        /** Share through the system chooser. */
        fun share(context: Context, uri: Uri, fromWhatsapp: Boolean) =
            context.startActivity(Intent.createChooser(shareIntent(context, uri), null))

        /** Share straight to WhatsApp. */
        fun shareToWhatsApp(context: Context, uri: Uri, fromWhatsapp: Boolean) {
            try {
                // setPackage limits the intent to that one app. If it is absent, startActivity
                // throws and the user gets a toast.
                context.startActivity(shareIntent(context, uri).setPackage("com.whatsapp"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "WhatsApp have not been installed.", Toast.LENGTH_SHORT).show()
            }
        }

        fun openFile(context: Context, uri: Uri, fromWhatsapp: Boolean) = share(context, uri, fromWhatsapp)

        fun shareFile(context: Context, uri: Uri, fromWhatsapp: Boolean) = shareToWhatsApp(context, uri, fromWhatsapp)

        // content: uris (status documents) go out as they are; file paths go through the FileProvider.
        private fun shareIntent(context: Context, uri: Uri): Intent {
            // file: uris cannot be handed to other apps, so local paths are wrapped in the app's
            // FileProvider uri.
            val stream = if (uri.scheme == ContentResolver.SCHEME_CONTENT) uri else FileProvider.getUriForFile(
                context, context.getString(R.string.file_provider_authority), File(uri.path!!))
            // The type is chosen by the .mp4 suffix alone. Anything else is sent as an image.
            return Intent(Intent.ACTION_SEND).setType(if (uri.toString().endsWith(".mp4")) "video/*" else "image/*")
                .putExtra(Intent.EXTRA_STREAM, stream).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        /** API 29+: copies [uri] into MediaStore Downloads under Download/[dir]/[name]; returns the new item. */
        @Throws(IOException::class)
        fun saveToMediaStore(context: Context, uri: Uri, dir: String, name: String): Uri {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            // RELATIVE_PATH is what puts the item under Download/dir. That column needs API 29.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + dir)
            val resolver = context.contentResolver
            // insert may return null, which is turned into an IOException before any copy starts.
            val item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IOException("MediaStore insert failed")
            (resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { input ->
                (resolver.openOutputStream(item) ?: throw FileNotFoundException(item.toString())).use { input.copyTo(it) }
            }
            return item
        }

        /** Same save as [saveToMediaStore]; returns the file MediaStore put it in. */
        @Throws(IOException::class)
        fun saveFile(context: Context, uri: Uri, dir: String, name: String): File {
            val item = saveToMediaStore(context, uri, dir, name)
            // The new item is looked up for its file path in the DATA column. A missing row ends
            // in FileNotFoundException.
            context.contentResolver.query(item, arrayOf(MediaStore.MediaColumns.DATA), null, null, null).use { c ->
                if (c == null || !c.moveToFirst()) throw FileNotFoundException(item.toString())
                return File(c.getString(0))
            }
        }

        /** The file behind a file: (or plain path) uri. */
        @Throws(IOException::class)
        fun fileFromUri(uri: Uri): File = File(uri.path ?: throw FileNotFoundException(uri.toString()))
    }
}
