package network

import android.content.Context
import com.elrivik.tamilandastickers.insta.model.InstaPost
import com.elrivik.tamilandastickers.insta.model.SelectedContent
import java.io.File

/**
 * Saves the picked media of a post under Download/InstaSaver/<username>/; the callback runs on the
 * main thread once per saved file with its path and size in bytes.
 */
object MediaHelper {

    fun downloadMedia(
        context: Context?, items: ArrayList<SelectedContent>, post: InstaPost,
        callback: (fileName: String, fileSize: Long) -> Unit
    ) {
        if (context == null) return
        for (item in items) {
            MediaDownloader.fetch(context, post.username, item.url, true, item.isVideo) { path ->
                callback(path, File(path).length())
            }
        }
    }
}
