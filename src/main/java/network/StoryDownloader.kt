package network

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.elrivik.tamilandastickers.insta.model.UserMediaModel
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Saves story media to Download/InstaSaver/<userName>/ and user pictures to
 * Download/InstaSaver/.users/<userName>.jpg. Work runs on one background thread, in order;
 * callbacks run on the main thread.
 */
object StoryDownloader {
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun rootDir() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaSaver")

    /** Downloads each item; callback gets the saved file's path and the item's index. */
    fun downloadMedia(context: Context, mediaList: ArrayList<UserMediaModel>, userName: String, callback: (String, Int?) -> Unit) {
        val dir = File(rootDir(), userName)
        executor.execute {
            mediaList.forEachIndexed { index, media ->
                val url = media.mediaUrl ?: return@forEachIndexed
                try {
                    val name = Uri.parse(url).lastPathSegment
                    val file = File(dir, if (name != null && name.contains('.')) name else "${System.currentTimeMillis()}${if (media.video) ".mp4" else ".jpg"}")
                    download(url, file)
                    mainHandler.post { callback(file.absolutePath, index) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /** Saves the user's picture where InstaFragment lists the saved users. */
    fun saveUserProfile(context: Context, userName: String, imageUrl: String) {
        executor.execute {
            try {
                download(imageUrl, File(File(rootDir(), ".users"), "$userName.jpg"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun download(url: String, file: File) {
        file.parentFile?.mkdirs()
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}
