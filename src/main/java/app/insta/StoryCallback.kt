package app.insta

import com.elrivik.tamilandastickers.insta.model.UserModel
import network.InstaRequest
import org.json.JSONObject

/**
 * Reads the reels_tray response into [currentList] (one UserModel per tray user) and hands it to
 * [callback] with the request's outcome, unless [fragment] has left its activity meanwhile.
 */
class StoryCallback(
    private val callback: (Boolean, ArrayList<UserModel>) -> Unit,
    private val currentList: ArrayList<UserModel>,
    private val loadAlways: Boolean,
    private val currentListSize: Int,
    private val fragment: InstaFragment
) : InstaRequest.InstaCallback {

    override fun onResult(success: Boolean, data: JSONObject?) {
        // On failure or with no tray array the loop runs zero times, and the callback still gets
        // success=false.
        val tray = if (success) data?.optJSONArray("tray") else null
        for (i in 0 until (tray?.length() ?: 0)) {
            // Tray entries without a user object are skipped.
            val user = tray!!.optJSONObject(i)?.optJSONObject("user") ?: continue
            currentList.add(UserModel().apply {
                userId = user.optString("pk")
                userName = user.optString("username")
                realName = user.optString("full_name")
                image = user.optString("profile_pic_url")
            })
        }
        // currentList is filled either way, but the callback runs only while the fragment is still
        // attached.
        if (fragment.isAdded) callback(success, currentList)
    }
}
