/*
 * Holds one sticker pack's metadata from contents.json together with the parts filled in later:
 * the two store links, the sticker list and whether WhatsApp already has the pack. The final
 * fields are set only by the constructors, while the links, stickers and the whitelist flag are
 * changed through setters after construction. Parcelable lets a whole pack, stickers included, be
 * passed between screens in an Intent or Bundle. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so a field added to one must be added at the same position
 * in the other.
 */
package com.elrivik.tamilandastickers.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A sticker pack as described by contents.json. stickerType "premium" marks a pack that has to be
 * unlocked with a rewarded ad; any other value is free.
 */
public class StickerPack implements Parcelable {
    public final String identifier;
    public final String name;
    public final String publisher;
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String stickerType;
    public final String licenseAgreementWebsite;
    public final String imageDataVersion;
    public final boolean avoidCache;
    public final boolean animatedStickerPack;

    public String iosAppStoreLink;
    public String androidPlayStoreLink;
    /**
     * Not set by the public constructor, so it stays null until setStickers is called; callers
     * such as StickerImageAdapter.getItemCount check for null.
     */
    private List<Sticker> stickers;
    /**
     * Whether WhatsApp reports the pack as added, as found by StickerWhitelist.isWhitelisted;
     * false until the setter is called.
     */
    private boolean isWhitelisted;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail, String publisherWebsite,
                       String privacyPolicyWebsite, String stickerType, String licenseAgreementWebsite, String imageDataVersion,
                       boolean avoidCache, boolean animatedStickerPack) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.stickerType = stickerType;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
        this.animatedStickerPack = animatedStickerPack;
    }

    /**
     * Reads the fields in writeToParcel's order; a single field out of place shifts every later
     * read and yields wrong values or a failed read.
     */
    protected StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        stickerType = in.readString();
        licenseAgreementWebsite = in.readString();
        imageDataVersion = in.readString();
        // Parcel has no boolean read here, so each flag travels as one byte, where 1 means true
        // and 0 means false.
        avoidCache = in.readByte() != 0;
        animatedStickerPack = in.readByte() != 0;
        iosAppStoreLink = in.readString();
        androidPlayStoreLink = in.readString();
        // Builds the list with Sticker.CREATOR; a null list written by writeTypedList comes back
        // as null rather than empty.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        isWhitelisted = in.readByte() != 0;
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    public boolean getIsWhitelisted() {
        return isWhitelisted;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format that the Parcel constructor mirrors.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(stickerType);
        dest.writeString(licenseAgreementWebsite);
        dest.writeString(imageDataVersion);
        dest.writeByte((byte) (avoidCache ? 1 : 0));
        dest.writeByte((byte) (animatedStickerPack ? 1 : 0));
        dest.writeString(iosAppStoreLink);
        dest.writeString(androidPlayStoreLink);
        // Each sticker is written through its own writeToParcel: file name, emojis, then size.
        dest.writeTypedList(stickers);
        dest.writeByte((byte) (isWhitelisted ? 1 : 0));
    }
}
