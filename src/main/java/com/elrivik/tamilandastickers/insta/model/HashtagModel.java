package com.elrivik.tamilandastickers.insta.model;

/**
 * A hashtag found by the search: its name (without '#') and how many posts use it.
 */
public final class HashtagModel {
    private final String name;
    private final long postCount;

    /**
     * Both fields are final, so a changed count needs a new instance.
     */
    public HashtagModel(String name, long postCount) {
        this.name = name;
        this.postCount = postCount;
    }

    public String getName() {
        return name;
    }

    public long getPostCount() {
        return postCount;
    }
}
