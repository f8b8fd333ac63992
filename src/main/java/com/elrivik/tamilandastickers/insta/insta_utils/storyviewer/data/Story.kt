package com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.data

import java.io.Serializable

/** One story to show; an .mp4 URL is played as a video. */
data class Story(val url: String) : Serializable {
    /**
     * Matches ".mp4" anywhere in the URL, including its query string.
     */
    val isVideo: Boolean
        get() = url.contains(".mp4")
}
