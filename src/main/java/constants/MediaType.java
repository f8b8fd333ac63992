package constants;

/**
 * Instagram media types of a post or carousel item.
 */
public final class MediaType {
    /**
     * InstaHttp.parseMedia sets FeedModel.itemType to exactly one of these.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private MediaType() {
    }
}
