/*
 * Robolectric end-to-end tests of the Instagram download screens, each run against InstaServer
 * data brought up by InstaStandIn.start before every test. insta builds a fresh MainActivity,
 * keeps its controller in main and returns the InstaFragment tab; most tests start there or at
 * ProfileActivity, HashTagActivity or a seeded history. Because lists, sheets and launches appear
 * asynchronously, the helpers click, started, sheet and tabList poll through waitFor before
 * acting. A typical chain triggers an action, captures the activity intent it started with
 * started, then builds the target activity from that intent with open. awaitSaved treats a
 * download as done once each saved file's length equals its source media file's length.
 */
package com.elrivik.tamilandastickers.insta.activity;

import static com.elrivik.tamilandastickers.insta.activity.InstaStandIn.saved;
import static com.elrivik.tamilandastickers.insta.activity.InstaStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.FilesModel;
import com.elrivik.tamilandastickers.insta.model.StoryModel;
import com.elrivik.tamilandastickers.insta.model.UserModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel;
import com.elrivik.tamilandastickers.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.insta.InstaFragment;
import app.insta.ProfileFragments;
import network.AccountManager;
import standin.InstaServer;
import util.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class InstaPostJobsTest {
    /**
     * Application context shared by the tests for the clipboard and for building explicit intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by insta(); tests that read main must call insta() or openHistory() first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Runs before every test; j24 calls it again mid-test, after which the share no longer
        // gets the login toast.
        InstaStandIn.start();
    }

    @AfterClass
    public static void tearDown() {
        // Static and class-level, so it runs once after all tests, not after each.
        InstaStandIn.stop();
    }

    private InstaFragment insta() {
        // setup() runs the full lifecycle; each call makes a new MainActivity and replaces main.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof InstaFragment) return (InstaFragment) f;
        }
        // Reached when no attached fragment is an InstaFragment.
        throw new AssertionError("no Instagram tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(RecyclerView list, int position) {
        // A holder exists only once the adapter has data and the row is laid out, so the click
        // waits for it.
        waitFor("item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Intent started(Activity from, Class<?> expected) {
        // peek leaves the intent queued; get then consumes it, so the next call to started sees
        // the following launch.
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Builds the target through create, start and resume, so the returned activity is already
        // showing its content.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void download(InstaFragment insta, String link) {
        ((EditText) insta.requireView().findViewById(R.id.editText)).setText(link);
        insta.requireView().findViewById(R.id.btnDownload).performClick();
    }

    private static View sheet(InstaFragment insta) {
        // The download sheet is a child fragment of the tab, found by its "download" tag once a
        // link has been resolved.
        waitFor("download sheet", () -> insta.getChildFragmentManager().findFragmentByTag("download") != null);
        return insta.getChildFragmentManager().findFragmentByTag("download").requireView();
    }

    private static File media(String name) {
        // Source media files are read from InstaServer.dataDir() under posts/media, the same files
        // the saved copies are compared against.
        return new File(InstaServer.dataDir(), "posts/media/" + name);
    }

    /** Waits until each stand-in media file is saved whole under Download/InstaSaver/dir. */
    private static void awaitSaved(String dir, String... names) {
        for (String name : names) {
            // File.length() is 0 for a missing file, so this waits until the copy exists and is
            // complete; a half-written pic3.png keeps it waiting.
            waitFor(name, () -> saved(dir + "/" + name).length() == media(name).length());
        }
    }

    private static void assertToast(String expected) {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // satisfy a later wait.
        waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j23_pastedLinkOpensSheetAndSavesTheSelectedMedia() {
        InstaFragment insta = insta();
        // With an empty link field, Download only shows a toast; Paste with an empty clipboard
        // does the same.
        insta.requireView().findViewById(R.id.btnDownload).performClick();
        assertToast("Paste an Instagram link first");
        insta.requireView().findViewById(R.id.textViewPaste).performClick();
        assertToast("Clipboard is empty");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A post link with a query parameter; Paste copies it into the field before Download is
        // pressed.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/CCAROU1/?igsh=abc"));
        insta.requireView().findViewById(R.id.textViewPaste).performClick();
        insta.requireView().findViewById(R.id.btnDownload).performClick();

        View sheet = sheet(insta);
        assertEquals("Chennai Foodie", text(sheet, R.id.tvFullName));
        assertEquals("@chennai_foodie", text(sheet, R.id.tvUsername));
        assertEquals("Marina food walk", text(sheet, R.id.tvCaption));
        // The count on the button reflects the three media items of the post.
        assertEquals("Download (3)", text(sheet, R.id.btnDownload));
        sheet.findViewById(R.id.btnCopyCaption).performClick();
        assertEquals("Marina food walk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        RecyclerView media = sheet.findViewById(R.id.mediaRecyclerView);
        // Two taps on the same item leave it unselected and the button disabled; the third selects
        // it again, so only that item is counted and saved.
        click(media, 1);
        click(media, 1);
        assertFalse(sheet.findViewById(R.id.btnDownload).isEnabled());
        click(media, 1);
        assertEquals("Download (1)", text(sheet, R.id.btnDownload));
        sheet.findViewById(R.id.btnDownload).performClick();
        awaitSaved("chennai_foodie", "pic3.png");
        // The poster's avatar is stored as .users/<username>.jpg, byte for byte the size of
        // avatar.png.
        waitFor("user recorded", () -> saved(".users/chennai_foodie.jpg").length() == media("avatar.png").length());
        waitFor("sheet closed", () -> insta.getChildFragmentManager().findFragmentByTag("download") == null);
        // The item left unselected must not have been saved.
        assertFalse(saved("chennai_foodie/pic2.png").exists());
    }

    @Test
    public void j23_privateProfileAndFailedLinks() {
        InstaFragment insta = insta();
        // Each failing link ends in its own toast: private post, unknown user and a missing post.
        download(insta, "https://www.instagram.com/p/PRIV1/");
        assertToast("Account is Private, Please Login");
        download(insta, "instagram.com/no_such_user");
        assertToast("Something went wrong");
        // Waits for the progress dialog from the failed lookup to close before the next link is
        // entered.
        waitFor("progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        download(insta, "https://www.instagram.com/p/GONE404/");
        assertToast("Something went wrong");
        // A profile link, even with a query parameter, opens ProfileActivity with the resolved
        // ProfileModel as a serialized extra.
        download(insta, "instagram.com/chennai_foodie?igshid=1");
        ProfileModel profile = (ProfileModel) started(main.get(), ProfileActivity.class).getSerializableExtra("EXTRA_PROFILE");
        assertEquals("chennai_foodie", profile.getUsername());
    }

    @Test
    public void rule_nothingSelectedDownloadsEveryItem() {
        InstaFragment insta = insta();
        // Link form username/p/shortcode resolves to the same post as the plain /p/ link.
        download(insta, "https://www.instagram.com/chennai_foodie/p/CCAROU1/");
        // Pressed with nothing selected: every item of the post is queued.
        sheet(insta).findViewById(R.id.btnDownload).performClick();
        // The sheet is closed within the 600 ms before the downloads start.
        ((androidx.fragment.app.DialogFragment) insta.getChildFragmentManager().findFragmentByTag("download")).dismiss();
        // All three items end up saved despite the sheet being dismissed first.
        awaitSaved("chennai_foodie", "pic2.png", "pic3.png", "clip.mp4");
    }

    @Test
    public void j24_sharedLinkSwitchesToInstagramTabAndDownloads() {
        InstaFragment insta = insta();
        // Removing the stored account makes the first share hit the login check.
        AccountManager.companion.deleteAccount("kavya.tamil.stickers");
        // newIntent hands the share to the running MainActivity as a new launch would.
        main.newIntent(share("Teaser https://www.instagram.com/reel/CREEL1/?igsh=x"));
        assertToast("Please login with Instagram first");
        InstaStandIn.start();
        main.newIntent(share("Teaser https://www.instagram.com/reel/CREEL1/?igsh=x"));
        // The share switches the main pager to index 1, the Instagram tab.
        assertEquals(1, ((ViewPager2) main.get().findViewById(R.id.viewPager)).getCurrentItem());
        assertToast("Allow permission to download");
        // Once the storage permission is granted, the third identical share gets past both checks
        // and opens the sheet.
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.newIntent(share("Teaser https://www.instagram.com/reel/CREEL1/?igsh=x"));
        View sheet = sheet(insta);
        assertEquals("Download (1)", text(sheet, R.id.btnDownload));
        sheet.findViewById(R.id.btnDownload).performClick();
        awaitSaved("chennai_foodie", "clip.mp4");
    }

    private static Intent share(String text) {
        // The link is embedded in other text, so the app has to pick it out of EXTRA_TEXT.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private ProfileActivity openProfile() {
        ProfileActivity profile = open(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("username", "chennai_foodie"));
        // Waits until the profile has been loaded and its name shown before any test reads the
        // screen.
        waitFor("profile", () -> "Chennai Foodie".equals(text(profile.getWindow().getDecorView(), R.id.textName)));
        return profile;
    }

    private static RecyclerView tabList(FragmentActivity activity, int tab) {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, by
        // default its position, so "f0" is the posts tab and "f1" the stories tab.
        waitFor("tab " + tab, () -> activity.getSupportFragmentManager().findFragmentByTag("f" + tab) != null);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag("f" + tab).requireView().findViewById(R.id.recyclerView);
        // Returns only once the list has at least one item.
        waitFor("tab " + tab + " list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void j25_profileShowsDataHighlightsPagedPostsAndStories() {
        ProfileActivity profile = openProfile();
        View root = profile.getWindow().getDecorView();
        assertEquals("@chennai_foodie", text(root, R.id.textUsername));
        assertEquals("14", text(root, R.id.textPosts));
        // Follower counts are shown abbreviated, as 12.3K here, while the post count of 14 is
        // shown as is.
        assertEquals("12.3K", text(root, R.id.textFollowers));
        assertEquals("950", text(root, R.id.textFollowing));
        assertEquals("Street food across Chennai", text(root, R.id.textBio));
        RecyclerView highlights = profile.findViewById(R.id.recyclerHighlights);
        waitFor("highlights", () -> highlights.getAdapter() != null && highlights.getAdapter().getItemCount() == 2);

        RecyclerView grid = tabList(profile, 0);
        // First page holds 12 of the 14 posts; scrolling far past the end loads the rest.
        assertEquals(12, grid.getAdapter().getItemCount());
        int[] inserted = new int[1];
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = itemCount;
            }
        });
        grid.scrollBy(0, 20000);
        waitFor("next page", () -> grid.getAdapter().getItemCount() == 14);
        // The observer keeps the last insert size: 2 appended items take 12 to 14.
        assertEquals(2, inserted[0]);
        assertEquals(14, ((ProfileFragments) profile.getSupportFragmentManager().findFragmentByTag("f0")).getFeedPosts().size());

        ((ViewPager2) profile.findViewById(R.id.viewPager2)).setCurrentItem(1, false);
        RecyclerView stories = tabList(profile, 1);
        click(stories, 0);
        Intent viewer = started(profile, StoryViewActivity.class);
        // The story viewer receives the profile's user as the user_model extra.
        assertEquals("chennai_foodie", ((UserModel) viewer.getSerializableExtra("user_model")).getUserName());

        // Stories that arrive after their tab's view is gone fill nothing.
        ProfileFragments late = ProfileFragments.Companion.newInstance("TYPE_STORES",
                ((ProfileFragments) profile.getSupportFragmentManager().findFragmentByTag("f0")).getProfileModel());
        // Added and removed at once, so its stories request answers after its view is destroyed.
        profile.getSupportFragmentManager().beginTransaction().add(android.R.id.content, late).commitNow();
        profile.getSupportFragmentManager().beginTransaction().remove(late).commitNow();
        long answered = System.currentTimeMillis() + 1500;
        // Used as a plain 1.5 s wait in real time; the test passes if nothing fails while that
        // late answer lands.
        waitFor("stories answer", () -> System.currentTimeMillis() > answered);
    }

    @Test
    public void j26_highlightOpensItsStoriesInTheViewer() {
        ProfileActivity profile = openProfile();
        click(profile.findViewById(R.id.recyclerHighlights), 0);
        Intent viewer = started(profile, StoryViewActivity.class);
        // The highlight's two stories: the first points at pic1.png, the second has type 1.
        ArrayList<StoryModel> stories = viewer.getParcelableArrayListExtra("story_list");
        assertEquals(2, stories.size());
        assertTrue(stories.get(0).getFilePath().endsWith("/media/posts/pic1.png"));
        assertEquals(1, stories.get(1).getType());
        // -1 is the fallback, so 0 proves current_count was sent and starts the viewer at the
        // first story.
        assertEquals(0, viewer.getIntExtra("current_count", -1));
        // The viewer opened from this intent must not finish itself straight away.
        assertFalse(open(StoryViewActivity.class, viewer).isFinishing());
    }

    private ProfilePreviewActivity openPostPreview() {
        ProfileActivity profile = openProfile();
        // Taps the third post in the grid and opens the preview from the intent it started.
        click(tabList(profile, 0), 2);
        return open(ProfilePreviewActivity.class, started(profile, ProfilePreviewActivity.class));
    }

    @Test
    public void j27_postPreviewPagesSharesAndSavesAllSlides() {
        ProfilePreviewActivity preview = openPostPreview();
        View root = preview.getWindow().getDecorView();
        assertEquals("Marina food walk", text(root, R.id.captionText));
        assertEquals("2300 likes", text(root, R.id.likesText));
        // The counter shows position plus one over the slide count, so paging to index 1 gives
        // 2/3.
        assertEquals("1/3", text(root, R.id.sliderCounter));
        ViewPager2 pager = preview.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getItemCount());
        pager.setCurrentItem(1, true);
        waitFor("counter 2/3", () -> "2/3".equals(text(root, R.id.sliderCounter)));

        preview.findViewById(R.id.ivShare).performClick();
        waitFor("share chooser", () -> shadowOf(preview).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(preview).getNextStartedActivity().getAction());
        preview.findViewById(R.id.ivWA).performClick();
        waitFor("WhatsApp share", () -> shadowOf(preview).peekNextStartedActivity() != null);
        // The WhatsApp share targets that app's package directly instead of a chooser.
        assertEquals("com.whatsapp", shadowOf(preview).getNextStartedActivity().getPackage());
        preview.findViewById(R.id.ivDownload).performClick();
        // Download on the preview saves all three slides of the post.
        awaitSaved("chennai_foodie", "pic2.png", "pic3.png", "clip.mp4");
    }

    @Test
    public void j27_tapOnPlayingSlideVideoMutesAndUnmutes() {
        ViewPager2 pager = openPostPreview().findViewById(R.id.viewPager);
        // ViewPager2's only child is its internal RecyclerView, whose holders are the slides.
        RecyclerView slides = (RecyclerView) pager.getChildAt(0);
        click(slides, 0); // an image slide, before any video has a player: nothing to mute
        pager.setCurrentItem(2, false);
        waitFor("video slide", () -> slides.findViewHolderForAdapterPosition(2) != null);
        View slide = slides.findViewHolderForAdapterPosition(2).itemView;
        MediaPlayer player = new MediaPlayer();
        // The test supplies its own MediaPlayer through the VideoView's prepared listener, then
        // signals that rendering started, so the slide treats its video as playing.
        shadowOf((VideoView) slide.findViewById(R.id.videoViewPreview)).getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        slide.performClick();
        // The first tap sets volume 0 and the second restores 1; the delta of 0 requires exact
        // values.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        slide.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void j28_searchFindsUsersAndHashtagsAndOpensThem() {
        insta();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        View button = main.get().findViewById(R.id.searchButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        SearchActivity search = open(SearchActivity.class, started(main.get(), SearchActivity.class));
        EditText query = search.findViewById(R.id.searchEditText);
        RecyclerView results = search.findViewById(R.id.recyclerSearch);
        query.setText("zzz");
        // Only the latest query counts: "chennai" yields three results, two users and a hashtag.
        query.setText("chennai");
        waitFor("results", () -> results.getAdapter().getItemCount() == 3);
        click(results, 0);
        // Row 0 is a user and opens that profile by username.
        assertEquals("chennai_foodie", started(search, ProfileActivity.class).getStringExtra("username"));
        click(results, 2);
        String tag = started(search, HashTagActivity.class).getStringExtra("hashtag");
        // Row 2 is a hashtag: its title is the tag with a leading # and the tag is passed without
        // it.
        assertEquals("#" + tag, text(results.findViewHolderForAdapterPosition(2).itemView, R.id.textViewTitle));
        query.setText("zzz");
        // A query with no matches empties the list.
        waitFor("no results", () -> results.getAdapter().getItemCount() == 0);
    }

    @Test
    public void j29_hashtagGridOpensPreview_failedSearchSaysSo() {
        HashTagActivity tags = open(HashTagActivity.class, new Intent(app, HashTagActivity.class).putExtra("hashtag", "chennaifood"));
        assertEquals("#chennaifood", ((TextView) tags.findViewById(R.id.hashtagText)).getText().toString());
        RecyclerView grid = tags.findViewById(R.id.recyclerView);
        // The tag yields three posts; row 1 is post CCAROU1, passed whole with its three slides as
        // the key extra.
        waitFor("hashtag posts", () -> grid.getAdapter().getItemCount() == 3);
        click(grid, 1);
        FeedModel post = (FeedModel) started(tags, ProfilePreviewActivity.class).getSerializableExtra("key");
        assertEquals("CCAROU1", post.getShortcode());
        assertEquals(3, post.getSliderItems().size());

        open(HashTagActivity.class, new Intent(app, HashTagActivity.class).putExtra("hashtag", "nosuchtag"));
        // An unknown hashtag ends in this toast instead of an empty grid.
        assertToast("Poor Internet Connection");
    }

    private HistoryActivity openHistory() {
        insta();
        main.get().findViewById(R.id.historyButton).performClick();
        // Needs MainActivity, so it calls insta() before tapping the history button.
        return open(HistoryActivity.class, started(main.get(), HistoryActivity.class));
    }

    @Test
    public void j30_historyListsSavedFilesAndPreviewShowsAdEveryThirdOpen() throws Exception {
        // Seeds the download folder directly, two files for the user plus the avatar record, so
        // history shows two entries.
        saved(".users").mkdirs();
        saved("chennai_foodie").mkdirs();
        Files.copy(media("pic1.png").toPath(), saved("chennai_foodie/pic1.png").toPath());
        Files.copy(media("clip.mp4").toPath(), saved("chennai_foodie/clip.mp4").toPath());
        Files.copy(media("avatar.png").toPath(), saved(".users/chennai_foodie.jpg").toPath());
        HistoryActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.historyList);
        assertEquals(2, list.getAdapter().getItemCount());
        click(list, 0);
        Intent intent = started(history, PreviewActivity.class);
        ArrayList<FilesModel> files = intent.getParcelableArrayListExtra("preview_obj");
        assertEquals(2, files.size());
        // The preview gets every file of the folder plus the index of the tapped one.
        assertEquals(0, intent.getIntExtra("preview_pos", -1));

        for (int opened = 1; opened <= 3; opened++) {
            // Each round builds PreviewActivity from the same intent; create() alone lets the
            // overlay be checked before start.
            ActivityController<PreviewActivity> opening = Robolectric.buildActivity(PreviewActivity.class, intent).create();
            View overlay = opening.get().findViewById(R.id.layoutAd);
            // The ad overlay shows at create time only on the third of the three opens.
            assertEquals(opened == 3, overlay.getVisibility() == View.VISIBLE);
            PreviewActivity preview = opening.start().resume().visible().get();
            if (opened < 3) continue;
            // By the time the third open is visible, the overlay is hidden again.
            assertEquals(View.GONE, overlay.getVisibility());
            ViewGroup pages = preview.findViewById(R.id.viewPager);
            for (int i = 0; i < pages.getChildCount(); i++) {
                View play = pages.getChildAt(i).findViewById(R.id.iv_play);
                // Presses play on every page whose play button shows, so the video layout must
                // appear.
                if (play.getVisibility() == View.VISIBLE) play.performClick();
            }
            assertEquals(View.VISIBLE, preview.findViewById(R.id.layoutVideo).getVisibility());
            preview.findViewById(R.id.ivShare).performClick();
            // These launches are started synchronously, so no waitFor is needed before reading
            // them.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(preview).getNextStartedActivity().getAction());
            preview.findViewById(R.id.ivWA).performClick();
            assertEquals("com.whatsapp", shadowOf(preview).getNextStartedActivity().getPackage());
            preview.findViewById(R.id.ivDownload).performClick();
            assertToast("Saved to Downloads -> InstaSaver");
        }
    }

    @Test
    public void j30_previewActsOnTheShownPageAndASwipeIsOneOpen() throws Exception {
        saved("chennai_foodie").mkdirs();
        Files.copy(media("pic1.png").toPath(), saved("chennai_foodie/pic1.png").toPath());
        Files.copy(media("pic2.png").toPath(), saved("chennai_foodie/pic2.png").toPath());
        HistoryActivity history = openHistory();
        // Opens the second history entry, then pages back to the first.
        click(history.findViewById(R.id.historyList), 1);
        Intent intent = started(history, PreviewActivity.class);
        ArrayList<FilesModel> files = intent.getParcelableArrayListExtra("preview_obj");
        PreviewActivity preview = open(PreviewActivity.class, intent);
        ApiConfig config = ApiConfig.getInstance();
        int opens = config.getOpenedCount();
        ((ViewPager) preview.findViewById(R.id.viewPager)).setCurrentItem(0, true);
        ShadowLooper.idleMainLooper();
        // Moving between pages must not count as another open.
        assertEquals(opens, (int) config.getOpenedCount());
        preview.findViewById(R.id.ivShare).performClick();
        // The chooser wraps the real send intent in EXTRA_INTENT; its stream is the shared file.
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is the page now shown, index 0, not the entry tapped; only the end of
        // the path is compared.
        assertTrue(shared.getPath().endsWith(files.get(0).getUri().getPath()));
    }
}
