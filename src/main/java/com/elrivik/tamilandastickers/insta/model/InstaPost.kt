package com.elrivik.tamilandastickers.insta.model

/**
 * A fetched post as shown in the download sheet: owner, caption, counts and its media items.
 */
class InstaPost {
    var profilePicUrl: String? = null
    var fullName: String? = null
    var username: String? = null
    var caption: String? = null
    var comments: Long = 0
    var likes: Long = 0
    /**
     * Null until set, which callers must tell apart from an empty list.
     */
    var contents: List<Content>? = null

    /** One image or video of the post; videoThumbnailUrl is the still shown for a video. */
    class Content {
        var url: String? = null
        var isVideo: Boolean = false
        var videoThumbnailUrl: String? = null
    }
}
