/*
 * Shared base for the Instagram tests. Each test gets a fresh InstaServer, published to the app
 * through the insta.host system property, plus helpers that build accounts, start MainActivity on
 * the Instagram tab and poll for asynchronous results. account() must run after startServer,
 * because it builds picture URLs from the server's base URL.
 */
package app.insta;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.insta.model.IGAccount;
import com.elrivik.tamilandastickers.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import network.AccountManager;
import standin.InstaServer;

/** Starts the Instagram stand-in and points the app's Instagram hosts at it. */
public abstract class InstaTestSupport {
    protected InstaServer server;

    @Before
    public void startServer() throws Exception {
        server = InstaServer.start();
        // The property is set before any activity starts, so the app's requests go to this server
        // for the whole test.
        System.setProperty("insta.host", server.baseUrl());
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so a later test never sees a stopped
        // server's address.
        System.clearProperty("insta.host");
        server.stop();
    }

    /** Idles the main looper until the condition holds (network replies arrive on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so that
        // posted replies run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A final idle and check, so a timeout fails with an assertion instead of passing
        // silently.
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** An account as the login saves it, with its session cookies. */
    protected IGAccount account(String pk, String username) {
        IGAccount account = new IGAccount();
        account.setUsername(username);
        account.setName(username);
        account.setDs_user_id(pk);
        // The sessionid takes the form user id, then %3A, then session; for example, 1001 gives
        // 1001%3Asession.
        account.setSessionid(pk + "%3Asession");
        account.setCsrftoken("csrf" + pk);
        account.setMid("mid" + pk);
        account.setImage_url(server.baseUrl() + "/media/pic_" + pk + ".png");
        return account;
    }

    protected MainActivity startMain(IGAccount... accounts) throws InterruptedException {
        // Accounts are saved before MainActivity is built; InstaAccountsTest shows that the last
        // saved one becomes current.
        for (IGAccount account : accounts) AccountManager.companion.saveAccount(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select(); // the Instagram tab
        // Selecting the tab adds the fragment later, so the method waits for it and its view.
        waitFor(() -> insta(main) != null && insta(main).getView() != null);
        return main;
    }

    protected static InstaFragment insta(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InstaFragment) return (InstaFragment) fragment;
        }
        return null;
    }
}
