// Stand-in for Instagram's post, profile, search and hashtag endpoints (part of the InstaServer stand-in).
package standin;

import com.sun.net.httpserver.HttpServer;

public final class InstaPostRoutes {
    private InstaPostRoutes() {
    }

    /** Adds the post, profile, search and hashtag routes to the Instagram stand-in. */
    public static void register(HttpServer server) {
    }
}
