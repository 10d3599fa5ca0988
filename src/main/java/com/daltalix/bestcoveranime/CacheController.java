package com.daltalix.bestcoveranime;

/**
 * The audio cache as the screens hold it while bound (AudioCacheService implements it). The
 * screens keep a handle of this type only to drop it when the connection ends.
 */
public interface CacheController {
}
