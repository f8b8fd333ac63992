/*
 * This is a mutable Serializable bean assembled through setters. posts starts as an empty
 * ArrayList, so it is never null unless setPosts is given null. Every other reference field stays
 * null until it is set.
 */
package com.elrivik.tamilandastickers.insta.model.instamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A public profile with its counts and the first page of its posts; endCursor and hasNextPage
 * tell where the next page starts.
 */
public final class ProfileModel implements Serializable {
    private String id;
    private String name;
    private String username;
    private String hdProfilePic;
    private String biography;
    /**
     * The flag is false by default, so a profile reads as public until setPrivate(true) is called.
     */
    private boolean isPrivate;
    /**
     * postCount is kept separately from posts, which holds only the loaded page, so it need not
     * equal posts.size().
     */
    private long postCount;
    private long followersCount;
    private long followingCount;
    /**
     * Using ArrayList keeps the default value serializable; a list passed to setPosts must also be
     * Serializable for the profile to serialize.
     */
    private List<FeedModel> posts = new ArrayList<>();
    private String endCursor;
    /**
     * The flag is false unless set, so a profile whose paging was never filled in reads as having
     * no further page.
     */
    private boolean hasNextPage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHdProfilePic() {
        return hdProfilePic;
    }

    public void setHdProfilePic(String hdProfilePic) {
        this.hdProfilePic = hdProfilePic;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public long getPostCount() {
        return postCount;
    }

    public void setPostCount(long postCount) {
        this.postCount = postCount;
    }

    public long getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(long followersCount) {
        this.followersCount = followersCount;
    }

    public long getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(long followingCount) {
        this.followingCount = followingCount;
    }

    public List<FeedModel> getPosts() {
        return posts;
    }

    /**
     * The setter replaces the list with the caller's own, without copying, so later changes by the
     * caller show up here.
     */
    public void setPosts(List<FeedModel> posts) {
        this.posts = posts;
    }

    public String getEndCursor() {
        return endCursor;
    }

    public void setEndCursor(String endCursor) {
        this.endCursor = endCursor;
    }

    public boolean getHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }
}
