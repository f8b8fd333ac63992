/*
 * Loads a hashtag's posts on a new background thread and hands the list back on the main thread.
 * InstaHttp fetches the hashtag's web_info JSON and turns each entry of data.posts into a
 * FeedModel. One ProfileModel named after the tag is shared by every post whose node lacks an
 * owner username. The request's nextPage flag is not read here.
 */
package loader;

import android.os.Handler;
import android.os.Looper;

import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import callbacks.FetchCallback;

/**
 * Fetches a hashtag's posts; onStart is called at once, onSuccess or onError later on the main
 * thread. A post without an owner is filed under the hashtag's name.
 */
public final class HashtagPostsFetcher {
    private final HashtagRequest request;
    private final FetchCallback<List<FeedModel>> callback;

    public HashtagPostsFetcher(HashtagRequest request, FetchCallback<List<FeedModel>> callback) {
        this.request = request;
        this.callback = callback;
    }

    public void start() {
        callback.onStart();
        // The handler is bound to the main looper, so onSuccess and onError run on the UI thread
        // whichever thread calls start.
        Handler handler = new Handler(Looper.getMainLooper());
        String tag = request.hashtagModel.getName();
        new Thread(() -> {
            try {
                // getJSONObject throws when data is missing, which ends in onError; a missing
                // posts array gives an empty list instead.
                JSONArray posts = InstaHttp.getJson(InstaHttp.hashtagUrl(tag)).getJSONObject("data").optJSONArray("posts");
                // The same ProfileModel instance is shared by every owner-less post in this
                // result.
                ProfileModel tagOwner = new ProfileModel();
                tagOwner.setUsername(tag);
                List<FeedModel> feeds = new ArrayList<>();
                for (int i = 0; posts != null && i < posts.length(); i++) {
                    feeds.add(InstaHttp.parseFeed(posts.getJSONObject(i), tagOwner));
                }
                handler.post(() -> callback.onSuccess(feeds));
            } catch (Exception e) {
                // Any exception, including a non-200 response or a malformed post, discards the
                // whole page.
                handler.post(() -> callback.onError(e));
            }
        }).start();
    }
}
