/*
 * The class is Parcelable, so it can be put in a Bundle or Intent. writeToParcel writes the uri
 * and then one byte for the flag, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.elrivik.tamilandastickers.insta.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved file shown in the history preview: its uri and whether it is a video.
 */
public final class FilesModel implements Parcelable {
    private Uri uri;
    private boolean isVideo;

    public FilesModel(Uri uri, boolean isVideo) {
        this.uri = uri;
        this.isVideo = isVideo;
    }

    private FilesModel(Parcel in) {
        // Uri's own class loader is needed to rebuild the Uri from the parcel.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        // The flag is written as 1 or 0, and any non-zero byte reads as true.
        this.isVideo = in.readByte() != 0;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isVideo() {
        return isVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeByte((byte) (isVideo ? 1 : 0));
    }

    public static final Creator<FilesModel> CREATOR = new Creator<FilesModel>() {
        @Override
        public FilesModel createFromParcel(Parcel in) {
            return new FilesModel(in);
        }

        @Override
        public FilesModel[] newArray(int size) {
            return new FilesModel[size];
        }
    };
}
