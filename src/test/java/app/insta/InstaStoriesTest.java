/*
 * Robolectric tests of the stories part of the Instagram tab. They cover the tray of followed
 * users with stories, the StoryViewActivity viewer with its paging, hold-to-pause and downloads,
 * and the storage-permission prompt. Each test starts MainActivity through InstaTestSupport with a
 * saved account whose user id decides what the server returns, then reads views of the fragment
 * that insta() finds. The viewer is built by hand from the intent the tray starts, because
 * Robolectric only records started activities. Replies come on real threads, so most checks poll
 * through waitFor instead of a single looper idle.
 */
package app.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.activity.StoryViewActivity;
import com.elrivik.tamilandastickers.insta.model.StoryModel;
import com.elrivik.tamilandastickers.insta.model.UserModel;
import com.elrivik.tamilandastickers.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import screen.StoryDisplayFragment;

@RunWith(RobolectricTestRunner.class)
public class InstaStoriesTest extends InstaTestSupport {

    private static RecyclerView tray(MainActivity main) {
        return main.findViewById(R.id.storiesRecyclerView);
    }

    /**
     * Reads the visibility of a view inside the Instagram fragment; the fragment's view must
     * exist, which startMain waits for.
     */
    private static int visibility(MainActivity main, int id) {
        return insta(main).getView().findViewById(id).getVisibility();
    }

    @Test
    public void trayListsFollowedStoriesOrSaysNoneOrAsksToLogin() throws Exception {
        MainActivity loggedOut = startMain();
        // With no saved account, the login prompt shows and the no-stories message stays hidden.
        assertEquals(View.VISIBLE, visibility(loggedOut, R.id.loginLayout));
        assertEquals(View.GONE, visibility(loggedOut, R.id.noStoriesText));

        MainActivity main = startMain(account("1001", "kavya.tamil.stickers"));
        assertEquals(View.GONE, visibility(main, R.id.loginLayout));
        // The adapter count and the laid-out children are awaited separately, because rows are
        // attached only after the adapter is filled.
        waitFor(() -> tray(main).getAdapter().getItemCount() == 2);
        waitFor(() -> tray(main).getChildCount() == 2);
        // Row 0 is checked by its user name and row 1 by its real name, the two text fields each
        // row binds.
        assertEquals("chennai_foodie", ((TextView) tray(main).getChildAt(0).findViewById(R.id.storyUserName)).getText().toString());
        assertEquals("Madurai Diaries", ((TextView) tray(main).getChildAt(1).findViewById(R.id.storyUserRealName)).getText().toString());
        assertEquals(View.VISIBLE, visibility(main, R.id.storiesTitle));
        assertEquals(View.GONE, visibility(main, R.id.noStoriesText));

        MainActivity empty = startMain(account("1002", "arun")); // follows only a user without stories
        // An empty answer shows noStoriesText and hides the tray itself.
        waitFor(() -> visibility(empty, R.id.noStoriesText) == View.VISIBLE);
        assertEquals(View.GONE, visibility(empty, R.id.storiesRecyclerView));
    }

    /** Taps the tray row and returns the StoryViewActivity intent it started. */
    private Intent openStories(MainActivity main, int row) throws InterruptedException {
        // Both rows must be laid out so that either index can be clicked.
        waitFor(() -> tray(main).getChildCount() == 2);
        tray(main).getChildAt(row).performClick();
        // The intent is polled with peek, which leaves it in place, and then taken with get.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The viewer's page, stepped back to the first story (clicks do not idle the looper). */
    private static StoryDisplayFragment firstStory(StoryViewActivity viewer) throws InterruptedException {
        // The page fragment is added asynchronously, so the test waits for it and for its view.
        waitFor(() -> page(viewer) != null && page(viewer).getView() != null);
        View previous = page(viewer).getView().findViewById(R.id.storyPrevious);
        // Two steps back reach counter 0 from as far as index 2, the last of the first user's
        // three stories; the assert confirms the result.
        previous.performClick();
        previous.performClick();
        assertEquals(0, page(viewer).getCounter());
        return page(viewer);
    }

    private static StoryDisplayFragment page(StoryViewActivity viewer) {
        // Returns the viewer's StoryDisplayFragment, or null while none is added; callers poll
        // until it is not null.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StoryDisplayFragment) return (StoryDisplayFragment) fragment;
        }
        return null;
    }

