/*
 * This is an immutable search result, and how its fields read depends on the type. SearchActivity
 * builds a hashtag entry with a post-count text such as "1200 posts" in name and a null
 * profilePic. Readers must therefore not expect a picture for hashtags.
 */
package com.elrivik.tamilandastickers.insta.model.instamodel;

import constants.SuggestionTypes;

/**
 * A search result: a user (username, full name, picture) or a hashtag (its name in username).
 */
public final class SuggestionModel {
    private final SuggestionTypes suggestionType;
    private final String username;
    private final String name;
    private final String profilePic;

    public SuggestionModel(SuggestionTypes suggestionType, String username, String name, String profilePic) {
        this.suggestionType = suggestionType;
        this.username = username;
        this.name = name;
        this.profilePic = profilePic;
    }

    public SuggestionTypes getSuggestionType() {
        return suggestionType;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getProfilePic() {
        return profilePic;
    }
}
