/*
 * Robolectric tests of the account flow. The login web view turns cookies set on the sign-in page
 * into a saved account. The main screen's header and account dialog then list, switch, add and
 * delete accounts, and AccountManager keeps them across a re-init. Each test relies on
 * InstaTestSupport for the InstaServer, whose base URL is published as the insta.host property,
 * and on waitFor, because replies arrive on real threads. signIn drives the login screen the same
 * way each time: it puts the cookies into the shared CookieManager first, then triggers one
 * navigation by hand.
 */
package app.insta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.activity.LoginWebViewActivity;
import com.elrivik.tamilandastickers.insta.model.IGAccount;
import com.elrivik.tamilandastickers.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import network.AccountManager;
import network.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class InstaAccountsTest extends InstaTestSupport {
    /**
     * Cookies are set for this URL and the hand-made navigation targets it too, so both refer to
     * the same page.
     */
    private static final String PAGE = "https://www.instagram.com/";

    /** Opens the login screen, lets the "sign-in page" set the given cookies and navigate once. */
    private LoginWebViewActivity signIn(Intent intent, String... cookies) {
        // setup() takes the activity through create, start, resume and visible, so its WebView and
        // WebViewClient exist before any cookie is set.
        LoginWebViewActivity login = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
        for (String cookie : cookies) CookieManager.getInstance().setCookie(PAGE, cookie);
        WebView webView = login.findViewById(R.id.webView);
        // Nothing loads in Robolectric's WebView, so the client's shouldOverrideUrlLoading is
        // called by hand in place of the sign-in page's navigation; the cookies above must already
        // be set when it runs.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE);
        return login;
    }

    /**
     * Six known keys, with a sessionid whose user part, 1001, matches ds_user_id; the login test
     * expects this set to end in a saved account.
     */
    private static final String[] SESSION = {"csrftoken=csrf1001", "sessionid=1001%3Asession", "ds_user_id=1001",
            "mid=mid1001", "mcd=3", "rur=FRC"};

    @Test
    public void loginSavesAccountAndHeaderShowsShortenedName() throws Exception {
        MainActivity main = startMain();
        // The login card must start LoginWebViewActivity; the started intent is kept so the same
        // intent can be signed in and later answered with a result.
        main.findViewById(R.id.loginCard).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginWebViewActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started activity, so the login screen is built here from
        // that intent.
        LoginWebViewActivity login = signIn(started, SESSION);
        // The account lookup runs on a real thread, so the test waits until the activity finishes
        // itself instead of asserting at once.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        IGAccount saved = AccountManager.companion.getCurrentAccount();
        assertEquals("kavya.tamil.stickers", saved.getUsername());
        // The sessionid is stored exactly as the cookie held it, with %3A still encoded.
        assertEquals("1001%3Asession", saved.getSessionid());

        // receiveResult hands RESULT_OK back to the main screen as its activity result, after
        // which the header must show the account.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.accountLayout).getVisibility());
        // The 20-character username is shown as its first 15 characters followed by a dot.
        assertEquals("kavya.tamil.sti.", ((TextView) main.findViewById(R.id.usernameText)).getText().toString());
        ImageView picture = main.findViewById(R.id.profileImage);
        // The picture arrives asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cookiesNeedSessionAndFiveKnownKeys() throws Exception {
        // four known keys only, a sessionid still URL-encoded, no sessionid at all: nothing is requested or saved
        String[][] refused = {{"csrftoken=c", "sessionid=1001%3As", "ds_user_id=1001", "mid=m"},
                {"csrftoken=c", "sessionid=sessionid%3D%3A", "ds_user_id=1001", "mid=m", "mcd=3", "rur=FRC"},
                {"csrftoken=c", "ds_user_id=1001", "mid=m", "mcd=3", "rur=FRC", "urlgen=u"}};
        for (String[] cookies : refused) {
            // Each refused set starts from an empty saved cookie, so any non-empty value
            // afterwards could only come from this sign-in.
            SessionStore.saveCookie("");
            LoginWebViewActivity login = signIn(new Intent(), cookies);
            // A refused set leaves the store empty and the login screen open.
            assertEquals("", SessionStore.getInstance().cookie);
            assertFalse(login.isFinishing());
        }
        // exactly five known keys are taken, but the server does not know user 9: the login stays open
        LoginWebViewActivity login = signIn(new Intent(), "csrftoken=c", "sessionid=9%3As", "ds_user_id=9", "mid=m", "rur=FRC");
        // The cookies are taken before any server reply, so ds_user_id is already 9 without
        // waiting.
        assertEquals("9", SessionStore.getInstance().ds_user_id);
        // The failing lookup runs on a real thread; sleeping and then idling the main looper lets
        // its reply be handled before the login is checked to still be open.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(login.isFinishing());
        // A failed lookup must not leave a current account behind.
        assertFalse(AccountManager.companion.isLoggedIn());
    }

    @Test
    public void accountDialogListsSwitchesAddsAndDeletes() throws Exception {
        // Accounts are saved in this order, so row 0 is the first saved and row 1, the last saved,
        // is the current one.
        MainActivity main = startMain(account("1002", "arun"), account("1001", "kavya.tamil.stickers"));
        RecyclerView list = openAccounts(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // textViewActive is visible only on the current account's row.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.textViewActive).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.textViewActive).getVisibility());

        row(list, 0).performClick(); // switch to arun
        // The click's effects are posted, so the looper is idled before the current account and
        // header are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("arun", AccountManager.companion.getCurrentAccount().getUsername());
        assertEquals("arun", ((TextView) main.findViewById(R.id.usernameText)).getText().toString());
        // Switching also closes the account dialog, which is tagged add-account.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("add-account"));

        // The dialog is reopened so that its layoutChangeAccount entry can start the login screen
        // for another account.
        openAccounts(main);
        ((View) main.getSupportFragmentManager().findFragmentByTag("add-account").getView()
                .findViewById(R.id.layoutChangeAccount)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginWebViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        list = openAccounts(main);
        row(list, 1).findViewById(R.id.btnRemoveAccount).performClick(); // delete arun, the active one (switching moved it last)
        // Deleting asks first: until the confirm dialog's positive button is pressed, both
        // accounts remain.
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, AccountManager.companion.getAccounts().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, AccountManager.companion.getAccounts().size());
        // Removing the current account makes the remaining one current, and the header shows it
        // shortened again.
        assertEquals("kavya.tamil.stickers", AccountManager.companion.getCurrentAccount().getUsername());
        assertEquals("kavya.tamil.sti.", ((TextView) main.findViewById(R.id.usernameText)).getText().toString());
    }

    /**
     * Taps the header's account area, then waits for the add-account dialog to have a view and for
     * its RecyclerView to lay out one child per item, so that row() finds a holder for every
     * position.
     */
    private static RecyclerView openAccounts(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.accountLayout).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add-account") != null
                && main.getSupportFragmentManager().findFragmentByTag("add-account").getView() != null);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("add-account").getView()
                .findViewById(R.id.recyclerAccounts);
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out;
        // openAccounts' wait makes every position present.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void savedAccountsSurviveRestartAndDeletingLastLogsOut() {
        AccountManager.Companion accounts = AccountManager.companion;
        accounts.saveAccount(account("1001", "kavya.tamil.stickers"));
        IGAccount renewed = account("1001", "kavya.tamil.stickers");
        renewed.setSessionid("fresh");
        accounts.saveAccount(renewed); // same username replaces
        accounts.saveAccount(account("1002", "arun"));
        // init reloads the accounts as a restart would, so the checks below see only what was
        // persisted.
        accounts.init(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(2, accounts.getAccounts().size());
        // The last saved account is still current after init, and the replaced entry keeps its
        // first place in the list but carries the new sessionid.
        assertEquals("arun", accounts.getCurrentAccount().getUsername());
        assertEquals("fresh", accounts.getAccounts().get(0).getSessionid());
        accounts.deleteAccount("kavya.tamil.stickers"); // not current: current stays
        assertEquals("arun", accounts.getCurrentAccount().getUsername());
        accounts.deleteAccount("arun");
        // Deleting the only remaining account leaves nobody logged in.
        assertFalse(accounts.isLoggedIn());
    }
}
