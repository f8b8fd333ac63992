/*
 * Asks InstaRequest for one user's reel media with the given account, then hands the parsed
 * stories, or a fixed error message, to the listener set through setListener.
 */
package story;

import android.content.Context;

import com.elrivik.tamilandastickers.insta.model.IGAccount;
import com.elrivik.tamilandastickers.insta.model.UserModel;

import network.InstaRequest;
import network.StoryParser;

/** Fetches one user's current stories with an account's session. */
public class StoryDownloader {
    private final Context context;
    private final UserModel user;
    private final IGAccount account;
    private StoryListener listener;

    public StoryDownloader(Context context, UserModel user, IGAccount account) {
        this.context = context;
        this.user = user;
        this.account = account;
    }

    public void setListener(StoryListener listener) {
        this.listener = listener;
    }

    public void start() {
        String url = "https://i.instagram.com/api/v1/feed/user/" + user.getUserId() + "/reel_media/";
        InstaRequest.getInstance(context).fetch(url, account, (success, data) -> {
            // The listener is read when the response arrives, not when start is called, so a
            // listener set after start still gets the result; with none set, the result is
            // dropped.
            if (listener == null) return;
            if (success && data != null) {
                listener.onSuccess(new StoryParser().parseStories(data));
            } else {
                listener.onError("Something went wrong, please try again");
            }
        });
    }
}
