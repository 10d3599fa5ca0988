/*
 * Keeps, per track URL, the state of its download, whether its file is kept and a playback
 * position, and ties each key to a file name inside the shared cache directory. The setters add
 * entries on demand, and two of them can delete a file on disk, reporting it through
 * deleteListener; every real change of state or flag is reported through statusForwarder. read and
 * write turn the map to and from the index text that AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater move between memory and files.
 */
package com.daltalix.bestcoveranime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of one cache file: a CacheItem per key (track URL). Files live in one directory
 * shared by all maps. The index is written and read as text, one entry a line:
 * key TAB fileName TAB state TAB pinned TAB progress.
 */
public class AudioCacheMap {
    /**
     * A map that stands for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Directory of the downloaded files; AudioCacheService sets it when it is created.
     */
    static String baseDir = "";

    /**
     * Told of every change of state or cached flag; null for none.
     */
    StatusListener statusForwarder;
    /**
     * Told when the map deletes a file itself: when an entry's file stops being kept (its cached
     * flag is cleared, or its state set to NONE while not cached) and the file is still there.
     */
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True if the key's file was downloaded and is kept.
     */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.pinned;
    }

    /**
     * True if the map has an entry for the key.
     */
    public boolean isTracked(String key) {
        return find(key) != null;
    }

    /**
     * The path of the key's file in the cache directory. A name that is no key of the map is taken
     * as a file name in that directory, so that the path of an entry's fileName can be had too.
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = find(key);
        return new File(getDir(), item != null ? item.fileName : key).getPath();
    }

    public String getDir() {
        return baseDir;
    }

    /**
     * Where the key's download is written until it completes: its path with ".part" added.
     */
    public String getTempPath(String key) {
        return getPath(key) + ".part";
    }

    public void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = find(key);
        // Untracked keys read as NONE without adding an entry, unlike the setters.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state, adding an entry for a new key. NONE removes the file of an entry that is not
     * cached (flag cleared) from the cache.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Setting the state it already has does nothing: no file is removed and no listener hears
        // of it.
        if (item.state != state) {
            item.state = state;
            // A file kept by the flag survives NONE; it only goes when setFlag(false) clears the
            // flag.
            if (state == CacheItem.CacheState.NONE && !item.pinned) {
                removeFile(key, item);
            }
            changed(key, item);
        }
    }

    /**
     * Sets the cached flag; clearing it removes the file from the cache.
     */
    public void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item.pinned != flag) {
            item.pinned = flag;
            if (!flag) {
                removeFile(key, item);
            }
            changed(key, item);
        }
    }

    /**
     * Stores the track's playback position (milliseconds).
     */
    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The key's entry, or an empty one when the key is not tracked.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes in every entry of the other map; its entries replace ours for the same key, except
     * that a file we hold as cached stays cached (a cache sync drops it if the file is gone).
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other != null && other != this) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // The other map's CacheItem objects are put in as they are, so after the merge
                // both maps share them and a change made through one is seen through the other,
                // including the pinned flag set below.
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                if (old != null && old.pinned) {
                    entry.getValue().pinned = true;
                }
            }
        }
    }

    /**
     * Writes the index.
     */
    void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.state.name() + "\t"
                    + item.pinned + "\t" + item.progress + "\n");
        }
        // The writer buffers, and closing out later would not empty that buffer, so without this
        // flush the tail of the index could be lost. The stream itself is left open for the caller
        // to close.
        writer.flush();
    }

    /**
     * Reads an index written by write(). A download that was running when it was written is
     * queued again.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit -1 keeps trailing empty fields, so a line with an empty last field still
            // counts five fields.
            String[] fields = line.split("\t", -1);
            if (fields.length < 5 || fields[0].length() == 0) {
                throw new IOException("Bad cache index line: " + line);
            }
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            try {
                item.state = CacheItem.CacheState.valueOf(fields[2]);
                // Integer.parseInt throws NumberFormatException, a kind of
                // IllegalArgumentException, so a bad number is caught here as well as a state name
                // that is no CacheState.
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache index line: " + line, e);
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.pinned = Boolean.parseBoolean(fields[3]);
            map.items.put(fields[0], item);
        }
        return map;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * The key's entry, added when missing with a file name made from the key: a hash of the key
     * (two URLs may end in the same name) and the URL's last segment.
     */
    private CacheItem obtain(String key) {
        // A null key makes the ConcurrentHashMap throw NullPointerException, so every setter needs
        // a non-null key.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            item.fileName = String.format(Locale.US, "%08x_%s", key.hashCode(), name);
            items.put(key, item);
        }
        return item;
    }

    private void removeFile(String key, CacheItem item) {
        File file = new File(getDir(), item.fileName);
        // An empty file name, possible from a read index, is skipped, and the listener only hears
        // of files that existed.
        if (item.fileName.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, file.getPath(), success);
            }
        }
    }

    private void changed(String key, CacheItem item) {
        if (statusForwarder != null) {
            // Only the new state is passed, so a change of the flag alone reaches the listener
            // with an unchanged state.
            statusForwarder.onStatusChanged(key, item.state);
        }
    }
}
