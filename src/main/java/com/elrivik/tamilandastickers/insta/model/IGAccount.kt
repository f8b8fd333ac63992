package com.elrivik.tamilandastickers.insta.model

/**
 * A signed-in Instagram account: the profile shown in the header and the session cookies sent
 * with every request made for it.
 */
class IGAccount {
    /**
     * Every session field starts null and is_login starts false until filled.
     */
    var cookie: String? = null
    var csrftoken: String? = null
    var sessionid: String? = null
    var urlgen: String? = null
    var ds_user_id: String? = null
    var mcd: String? = null
    var mid: String? = null
    var is_login: Boolean = false
    var image_url: String? = null
    var name: String? = null
    var username: String? = null
}
