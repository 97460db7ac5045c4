/*
 * Describes one playable track and answers where its uri points; AudioService uses these answers
 * to choose between an asset, a cached file and a network source. The fields are public and
 * mutable, and only uri, title, description and type come through the constructor. writeToParcel
 * and CREATOR carry all ten fields in one fixed order, so both must change together.
 */
package com.mivorio.dev137436.app381591;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a track list: a live stream, a remote file, an asset file or a podcast feed.
 * The uri is the stream or file URL, or the asset's file name, and is the cache key.
 */
public class AudioItem implements Parcelable {

    /** The kinds named by the _track_types arrays. */
    public enum Type {
        /**
         * fromName ignores case, but CREATOR's valueOf needs the exact constant names that
         * writeToParcel writes.
         */
        LIVE, FILE, ASSET, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** "live", "file", "asset" or "feed"; anything else is a remote file. */
        public static Type fromName(String name) {
            if (name != null) {
                for (Type type : values()) {
                    // The input is trimmed before comparing, so "feed" or " Feed " give FEED,
                    // while "podcast" or null fall through to FILE.
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Its uri is null, so isSameAs on it is always false and isBlocked is always true.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The pubDate of a feed episode. */
    public String date;
    public String details;
    /** Seconds; 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE; CREATOR passes null here and sets the real type afterwards.
        this.type = type != null ? type : Type.FILE;
    }

    /** A sentinel that is the same track as none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false, and so does an a without uri, so even EMPTY compared with itself
        // is not the same track.
        return a != null && a.isSameAs(b);
    }

    /** Same uri and title; an item without uri matches nothing. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two null titles as equal.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** An asset or a file on this device. */
    public boolean isLocal() {
        // An asset counts as local whatever its uri. Otherwise the uri must be an absolute path or
        // a file: URI.
        return isAsset() || (uri != null && (uri.startsWith("/") || uri.startsWith("file:")));
    }

    /** An http(s) address that someone else can open. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file (not a live stream) that the cache can download. */
    public boolean isDownloadable() {
        // Live streams and feeds are excluded even when their uri is an http address.
        return type == Type.FILE && hasShareableUri();
    }

    /** A file that is neither local nor remote: only the cache can hold it. */
    public boolean isCachedOnly() {
        return type == Type.FILE && !isLocal() && !hasShareableUri() && !isBlocked();
    }

    /** Nothing to play. */
    public boolean isBlocked() {
        // A null or empty uri gives true.
        return uri == null || uri.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeString(details);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so uri, title and description are read
            // in the order they were written; the null type is replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.details = in.readString();
            item.duration = in.readInt();
            // valueOf throws IllegalArgumentException if the parcel holds an unknown type name.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
