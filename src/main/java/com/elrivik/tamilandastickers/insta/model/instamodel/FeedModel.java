/*
 * This is a mutable Serializable bean filled through setters. Nothing is validated or copied, so
 * each getter returns exactly what was last set, or null or 0 if nothing was.
 */
package com.elrivik.tamilandastickers.insta.model.instamodel;

import java.io.Serializable;
import java.util.List;

/**
 * A post of a profile or hashtag feed. displayUrl is the video url for videos and the full image
 * otherwise; sliderItems is null unless the post is a carousel, whose items are FeedModels too.
 */
public final class FeedModel implements Serializable {
    private String shortcode;
    private String thumbnailUrl;
    private String displayUrl;
    private int itemType;
    private String postCaption;
    /**
     * The field is a long, so counts past Integer.MAX_VALUE fit.
     */
    private long likesCount;
    /**
     * ProfileModel is Serializable too, so serializing a post also writes its profile, including
     * that profile's posts.
     */
    private ProfileModel profileModel;
    /**
     * The slides are FeedModels themselves, so each slide carries its own displayUrl and itemType.
     */
    private List<FeedModel> sliderItems;

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getPostCaption() {
        return postCaption;
    }

    public void setPostCaption(String postCaption) {
        this.postCaption = postCaption;
    }

    public long getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(long likesCount) {
        this.likesCount = likesCount;
    }

    public ProfileModel getProfileModel() {
        return profileModel;
    }

    public void setProfileModel(ProfileModel profileModel) {
        this.profileModel = profileModel;
    }

    public List<FeedModel> getSliderItems() {
        return sliderItems;
    }

    /**
     * The setter stores the caller's list itself. For the post to serialize, that list
     * implementation must be Serializable too, as ArrayList is.
     */
    public void setSliderItems(List<FeedModel> sliderItems) {
        this.sliderItems = sliderItems;
    }
}
