package loader

import android.content.Context
import android.os.Handler
import android.util.Log
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel
import kotlin.concurrent.thread

/**
 * Loads a profile (with its first page of posts) by username; the listener is called on the main
 * thread with (true, profile) or (false, null).
 */
class ProfileLoader(context: Context, private val username: String) {

    interface LoadListener {
        fun onLoaded(isSuccess: Boolean, profileModel: ProfileModel?)
    }

    private val mainHandler = Handler(context.mainLooper)

    fun load(listener: LoadListener) {
        thread {
            val profile = try {
                val json = InstaHttp.getJson(InstaHttp.profileUrl(username))
                InstaHttp.parseProfile(json.getJSONObject("data").getJSONObject("user"))
            } catch (e: Exception) {
                Log.d("ProfileLoader", "load $username: $e")
                null
            }
            mainHandler.post { listener.onLoaded(profile != null, profile) }
        }
    }
}
