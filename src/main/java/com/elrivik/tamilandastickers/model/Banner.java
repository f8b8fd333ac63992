/*
 * This is a Jackson-bound bean. The public no-arg constructor and the setters let Jackson build it
 * from the remote-config JSON. Unknown keys are skipped, and keys that are absent leave their
 * fields null.
 */
package com.elrivik.tamilandastickers.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One banner of the remote-config "banners" array. "games" banners carry their own grid of
 * sub-banners, which GamesActivity receives as a Banner[] extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner implements Serializable {

    private String title;
    private String image;
    private String action;
    private String actionData;
    private String subAction;
    /**
     * Nested Banners are parsed with the same rules and are null when the JSON has none. Because
     * Banner is Serializable, the whole array can go into an Intent extra.
     */
    private Banner[] subBanners;

    public Banner() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public String getSubAction() {
        return subAction;
    }

    public void setSubAction(String subAction) {
        this.subAction = subAction;
    }

    public Banner[] getSubBanners() {
        return subBanners;
    }

    /**
     * The setter stores the array itself, without copying it.
     */
    public void setSubBanners(Banner[] subBanners) {
        this.subBanners = subBanners;
    }
}
