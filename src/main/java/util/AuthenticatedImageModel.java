package util;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

/**
 * A Glide model for an image on the sticker server that needs the Authorization and udid headers.
 */
public class AuthenticatedImageModel extends GlideUrl {

    public AuthenticatedImageModel(String url, Headers headers) {
        super(url, headers);
    }
}
