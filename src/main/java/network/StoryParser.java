package network;

import com.elrivik.tamilandastickers.insta.model.HighlightsModel;
import com.elrivik.tamilandastickers.insta.model.StoryModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads story items and highlight reels out of Instagram responses. */
public class StoryParser {

    /**
     * Story items of a reel: the private API form (items with image_versions2 / video_versions,
     * media_type 2 = video) or the graphql form (data.reels_media[0].items with display_url,
     * is_video, video_resources).
     */
    public ArrayList<StoryModel> parseStories(JSONObject data) {
        ArrayList<StoryModel> stories = new ArrayList<>();
        JSONArray items = findItems(data);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            boolean video = item.optInt("media_type") == 2 || item.optBoolean("is_video");
            String url;
            if (item.has("image_versions2") || item.has("video_versions")) {
                JSONObject images = item.optJSONObject("image_versions2");
                url = video ? firstUrl(item.optJSONArray("video_versions"), "url")
                        : firstUrl(images == null ? null : images.optJSONArray("candidates"), "url");
            } else {
                JSONArray resources = item.optJSONArray("video_resources");
                url = video && resources != null && resources.length() > 0
                        ? resources.optJSONObject(resources.length() - 1).optString("src")
                        : item.optString("display_url");
            }
            if (url != null && !url.isEmpty()) stories.add(new StoryModel(url, video ? 1 : 0));
        }
        return stories;
    }

    /** Highlight reels of a profile: data.user.edge_highlight_reels.edges[].node. */
    public List<HighlightsModel> parseHighlights(JSONObject data) {
        List<HighlightsModel> highlights = new ArrayList<>();
        JSONObject user = data.optJSONObject("data") != null ? data.optJSONObject("data").optJSONObject("user") : data.optJSONObject("user");
        JSONObject reels = user == null ? null : user.optJSONObject("edge_highlight_reels");
        JSONArray edges = reels == null ? null : reels.optJSONArray("edges");
        for (int i = 0; edges != null && i < edges.length(); i++) {
            JSONObject node = edges.optJSONObject(i) == null ? null : edges.optJSONObject(i).optJSONObject("node");
            if (node == null) continue;
            JSONObject cover = node.optJSONObject("cover_media_cropped_thumbnail");
            highlights.add(new HighlightsModel(node.optString("id"), node.optString("title"), cover == null ? "" : cover.optString("url")));
        }
        return highlights;
    }

    private static JSONArray findItems(JSONObject object) {
        if (object == null) return null;
        if (object.optJSONArray("items") != null) return object.optJSONArray("items");
        if (object.optJSONObject("reel") != null) return findItems(object.optJSONObject("reel"));
        if (object.optJSONObject("data") != null) return findItems(object.optJSONObject("data"));
        JSONArray reelsMedia = object.optJSONArray("reels_media");
        return reelsMedia != null && reelsMedia.length() > 0 ? findItems(reelsMedia.optJSONObject(0)) : null;
    }

    private static String firstUrl(JSONArray array, String key) {
        JSONObject first = array == null ? null : array.optJSONObject(0);
        return first == null ? null : first.optString(key);
    }
}
