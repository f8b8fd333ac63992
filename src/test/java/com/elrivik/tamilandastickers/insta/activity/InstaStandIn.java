package com.elrivik.tamilandastickers.insta.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.elrivik.tamilandastickers.insta.model.IGAccount;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import network.AccountManager;
import standin.InstaServer;

/** Test support: the Instagram stand-in as "insta.host", a logged-in account, waiting for background work. */
public final class InstaStandIn {
    private static InstaServer server;

    public static void start() {
        try {
            // The server starts only while the field is null, so repeated start calls share one
            // server. A failed start is rethrown as an AssertionError, so callers need no checked
            // exceptions.
            if (server == null) server = InstaServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.setProperty("insta.host", server.baseUrl());
        IGAccount account = new IGAccount();
        account.setUsername("kavya.tamil.stickers");
        account.setSessionid("sess-1");
        account.setCsrftoken("csrf-1");
        account.setDs_user_id("1001");
        account.setMid("mid-1");
        AccountManager.companion.saveAccount(account);
    }

    public static void stop() {
        if (server != null) server.stop();
        // Clearing the field makes the next start launch a fresh server instead of reusing the
        // stopped one.
        server = null;
        System.clearProperty("insta.host");
    }

    /** Runs the main looper (advancing its clock) until done, for at most 15 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline uses real wall-clock time, so the 15 s limit is independent of the looper's
        // simulated clock.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each round advances the looper clock by 50 ms so delayed posts run. The 20 ms real
            // sleep then lets background threads make progress before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A file under Download/InstaSaver. */
    public static File saved(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaSaver/" + path);
    }
}
