/*
 * Robolectric tests that feed MyFirebaseMessagingService the intents the Firebase messaging
 * library delivers, then check what the service leaves behind: posted notifications in the shadow
 * NotificationManager, topic subscriptions, a shared-preferences flag and ApiConfig's ad interval.
 * push turns alternating key/value strings into a MESSAGING_EVENT intent and runs one service
 * start, and notifications reads what has been posted. The config test relaunches MainActivity
 * through start around edits to a temporary JSON file named by a system property. The image test
 * serves a PNG from a local HttpServer and polls until the asynchronous image load has produced a
 * notification.
 */
package com.elrivik.tamilandastickers.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elrivik.tamilandastickers.main.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import util.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a push as the app gets it: a MESSAGING_EVENT start with the data as extras. */
    private static ServiceController<MyFirebaseMessagingService> push(String... keyValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Arguments are read in pairs, so ("title", "New pack") becomes one extra title=New pack;
        // an odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // create() then startCommand(flags 0, startId 1) sends the intent through the service's
        // start path, the way a push arrives; the controller is returned so a caller can keep the
        // service reachable.
        return Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        // Returns every notification posted so far through the application's NotificationManager;
        // the tests read index 0 as the one just pushed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushShowsNotificationOpeningTheAppAndNewTokenSubscribesTopics() {
        push("title", "New pack", "content", "Diwali stickers");
        // Runs whatever the service queued on the main looper, so the notification is posted
        // before it is read.
        ShadowLooper.idleMainLooper();
        Notification n = notifications().get(0);
        assertEquals("New pack", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Diwali stickers", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind contentIntent is what a tap on the notification would launch.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Cleared first so the set compared below holds only subscriptions made in response to the
        // new token.
        FirebaseMessaging.clearSubscribedTopics();
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "t1"))
                .create().startCommand(0, 1);
        // Set equality demands exactly these two topics, no more and no fewer.
        assertEquals(Set.of("PUSH_RC", "all"), FirebaseMessaging.getSubscribedTopics());
    }

    @Test
    public void configStateMakesTheNextStartRefetchConfigInsteadOfNotifying() throws Exception {
        File config = File.createTempFile("remote", ".json");
        System.setProperty("remoteconfig.file", config.getPath());
        try {
            Files.writeString(config.toPath(), "{\"ad_interval\":{\"play_status_activity\":5}}");
            start();
            // A plain second launch with the file now saying 7 must not pick it up, so
            // shouldShowAd(5) below still holds.
            Files.writeString(config.toPath(), "{\"ad_interval\":{\"play_status_activity\":7}}");
            start();
            assertTrue(ApiConfig.getInstance().shouldShowAd(5));

            // A push carrying CONFIG_STATE=STALE must set the flag and post nothing, even though
            // it also carries a title.
            push("CONFIG_STATE", "STALE", "title", "ignored");
            ShadowLooper.idleMainLooper();
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CONFIG_STALE", false));
            assertTrue(notifications().isEmpty());
            // Only the launch after the stale flag is set takes in the file again, so 7 now
            // applies and 5 no longer does.
            start();
            assertTrue(ApiConfig.getInstance().shouldShowAd(7));
            assertFalse(ApiConfig.getInstance().shouldShowAd(5));
        } finally {
            // Cleared in finally so later tests never see this file, even when an assertion above
            // fails.
            System.clearProperty("remoteconfig.file");
            config.delete();
        }
    }

    /**
     * setup() drives MainActivity through create, start and resume; idling the looper then runs
     * the work those steps posted.
     */
    private static void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void imageUrlGivesBigPictureAndNoImageUrlPlainText() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // Android creates Picasso's provider (from its AAR's merged manifest) at process start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        try {
            ServiceController<MyFirebaseMessagingService> service = push("title", "Pic",
                    "imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
            // Picasso's dispatcher batches its results on the (paused) clock, so the clock moves on too.
            for (int i = 0; i < 200 && notifications().isEmpty(); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            assertNotNull(service.get()); // keeps the service, owner of Picasso's weakly held target, alive
            Notification n = notifications().get(0);
            // EXTRA_TEMPLATE holds the style's class name, so this checks that a BigPictureStyle
            // was applied.
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.getLargeIcon());
        } finally {
            server.stop(0);
        }

        // An empty imageUrl counts as no image: the notification is posted straight away as plain
        // text, with no icon or picture style.
        push("title", "Plain", "imageUrl", "");
        ShadowLooper.idleMainLooper();
        Notification plain = notifications().get(0);
        assertEquals("Plain", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(plain.getLargeIcon());
        assertFalse(Notification.BigPictureStyle.class.getName().equals(plain.extras.getString(Notification.EXTRA_TEMPLATE)));
    }
}
