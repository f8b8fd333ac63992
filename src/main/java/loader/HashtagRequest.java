package loader;

import com.elrivik.tamilandastickers.insta.model.HashtagModel;

/**
 * What HashtagPostsFetcher loads: the hashtag, and whether this is a follow-up page (false for the
 * first one).
 */
public final class HashtagRequest {
    /**
     * Its name is what HashtagPostsFetcher queries.
     */
    public final HashtagModel hashtagModel;
    public final boolean nextPage;

    public HashtagRequest(HashtagModel hashtagModel, boolean nextPage) {
        this.hashtagModel = hashtagModel;
        this.nextPage = nextPage;
    }
}
