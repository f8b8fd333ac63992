package com.elrivik.tamilandastickers.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elrivik.kada.R;
import com.elrivik.tamilandastickers.main.MainActivity;

import java.util.Map;

/**
 * Receives push messages; messages carrying CONFIG_STATE only mark the configuration stale, all
 * others become a notification with an optional picture.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Payload of the latest regular message; showNotification reads title, content and extraData
     * from here, so it must be set before any notification is built.
     */
    Map<String, String> data;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the presence of the key matters, its value is never read.
        if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
            // It's a message from the remote config service.
            // Set the fact that the Configurations should be updated
            PreferenceManager.getDefaultSharedPreferences(
                    this).edit()
                    .putBoolean("CONFIG_STALE", true)
                    .apply();
        } else {
            // Message is for regular notification
            this.data = remoteMessage.getData();
            NotificationData.imageUrl = data.get("imageUrl");
            // A missing or empty imageUrl skips the download and shows a text-only notification at
            // once.
            if (NotificationData.imageUrl == null || NotificationData.imageUrl.isEmpty()) {
                showNotification(null);
            } else {
                // The image is posted to the main looper and the notification is shown later from
                // the Picasso target.
                loadImageOnMainThread(NotificationData.imageUrl);
            }
        }
    }


    private void loadImageOnMainThread(String imageUrl) {
        // Load the image on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> loadImage(imageUrl));
    }

    private void loadImage(String imageUrl) {
        // Load the image into the target, which then shows the notification
        Picasso.get().load(imageUrl).into(imageTarget);
    }

    private void showNotification(Bitmap bitmap) {
        // Fetching the notification Parameter
        NotificationData.title = data.get("title");
        NotificationData.content = data.get("content");
        NotificationData.extraData = data.get("extraData");

        // Here the NOTIFICATION_CHANNEL_ID could be String such as stickerapp
        final String NOTIFICATION_CHANNEL_ID = "101";

        // Tapping the notification opens MainActivity.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and a fixed intent mean every notification reuses the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0
                /* Request code */, intent,
                0);
        // Creating the Notification and setting the parameter of the notification.

        // Get the notification manager for create the notification and to notify notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only in OREO we need NOTIFICATION_CHANNEL so that checking is here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel with an existing ID does not duplicate it, so repeating this on
            // each message is harmless.
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Notification",
                    NotificationManager.IMPORTANCE_MAX);
            // Configure the notification channel.
            mChannel.setDescription("Sticker Notifications");
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(this, R.color.primary));
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_app_logo)
                .setContentTitle(NotificationData.title)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentText(NotificationData.content)
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());
        // Without a bitmap the notification keeps the default style and no large icon.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            builder.setStyle(style).setLargeIcon(bitmap);
        }
        // Priority applies on versions before channels; from O onward the channel importance
        // governs.
        builder.setPriority(Notification.PRIORITY_MAX);
        // This method notify the notification to user
        notificationManager.notify(1, builder.build());

    }

    // Called with a new registration token; subscribes this device to the topics.
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("NEW_TOKEN", "Token refreshed");
        // Subscribes to both topics on every token refresh, so pushes to either reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    // Creating the Image Target to load the image from url.
    Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        // On failure the message is shown as a text-only notification.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            showNotification(null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
}
