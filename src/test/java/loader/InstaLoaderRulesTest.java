/*
 * Runs PostFetcher, ProfileLoader, HashtagSearchTask, HashtagPostsFetcher and CountFormatter
 * against InstaStandIn, which is started before each test and stopped once after the class. The
 * fetch, profile and findTag helpers turn each asynchronous callback into a return value: they
 * store it in an AtomicReference and block through InstaStandIn.waitFor, which takes a label
 * naming what is awaited. The tests cover link parsing, private accounts, paging through a
 * profile's posts, empty and unknown results, and short count formatting.
 */
package loader;

import static com.elrivik.tamilandastickers.insta.activity.InstaStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrivik.tamilandastickers.insta.activity.InstaStandIn;
import com.elrivik.tamilandastickers.insta.model.HashtagModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.FeedModel;
import com.elrivik.tamilandastickers.insta.model.instamodel.IGPost;
import com.elrivik.tamilandastickers.insta.model.instamodel.ProfileModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import callbacks.FetchCallback;
import constants.MediaType;
import kotlin.Unit;
import network.CountFormatter;

@RunWith(RobolectricTestRunner.class)
public class InstaLoaderRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // start runs before every test while stop runs only once after the class, so start is
        // called again on each test.
        InstaStandIn.start();
    }

    @AfterClass
    public static void tearDown() {
        InstaStandIn.stop();
    }

    /**
     * Both success and failure arrive as a PostResult, so waiting for any non-null result covers
     * both.
     */
    private PostFetcher.PostResult fetch(String link) {
        AtomicReference<PostFetcher.PostResult> result = new AtomicReference<>();
        new PostFetcher(app, result::set).fetch(link);
        waitFor(link, () -> result.get() != null);
        return result.get();
    }

    private ProfileModel profile(String username) {
        AtomicReference<ProfileModel> result = new AtomicReference<>();
        // A failed load is replaced by an empty ProfileModel so the wait still ends; callers spot
        // the failure by its null username.
        new ProfileLoader(app, username).load((ok, profile) -> result.set(ok ? profile : new ProfileModel()));
        waitFor(username, () -> result.get() != null);
        return result.get();
    }

    private HashtagModel findTag(String tag) {
        AtomicReference<HashtagModel> result = new AtomicReference<>();
        // A separate done flag is kept because an unknown tag delivers a null model, which a null
        // check on result could not tell apart from no answer.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        new HashtagSearchTask(tag, model -> {
            result.set(model);
            done.set(true);
        }).execute();
        waitFor(tag, done::get);
        return result.get();
    }

    @Test
    public void linkKinds_postReelCarouselProfileBadAndMissing() {
        // The tracking query string does not stop the link from parsing as a post.
        PostFetcher.PostResult post = fetch("https://www.instagram.com/p/CPOST1/?utm_source=ig_web_copy_link");
        assertTrue(post.isSuccess());
        assertFalse(post.isProfile());
        assertEquals("Filter coffee first #chennaifood", post.getPost().getCaption());
        assertEquals(1520, post.getPost().getLikes());
        IGPost.Media image = post.getPost().getIgPostMedia().get(0);
        assertTrue(!image.isVideo() && image.getMediaUrl().endsWith("/pic1.png"));

        // A link inside free text and without a scheme is still found; a reel gives one video item
        // with its own thumbnail.
        List<IGPost.Media> reel = fetch("Teaser: instagram.com/reel/CREEL1/").getPost().getIgPostMedia();
        assertEquals(1, reel.size());
        assertTrue(reel.get(0).isVideo() && reel.get(0).getMediaUrl().endsWith("/clip.mp4"));
        assertTrue(reel.get(0).getThumbnailUrl().endsWith("/clip.png"));
        // The mobile host with a username before /p/ still resolves, here to a carousel of three
        // items.
        assertEquals(3, fetch("https://m.instagram.com/chennai_foodie/p/CCAROU1/").getPost().getIgPostMedia().size());

        PostFetcher.PostResult profile = fetch("https://www.instagram.com/chennai_foodie/");
        assertTrue(profile.isSuccess() && profile.isProfile());
        assertEquals("chennai_foodie", profile.getPost().getIgUser().getUserName());

        // A non-Instagram host fails with the validation message, while a missing post on
        // Instagram fails with the generic one.
        PostFetcher.PostResult bad = fetch("https://example.com/p/CPOST1/");
        assertFalse(bad.isSuccess());
        assertEquals("Please enter a valid Instagram link", bad.getMessage());
        PostFetcher.PostResult missing = fetch("https://www.instagram.com/p/GONE404/");
        assertFalse(missing.isSuccess());
        assertEquals("Something went wrong", missing.getMessage());
    }

    @Test
    public void privateAccount_postWithoutMediaAndProfileWithoutPosts() {
        PostFetcher.PostResult post = fetch("https://www.instagram.com/p/PRIV1/");
        // A private post counts as a success with no media.
        assertTrue(post.isSuccess() && post.isPrivate());
        assertTrue(post.getPost().getIgPostMedia().isEmpty());
        ProfileModel hidden = profile("secret_kitchen");
        assertTrue(hidden.isPrivate());
        // The profile still reports its post count although no posts are returned, and no next
        // page is offered.
        assertEquals(1, hidden.getPostCount());
        assertTrue(hidden.getPosts().isEmpty());
        assertFalse(hidden.getHasNextPage());
    }

    @Test
    public void paging_firstPageFromProfileThenNextPagesUntilTheLast() {
        ProfileModel profile = profile("chennai_foodie");
        assertTrue(profile.getHasNextPage());
        // This constructor pages through the given profile's posts, starting with those the
        // profile already holds.
        PostFetcher pages = new PostFetcher(profile);
        List<List<FeedModel>> got = new ArrayList<>();
        pages.load(posts -> {
            got.add(posts);
            return Unit.INSTANCE;
        });
        // The first page is checked without waiting, so it comes straight from the loaded profile:
        // 12 items, where item 1 is a video and item 2 is a three-item carousel.
        assertEquals(12, got.get(0).size());
        assertEquals(3, got.get(0).get(2).getSliderItems().size());
        assertEquals(MediaType.MEDIA_TYPE_VIDEO, got.get(0).get(1).getItemType());
        pages.load(posts -> {
            got.add(posts);
            return Unit.INSTANCE;
        });
        // The second page comes from the server, hence the wait; its two items start at CSTILL13.
        waitFor("second page", () -> got.size() == 2);
        assertEquals("CSTILL13", got.get(1).get(0).getShortcode());
        assertEquals(2, got.get(1).size());
        pages.load(posts -> {
            got.add(posts);
            return Unit.INSTANCE;
        });
        // After the last page, a further load delivers nothing, so once the looper is idle there
        // are still only two pages.
        ShadowLooper.idleMainLooper();
        assertEquals(2, got.size());
    }

    @Test
    public void emptyResults_profileWithoutPostsTagWithoutPostsUnknownTag() {
        ProfileModel empty = profile("new_foodie");
        assertTrue(empty.getPosts().isEmpty());
        assertFalse(empty.getHasNextPage());
        // An unknown user goes through the failure path and so yields the empty model with a null
        // username.
        assertNull(profile("no_such_user").getUsername());

        HashtagModel tag = findTag("chennaifoodwalk");
        assertEquals("chennaifoodwalk", tag.getName());
        assertEquals(0, tag.getPostCount());
        AtomicReference<List<FeedModel>> posts = new AtomicReference<>();
        // A tag with zero posts still succeeds with an empty list; onError throws so that any
        // error fails the test.
        new HashtagPostsFetcher(new HashtagRequest(tag, false), new FetchCallback<List<FeedModel>>() {
            @Override
            public void onSuccess(List<FeedModel> result) {
                posts.set(result);
            }

            @Override
            public void onError(Throwable reason) {
                throw new AssertionError(reason);
            }
        }).start();
        waitFor("tag posts", () -> posts.get() != null);
        assertTrue(posts.get().isEmpty());
        // An unknown tag reaches the callback with a null model.
        assertNull(findTag("zzzz"));
    }

    @Test
    public void counts_areShortenedWithOneDecimalRoundedDown() {
        // Worked cases: null gives "0"; 1000 gives "1K" with no ".0"; 12345 is 12.345K, cut to
        // 12.3K; 999999 is 999.999K, cut to 999.9K instead of rounding up to 1M.
        assertEquals("0", CountFormatter.format(null).toString());
        assertEquals("950", CountFormatter.format(950L).toString());
        assertEquals("1K", CountFormatter.format(1000L).toString());
        assertEquals("12.3K", CountFormatter.format(12345L).toString());
        assertEquals("999.9K", CountFormatter.format(999999L).toString());
        assertEquals("1.2M", CountFormatter.format(1200000L).toString());
        assertEquals("2.1B", CountFormatter.format(2100000000L).toString());
    }
}
