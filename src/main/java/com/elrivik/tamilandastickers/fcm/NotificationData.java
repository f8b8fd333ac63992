package com.elrivik.tamilandastickers.fcm;

/**
 * Fields of the latest regular push message, shared between the message handler and the
 * notification it builds.
 */
public final class NotificationData {

    /**
     * Static, so each new message overwrites the previous one's fields and only the latest is
     * kept.
     */
    public static String imageUrl;
    public static String title;
    public static String content;
    public static String extraData;

    private NotificationData() {
    }
}
