package com.elrivik.tamilandastickers.insta.model

/**
 * A media item of a post picked for download.
 */
data class SelectedContent(val url: String, val isVideo: Boolean)
