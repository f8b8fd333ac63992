/*
 * Tests InstaRequest's mapping of Instagram hosts to the server and its refusal of requests
 * without a session, and then StoryParser on the API and GraphQL story forms. Requests go through
 * the InstaRequest singleton; the callback's success flag and data are collected into a list and
 * awaited with waitFor. InstaTestSupport provides waitFor, the server and account().
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrivik.tamilandastickers.insta.model.IGAccount;
import com.elrivik.tamilandastickers.insta.model.StoryModel;
import com.elrivik.tamilandastickers.insta.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.insta.InstaTestSupport;
import story.StoryDownloader;
import story.StoryListener;

@RunWith(RobolectricTestRunner.class)
public class InstaRequestTest extends InstaTestSupport {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The list holds the success flag at index 0 and the data at index 1, so it is non-empty only
     * once the callback has run.
     */
    private List<Object> fetch(String url, IGAccount account) throws InterruptedException {
        List<Object> result = new ArrayList<>();
        InstaRequest.getInstance(context).fetch(url, account, (success, data) -> {
            result.add(success);
            result.add(data);
        });
        waitFor(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void instagramHostsMapOntoTheStandInAndSessionlessRequestsAreRefused() throws Exception {
        // An i.instagram.com URL is moved onto the server's base URL with its path kept; other
        // hosts pass through unchanged.
        assertEquals(server.baseUrl() + "/api/v1/feed/reels_tray/", InstaRequest.resolve("https://i.instagram.com/api/v1/feed/reels_tray/"));
        assertEquals("https://example.org/a", InstaRequest.resolve("https://example.org/a"));

        IGAccount signedOut = account("1001", "kavya.tamil.stickers");
        // An empty sessionid makes the request be refused with false and null data.
        signedOut.setSessionid("");
        List<Object> refused = fetch("https://i.instagram.com/api/v1/feed/reels_tray/", signedOut);
        assertEquals(false, refused.get(0));
        assertNull(refused.get(1));

        // The same account id with its session kept gets the server's tray of two reels.
        List<Object> tray = fetch("https://i.instagram.com/api/v1/feed/reels_tray/", account("1001", "kavya.tamil.stickers"));
        assertEquals(true, tray.get(0));
        assertEquals(2, ((JSONObject) tray.get(1)).getJSONArray("tray").length());

        UserModel user = new UserModel();
        user.setUserId("2001");
        // StoryDownloader with the signed-out account must report the generic error message
        // through onError, never onSuccess.
        StoryDownloader stories = new StoryDownloader(context, user, signedOut);
        List<String> errors = new ArrayList<>();
        stories.setListener(new StoryListener() {
            public void onSuccess(ArrayList<StoryModel> list) {
                errors.add("success");
            }

            public void onError(String message) {
                errors.add(message);
            }
        });
        stories.start();
        waitFor(() -> !errors.isEmpty());
        assertEquals("Something went wrong, please try again", errors.get(0));
    }

    @Test
    public void storyItemsParseFromApiAndGraphqlForms() throws Exception {
        // API form: reel.items, where media_type 1 is an image taken from the first candidate URL
        // and media_type 2 is a video taken from video_versions.
        ArrayList<StoryModel> api = new StoryParser().parseStories(new JSONObject("{\"reel\":{\"items\":["
                + "{\"media_type\":1,\"image_versions2\":{\"candidates\":[{\"url\":\"http://h/big.jpg\"},{\"url\":\"http://h/small.jpg\"}]}},"
                + "{\"media_type\":2,\"image_versions2\":{\"candidates\":[{\"url\":\"http://h/cover.jpg\"}]},\"video_versions\":[{\"url\":\"http://h/v.mp4\"}]}]}}"));
        assertEquals(2, api.size());
        assertEquals("http://h/big.jpg", api.get(0).getFilePath());
        // Images are typed 0 and videos 1.
        assertEquals(0, api.get(0).getType());
        assertEquals("http://h/v.mp4", api.get(1).getFilePath());
        assertEquals(1, api.get(1).getType());

        // GraphQL form: data.reels_media[].items; a video takes the last video_resources src, here
        // high.mp4 rather than low.mp4, and an image takes display_url.
        ArrayList<StoryModel> graphql = new StoryParser().parseStories(new JSONObject("{\"data\":{\"reels_media\":[{\"items\":["
                + "{\"is_video\":true,\"display_url\":\"http://h/c.jpg\",\"video_resources\":[{\"src\":\"http://h/low.mp4\"},{\"src\":\"http://h/high.mp4\"}]},"
                + "{\"is_video\":false,\"display_url\":\"http://h/p.jpg\"}]}]}}"));
        assertEquals("http://h/high.mp4", graphql.get(0).getFilePath());
        assertEquals("http://h/p.jpg", graphql.get(1).getFilePath());
        // JSON with neither form, or with an empty reels_media array, gives an empty list rather
        // than an error.
        assertTrue(new StoryParser().parseStories(new JSONObject("{\"items\":[],\"status\":\"ok\"}")).isEmpty());
        assertFalse(new StoryParser().parseStories(new JSONObject("{\"data\":{\"reels_media\":[]}}")).iterator().hasNext());
    }
}
