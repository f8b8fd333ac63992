/*
 * Shows a three-column grid of posts for the hashtag given in the "hashtag" extra. onCreate
 * attaches the adapter and starts an AsyncTask search. Its callback keeps the resulting
 * HashtagModel and, when it is not null, starts a HashtagPostsFetcher. The fetcher's callback
 * hides the progress bar and appends each delivered list both to feedItems and to the adapter.
 * Tapping a post opens ProfilePreviewActivity with the matching feedItems entry. The search task
 * is cancelled before each new search and in onDestroy.
 */
package com.elrivik.tamilandastickers.insta.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import base.BaseActivity;

import app.adapters.FeedGridAdapter;

import callbacks.FetchCallback;

import com.factor.bouncy.BouncyRecyclerView;
import com.elrivik.tamilandastickers.insta.model.HashtagModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import loader.HashtagPostsFetcher;
import loader.HashtagRequest;
import loader.HashtagSearchTask;

import network.ToastUtils;

import com.elrivik.kada.R;

public final class HashTagActivity extends BaseActivity {
    /**
     * Holds views looked up through getViewById. Only views that were found are stored, so an id
     * with no view is searched again on every call.
     */
    public Map<Integer, View> viewCache =
            new LinkedHashMap<Integer, View>();
    public FeedGridAdapter adapter;
    /**
     * Holds every post delivered so far, in arrival order. openProfilePreview indexes this list
     * with the adapter position, so it must receive the same items in the same order as the
     * adapter.
     */
    private final List<FeedModel> feedItems = new ArrayList<FeedModel>();
    private HashtagPostsFetcher hashtagFetcher;
    private AsyncTask<?, ?, ?> searchTask;
    private HashtagModel hashtagModel;
    private String hashTag;

    /**
     * Runs as the search task's result callback. A null model shows a connection toast and starts
     * no post fetch. Otherwise the model is kept in the field that fetchHashtagPosts reads.
     */
    private static final void onHashtagModelLoaded(
            HashTagActivity activity, HashtagModel model) {
        activity.hashtagModel = model;
        if (model == null) {
            Toast.makeText(activity, "Poor Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("hashtagLog: ", "Post Count: " +
                (activity.hashtagModel == null ? null : Long.valueOf(
                        model.getPostCount()))
        );
        activity.fetchHashtagPosts();
    }

    /**
     * The item argument goes unused; the "key" extra is taken from feedItems at the same position.
     */
    private final void openProfilePreview(int position, FeedModel item) {
        Intent intent = new Intent(this, ProfilePreviewActivity.class);
        intent.putExtra("key",
                feedItems.get(position));
        startActivity(intent);
    }

    /**
     * Cancels any earlier search first, so only the newest task is left running. The task runs on
     * the shared thread pool rather than the default serial executor.
     */
    private final void searchHashtag() {
        cancelSearch();
        Log.d("hashtagLog: ", "HashTag To Search: " + hashTag);
        searchTask = new HashtagSearchTask(hashTag, model -> onHashtagModelLoaded(this, model))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private static final void onBackClicked(
            HashTagActivity activity, View view) {
        activity.onBackPressed();
    }

    /**
     * Needs hashtagModel from a completed search. Each call replaces the fetcher field, and
     * results reach fetchCallback.
     */
    private final void fetchHashtagPosts() {
        Log.d("hashtagLog: ", "HashTag Fetching");
        HashtagRequest request = new HashtagRequest(hashtagModel, false);
        hashtagFetcher = new HashtagPostsFetcher(request, fetchCallback);
        hashtagFetcher.start();

    }

    private final void cancelSearch() {
        AsyncTask<?, ?, ?> value = searchTask;
        if (value != null) {
            if (value != null) {
                // cancel(true) may interrupt a running task. Any exception from cancelling is
                // swallowed, so teardown carries on.
                try {
                    value.cancel(true);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the search so it does not go on working for a destroyed activity.
        cancelSearch();
        super.onDestroy();
    }

    /**
     * Returns the cached view for id, or looks it up and caches it when found. Returns null when
     * the layout has no such view.
     */
    public View getViewById(int id) {
        View result;
        Map<Integer, View> cache = this.viewCache;
        View cached = cache.get(id);
        if (cached == null) {
            cached = this.findViewById(id);
            if (cached == null)
                result = null;
            else {
                cache.put(id, cached);
                result = cached;
            }
        } else {
            result = cached;
        }
        return result;
    }

    public final FeedGridAdapter getAdapter() {
        return this.adapter;
    }

    public final void setAdapter(FeedGridAdapter adapter) {
        this.adapter = adapter;
    }

    private final FetchCallback<List<FeedModel>> fetchCallback = new FetchCallback<List<FeedModel>>() {
        @Override
        public void onStart() {
            FetchCallback.super.onStart();
        }

        @Override
        public void onSuccess(List<FeedModel> model) {
            View progressBar = HashTagActivity.this.getViewById(R.id.progressBar);
            if (progressBar != null) {
                ToastUtils.setVisible(progressBar, false);
            }
            if (model != null) {
                feedItems.addAll(model);
                // The adapter gets its own copy, so feedItems and the adapter's input are separate
                // lists holding the same posts.
                List<FeedModel> items = new ArrayList<>();
                items.addAll(model);
                HashTagActivity.this.getAdapter().addFeeds(items);
                Log.d("hashtagLog: ", "List Size: " + feedItems.size());
            }
        }

        @Override
        public void onError(Throwable reason) {
            Log.d("hashtagLog: ", "ERROR: " +
                    (reason == null ? null : reason.getMessage()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.elrivik.kada.R.layout.activity_hash_tag);
        // The progress bar stays shown until a successful fetch hides it.
        View progressBar = getViewById(R.id.progressBar);
        if (progressBar != null) {
            ToastUtils.setVisible(progressBar, true);
        }

        // Item clicks open the profile preview for the clicked position.
        setAdapter(new FeedGridAdapter(this, new FeedGridAdapter.FeedGridCallback() {
            @Override
            public void onFeedClicked(int position, FeedModel feedModel) {
                openProfilePreview(position, feedModel);
            }

            @Override
            public void onFeedSelectionChanged(boolean selected, int position, FeedModel feedModel) {
            }
        }));
        ((BouncyRecyclerView) getViewById(R.id.recyclerView)).setLayoutManager(new GridLayoutManager(this, 3));
        ((BouncyRecyclerView) getViewById(R.id.recyclerView)).setAdapter(getAdapter());
        String tag = getIntent().getStringExtra("hashtag");
        if (tag != null) {
            hashTag = tag;
        }
        TextView hashtagView = (TextView) getViewById(R.id.hashtagText);
        if (hashtagView != null) {
            hashtagView.setText("#" + hashTag);
        }
        // The search starts only after the adapter is set, so getAdapter() already returns it when
        // results arrive.
        searchHashtag();
        getViewById(R.id.backButton).setOnClickListener((view) -> onBackClicked(this, view));

    }

}
