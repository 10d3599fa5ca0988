/*
 * Describes a playlist track and carries it between components as a Parcelable. Identity is judged
 * by isSameAs on url, title and type only, so items that differ in description, album, artist or
 * year still count as the same track. StreamType names the source kind and maps to and from the
 * lower-case names of the track-types array.
 */
package com.daltalix.bestcoveranime;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (url), what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, named in the track-types array as "asset", "file" or "stream".
     */
    public enum StreamType {
        /** A file inside the app's assets. */
        ASSET,
        /** A remote file over HTTP. */
        FILE,
        /** A live stream. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Returns null for a name that is not one of the three types.
         */
        static StreamType fromName(String name) {
            for (StreamType type : values()) {
                // The match is exact on the lower-case form, so "Stream" or " stream" gives null,
                // while fromName(t.typeName()) always gives t back.
                if (type.name().toLowerCase(Locale.US).equals(name)) {
                    return type;
                }
            }
            return null;
        }

        String typeName() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** Asset path, or the URL of a remote file or stream; also the track's cache key. */
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType stream;

    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * A placeholder that is the same as no track, not even another placeholder.
     */
    public static AudioItem none() {
        // With url null, isSameAs is false even for the placeholder against itself, while
        // isSameTrack(null, null) is true.
        return new AudioItem(null, null, null, StreamType.FILE);
    }

    /**
     * Null-safe isSameAs: two nulls are the same track.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    /**
     * The same track: same url, title and type. An item without url is never the same as any.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url)
                && TextUtils.equals(title, other.title) && stream == other.stream;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /**
     * True for a remote file or stream, which may be downloaded into the cache.
     */
    public boolean isRemote() {
        // A null type is neither remote nor an asset, so showsUrl() is true for it.
        return stream == StreamType.FILE || stream == StreamType.STREAM;
    }

    /**
     * True when the url is worth showing, as in shared text: every track that is not an asset.
     */
    public boolean showsUrl() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR exactly; a field added on one side
        // must go in at the same place on the other.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes as its enum name, and a null type stays null.
        out.writeString(stream == null ? null : stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in the order they were written; the type is read last and set
            // afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String stream = in.readString();
            // valueOf throws IllegalArgumentException for a name that is no StreamType.
            item.stream = (stream == null) ? null : StreamType.valueOf(stream);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
