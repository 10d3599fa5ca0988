/*
 * Applies one finished download to the index of a named cache file. It uses the in-memory map when
 * one is registered, so its holders see the change; otherwise it loads the file or starts an empty
 * map. The index is then written through AudioCacheSaver.writeIndex, and the result goes out as a
 * local broadcast keyed by the track.
 */
package com.daltalix.bestcoveranime;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH): the entry is marked cached and DOWNLOADED in the
 * map registered under that name, or else in the file's own index, and the index is written. It
 * answers SAVED (with the autoplay flag and intent of the request) or ERROR. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.daltalix.bestcoveranime.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 0x5a7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a missing key or file name below, is dropped with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            return;
        }
        Intent broadcast = new Intent(BROADCAST_SAVED);
        try {
            AudioCacheMap map = AudioCacheService.lookup(filename);
            if (map == null) {
                map = AudioCacheLoader.readIndex(getFileStreamPath(filename));
            }
            if (map == null) {
                // A file that does not exist yet starts from an empty map, so the first finished
                // download of a cache still produces an index.
                map = new AudioCacheMap(null);
            }
            // Neither call deletes the file, since only clearing the flag, or NONE on an unkept
            // entry, does that. A new key's entry gets a file name made from the key, not from
            // EXTRA_PATH, which is only passed on.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeIndex(this, filename, map);
            broadcast.putExtra(AudioCacheService.EXTRA_PATH, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // getParcelableExtra is generic, so the cast picks the Parcelable overload of
            // putExtra.
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            // On error only the action changes: the path and autoplay extras are left out, but the
            // key is still added below.
            broadcast.setAction(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
