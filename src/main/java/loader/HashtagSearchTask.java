/*
 * Searches for a hashtag in the background and reports one tag on the main thread through
 * Callback. The first tag whose name equals the query, ignoring case, wins at once; otherwise the
 * first tag in the results is kept. Null comes back when the search finds no tags or fails.
 */
package loader;

import android.os.AsyncTask;
import android.util.Log;

import com.elrivik.tamilandastickers.insta.model.HashtagModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks a hashtag up through the top search and hands back the exactly matching tag (else the
 * first tag found), or null when the search fails or finds none.
 */
public final class HashtagSearchTask extends AsyncTask<Void, Void, HashtagModel> {

    public interface Callback {
        void onResult(HashtagModel model);
    }

    private final String hashtag;
    private final Callback callback;

    public HashtagSearchTask(String hashtag, Callback callback) {
        this.hashtag = hashtag;
        this.callback = callback;
    }

    @Override
    protected HashtagModel doInBackground(Void... voids) {
        try {
            // String.valueOf turns a null hashtag into the text "null" instead of throwing here.
            JSONArray hashtags = InstaHttp.getJson(InstaHttp.searchUrl(String.valueOf(hashtag))).optJSONArray("hashtags");
            HashtagModel found = null;
            for (int i = 0; hashtags != null && i < hashtags.length(); i++) {
                // getJSONObject throws on an entry without a hashtag object, so one malformed
                // entry makes the whole search return null.
                JSONObject tag = hashtags.getJSONObject(i).getJSONObject("hashtag");
                HashtagModel model = new HashtagModel(tag.getString("name"), tag.optLong("media_count"));
                // A case-insensitive exact match; e.g. results "chennaifood" then "Chennai" for
                // the query "chennai" return the second.
                if (model.getName().equalsIgnoreCase(hashtag)) {
                    return model;
                }
                if (found == null) {
                    found = model;
                }
            }
            // No exact match: the first tag found, or null when the array was missing or empty.
            return found;
        } catch (Exception e) {
            Log.d("HashtagSearchTask", "search " + hashtag + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(HashtagModel model) {
        // Runs on the main thread and may receive null.
        callback.onResult(model);
    }
}
