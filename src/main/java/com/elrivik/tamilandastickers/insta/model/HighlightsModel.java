package com.elrivik.tamilandastickers.insta.model;

/**
 * One highlight reel of a profile: its id (used to load its stories), title and cover image.
 */
public final class HighlightsModel {
    private String id;
    private String title;
    private String coverUrl;

    /**
     * Lets the fields be filled one by one through the setters. Any field left unset stays null.
     */
    public HighlightsModel() {
    }

    public HighlightsModel(String id, String title, String coverUrl) {
        this.id = id;
        this.title = title;
        this.coverUrl = coverUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}
