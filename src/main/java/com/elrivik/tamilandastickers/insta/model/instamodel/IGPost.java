/*
 * This is a plain holder that callers fill in parts. The owner and media list are created with the
 * post and have no setters, so callers fill them through getIgUser()'s setters and by adding to
 * getIgPostMedia(). Counts and caption are set directly.
 */
package com.elrivik.tamilandastickers.insta.model.instamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A post fetched by link: its owner, counts, caption and media (one item, or one per carousel
 * slide).
 */
public final class IGPost {
    /**
     * The owner is never null, even before any owner data is set; its own fields start as null.
     */
    private IGUser igUser = new IGUser();
    /**
     * The counts stay 0 unless they are set.
     */
    private long comments;
    private long likes;
    private String caption;
    /**
     * The list starts empty. getIgPostMedia hands out this list itself, so additions made by
     * callers land here.
     */
    private List<Media> igPostMedia = new ArrayList<>();

    public IGUser getIgUser() {
        return igUser;
    }

    public long getComments() {
        return comments;
    }

    public void setComments(long comments) {
        this.comments = comments;
    }

    public long getLikes() {
        return likes;
    }

    public void setLikes(long likes) {
        this.likes = likes;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<Media> getIgPostMedia() {
        return igPostMedia;
    }

    /**
     * The class is static, so it holds no reference to a post; here it is reached only through
     * getIgUser().
     */
    public static final class IGUser {
        private String userName;
        private String fullName;
        private String profileUrl;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getFullName() {
            return fullName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public String getProfileUrl() {
            return profileUrl;
        }

        public void setProfileUrl(String profileUrl) {
            this.profileUrl = profileUrl;
        }
    }

    /** mediaUrl is the video for videos and the image otherwise; thumbnailUrl is always an image. */
    public static final class Media {
        /**
         * Media is immutable: all three values are fixed by the constructor.
         */
        private final String mediaUrl;
        private final boolean isVideo;
        private final String thumbnailUrl;

        public Media(String mediaUrl, boolean isVideo, String thumbnailUrl) {
            this.mediaUrl = mediaUrl;
            this.isVideo = isVideo;
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getMediaUrl() {
            return mediaUrl;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }
}
