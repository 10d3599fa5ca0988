/*
 * Immutable snapshot of a stream's station fields: the two strings are reached through getters,
 * and the counts, status and bitrate are public final ints set once by the constructor. A single
 * shared instance built with blank text and zero counts answers empty(), so callers test for
 * missing info by identity.
 */
package com.daltalix.bestcoveranime;

/**
 * A live stream's station status, as its Shoutcast-style status page (7.html) and its stream
 * headers give it. The shared empty() object stands for "no station info".
 */
public class ShoutcastInfo {
    /**
     * Created once at class load; empty() always returns this object, so an == check against it
     * works, while a new instance with the same zero values would not match it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", "", 0, 0, 0, 0, 0, 0);

    /** Non-zero while the station is on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String name;
    private final String songTitle;

    /**
     * Stores every argument as given, with no checks; the two strings come first, then status, the
     * four listener counts and bitrate, so two swapped ints would still compile.
     */
    public ShoutcastInfo(String name, String songTitle, int status, int currentListeners,
                         int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
        this.name = name;
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one object that holds no station info; callers compare against it with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return The station's name, "" when it gave none
     */
    public String getName() {
        return name;
    }

    /**
     * @return The title of the song on the air now, "" when there is none
     */
    public String getSongTitle() {
        return songTitle;
    }
}
