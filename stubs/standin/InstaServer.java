// Stand-in for Instagram's private API as used for sign-in, the stories tray, a user's stories and
// their media files (post/profile/search/hashtag routes are added by InstaPostRoutes). Serves the
// data set in stubs/standin/insta/ (users.json, media/) on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * users.json: {"users": [{"pk", "username", "full_name", "profile_pic" (file in media/),
 * "following": [pk...], "stories": [{"file"}...]}]}. A story whose file ends in .mp4 is a video.
 * API requests without a sessionid cookie get 403 {"message": "login_required"}; the viewer is the
 * ds_user_id cookie. Media files (/media/<file>) are public, as on Instagram's CDN.
 */
public final class InstaServer {
    private final HttpServer server;

    private InstaServer(HttpServer server) {
        this.server = server;
    }

    public static InstaServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        InstaServer insta = new InstaServer(server);
        server.createContext("/api/v1/users/", insta::userInfo);
        server.createContext("/api/v1/feed/reels_tray/", insta::reelsTray);
        server.createContext("/api/v1/feed/user/", insta::reelMedia);
        server.createContext("/media/", exchange -> sendFile(exchange, new File(new File(dataDir(), "media"),
                new File(exchange.getRequestURI().getPath()).getName())));
        InstaPostRoutes.register(server);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "insta-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return insta;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static File dataDir() {
        return new File(System.getProperty("user.dir"), "stubs/standin/insta");
    }

    /** True when the request carries a non-empty sessionid cookie. */
    public static boolean authorized(HttpExchange exchange) {
        String session = cookie(exchange, "sessionid");
        // Any non-empty sessionid counts as signed in, and its value is never checked, unlike the
        // real Instagram API, which rejects a session it did not issue.
        return session != null && !session.isEmpty();
    }

    public static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendJson(exchange, 404, "{\"message\":\"not found\",\"status\":\"fail\"}");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    /** /api/v1/users/<pk>/info */
    private void userInfo(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 6 || !path[5].equals("info")) {
            sendJson(exchange, 404, "{\"message\":\"not found\",\"status\":\"fail\"}");
            return;
        }
        answer(exchange, () -> {
            JSONObject user = findUser(path[4]);
            return user == null ? null : new JSONObject().put("user", userJson(user)).put("status", "ok");
        });
    }

    /** The viewer's followed users that have stories. */
    private void reelsTray(HttpExchange exchange) throws IOException {
        answer(exchange, () -> {
            JSONObject viewer = findUser(cookie(exchange, "ds_user_id"));
            if (viewer == null) return null;
            JSONArray tray = new JSONArray();
            JSONArray following = viewer.optJSONArray("following");
            for (int i = 0; following != null && i < following.length(); i++) {
                JSONObject user = findUser(following.optString(i));
                JSONArray stories = user == null ? null : user.optJSONArray("stories");
                if (stories == null || stories.length() == 0) continue;
                tray.put(new JSONObject().put("id", user.optString("pk")).put("media_count", stories.length())
                        .put("user", userJson(user)));
            }
            return new JSONObject().put("tray", tray).put("status", "ok");
        });
    }

    /** /api/v1/feed/user/<pk>/reel_media/: image items with image_versions2, videos (media_type 2) with video_versions. */
    private void reelMedia(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 7 || !path[6].equals("reel_media")) {
            sendJson(exchange, 404, "{\"message\":\"not found\",\"status\":\"fail\"}");
            return;
        }
        answer(exchange, () -> {
            JSONObject user = findUser(path[5]);
            if (user == null) return null;
            JSONArray items = new JSONArray();
            JSONArray stories = user.optJSONArray("stories");
            for (int i = 0; stories != null && i < stories.length(); i++) {
                String file = stories.getJSONObject(i).getString("file");
                // Every image candidate and video version reports a fixed 64 by 64 size whatever
                // the file holds, unlike the real Instagram API, which gives each version its own
                // dimensions.
                JSONObject version = new JSONObject().put("url", mediaUrl(file)).put("width", 64).put("height", 64);
                JSONObject item = new JSONObject().put("id", user.optString("pk") + "_" + i)
                        .put("image_versions2", new JSONObject().put("candidates", new JSONArray().put(version)));
                if (file.endsWith(".mp4")) {
                    item.put("media_type", 2).put("video_versions", new JSONArray().put(version));
                } else {
                    item.put("media_type", 1);
                }
                items.put(item);
            }
            return new JSONObject().put("id", user.optString("pk")).put("user", userJson(user)).put("items", items)
                    .put("media_count", items.length()).put("status", "ok");
        });
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    /** 403 without a session, 404 when the answer is null, else 200 with it. */
    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        if (!authorized(exchange)) {
            sendJson(exchange, 403, "{\"message\":\"login_required\",\"status\":\"fail\"}");
            return;
        }
        try {
            JSONObject body = answer.get();
            if (body == null) sendJson(exchange, 404, "{\"message\":\"User not found\",\"status\":\"fail\"}");
            else sendJson(exchange, 200, body.toString());
        } catch (Exception e) {
            sendJson(exchange, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\",\"status\":\"fail\"}");
        }
    }

    private String mediaUrl(String file) {
        return baseUrl() + "/media/" + file;
    }

    private JSONObject userJson(JSONObject user) throws JSONException {
        return new JSONObject().put("pk", user.optString("pk")).put("username", user.optString("username"))
                .put("full_name", user.optString("full_name")).put("is_private", user.optBoolean("is_private"))
                .put("profile_pic_url", mediaUrl(user.optString("profile_pic")));
    }

    private static JSONObject findUser(String pk) throws IOException, JSONException {
        if (pk == null) return null;
        JSONArray users = new JSONObject(new String(Files.readAllBytes(new File(dataDir(), "users.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (pk.equals(users.getJSONObject(i).optString("pk"))) return users.getJSONObject(i);
        }
        return null;
    }
}
