package com.elrivik.tamilandastickers.insta.activity

import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

private val prefetchedVideos = ConcurrentHashMap<String, File>()

/** Downloads a story video into the cache folder so the viewer can play it from disk. */
fun prefetchVideo(url: String) {
    try {
        // toUInt keeps the name free of a minus sign; for example, a hash of -1 becomes
        // 4294967295.
        val file = File(System.getProperty("java.io.tmpdir"), "story_${url.hashCode().toUInt()}.mp4")
        if (!file.exists()) {
            // Written under ".part" and renamed afterwards, so an interrupted download never
            // appears under the final name.
            val part = File(file.path + ".part")
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file)
        }
        // Recorded only once the file exists. Any failure leaves the URL out of the map, so
        // cachedVideo returns null.
        prefetchedVideos[url] = file
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/** The prefetched copy of a video, or null when it is not (yet) on disk. */
fun cachedVideo(url: String): File? = prefetchedVideos[url]
