package com.elrivik.tamilandastickers.insta.insta_utils.storyviewer.data

import java.io.Serializable

/** One page of the story viewer: a user and their stories. */
data class StoryUser(
    val username: String,
    val displayName: String,
    val profilePicUrl: String,
    val stories: ArrayList<Story>
) : Serializable