    @Test
    public void storiesOpenInViewerThatPagesAndPauses() throws Exception {
        MainActivity main = startMain(account("1001", "kavya.tamil.stickers"));
        Intent intent = openStories(main, 0);
        assertEquals(StoryViewActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries all three stories of the first tray user, and the second story's file
        // path points under the server's /media/ path.
        ArrayList<StoryModel> stories = intent.getParcelableArrayListExtra("story_list");
        assertEquals(3, stories.size());
        assertEquals(1, stories.get(1).getType());
        assertTrue(stories.get(1).getFilePath().startsWith(server.baseUrl() + "/media/"));

        // A user the server has no stories for makes onStoriesCLick show the no_stories_available
        // toast.
        UserModel quiet = new UserModel();
        quiet.setUserId("2003");
        quiet.setUserName("quiet_user");
        insta(main).onStoriesCLick(quiet);
        waitFor(() -> main.getString(R.string.no_stories_available).equals(ShadowToast.getTextOfLatestToast()));

        StoryViewActivity viewer = Robolectric.buildActivity(StoryViewActivity.class, intent).setup().get();
        StoryDisplayFragment page = firstStory(viewer); // idling plays image stories through, so step back first
        View next = page.getView().findViewById(R.id.storyNext);
        // Next then previous moves the counter from 0 to 1 and back to 0.
        next.performClick();
        assertEquals(1, page.getCounter());
        page.getView().findViewById(R.id.storyPrevious).performClick();
        assertEquals(0, page.getCounter());

        next.performLongClick(); // hold: paused while the image loads
        // The test waits for the loader to hide, so the idle below measures the held playback and
        // not the load.
        waitFor(() -> page.getView().findViewById(R.id.storyDisplayLoader).getVisibility() == View.GONE);
        // Eight seconds of main-looper time pass during the hold, and the counter staying at 0
        // shows that playback did not advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(0, page.getCounter());
        long now = SystemClock.uptimeMillis();
        // performLongClick sends no touch events, so an ACTION_UP is built and dispatched by hand
        // to end the hold.
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0)); // release: plays on
        // Six more seconds let the story run out, and the counter reaches 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, page.getCounter());
    }

    private static File saved(String path) {
        // Saved files go under Downloads/InstaSaver, one folder per user plus .users for profile
        // pictures, as the paths in the tests show.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaSaver/" + path);
    }

    private static String savedUsers() {
        // Reads the users entry of the insta_accounts preferences, where the names of saved users
        // are recorded; it is the empty string if nothing was written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("insta_accounts", 0).getString("users", "");
    }

    @Test
    public void viewerSavesCurrentAllOrTheOnlyStory() throws Exception {
        MainActivity main = startMain(account("1001", "kavya.tamil.stickers"));
        StoryViewActivity viewer = Robolectric.buildActivity(StoryViewActivity.class, openStories(main, 0)).setup().get();
        // Starting from story 0 makes the current story story_2001_1.
        firstStory(viewer);

        viewer.findViewById(R.id.fabDownload).performClick();
        clickOption(viewer, R.id.layoutSecondaryOption); // current story only
        waitFor(() -> saved("chennai_foodie/story_2001_1.png").isFile());
        // The user's folder holds just that one file, so the current-story option saved nothing
        // else.
        assertEquals(1, saved("chennai_foodie").list().length);

        viewer.findViewById(R.id.fabDownload).performClick();
        clickOption(viewer, R.id.layoutPrimaryOption); // all stories, after the count message
        // Idles past the delay that follows the count message before the test waits for the files.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Saving all adds stories 2 and 3, with the video kept as .mp4, and also writes the user's
        // picture to .users.
        waitFor(() -> saved("chennai_foodie/story_2001_3.png").isFile() && saved("chennai_foodie/story_2001_2.mp4").isFile());
        waitFor(() -> saved(".users/chennai_foodie.jpg").isFile());
        assertTrue(savedUsers().contains("chennai_foodie"));

        // Row 1 is a user with a single story.
        StoryViewActivity single = Robolectric.buildActivity(StoryViewActivity.class, openStories(main, 1)).setup().get();
        waitFor(() -> page(single) != null && page(single).getView() != null);
        single.findViewById(R.id.fabDownload).performClick(); // one story: saved without asking
        waitFor(() -> saved("madurai_diaries/story_2002_1.png").isFile() && saved(".users/madurai_diaries.jpg").isFile());
        // The saved user's name is recorded in preferences as well.
        assertTrue(savedUsers().contains("madurai_diaries"));
    }

    private static void clickOption(StoryViewActivity viewer, int id) throws InterruptedException {
        // Waits for the download-dialog fragment and its view, then clicks the view with the given
        // id inside it.
        waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("download-dialog") != null
                && viewer.getSupportFragmentManager().findFragmentByTag("download-dialog").getView() != null);
        viewer.getSupportFragmentManager().findFragmentByTag("download-dialog").getView().findViewById(id).performClick();
    }

    @Test
    public void permissionLayoutAsksAndGrantLoadsStories() throws Exception {
        MainActivity main = startMain(account("1001", "kavya.tamil.stickers"));
        // With an account but without storage permission, the fragment first shows
        // permissionLayout.
        assertEquals(View.VISIBLE, visibility(main, R.id.permissionLayout));
        insta(main).getView().findViewById(R.id.allowPermissionButton).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request must include READ_EXTERNAL_STORAGE; other requested permissions are not
        // checked.
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        // Robolectric does not answer permission requests, so the grant is set on the application
        // and the result is delivered by hand with two results of 0, PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        ShadowLooper.idleMainLooper();
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(main, R.id.permissionLayout));
        // After the grant the tray loads and lists the same two users.
        waitFor(() -> tray(main).getAdapter().getItemCount() == 2);
    }
}
