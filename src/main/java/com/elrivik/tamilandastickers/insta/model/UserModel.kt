package com.elrivik.tamilandastickers.insta.model

import java.io.Serializable

/** An Instagram user as listed in the stories tray or among the saved users. */
class UserModel : Serializable {
    /**
     * Every field must stay Serializable for the whole object to serialize.
     */
    var userId: String? = null
    var realName: String? = null
    var userName: String? = null
    var image: String? = null
}
