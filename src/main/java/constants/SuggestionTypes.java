package constants;

/**
 * Kinds of search results.
 */
public enum SuggestionTypes {
    /**
     * No behaviour here. Renaming or reordering changes each constant's name() and ordinal().
     */
    TYPE_USER,
    TYPE_HASHTAG
}
