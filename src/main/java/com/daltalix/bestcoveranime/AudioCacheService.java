/*
 * Keeps one current audio cache map, starts background services that download, save, load, merge
 * and update cache entries, and turns their results back into the map's state and into local
 * broadcasts for clients. Requests arrive through the binder or as start-command actions. They
 * change the current AudioCacheMap and start FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater. Those services answer with local broadcasts, which the four inner receivers
 * handle. The shared state is the current map and its file name, a static registry of maps by file
 * name, a pending-key set and an active-download counter that keep the service in the foreground,
 * and update/save timestamps that decide whether a save is due. onCreate must run before anything
 * else, because it creates the local broadcast manager and registers the receivers.
 */
package com.daltalix.bestcoveranime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public methods work on whichever map is current at call time; a map that is replaced stays
 * reachable only through register()/lookup().
 */
public class AudioCacheService extends Service implements CacheController {
    //region Instance constants/variables
    private String currentFileName = "";
    /**
     * A file to load once the running save ends: each saver outcome loads it if non-empty and then
     * clears it, and loadFile also clears it when it starts loading that same name.
     */
    private String queuedFileName = "";
    /**
     * File of the save now running; startSaver refuses a second save of this name, and saver
     * broadcasts for any other name are ignored; reset to "" when the save ends.
     */
    private String savingFile;
    /**
     * File of the load now running; loadFile will not start it twice, and loader
     * CANCELLED/FILE_NOT_FOUND/ERROR events only count when they name this file.
     */
    private String loadingFile;
    /**
     * Keys whose download was started here or reported DOWNLOADING; null whenever empty, because
     * each removal nulls the set after its last key, so every reader checks for null first.
     */
    private Set<String>pendingDownloads;
    /**
     * Number of downloads counted as running; the service stays in the foreground while it is
     * above zero, and each decrement clamps it at zero before saving and leaving the foreground.
     */
    private int activeDownloads;
    /**
     * Built once by buildNotification() and reused, so each progress update edits the same builder
     * and reposts the one download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The four receivers are non-null only while registered; onCreate tests for null so none is
     * registered twice, and onDestroy unregisters and nulls each.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map that becomes current, so a delete done by the map ends in a DELETED
     * broadcast on success or an ERROR broadcast with the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to the current map; every status change it receives stamps lastUpdateTime, which
     * makes hasUnsavedChanges() true, then goes out as a STATUS_CHANGE broadcast and to
     * externalListener.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // This stamp is what makes saveIfChanged() write the cache after downloads finish.
            lastUpdateTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.daltalix.bestcoveranime.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name(), so receivers turn it back with
            // CacheState.valueOf.
            broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_STATUS, state.name());
            broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FILE, key);
            localBroadcast.sendBroadcast(broadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Built during field setup with deleteListener only; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY and then attaches statusForwarder.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Static, so the maps outlive a single service instance; onDestroy does not clear it. Created
     * lazily by register(), and holds at most one map per file name.
     */
    private static Map<String,AudioCacheMap>cacheMaps;
    /**
     * Milliseconds of the last change to the current map, set by statusForwarder and by LOADED
     * handling.
     */
    private long lastUpdateTime;
    /**
     * Set only from saveStartTime when a SAVED broadcast matches savingFile; compared with
     * lastUpdateTime.
     */
    private long lastSavedTime;
    /** When the running save started; changes after it are not in the saved file. */
    private long saveStartTime;
    /**
     * Created in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;
    /**
     * When non-null it gets each status change right after the STATUS_CHANGE broadcast.
     */
    private StatusListener externalListener;
    //endregion Instance constants/variables

    //region Constants
    private static final String PREF_FILE_NAME = "AudioCacheService";
    //endregion Constants

