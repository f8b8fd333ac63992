package network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivik.tamilandastickers.insta.model.IGAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Authenticated GET requests to Instagram with an account's cookies. Instagram hosts can be
 * redirected with the system property "insta.host" (e.g. "http://127.0.0.1:8080"), see
 * {@link #baseUrl(String)}.
 */
public final class InstaRequest {
    public static final Companion companion = new Companion();
    public static final String USER_AGENT = "Instagram 219.0.0.12.117 Android (30/11; 420dpi; 1080x2210; Google; Pixel 4; flame; qcom; en_US; 346138365)";
    private static final String[] INSTAGRAM_HOSTS = {"https://i.instagram.com", "https://www.instagram.com"};

    public interface InstaCallback {
        void onResult(boolean success, JSONObject data) throws JSONException;
    }

    public static final class Companion {
        private Companion() {
        }

        public InstaRequest with(Context context) {
            return getInstance(context);
        }
    }

    private final Context context;

    private InstaRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstaRequest getInstance(Context context) {
        return new InstaRequest(context);
    }

    /** The "insta.host" property when set, else the given default scheme+host. */
    public static String baseUrl(String defaultBase) {
        String override = System.getProperty("insta.host");
        return override == null || override.isEmpty() ? defaultBase : override;
    }

    /** Rewrites an Instagram URL onto {@link #baseUrl(String)}; other URLs are returned as they are. */
    public static String resolve(String url) {
        for (String host : INSTAGRAM_HOSTS) {
            if (url.startsWith(host)) return baseUrl(host) + url.substring(host.length());
        }
        return url;
    }

    /** Request headers for a session: its cookies, the CSRF token and the Instagram app user agent. */
    public static Map<String, String> headers(String cookie, String csrftoken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        headers.put("X-CSRFToken", String.valueOf(csrftoken));
        headers.put("User-Agent", USER_AGENT);
        return headers;
    }

    public static Map<String, String> headers(IGAccount account) {
        String cookie = "csrftoken=" + account.getCsrftoken() + "; sessionid=" + account.getSessionid()
                + "; ds_user_id=" + account.getDs_user_id() + "; mid=" + account.getMid();
        return headers(cookie, account.getCsrftoken());
    }

    /** GETs the URL as JSON; the callback runs on the main thread with (true, body) or (false, null). */
    public void fetch(String url, IGAccount account, InstaCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, resolve(url), null,
                response -> deliver(callback, true, response),
                error -> deliver(callback, false, null)) {
            @Override
            public Map<String, String> getHeaders() {
                return headers(account);
            }
        };
        NetworkQueue.get(context).add(request);
    }

    private static void deliver(InstaCallback callback, boolean success, JSONObject data) {
        try {
            callback.onResult(success, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
