/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread and the
 * service stops itself when the queue is empty. Each request turns a cache file name into a parsed
 * AudioCacheMap registered with AudioCacheService. The outcome goes out as a local broadcast
 * carrying the same file name, so the receiver can match it to its request.
 */
package com.daltalix.bestcoveranime;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files directory into a new cache
 * map, registers the map under that name (AudioCacheService.register) and answers LOADED,
 * FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.daltalix.bestcoveranime.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent == null ? null : intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A request without a file name gets no broadcast at all.
        if (filename == null || filename.length() == 0) {
            return;
        }
        String action = BROADCAST_LOADED;
        try {
            // A missing file gives null and is reported as FILE_NOT_FOUND. A file that exists but
            // holds a malformed line makes AudioCacheMap.read throw, so nothing is registered and
            // ERROR is sent.
            AudioCacheMap map = readIndex(getFileStreamPath(filename));
            if (map == null) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheService.register(filename, map);
            }
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // intent is non-null here, since a null intent already returned for lack of a file name.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map stored in the file, or null when there is no such file.
     */
    static AudioCacheMap readIndex(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        // The stream is closed in finally even when parsing throws.
        FileInputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
