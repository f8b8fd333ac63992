package util

import com.elrivik.tamilandastickers.insta.model.InstaPost

/**
 * Holds the post last handed to the download sheet.
 */
object DownloadCache {
    /**
     * Only one slot exists: each save replaces the previous post. It stays null until the first
     * save.
     */
    var post: InstaPost? = null
        private set

    fun save(post: InstaPost) {
        this.post = post
    }
}
