/*
 * Shows a user profile header, a row of highlight reels and a two-tab pager of posts and stories.
 * onCreate uses the ProfileModel passed in the intent; if that cannot be read, it fetches the
 * profile by username behind a non-cancelable loading dialog and binds the screen in the loader's
 * callback. bindProfile fills the header and then calls loadHighlights, whose network request
 * fills a horizontal list. Tapping a highlight fetches its stories and opens StoryViewActivity at
 * the first one. Both requests go out only when AccountManager has a current account, and
 * Companion.createIntent builds the intent that this screen reads.
 */
package com.elrivik.tamilandastickers.insta.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.insta.ProfileFragments;

import network.AccountManager;
import network.CountFormatter;
import network.InstaRequest;
import network.StoryParser;
import network.ToastUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jackandphantom.circularimageview.RoundedImage;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.HighlightsModel;
import com.elrivik.tamilandastickers.insta.model.IGAccount;
import com.elrivik.tamilandastickers.insta.model.StoryModel;
import com.elrivik.tamilandastickers.insta.model.UserModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel;

import accounts.ProfileTabsAdapter;
import app.adapters.HighlightsAdapter;
import base.BaseActivity;
import loader.ProfileLoader;
import ui.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileActivity extends BaseActivity {

    /**
     * Static holder giving callers createIntent without an instance.
     */
    public static final Companion companion = new Companion();

    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Set from the intent or by the loader callback; bindProfile, setupTabs and both loaders read
     * it, so they may only run after it is set.
     */
    private ProfileModel profile;
    /**
     * Created in onCreate before any fetch and shared by the profile load and the highlight-story
     * load.
     */
    private LoadingDialog dialog;

    private void loadHighlights() {
        String userId = this.profile.getId();
        // The variables are percent-encoded JSON carrying the profile's user id and asking for
        // highlight reels.
        String instaUrl =
                "https://www.instagram.com/graphql/query/?query_hash=c9100bf9110dd6361671f113dd02e7d6&variables="
                        + "%7B%22user_id%22:%22" + userId
                        + "%22,%22include_highlight_reels%22:true,%22include_reel%22:true%7D";

        Log.d("instaUrl", instaUrl);
        IGAccount account = AccountManager.instance.getCurrentAccount();

        // With no current account no request is made and the highlight list stays empty without
        // any message.
        if (account != null) {
            InstaRequest.companion.with(this).fetch(instaUrl, account, new InstaRequest.InstaCallback() {
                @Override
                public void onResult(boolean success, JSONObject data) {
                    if (!success) {
                        ToastUtils.showToast(ProfileActivity.this, "Something went wrong, please try again");
                        return;
                    }
                    List<HighlightsModel> highlights = new StoryParser().parseHighlights(Objects.requireNonNull(data));
                    HighlightsAdapter adapter = new HighlightsAdapter(
                            ProfileActivity.this,
                            highlights,
                            model -> loadHighlightStories(model.getId())
                    );
                    ((RecyclerView) findViewCached(R.id.recyclerHighlights)).setLayoutManager(
                            new LinearLayoutManager(ProfileActivity.this,
                                    LinearLayoutManager.HORIZONTAL, false));
                    ((RecyclerView) findViewCached(R.id.recyclerHighlights)).setAdapter(adapter);
                }
            });
        }
    }

    private void setupBackButton() {
        View backButton = findViewCached(R.id.backButton);
        // findViewCached returns null when the layout has no such view, so the listener is set
        // only if it exists.
        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackPressed());
        }
    }

    private void loadHighlightStories(String highlightId) {
        // Shown before the request; the callback dismisses it first, whether the fetch succeeded
        // or not.
        this.dialog.show();

        // The highlight id is the only entry in highlight_reel_ids; the other id lists are empty
        // and the viewer fetch count is 50.
        String instaUrl =
                "https://www.instagram.com/graphql/query/?query_hash=f5dc1457da7a4d3f88762dae127e0238&variables="
                        + "%7B%22reel_ids%22:%5B%5D,%22tag_names%22:%5B%5D,%22location_ids%22:%5B%5D"
                        + ",%22highlight_reel_ids%22:%5B%22" + highlightId
                        + "%22%5D,%22precomposed_overlay%22:false,%22show_story_viewer_list%22:true"
                        + ",%22story_viewer_fetch_count%22:50,%22story_viewer_cursor%22:%22%22"
                        + ",%22stories_video_dash_manifest%22:false%7D";

        IGAccount account = AccountManager.instance.getCurrentAccount();
        if (account != null) {
            InstaRequest.companion.with(this).fetch(instaUrl, account, new InstaRequest.InstaCallback() {
                @Override
                public void onResult(boolean success, JSONObject data) throws JSONException {
                    ProfileActivity.this.dialog.dismiss();
                    if (!success) {
                        ToastUtils.showToast(ProfileActivity.this, "Something went wrong, please try again");
                        return;
                    }

                    ArrayList<StoryModel> stories = new StoryParser().parseStories(Objects.requireNonNull(data));
                    // The viewer always opens at the first story of the highlight.
                    openStoryViewer(stories, 0);
                }
            });
        }
    }

    private void openStoryViewer(ArrayList<StoryModel> stories, int index) {
        // The viewer's header user is built from the loaded profile's name, username, picture and
        // id.
        UserModel user = new UserModel();
        user.setRealName(this.profile.getName());
        user.setUserName(this.profile.getUsername());
        user.setImage(this.profile.getHdProfilePic());
        user.setUserId(this.profile.getId());

        Intent intent = new Intent(this, StoryViewActivity.class);
        intent.putParcelableArrayListExtra("story_list", stories);
        intent.putExtra("user_model", user);
        intent.putExtra("current_count", index);
        startActivity(intent);
    }

    private void loadProfile(String username) {
        new ProfileLoader(this, Objects.requireNonNull(username)).load(new ProfileLoader.LoadListener() {
            @Override
            public void onLoaded(boolean success, ProfileModel fetched) {
                // Dismissed before the result is checked, so a failure leaves only the toast.
                dialog.dismiss();
                if (success) {
                    profile = Objects.requireNonNull(fetched);
                    findViewCached(R.id.layoutProfile).setVisibility(View.VISIBLE);
                    bindProfile();
                    // The same three steps the direct path in onCreate runs, done here once the
                    // fetched profile is stored.
                    setupTabs(false);
                } else {
                    ToastUtils.showToast(ProfileActivity.this, "Something went wrong, please try again");
                }
            }
        });
    }

    private void bindProfile() {
        // Only the username view is null-checked; the other header views are assumed to be in the
        // layout.
        if (findViewCached(R.id.textUsername) != null) {
            ((TextView) findViewCached(R.id.textUsername)).setText("@" + profile.getUsername());
        }
        ((TextView) findViewCached(R.id.textName)).setText(profile.getName());
        Glide.with(this).load(profile.getHdProfilePic())
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                .into((RoundedImage) findViewCached(R.id.imageProfile));

        ((TextView) findViewCached(R.id.textPosts))
                .setText(CountFormatter.format(Long.valueOf(profile.getPostCount())));
        ((TextView) findViewCached(R.id.textFollowers))
                .setText(CountFormatter.format(Long.valueOf(profile.getFollowersCount())));
        ((TextView) findViewCached(R.id.textFollowing))
                .setText(CountFormatter.format(Long.valueOf(profile.getFollowingCount())));
        ((TextView) findViewCached(R.id.textBio)).setText(profile.getBiography());
        // Highlights load only after the header is bound, so both onCreate paths start them.
        loadHighlights();
    }

    private void setupTabs(boolean resume) {
        // Title order matches the fragment order added below: index 0 is posts, index 1 is
        // stories.
        int[] titles = {R.string.posts, R.string.stories};
        ProfileTabsAdapter adapter = new ProfileTabsAdapter(this);
        ProfileFragments.Companion factory = ProfileFragments.Companion;
        adapter.addFragment(factory.newInstance("TYPE_POSTS", profile));
        adapter.addFragment(factory.newInstance("TYPE_STORES", profile));
        ((ViewPager2) findViewCached(R.id.viewPager2)).setAdapter(adapter);
        // The mediator names each tab from titles by position through bindTabTitle.
        new TabLayoutMediator((TabLayout) findViewCached(R.id.tabs),
                (ViewPager2) findViewCached(R.id.viewPager2),
                (tab, position) -> bindTabTitle(titles, tab, position)
        ).attach();

        // A resume moves to the second tab, the stories, with a smooth scroll.
        if (resume) {
            ((ViewPager2) findViewCached(R.id.viewPager2)).setCurrentItem(1, true);
        }
    }

    /**
     * Same lazy lookup as in PreviewActivity: found views are cached by id, while a missing id
     * returns null and stays uncached.
     */
    public android.view.View findViewCached(int id) {
        android.view.View view = this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            android.view.View findViewById = findViewById(id);
            if (findViewById == null) {
                return null;
            }
            view = findViewById;
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 101 with RESULT_OK rebuilds the tabs with a fresh adapter and opens the
        // stories tab.
        if (request == 101 && result == Activity.RESULT_OK) {
            setupTabs(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        this.dialog = new LoadingDialog(this);

        // True when the extra is absent and the profile must be fetched by username.
        boolean fetchProfile;
        try {
            // Any exception here, such as a missing extra or one of another type, falls through to
            // fetching by username.
            Serializable serializable = getIntent().getSerializableExtra("EXTRA_PROFILE");
            this.profile = (ProfileModel) Objects.requireNonNull(serializable);
            fetchProfile = false;
        } catch (Exception e) {
            fetchProfile = true;

            String username = getIntent().getStringExtra("username");
            loadProfile(username);

            // Non-cancelable so the user cannot close it before the profile arrives.
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        new ProfileFragments();

        setupBackButton();

        // When the profile is fetched instead, binding, tabs and showing layoutProfile happen in
        // loadProfile's callback.
        if (!fetchProfile) {
            findViewCached(R.id.layoutProfile).setVisibility(View.VISIBLE);
            bindProfile();
            setupTabs(false);
        }
    }

    private static final void bindTabTitle(int[] titles, TabLayout.Tab tab, int position) {
        tab.setText(titles[position]);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts the whole profile as a Serializable and the username separately, so onCreate still
         * has a username if the profile extra cannot be read.
         */
        public final Intent createIntent(Context context, ProfileModel profileModel) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("EXTRA_PROFILE", profileModel);
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtras(bundle);
            intent.putExtra("username", profileModel.getUsername());
            return intent;
        }
    }
}
