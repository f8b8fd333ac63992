package story;

import com.elrivik.tamilandastickers.insta.model.StoryModel;

import java.util.ArrayList;

/** Result of a {@link StoryDownloader} run. */
public interface StoryListener {
    /**
     * Receives whatever StoryParser built from the reply body.
     */
    void onSuccess(ArrayList<StoryModel> stories);

    /**
     * Gets a message meant for the user, not an error code.
     */
    void onError(String message);
}