    //region Public methods
    /**
     * Makes the given file the current cache. The previous cache is registered and saved first.
     * @param fileName The file to set
     */
    public void setCurrentFile(String fileName) {
        // Empty names are ignored; a call with the name already current returns without saving or
        // loading.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With a current name, the old map is registered under it and saved before the
                // switch; without one, the unnamed map's entries are merged into the new file's
                // map.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // save now if we can
                    register(currentFileName,cacheMap);
                    // Registering first keeps the old map reachable through lookup() once cacheMap
                    // is replaced below; saveFile passes cacheMap because this name is still
                    // current here.
                    saveFile(currentFileName);
                } else {
                    // Example: current name "" with key K in the map; setCurrentFile("x") finds no
                    // map for "x", creates one, merges K into it, registers it as "x" and starts
                    // loading "x".
                    switchCache(fileName,true);
                    return;
                }
            }
            // Also reached when cacheMap is null, as after onDestroy; switchCache then builds or
            // looks up the map for this name.
            switchCache(fileName,false); // don't merge to keep this one separate
        }
    }

    /**
     * This method queues up a download of the specified key
     * @param key The key of the item to download
     * @param overwrite Whether to overwrite an existing download
     * @param autoplay Whether to start playing when done
     * @param playIntent A PendingIntent to trigger the playthrough.
     * @return TRUE if the download was scheduled, already pending or already cached (if !overwrite). False otherwise.
     */
    public boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay,PendingIntent playIntent) {
        // if this file is already being downloaded there's nothing to do
        if (isPending(key)) {
            // A second request for a key already pending neither restarts the downloader nor
            // increments activeDownloads again.
            return true;
        }

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Without overwrite, a cached key is reported ALREADY_IN_CACHE only while its file
                // is still on disk; if the file is gone the request falls through and downloads it
                // again.
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        // The item is marked READY and the broadcast carries the key and its
                        // existing path.
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.daltalix.bestcoveranime.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, key);
                        broadcast.putExtra(EXTRA_TO_PATH, path);
                        localBroadcast.sendBroadcast(broadcast);
                        return true;
                    }
                }
                // When caching is disabled nothing is queued and the method returns false, even
                // for a valid key.
                if (CacheSettings.isEnabled()) {
                    // if we're good to download
                    cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                    // first ensure the directory exists
                    File dir = new File(cacheMap.getDir());
                    // The mkdirs() result is not checked; an existing directory simply returns
                    // false here.
                    dir.mkdirs();
                    // The temporary path is computed by the map and stored back on the item; the
                    // downloader itself is given the final path from getPath().
                    String tempFile = cacheMap.getTempPath(key);
                    cacheMap.setTempPath(key, tempFile);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                    intent.putExtra("com.daltalix.bestcoveranime.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The name of the cache current at start; the downloader receiver compares it
                    // with currentFileName to decide forCurrentCache when results come back.
                    intent.putExtra("com.daltalix.bestcoveranime.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.daltalix.bestcoveranime.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                    }
                    intent.putExtra(EXTRA_OVERWRITE, false); // because we already checked or we wouldn't have gotten this far
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.daltalix.bestcoveranime.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // Every download started counts as one active download and puts the service
                    // in the foreground. Only terminal events in the downloader and updater
                    // receivers decrement the counter and call stopForeground().
                    Notification notification = buildNotification().setContentText("").build();
                    ++activeDownloads;
                    // Every start reposts the notification under the same id, so several downloads
                    // share one foreground notification.
                    startForeground(R.id.audio_download_notification,notification);
                    startService(intent);
                    // Marking the key pending makes repeat requests return early and lets the
                    // terminal receivers count this download off.
                    addPending(key);
                    return true;
                }
            }
        }
        // Reached when there is no map, when the key is null or empty, or when caching is
        // disabled.
        return false;
    }

    /**
     * A command to delete a specific file from the cache. If the file is not in the cache this command has no effect.
     * @param key The file to delete
     * @return True if the file was in the cache.
     */
    public boolean deleteFile(final String key) {
        // Returns false when there is no map, the key is null or empty, caching is disabled, or
        // the key is not cached.
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // For an existing file the delete runs in a FileDeleteTask and true is
                    // returned before it finishes; the result arrives through the callback.
                    if (file.exists()) {
                        // Runs later: the map of this request is updated, even when the service was
                        // destroyed or another cache became current meanwhile.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // On success the item's flag is cleared and its state set to
                                    // READY in the map captured above, then DELETED is broadcast
                                    // with the key and path.
                                    map.setFlag(key, false);
                                    map.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // The file is already gone, so the item is reset at once and no broadcast
                        // is sent.
                        cacheMap.setFlag(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                // True is also returned when the cached item has an empty path, although nothing
                // is deleted then.
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the downloader to cancel the download of the given key if it is queued or downloading.
     * @param key The key of the download to cancel
     */
    public void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(key);
                // Only queued or running downloads are cancelled; in any other state the call does
                // nothing. The state is not changed here: it changes when the downloader answers
                // with CANCELLED.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    // Carries the key, a timestamp and the current cache name, matching the extras
                    // of the start request.
                    Intent intent = new Intent("com.daltalix.bestcoveranime.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra("com.daltalix.bestcoveranime.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.daltalix.bestcoveranime.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Downloads this key without overwriting and without autoplay.
     * @param key The key of the item to download
     * @return The result of downloadWithOptions().
     */
    public boolean download(String key) {
        return downloadWithOptions(key, false, false,null);
    }

    /**
     * Returns whether this key is cached in the current cache
     * @param key The key to check for
     * @return True if it's in the cache, false if not.
     */
    public boolean isCached(String key) {
        if (cacheMap != null) {
            // Delegates to the current map; false when there is none, as after onDestroy.
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Retrieves the local path for a cache item
     * @param key The key to look for
     * @return The local path or "" if there is no cache
     */
    public String getCachePath(String key) {
        if (cacheMap != null) {
            // Returns "" rather than null when there is no map.
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns whether this item is tracked by the current cache
     * @param key The key to look for
     * @return True if it's tracked, false if not
     */
    public boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    /**
     * Asks the loader to merge the given cache file into the current cache and delete it,
     * unless it was marked as not found or is the current file.
     * @param filename The cache file to merge
     */
    public void prefetch(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra("com.daltalix.bestcoveranime.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            // Returns CacheItem.empty() rather than null when there is no map.
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            // Without a current map the progress is dropped.
            cacheMap.setProgress(key, progress);
        }
    }

    public void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            // Without a current map the flag is dropped.
            cacheMap.setFlag(key, flag);
        }
    }

    public void setState(String key,CacheItem.CacheState state) {
        if (cacheMap != null) {
            // Without a current map the state is dropped.
            cacheMap.setState(key, state);
        }
    }

    /**
     * Stores the playback position of a track (0 to play it from the start).
     * @param key The key of the track
     * @param position The position in milliseconds
     */
    public void setPlaybackPosition(String key, int position) {
        // The position is kept in the item's progress value, so it shares that field with
        // setProgress().
        setProgress(key, position);
    }

    /**
     * Registers a cache map in the shared collection, or removes the entry when the map is null.
     * @param filename The filename by which to register it.
     * @param map the map object to register
     */
    public static void register(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. ConcurrentHashMap cannot hold null values, so a null
        // map is turned into a removal of that name.
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }
                if (map != null) {
                    // A second registration under the same name replaces the earlier map.
                    cacheMaps.put(filename,map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * This will retrieve an existing cache map
     * @param filename The filename for which to look up the map object.
     * @return Will be null or the cache object registered with this name.
     */
    public static AudioCacheMap lookup(String filename) {
        // Returns null for a null or empty name, before the first register(), or when nothing is
        // registered under the name.
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps != null) {
                    return cacheMaps.get(filename);
                }
            }
        }
        return null;
    }
    //endregion Public methods

    //region Messagers
    final void broadcastLoadError() {
        // Generic failure: FILE is "" and there is no message; used for loader and saver failures
        // and for downloader errors that arrive without a message.
        Intent broadcast = new Intent();
        broadcast.setAction(com.daltalix.bestcoveranime.AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FILE, "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent for cancelled saves and loads, naming the cache file rather than a key.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.daltalix.bestcoveranime.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent once a cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.daltalix.bestcoveranime.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Carries the downloaded key and its local path; sent by the downloader and updater receivers.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(com.daltalix.bestcoveranime.AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI, uri);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Carries the key and a human-readable message, as for failed deletes or downloader errors.
     */
    final void broadcastError(String key,String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(com.daltalix.bestcoveranime.AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FILE, key);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Carries the deleted key and the path that was removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(com.daltalix.bestcoveranime.AudioCacheService.BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI, key);
        broadcast.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(broadcast);
    }
    //endregion Messagers

    //region Helper methods
    private void switchCache(String fileName, boolean merge) {
        // Two paths: a name with no registered map gets a new map and a load; a registered name
        // becomes current at once, and its stored entries are not loaded again.
        AudioCacheMap registered = lookup(fileName);
        if (registered == null) {
            // no map registered for this file yet: start a new one and load the file into it
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (merge && previous != null) {
                // With merge, the entries of the map that was current are copied into the new one
                // before the load starts.
                cacheMap.mergeFrom(previous);
            }
            // The new map is registered before loadFile(), so the LOADED handling calls
            // switchCache(file, true) again, finds this map and does not load a second time.
            cacheMap.statusForwarder = statusForwarder;
            register(fileName, cacheMap);
            // loadFile() does nothing if this same name is already loading.
            loadFile(fileName);
        } else {
            // Listeners are attached again because onDestroy clears both fields on the map it was
            // holding, and a registered map can outlive that service instance.
            registered.deleteListener = deleteListener;
            registered.statusForwarder = statusForwarder;
            if (merge) {
                // The identity check keeps a map from being merged into itself when it is already
                // current.
                if (cacheMap != null && registered != cacheMap) {
                    registered.mergeFrom(cacheMap);
                }
            }
            cacheMap = registered;
        }
        // Set last, once the map for this name is in place.
        currentFileName = fileName;
    }

    private void saveIfChanged() {
        // Saves the current map under the current name; with no name yet, startSaver ignores the
        // request.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * lastUpdateTime is set by statusForwarder and by LOADED handling. lastSavedTime is set only
     * by a SAVED broadcast for savingFile, to the time that save started, so changes made while it
     * ran and after a cancelled or failed save still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a save started at 1000 ends with SAVED, so lastSavedTime is 1000; a status
        // change at 1500 sets lastUpdateTime to 1500, and 1500 > 1000 means a save is due again.
        // Equal values count as saved.
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Records "notfound_" + name as true in the service's private preferences; prefetch() reads
     * that key and skips the file. apply() writes in the background.
     */
    private static void markNotFound(Context context,String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPending(String key) {
        // The set is created again here because removals null it once it is empty.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // A save of the file already being saved is dropped; changes made meanwhile stay newer
        // than saveStartTime, so a later saveIfChanged() still writes them.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered first, so lookup(filename) returns this map while the save runs.
            register(filename,map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // SAVED copies this start time into lastSavedTime, not the finish time, so changes
            // made during the save are not taken as saved.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts a foreground service on API 26 and later and a plain service
            // below that.
            android.support.v4.content.ContextCompat.startForegroundService(this,intent);
        }
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A request for the file already loading is dropped; loadingFile is cleared by the
            // loader receiver on LOADED for the current file, CANCELLED, FILE_NOT_FOUND and ERROR.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Saves the map of the named file: the current one under the current name, else the map
     * registered under that name (none: nothing is saved).
     */
    private void saveFile(String filename) {
        // TextUtils.equals treats two nulls as equal and avoids a null receiver.
        startSaver(filename, TextUtils.equals(filename, currentFileName) ? cacheMap : lookup(filename));
    }

    private NotificationCompat.Builder buildNotification() {
        // Title, icon and flags are set once; callers change only the text and the progress on the
        // shared builder.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    //endregion Helper methods

    //region Broadcast receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles every FileDownloader event; downloads for another cache file are still
            // followed when the current map tracks the key.
            String action = intent.getAction();
            String file = intent.getStringExtra("com.daltalix.bestcoveranime.extra.AUDIO_CACHE_FILENAME");
            // forCurrentCache is true only when the download was started for the cache that is
            // current now. Events for other keys are still handled if the current map tracks the
            // key. DOWNLOADED results that are not forCurrentCache are also passed to
            // AudioCacheUpdater.
            boolean forCurrentCache = (file != null && file.equals(currentFileName));
            if ("com.daltalix.bestcoveranime.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Ignored unless the download belongs to the current cache or the current map
                    // tracks the key.
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TO_PATH);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Adding the key here makes isPending() true when the terminal event for
                        // this download arrives.
                        addPending(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.daltalix.bestcoveranime.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, key);
                        broadcast.putExtra(EXTRA_TO_PATH, path);
                        // Forwarded to clients under the service's own DOWNLOADING action with the
                        // key and the target path.
                        localBroadcast.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.daltalix.bestcoveranime.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TO_PATH);
                        // The item is flagged as cached before its state becomes DOWNLOADED.
                        cacheMap.setFlag(key,true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    // If the PendingIntent was cancelled the exception is
                                    // swallowed and nothing is played.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // only downloads of the current cache or ones started here count as active
                        boolean decrement = (forCurrentCache || isPending(key));
                        // decrement is read before the removal, because isPending(key) is false
                        // once the key leaves the set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clients get DOWNLOADED before the counter drops and the foreground
                        // notification is removed.
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            --activeDownloads;
                            // When the last counted download ends the cache is saved if it
                            // changed, and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrentCache) {
                        // if this download is not for the current cache, then its metadata will have to be updated separately from the cache
                        // start a service to update the cache file
                        String path = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TO_PATH);
                        // This branch runs whether or not the current map tracked the key; nothing
                        // is sent when the file name, key or path is empty.
                        if (file != null && file.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updaterIntent = new Intent("com.daltalix.bestcoveranime.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // The updater gets all original downloader extras, including
                                    // autoplay and the play intent, plus the cache file name, key
                                    // and path; its SAVED answer is handled by
                                    // AudioCacheUpdaterReceiver.
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.daltalix.bestcoveranime.extra.AUDIO_CACHE_FILENAME", file);
                                    updaterIntent.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_KEY, key);
                                    updaterIntent.putExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_PATH, path);
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_TO_PATH);
                        String fileName = "";
                        // The shown name is the path after its last '/', or after its last '\\' if
                        // there is no '/'. Example: "/a/b/song.mp3" gives "song.mp3",
                        // "C:\\a\\b.mp3" gives "b.mp3", and a path with neither separator is shown
                        // whole.
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                // there was no forward slash, so search for a backslash as well
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = path.substring(pos + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        // Progress bar maximum and value are the byte counts cast to int; posting
                        // under the foreground notification's id replaces that notification.
                        Notification notification = buildNotification().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.daltalix.bestcoveranime.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        // A cancelled download is still marked CANCELLED in the map even when it
                        // was not counted as active here.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        // cancellations count as finished downloads for the active count
                        if (forCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        // The state becomes ERROR before the error is broadcast.
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is forwarded with the key; without one the
                        // generic broadcastLoadError() is sent instead.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcast.putExtra(EXTRA_FILE, key);
                            localBroadcast.sendBroadcast(broadcast);
                        } else {
                            broadcastLoadError();
                        }
                        // same condition as for cancellations
                        if (forCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each saver outcome counts only for savingFile; a stale result for another name
            // changes nothing.
            if ("com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null) {
                    if (file.equals(savingFile)) {
                        // Uses the start time of the save, as hasUnsavedChanges() expects.
                        lastSavedTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.daltalix.bestcoveranime.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, file);
                        localBroadcast.sendBroadcast(broadcast);
                        // Clearing the name lets startSaver() save the same file again.
                        savingFile = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            // A queued file is loaded only after the save has ended, whatever its
                            // outcome.
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null) {
                    if (file.equals(savingFile)) {
                        // lastSavedTime is left unchanged, so everything since the last good save
                        // still counts as unsaved.
                        broadcastCancelled(file);
                        savingFile = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null) {
                    if (file.equals(savingFile)) {
                        // Reported with the generic error broadcast, which carries no file or
                        // message.
                        broadcastLoadError();
                        savingFile = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED has two forms: merge-and-delete results from prefetch(), and plain loads that
            // finish switching to the current file.
            if ("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.daltalix.bestcoveranime.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge request for the file that is already current is ignored.
                        if (!file.equals(currentFileName)) {
                            AudioCacheMap loadedMap = lookup(file);
                            // Nothing is merged when no map is registered under the loaded name.
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusForwarder = statusForwarder;
                                if (loadedMap != cacheMap) {
                                    if (cacheMap != null) {
                                        // The current entries go into the loaded map, which then
                                        // becomes current under currentFileName. Example: current
                                        // "a" holds K1 and prefetch("b") loads K2; afterwards the
                                        // map registered as "a" is the merged one, "b" is dropped
                                        // from the registry, its file is deleted, and it is marked
                                        // not found.
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = loadedMap;
                                // currentFileName is not changed; the current name now maps to the
                                // merged map.
                                AudioCacheService.register(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File fp = getFileStreamPath(file);
                                final String filePath = fp.getAbsolutePath();
                                if (fp.exists()) {
                                    // the merged file is no longer needed, delete it in the background
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    // The delete result is ignored.
                                    deleteTask.execute(filePath);
                                }
                                // Marking the file as not found stops prefetch() from requesting
                                // this merge again.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                // The merge counts as a change, so the merged map is saved on the
                                // next saveIfChanged().
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A plain LOADED counts only for the current file; switchCache finds the
                        // map registered for it and merges whatever cacheMap held into it if they
                        // differ.
                        if (file.equals(currentFileName)) {
                            switchCache(file, true);
                            if (file.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // loadingFile is cleared only on this branch, after the switch and the
                            // LOADED broadcast.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null) {
                    if (file.equals(loadingFile)) {
                        broadcastCancelled(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.daltalix.bestcoveranime.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded so prefetch() stops asking; a
                // missing file during a plain load is reported as an error if it is the file being
                // loaded.
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null) {
                        if (file.equals(loadingFile)) {
                            broadcastLoadError();
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.daltalix.bestcoveranime.extra.MERGE_AND_DELETE", false);
                // Errors while merging are dropped; errors for the file being loaded are reported
                // and clear loadingFile.
                if (!merge && file != null) {
                    if (file.equals(loadingFile)) {
                        broadcastLoadError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Answers to SET_DOWNLOADED for downloads of another cache file; the state of the
            // current map is not changed here.
            if ("com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                    // Plays through the PendingIntent that the downloader receiver passed along in
                    // the copied extras.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // Only a pending key is counted off, by the same remove, clamp, save and
                    // stopForeground steps the downloader receiver uses; DOWNLOADED is broadcast
                    // in both cases.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancelled update broadcasts nothing; it only counts the download off if
                    // the key is still pending.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(com.daltalix.bestcoveranime.AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A failed update broadcasts nothing; it only counts the download off if the
                    // key is still pending.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }
    //endregion Broadcast receivers

    //region Services callbacks
    /**
     * Returns a binder that gives the client access to this service.
     * @param intent The Intent that bound the service
     * @return An IBinder instance that acts as a bridge between this service and the client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind and wraps this service for clients.
        return new com.daltalix.bestcoveranime.ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers below register with it, and every broadcast helper uses
        // it.
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Sets the static base directory of all maps to "audio_cache" inside the app's files
        // directory.
        AudioCacheMap.baseDir = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY map is replaced, so listeners are never attached to
        // EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusForwarder = statusForwarder;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoveranime.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.daltalix.bestcoveranime.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.daltalix.bestcoveranime.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.daltalix.bestcoveranime.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoveranime.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);
            // Reset to "" so the equals checks in the saver receiver and startSaver compare
            // against a non-null name.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);
            // Reset to "" for the same reason, for loader events and loadFile().
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoveranime.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onLowMemory() {
        // Only calls the superclass; cached maps are not released here.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only calls the superclass; the service is not stopped here when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers go first, so no broadcast can touch state while it is torn down.
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared here, so the same-name guard in startSaver cannot block the
            // final save below even if a save was still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, because startSaver needs the map; the map stays
        // reachable through the registry.
        saveIfChanged();

        // as part of cleanup, we should ensure no circular refs
        if (cacheMap != null) {
            cacheMap.statusForwarder = null;
            cacheMap.deleteListener = null;
        }

        // After this, the public methods fall back to their no-map results.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles the start, save, load, download and delete actions.
     * @param intent The Intent that carries the action and its extras.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this start request.
     * @return START_NOT_STICKY, the service is not recreated after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action that matches none of these is ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load request without a file name falls back to the current file; with
            // neither, startSaver or loadFile ignores the request.
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                // there's no filename specified but we have one, use it
                file = currentFileName;
            }
            boolean onlyChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
            // With ONLY_IF_CHANGED the save runs only if lastUpdateTime is newer than
            // lastSavedTime; without it the save always starts unless the same file is already
            // saving.
            if (!onlyChanged || hasUnsavedChanges()) {
                // saveFile picks the current map for the current name and otherwise the map
                // registered under the given name.
                saveFile(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                // there's no filename specified but we have one, use it
                file = currentFileName;
            }
            loadFile(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent replayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Overwrite and autoplay default to false, and the play intent may be absent.
            downloadWithOptions(key, overwrite, autoplay,replayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The deleteFile() result is not reported back to the sender.
            deleteFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Called when all clients have unbound.
     * @param intent The intent the client used to make the binding request
     * @return True so that onRebind() is called when new clients bind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    //endregion Services callbacks

    //region Constants
    public static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * These action and extra strings are shared with the helper services and with clients, and
     * each side matches them exactly, so a renamed string must change on both sides.
     */
    public static final String EXTRA_FILENAME = "com.daltalix.bestcoveranime.extra.FILENAME";
    public static final String ACTION_START = "com.daltalix.bestcoveranime.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.daltalix.bestcoveranime.AudioCache.action.SAVE_CACHE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.daltalix.bestcoveranime.extra.ONLY_IF_CHANGED";
    public static final String ACTION_LOAD_CACHE = "com.daltalix.bestcoveranime.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.daltalix.bestcoveranime.AudioCache.action.SET_ITEM";
    public static final String EXTRA_KEY = "com.daltalix.bestcoveranime.extra.KEY";
    public static final String EXTRA_PATH = "com.daltalix.bestcoveranime.extra.PATH";
    public static final String ACTION_DOWNLOAD = "com.daltalix.bestcoveranime.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_FROM_URI = "com.daltalix.bestcoveranime.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.daltalix.bestcoveranime.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.daltalix.bestcoveranime.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.daltalix.bestcoveranime.extra.OVERWRITE";
    public static final String ACTION_DELETE = "com.daltalix.bestcoveranime.AudioCache.action.DELETE";
    /**
     * DOWNLOADED, ERROR and DELETED are sent through the local broadcast manager with
     * CATEGORY_DEFAULT, so receivers must add that category to their filters.
     */
    public static final String BROADCAST_DOWNLOADED = "com.daltalix.bestcoveranime.AudioCache.broadcast.DOWNLOADED";
    public static final String EXTRA_TO_PATH = "com.daltalix.bestcoveranime.extra.TO_PATH";
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.AudioCache.broadcast.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.daltalix.bestcoveranime.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.daltalix.bestcoveranime.extra.FILE";
    public static final String BROADCAST_DELETED = "com.daltalix.bestcoveranime.AudioCache.broadcast.DELETED";
    /**
     * Byte counts are read with getLongExtra, so senders must put them as long values or the 0
     * default is used.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.daltalix.bestcoveranime.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.daltalix.bestcoveranime.extra.PROGRESS_BYTES";
    /**
     * Carries CacheState.name() in STATUS_CHANGE broadcasts.
     */
    public static final String EXTRA_STATUS = "com.daltalix.bestcoveranime.extra.STATUS";
    //endregion Constants
}
