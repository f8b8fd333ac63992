/*
 * This is a Parcelable value. writeToParcel writes filePath then type, and the Parcel constructor
 * used by CREATOR must read them in that same order, or the fields come back swapped.
 */
package com.elrivik.tamilandastickers.insta.model;

import android.os.Parcel;
import android.os.Parcelable;

/** One story item: the media URL and its type (1 = video, 0 = image). */
public class StoryModel implements Parcelable {
    private final String filePath;
    private final int type;

    /**
     * Both fields are final and set once, so a StoryModel never changes after construction.
     */
    public StoryModel(String filePath, int type) {
        this.filePath = filePath;
        this.type = type;
    }

    protected StoryModel(Parcel in) {
        this.filePath = in.readString();
        this.type = in.readInt();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        // A null filePath survives the round trip, because writeString and readString both carry
        // null.
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoryModel> CREATOR = new Creator<StoryModel>() {
        @Override
        public StoryModel createFromParcel(Parcel in) {
            return new StoryModel(in);
        }

        @Override
        public StoryModel[] newArray(int size) {
            return new StoryModel[size];
        }
    };
}
