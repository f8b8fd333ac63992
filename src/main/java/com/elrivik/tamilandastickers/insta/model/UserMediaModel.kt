package com.elrivik.tamilandastickers.insta.model

/** One story item to save: its media URL and whether it is a video. */
class UserMediaModel {
    /**
     * Null until set. video defaults to false, so an item left unset counts as an image.
     */
    var mediaUrl: String? = null
    var video: Boolean = false
}
