/*
 * A plain holder whose public fields the cache service and the screens read and write directly;
 * the field defaults give an entry with no file, no temp path and state NONE.
 */
package com.daltalix.bestcoveranime;

/**
 * One entry of the audio cache: the file a track is downloaded to and what is happening to it.
 */
public class CacheItem {
    /**
     * What the cache or the player is doing with a track. The cache service sets the download
     * states, the screens the playback states.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Name of the track's file inside the cache directory ("" for none).
     */
    public String fileName = "";
    /**
     * Starts at NONE, the state of an entry that has no download.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is kept in the cache: set when a download completes, cleared
     * when the file is deleted.
     */
    public boolean pinned;
    /**
     * Stored playback position of the track in milliseconds.
     */
    public int progress;
    /**
     * Path the download is written to until it completes.
     */
    public String tempPath = "";

    /**
     * An entry that tracks nothing.
     */
    public static CacheItem empty() {
        // A new instance on each call, so callers can change its fields without affecting other
        // entries.
        return new CacheItem();
    }
}
