package network

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads one media url. Saved files go to Download/InstaSaver/<username>/ (what the history
 * lists); with save false the file goes to cache/images/ for sharing only. The callback gets the
 * file's absolute path on the main thread; a failure is toasted instead.
 */
object MediaDownloader {

    fun download(context: Context, username: String?, url: String?, save: Boolean, callback: (path: String) -> Unit) {
        fetch(context, username, url, save, url?.contains(".mp4") == true, callback)
    }

    internal fun fetch(
        context: Context, username: String?, url: String?, save: Boolean, isVideo: Boolean,
        callback: (path: String) -> Unit
    ) {
        val appContext = context.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            try {
                val dir = if (save) {
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaSaver/$username")
                } else {
                    File(appContext.cacheDir, "images")
                }
                dir.mkdirs()
                var name = Uri.parse(url).lastPathSegment ?: System.currentTimeMillis().toString()
                if (!name.contains('.')) name += if (isVideo) ".mp4" else ".jpg"
                val file = File(dir, name)
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                mainHandler.post { callback(file.absolutePath) }
            } catch (e: Exception) {
                Log.d("MediaDownloader", "download $url: $e")
                mainHandler.post { Toast.makeText(appContext, "Download failed", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
