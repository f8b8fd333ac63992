// Stand-in for Instagram's post, profile, search and hashtag endpoints (part of the InstaServer stand-in).
// Data: insta/posts/users.json (accounts with their post shortcodes and highlight reels), posts.json
// (shortcode -> owner, caption, counts, media files; a file "x.mp4" is a video whose still is "x.png"),
// tags.json (hashtag -> post count, shortcodes) and media/ (served at /media/posts/<file>). Answers are
// built from the request in Instagram's shapes; every JSON route needs a session (InstaServer.authorized).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class InstaPostRoutes {
    private static final int PAGE_SIZE = 12;
    private static final String FEED_HASH = "e769aa130647d2354c40ea6a439bfc08";
    private static final String HIGHLIGHTS_HASH = "c9100bf9110dd6361671f113dd02e7d6";
    private static final String HIGHLIGHT_STORIES_HASH = "f5dc1457da7a4d3f88762dae127e0238";

    private InstaPostRoutes() {
    }

    /** Adds the post, profile, search and hashtag routes to the Instagram stand-in. */
    public static void register(HttpServer server) {
        server.createContext("/p/", json(InstaPostRoutes::post));
        server.createContext("/api/v1/users/web_profile_info/", json(InstaPostRoutes::profile));
        server.createContext("/graphql/query/", json(InstaPostRoutes::graphql));
        server.createContext("/web/search/topsearch/", json(InstaPostRoutes::search));
        server.createContext("/api/v1/tags/web_info/", json(InstaPostRoutes::hashtag));
        server.createContext("/media/posts/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/posts/".length());
            File file = new File(dir(), "media/" + name);
            if (name.contains("/") || !file.isFile()) {
                InstaServer.sendJson(exchange, 404, "{\"status\":\"fail\"}");
            } else {
                InstaServer.sendFile(exchange, file);
            }
        });
    }

    /** An answer: HTTP status and JSON body. */
    private static final class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Route {
        Answer answer(HttpExchange exchange, Map<String, String> query, String base) throws IOException, JSONException;
    }

    private static HttpHandler json(Route route) {
        return exchange -> {
            try {
                if (!InstaServer.authorized(exchange)) {
                    InstaServer.sendJson(exchange, 401, "{\"message\":\"login_required\",\"status\":\"fail\"}");
                    return;
                }
                Answer answer = route.answer(exchange, query(exchange), "http://" + exchange.getRequestHeaders().getFirst("Host"));
                InstaServer.sendJson(exchange, answer.status, answer.body.toString());
            } catch (JSONException e) {
                InstaServer.sendJson(exchange, 400, "{\"message\":\"bad request\",\"status\":\"fail\"}");
            }
        };
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static File dir() {
        return new File(InstaServer.dataDir(), "posts");
    }

    private static JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir(), name).toPath()), StandardCharsets.UTF_8));
    }

    private static Answer notFound() throws JSONException {
        return new Answer(404, new JSONObject().put("message", "Page not found").put("status", "fail"));
    }

    private static JSONObject user(String key, String value) throws IOException, JSONException {
        JSONArray users = read("users.json").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static String media(String base, String file) {
        return base + "/media/posts/" + file;
    }

    private static String still(String file) {
        return file.endsWith(".mp4") ? file.substring(0, file.length() - 4) + ".png" : file;
    }

    // ---- /p/<shortcode>/?__a=1: the private API's media item; a private owner's media is withheld.
    private static Answer post(HttpExchange exchange, Map<String, String> query, String base) throws IOException, JSONException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JSONObject post = parts.length > 2 ? read("posts.json").optJSONObject(parts[2]) : null;
        if (post == null) {
            return notFound();
        }
        JSONObject owner = user("username", post.getString("owner"));
        JSONObject item = new JSONObject().put("code", parts[2])
                .put("user", new JSONObject().put("pk", owner.getString("id")).put("username", owner.getString("username"))
                        .put("full_name", owner.getString("full_name")).put("is_private", owner.getBoolean("is_private"))
                        .put("profile_pic_url", media(base, owner.getString("pic"))))
                .put("caption", new JSONObject().put("text", post.getString("caption")))
                .put("like_count", post.getLong("likes")).put("comment_count", post.getLong("comments"));
        JSONArray files = post.getJSONArray("media");
        if (!owner.getBoolean("is_private")) {
            if (files.length() > 1) {
                JSONArray carousel = new JSONArray();
                for (int i = 0; i < files.length(); i++) {
                    carousel.put(mediaItem(base, files.getString(i), new JSONObject()));
                }
                item.put("media_type", 8).put("carousel_media", carousel);
            } else {
                mediaItem(base, files.getString(0), item);
            }
        }
        return new Answer(200, new JSONObject().put("items", new JSONArray().put(item)).put("num_results", 1).put("status", "ok"));
    }

    private static JSONObject mediaItem(String base, String file, JSONObject item) throws JSONException {
        item.put("media_type", file.endsWith(".mp4") ? 2 : 1).put("image_versions2", new JSONObject()
                .put("candidates", new JSONArray().put(new JSONObject().put("url", media(base, still(file))))));
        if (file.endsWith(".mp4")) {
            item.put("video_versions", new JSONArray().put(new JSONObject().put("url", media(base, file))));
        }
        return item;
    }

    // ---- web_profile_info?username=: the profile with its first page of posts (none for a private one).
    private static Answer profile(HttpExchange exchange, Map<String, String> query, String base) throws IOException, JSONException {
        JSONObject user = user("username", String.valueOf(query.get("username")));
        if (user == null) {
            return notFound();
        }
        JSONObject answer = new JSONObject().put("id", user.getString("id")).put("username", user.getString("username"))
                .put("full_name", user.getString("full_name")).put("biography", user.getString("biography"))
                .put("is_private", user.getBoolean("is_private"))
                .put("profile_pic_url", media(base, user.getString("pic"))).put("profile_pic_url_hd", media(base, user.getString("pic")))
                .put("edge_followed_by", new JSONObject().put("count", user.getLong("followers")))
                .put("edge_follow", new JSONObject().put("count", user.getLong("following")))
                .put("edge_owner_to_timeline_media", timeline(base, user, 0, PAGE_SIZE));
        return new Answer(200, new JSONObject().put("data", new JSONObject().put("user", answer)).put("status", "ok"));
    }

    /** edge_owner_to_timeline_media: count posts of the user from index from (none of a private one); the cursor is the next index. */
    private static JSONObject timeline(String base, JSONObject user, int from, int count) throws IOException, JSONException {
        JSONArray codes = user.getJSONArray("posts");
        JSONArray edges = new JSONArray();
        int end = user.getBoolean("is_private") ? codes.length() : Math.min(codes.length(), from + count);
        for (int i = from; i < end && !user.getBoolean("is_private"); i++) {
            edges.put(new JSONObject().put("node", node(base, codes.getString(i))));
        }
        // The cursor here is the plain index of the next post: with 30 posts, the first page of 12
        // gives "12", a following call with first 12 gives "24", and the last page gives null with
        // has_next_page false. Instagram's end_cursor is an opaque token, not a position.
        return new JSONObject().put("count", codes.length()).put("edges", edges).put("page_info", new JSONObject()
                .put("has_next_page", end < codes.length()).put("end_cursor", end < codes.length() ? String.valueOf(end) : JSONObject.NULL));
    }

    /** A post in the web (graphql) shape. */
    private static JSONObject node(String base, String shortcode) throws IOException, JSONException {
        JSONObject post = read("posts.json").getJSONObject(shortcode);
        JSONObject owner = user("username", post.getString("owner"));
        JSONArray files = post.getJSONArray("media");
        JSONObject node = nodeMedia(base, files.getString(0), new JSONObject()).put("id", shortcode).put("shortcode", shortcode)
                .put("owner", new JSONObject().put("id", owner.getString("id")).put("username", owner.getString("username")))
                .put("edge_media_to_caption", new JSONObject().put("edges", new JSONArray()
                        .put(new JSONObject().put("node", new JSONObject().put("text", post.getString("caption"))))))
                .put("edge_liked_by", new JSONObject().put("count", post.getLong("likes")))
                .put("edge_media_to_comment", new JSONObject().put("count", post.getLong("comments")));
        if (files.length() > 1) {
            JSONArray children = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                children.put(new JSONObject().put("node", nodeMedia(base, files.getString(i), new JSONObject())));
            }
            node.put("edge_sidecar_to_children", new JSONObject().put("edges", children));
        }
        return node;
    }

    private static JSONObject nodeMedia(String base, String file, JSONObject node) throws JSONException {
        node.put("is_video", file.endsWith(".mp4")).put("display_url", media(base, still(file)))
                .put("thumbnail_src", media(base, still(file)));
        if (file.endsWith(".mp4")) {
            node.put("video_url", media(base, file));
        }
        return node;
    }

    // ---- graphql/query/?query_hash=&variables=: next posts page, highlight reels, a highlight's stories.
    private static Answer graphql(HttpExchange exchange, Map<String, String> query, String base) throws IOException, JSONException {
        String hash = String.valueOf(query.get("query_hash"));
        JSONObject variables = new JSONObject(String.valueOf(query.get("variables")));
        if (FEED_HASH.equals(hash)) {
            JSONObject user = user("id", variables.getString("id"));
            if (user == null || user.getBoolean("is_private")) {
                return notFound();
            }
            String after = variables.optString("after");
            JSONObject media = timeline(base, user, after.isEmpty() ? 0 : Integer.parseInt(after), variables.optInt("first", PAGE_SIZE));
            return data(new JSONObject().put("user", new JSONObject().put("edge_owner_to_timeline_media", media)));
        }
        if (HIGHLIGHTS_HASH.equals(hash)) {
            JSONObject user = user("id", variables.getString("user_id"));
            if (user == null) {
                return notFound();
            }
            JSONArray edges = new JSONArray();
            JSONArray reels = user.getJSONArray("highlights");
            for (int i = 0; i < reels.length(); i++) {
                JSONObject reel = reels.getJSONObject(i);
                edges.put(new JSONObject().put("node", new JSONObject().put("id", reel.getString("id")).put("title", reel.getString("title"))
                        .put("cover_media_cropped_thumbnail", new JSONObject().put("url", media(base, reel.getString("cover"))))));
            }
            return data(new JSONObject().put("user", new JSONObject().put("edge_highlight_reels", new JSONObject().put("edges", edges))));
        }
        if (HIGHLIGHT_STORIES_HASH.equals(hash)) {
            JSONArray ids = variables.getJSONArray("highlight_reel_ids");
            JSONArray reelsMedia = new JSONArray();
            JSONArray users = read("users.json").getJSONArray("users");
            for (int u = 0; u < users.length(); u++) {
                JSONArray reels = users.getJSONObject(u).getJSONArray("highlights");
                for (int i = 0; i < reels.length(); i++) {
                    JSONObject reel = reels.getJSONObject(i);
                    if (!ids.toString().contains("\"" + reel.getString("id") + "\"")) {
                        continue;
                    }
                    JSONArray items = new JSONArray();
                    JSONArray files = reel.getJSONArray("items");
                    for (int f = 0; f < files.length(); f++) {
                        JSONObject item = nodeMedia(base, files.getString(f), new JSONObject());
                        if (files.getString(f).endsWith(".mp4")) {
                            item.put("video_resources", new JSONArray().put(new JSONObject().put("src", media(base, files.getString(f)))));
                        }
                        items.put(item);
                    }
                    reelsMedia.put(new JSONObject().put("id", "highlight:" + reel.getString("id")).put("items", items));
                }
            }
            return data(new JSONObject().put("reels_media", reelsMedia));
        }
        return new Answer(400, new JSONObject().put("message", "unknown query").put("status", "fail"));
    }

    private static Answer data(JSONObject data) throws JSONException {
        return new Answer(200, new JSONObject().put("data", data).put("status", "ok"));
    }

    // ---- web/search/topsearch/?query=: users whose username or name and hashtags whose name contain the query.
    private static Answer search(HttpExchange exchange, Map<String, String> query, String base) throws IOException, JSONException {
        String text = String.valueOf(query.get("query")).trim().toLowerCase(Locale.ROOT);
        String tagText = text.startsWith("#") ? text.substring(1) : text;
        JSONArray users = new JSONArray();
        JSONArray all = read("users.json").getJSONArray("users");
        for (int i = 0; i < all.length() && !text.startsWith("#"); i++) {
            JSONObject user = all.getJSONObject(i);
            if (user.getString("username").contains(text) || user.getString("full_name").toLowerCase(Locale.ROOT).contains(text)) {
                users.put(new JSONObject().put("position", users.length()).put("user", new JSONObject()
                        .put("pk", user.getString("id")).put("username", user.getString("username"))
                        .put("full_name", user.getString("full_name")).put("is_private", user.getBoolean("is_private"))
                        .put("profile_pic_url", media(base, user.getString("pic")))));
            }
        }
        JSONArray hashtags = new JSONArray();
        JSONObject tags = read("tags.json");
        for (Iterator<String> names = tags.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!tagText.isEmpty() && name.contains(tagText)) {
                // The id comes from the Java hash code of the name, so a name gets the same id on
                // every call. Instagram's hashtag ids are its own numbers and are not derived from
                // the name.
                hashtags.put(new JSONObject().put("position", hashtags.length()).put("hashtag", new JSONObject()
                        .put("name", name).put("id", String.valueOf(Math.abs(name.hashCode())))
                        .put("media_count", tags.getJSONObject(name).getLong("media_count"))));
            }
        }
        // Places are always an empty list in this stub, whereas Instagram's topsearch can also
        // return matching places.
        return new Answer(200, new JSONObject().put("users", users).put("hashtags", hashtags).put("places", new JSONArray())
                .put("status", "ok"));
    }

    // ---- tags/web_info/?tag_name=: a hashtag's recent posts.
    private static Answer hashtag(HttpExchange exchange, Map<String, String> query, String base) throws IOException, JSONException {
        String name = String.valueOf(query.get("tag_name")).toLowerCase(Locale.ROOT);
        JSONObject tag = read("tags.json").optJSONObject(name);
        if (tag == null) {
            return notFound();
        }
        JSONArray posts = new JSONArray();
        JSONArray codes = tag.getJSONArray("posts");
        for (int i = 0; i < codes.length(); i++) {
            posts.put(node(base, codes.getString(i)));
        }
        return data(new JSONObject().put("name", name).put("media_count", tag.getLong("media_count")).put("posts", posts));
    }
}
