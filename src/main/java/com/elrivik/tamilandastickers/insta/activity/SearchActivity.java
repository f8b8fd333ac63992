/*
 * Each change of the search box goes to search(), which records the trimmed text as the current
 * query. It then either clears the results at once or fetches users and hashtags on a single
 * background thread. The parsed list comes back through mainHandler and is posted to EventBus only
 * if its text is still the current query. All reads and writes of query happen on the main thread.
 */
package com.elrivik.tamilandastickers.insta.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.instamodel.SuggestionModel;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.insta.SearchFragment;
import constants.SuggestionTypes;
import loader.InstaHttp;

/**
 * Instagram search: the query box searches users and hashtags as the text changes, and the
 * results of the latest query are posted through EventBus to the SearchFragment below it.
 */
public final class SearchActivity extends AppCompatActivity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * There is only one worker, so searches run one at a time in typing order, and every keystroke
     * still queues its own request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // This runs only on first creation; after re-creation the fragment manager restores the
        // SearchFragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.searchContainer, SearchFragment.factory.newInstance("all"))
                    .commit();
        }
        ((EditText) findViewById(R.id.searchEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes " cat " and "cat" the same query and treats whitespace-only text
                // as empty.
                search(s.toString().trim());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This interrupts the running search and drops queued ones when the screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void search(String text) {
        // The text is recorded before the request so that replies can be matched. After typing
        // "ca" then "cat", the reply for "ca" no longer equals query and is dropped.
        query = text;
        // Empty text clears the list without a request, and since query is now empty, any reply
        // still in flight is discarded.
        if (text.isEmpty()) {
            EventBus.getDefault().post(new ArrayList<SuggestionModel>());
            return;
        }
        executor.execute(() -> {
            ArrayList<SuggestionModel> results = new ArrayList<>();
            boolean failed = false;
            try {
                JSONObject json = InstaHttp.getJson(InstaHttp.searchUrl(text));
                JSONArray users = json.optJSONArray("users");
                // optJSONArray gives null for a missing key, so a reply without users adds no
                // entries.
                for (int i = 0; users != null && i < users.length(); i++) {
                    // An entry without a user object throws and ends the parse; entries added
                    // before it are still posted, along with the failure toast.
                    JSONObject user = users.getJSONObject(i).getJSONObject("user");
                    results.add(new SuggestionModel(SuggestionTypes.TYPE_USER, InstaHttp.str(user, "username"),
                            InstaHttp.str(user, "full_name"), InstaHttp.str(user, "profile_pic_url")));
                }
                JSONArray hashtags = json.optJSONArray("hashtags");
                for (int i = 0; hashtags != null && i < hashtags.length(); i++) {
                    JSONObject tag = hashtags.getJSONObject(i).getJSONObject("hashtag");
                    // A hashtag keeps its name in the username slot and a count text as name, with
                    // no picture. For example, media_count 1200 gives "1200 posts", and a missing
                    // count gives "0 posts".
                    results.add(new SuggestionModel(SuggestionTypes.TYPE_HASHTAG, InstaHttp.str(tag, "name"),
                            tag.optLong("media_count") + " posts", null));
                }
            } catch (Exception e) {
                Log.d("SearchActivity", "search " + text + ": " + e);
                failed = true;
            }
            // failed is reassigned, so the lambda captures this final copy instead.
            boolean searchFailed = failed;
            mainHandler.post(() -> {
                // Only the answer to the text now in the box is shown.
                if (!text.equals(query)) {
                    return;
                }
                if (searchFailed) {
                    Toast.makeText(this, "Search failed, please try again", Toast.LENGTH_SHORT).show();
                }
                EventBus.getDefault().post(results);
            });
        });
    }
}
