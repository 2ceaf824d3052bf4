package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder, or an
 * http(s) address for a remote track or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as named in an album's track_types array. */
    public enum TrackType {
        /**
         * Names go into parcels and come back through valueOf, so renaming a constant breaks
         * reading parcels written with the old name.
         */
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or empty name counts as an asset. */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Case is ignored, so "remote" gives REMOTE. A null name matches nothing and falls
                // to ASSET.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Shared instance with public mutable fields; changing one changes every empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * These start as "", unlike title and description, which hold whatever was passed.
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public String imageUrl = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return !isRemote();
    }

    /** A remote file can be kept in the download cache; a live stream never ends, so it can't. */
    public boolean isCacheable() {
        // type must be non-null here, or this throws.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isDownloadable() {
        return isCacheable();
    }

    /** Only an address others can open is worth sharing. */
    public boolean isShareable() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Both uri and type must match. Items with null uris are never the same, though areSame
        // still holds for an item and itself.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(imageUrl);
        // type must be non-null. createFromParcel reads fields back in this exact order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type stays null until its string, written last, is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.imageUrl = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
