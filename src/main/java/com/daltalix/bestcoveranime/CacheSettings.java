/*
 * Fixed switches read through static methods; each returns true, so caching, keeping files and
 * resuming queued downloads are always on.
 */
package com.daltalix.bestcoveranime;

/**
 * The cache's settings. The app offers no screen to change them, so each has its fixed value.
 */
public final class CacheSettings {
    /**
     * Private, so the class is only used through its static methods.
     */
    private CacheSettings() {
    }

    /**
     * Whether tracks may be downloaded into the cache at all.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Whether downloaded files are kept. When false, a cache sync treats every file as gone.
     */
    public static boolean keepCached() {
        return true;
    }

    /**
     * Whether a cache sync hands queued downloads (for example ones left from an earlier run) to
     * the cache service again.
     */
    public static boolean resumeQueued() {
        return true;
    }
}
