/*
 * Holds the URL builders, a blocking JSON GET and the parsers for Instagram's profile and post
 * shapes. The loaders build a URL here and pass it to getJson on a background thread, then turn
 * the JSONObject into ProfileModel and FeedModel objects with parseProfile, parseFeeds and
 * parseFeed. When an account is logged in, its headers from InstaRequest are added to each
 * request. Every parser uses optional lookups, so absent keys give null, 0 or false instead of
 * exceptions.
 */
package loader

import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel
import constants.MediaType
import network.AccountManager
import network.InstaRequest
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Blocking JSON GETs to Instagram with the current account's headers (InstaRequest.headers; none
 * when logged out), the URLs of the endpoints used by the loaders, and the parsers for the
 * profile/feed shapes. Every host goes through InstaRequest.baseUrl.
 */
object InstaHttp {
    /**
     * Sent as the X-IG-App-ID header on every request.
     */
    private const val APP_ID = "936619743392459"
    /**
     * Selects the GraphQL query used for feed pages.
     */
    private const val FEED_QUERY_HASH = "e769aa130647d2354c40ea6a439bfc08"

    /**
     * The default host passes through InstaRequest.baseUrl, which picks the host actually used.
     */
    private fun web() = InstaRequest.baseUrl("https://www.instagram.com")
    private fun api() = InstaRequest.baseUrl("https://i.instagram.com")
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun postUrl(shortcode: String) = web() + "/p/" + encode(shortcode) + "/?__a=1&__d=dis"

    @JvmStatic
    fun profileUrl(username: String) = api() + "/api/v1/users/web_profile_info/?username=" + encode(username)

    @JvmStatic
    fun feedPageUrl(userId: String, cursor: String?): String {
        // Asks for 12 posts per page; a null cursor becomes "", which requests the first page.
        val variables = JSONObject().put("id", userId).put("first", 12).put("after", cursor ?: "")
        // The variables JSON is URL-encoded, since it contains braces and quotes.
        return web() + "/graphql/query/?query_hash=" + FEED_QUERY_HASH + "&variables=" + encode(variables.toString())
    }

    @JvmStatic
    fun searchUrl(query: String) = web() + "/web/search/topsearch/?query=" + encode(query)

    @JvmStatic
    fun hashtagUrl(tag: String) = api() + "/api/v1/tags/web_info/?tag_name=" + encode(tag)

    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun getJson(url: String): JSONObject {
        // Blocks the calling thread, so it must not run on the main thread.
        val connection = URL(url).openConnection() as HttpURLConnection
        // Connect and read each time out after 15 seconds, raising an IOException.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.setRequestProperty("User-Agent", InstaRequest.USER_AGENT)
        connection.setRequestProperty("X-IG-App-ID", APP_ID)
        // When logged out, only the user agent and app id headers are sent.
        val account = AccountManager.getCurrentAccount()
        if (account != null) {
            for ((name, value) in InstaRequest.headers(account)) connection.setRequestProperty(name, value)
        }
        try {
            // Any status other than 200, redirects included, is raised as an IOException that
            // carries the code and URL.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode + " for " + url)
            }
            // Reads the whole body as text and parses it; use closes the reader, and a body that
            // is not a JSON object throws JSONException.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            connection.disconnect()
        }
    }

    /** A string value, or null when the key is missing or JSON null. */
    @JvmStatic
    fun str(json: JSONObject?, key: String): String? =
        if (json == null || json.isNull(key)) null else json.optString(key)

    /** The `user` object of web_profile_info, including its first page of posts. */
    @JvmStatic
    fun parseProfile(user: JSONObject): ProfileModel {
        val profile = ProfileModel()
        profile.id = str(user, "id")
        profile.username = str(user, "username")
        profile.name = str(user, "full_name")
        profile.biography = str(user, "biography")
        // The HD picture is preferred, and the standard one is used when the HD one is absent.
        profile.hdProfilePic = str(user, "profile_pic_url_hd") ?: str(user, "profile_pic_url")
        profile.isPrivate = user.optBoolean("is_private")
        // A missing edge object gives a count of 0.
        profile.followersCount = user.optJSONObject("edge_followed_by")?.optLong("count") ?: 0
        profile.followingCount = user.optJSONObject("edge_follow")?.optLong("count") ?: 0
        val media = user.optJSONObject("edge_owner_to_timeline_media")
        // Without a media object, the post count, posts, cursor and has-next flag stay at their
        // defaults.
        if (media != null) {
            profile.postCount = media.optLong("count")
            // Each post gets this profile as its fallback owner.
            profile.posts = parseFeeds(media, profile)
            // str returns null when page_info is missing, so the cursor is null.
            profile.endCursor = str(media.optJSONObject("page_info"), "end_cursor")
            profile.hasNextPage = media.optJSONObject("page_info")?.optBoolean("has_next_page") ?: false
        }
        return profile
    }

    /** The posts of an `edge_owner_to_timeline_media` object. */
    @JvmStatic
    fun parseFeeds(media: JSONObject, owner: ProfileModel?): ArrayList<FeedModel> {
        val feeds = ArrayList<FeedModel>()
        // A missing edges array gives an empty list.
        val edges = media.optJSONArray("edges") ?: return feeds
        for (i in 0 until edges.length()) {
            // Entries that are not objects or have no node are skipped instead of failing.
            edges.optJSONObject(i)?.optJSONObject("node")?.let { feeds.add(parseFeed(it, owner)) }
        }
        return feeds
    }

    /**
     * One post node. Its owner is the node's own `owner` when it names a username, else [owner].
     */
    @JvmStatic
    fun parseFeed(node: JSONObject, owner: ProfileModel?): FeedModel {
        val feed = parseMedia(node)
        feed.shortcode = str(node, "shortcode")
        // Only the first caption edge is read; any missing step in the chain gives a null caption.
        feed.postCaption = str(
            node.optJSONObject("edge_media_to_caption")?.optJSONArray("edges")?.optJSONObject(0)
                ?.optJSONObject("node"), "text"
        )
        feed.likesCount = node.optJSONObject("edge_liked_by")?.optLong("count") ?: 0
        val nodeOwner = node.optJSONObject("owner")
        // A node owner with a username gets a fresh profile holding only its id and username;
        // otherwise the passed owner, which may be null, is used.
        feed.profileModel = if (str(nodeOwner, "username") != null) {
            ProfileModel().also {
                it.id = str(nodeOwner, "id")
                it.username = str(nodeOwner, "username")
            }
        } else owner
        // Carousel children go through parseMedia only, so they carry URLs and type but no
        // shortcode, caption, likes or owner.
        val children = node.optJSONObject("edge_sidecar_to_children")?.optJSONArray("edges")
        if (children != null) {
            val slides = ArrayList<FeedModel>()
            for (i in 0 until children.length()) {
                children.optJSONObject(i)?.optJSONObject("node")?.let { slides.add(parseMedia(it)) }
            }
            feed.sliderItems = slides
        }
        return feed
    }

    private fun parseMedia(node: JSONObject): FeedModel {
        val feed = FeedModel()
        val isVideo = node.optBoolean("is_video")
        val image = str(node, "display_url")
        // The thumbnail falls back to display_url when thumbnail_src is absent.
        feed.thumbnailUrl = str(node, "thumbnail_src") ?: image
        // A video's display URL is video_url, which is null if that key is missing.
        feed.displayUrl = if (isVideo) str(node, "video_url") else image
        feed.itemType = if (isVideo) MediaType.MEDIA_TYPE_VIDEO else MediaType.MEDIA_TYPE_IMAGE
        return feed
    }
}
