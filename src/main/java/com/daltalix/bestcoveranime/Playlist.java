/*
 * Holds a playlist's descriptive properties, its tracks and a current-track cursor, and moves that
 * cursor as the repeat mode says. PlaylistBuilder gathers properties and merges tracks from
 * string-array resources, and build() copies them into a playlist; its volatile state lets another
 * thread stop the merge between tracks. PlaylistStore saves a playlist as JSON with a timestamp
 * and reads it back in two calls, load() and then instantiatePlaylist(). The JSON made by toJson
 * is also what isEqualTo compares, so a field added to the playlist has to be added to toJson and
 * fromJson together to be saved and compared.
 */
package com.daltalix.bestcoveranime;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes. The id names
 * the playlist: two playlists with the same id are the same list, whatever they hold.
 */
public class Playlist {

    /**
     * OFF stops advance() after the last track, ALL_TRACKS wraps to the first, and ONE_TRACK keeps
     * the track only when it ended and otherwise wraps like ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE is applied by shuffle(), which reorders the items; SEQUENTIAL keeps the order as it
     * is.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * How the playlist is filled: AUTOMATIC, from the resource arrays by the playlist manager.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why advance() is called: MANUAL for the Next button, TRACK_END when a track has played to
     * its end (only then does ONE_TRACK replay the track).
     */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * Compared by matches() with TextUtils.equals, so two playlists whose ids are both null match
     * each other.
     */
    public final String id;
    public final String name;
    public final String title;
    public final String subtitle;
    public final String description;
    public final String category;
    public final String image;
    public final String creator;
    public final String info;
    public final String dirPath;
    public final String fileFilter;
    public final String sourceName;
    /**
     * Folder of the assets. Null, as for every playlist made from resources, opens asset paths as
     * they are.
     */
    public String folder;
    public final String ownerActivityId;
    public final ExpandMode expandMode;
    /**
     * A copy of the builder's list, so later changes to the builder do not reach the playlist; the
     * list is still mutable and shuffle() reorders it in place.
     */
    public final List<AudioItem> items;
    /**
     * Mutable after construction, and saved by toJson, so a change here shows in isEqualTo and in
     * the next save.
     */
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** The player's state as last copied from the audio service. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Starts at 0, or -1 for an empty list; setCurrentIndex and fromJson store a value as given,
     * so readers go through isValidIndex or itemAt.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.key;
        name = builder.name;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        category = builder.category;
        image = builder.image;
        creator = builder.creator;
        info = builder.info;
        dirPath = builder.dirPath;
        fileFilter = builder.fileFilter;
        sourceName = builder.sourceName;
        ownerActivityId = builder.ownerActivityId;
        expandMode = builder.expandMode;
        // The builder's list is copied, not shared.
        items = new ArrayList<>(builder.items);
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // Ensures a non-empty list always begins with its first track current.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when the track-types and track-files arrays exist, have the same length, and name only
     * known track types.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types;
        String[] files;
        try {
            // getStringArray throws Resources.NotFoundException for an id that has no array; that
            // is answered as not expandable instead of failing.
            types = context.getResources().getStringArray(typesArrayRes);
            files = context.getResources().getStringArray(filesArrayRes);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        // The type at index i belongs to the file at index i, so arrays of different lengths would
        // leave tracks without a type.
        if (types.length != files.length) {
            return false;
        }
        for (String type : types) {
            // fromName returns null for a name it does not know; one such entry rejects the whole
            // set.
            if (AudioItem.StreamType.fromName(type) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before isEqualTo. isEqualTo compares the stored form of both playlists, which needs
     * nothing set up first, so this does nothing.
     */
    public static void ensureStore() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem itemAt(int index) {
        // Returns null rather than throwing, so callers can pass currentIndex of -1 straight in.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of the track at index: its url; null for an index outside the list.
     */
    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.url;
    }

    /**
     * -1 when there is no current track (an empty list).
     */
    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * No range check: an index outside the list makes currentItem() return null and isSelected()
     * true for no shown row.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isSelected(int index) {
        return index == currentIndex;
    }

    /**
     * Index of the first item that is the same track (AudioItem.isSameAs), -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        // Linear scan from the start, so when the same track appears twice the earlier index is
        // returned.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this url, -1 when there is none.
     */
    public int indexOfUrl(String url) {
        return indexOfUrl(items, url);
    }

    /**
     * Static so the builder can search its merged list before any playlist exists;
     * TextUtils.equals also matches two null urls.
     */
    private static int indexOfUrl(List<AudioItem> list, String url) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; the first track stays current. Returns the current index.
     */
    public int playPrevious() {
        // At index 0, or -1 for an empty list, nothing changes; going back never wraps to the end,
        // whatever the repeat mode.
        if (currentIndex > 0) {
            currentIndex--;
        }
        return currentIndex;
    }

    /**
     * Moves to the next track as the repeat mode says. When a track ended with ONE_TRACK, the same
     * track stays current. After the last track, ALL_TRACKS and ONE_TRACK go back to the first.
     * Returns false when there is no next track (OFF after the last track, or an empty list); the
     * current index is then left as it was.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A MANUAL advance under ONE_TRACK moves on like ALL_TRACKS, and with no valid current
        // index there is no track to repeat, so control falls through to the step below.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 items: from index 2, next is 3, so OFF returns false leaving 2, while the
        // other modes wrap to 0; from -1, next is 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Puts the items in a random order. The current track stays current at its new index.
     */
    public void shuffle() {
        // The item object is kept, not its index, so the current track can be found again after
        // the reorder.
        AudioItem current = currentItem();
        Collections.shuffle(items);
        // Without a current track the index is left as it was; items.indexOf finds the track
        // through AudioItem.equals, not through isSameAs.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Same playlist: the same id (null-safe; a null playlist never matches).
     */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The very same object.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Holds the same tracks, in any order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Sizes are compared first; each track of this list is then looked up with indexOf, which
        // counts no repeats, so [a, a, b] and [a, b, b] pass as the same tracks.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal content: everything the store writes (id, properties, modes, current index, items in
     * their order) is equal.
     */
    public boolean isEqualTo(Object other) {
        // A plain method, not an equals() override, so hash-based collections do not use it.
        if (!(other instanceof Playlist)) {
            return false;
        }
        try {
            // Both strings come from the same toJson with keys put in the same order; folder and
            // playbackState are not written, so they do not affect the result.
            return toJson().toString().equals(((Playlist) other).toJson().toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A null property is left out of the object, since JSONObject.put with a null value removes
     * the key, and fromJson reads a missing key back as null through optString's fallback.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("subtitle", subtitle);
        json.put("description", description);
        json.put("category", category);
        json.put("image", image);
        json.put("creator", creator);
        json.put("info", info);
        json.put("dirPath", dirPath);
        json.put("fileFilter", fileFilter);
        json.put("sourceName", sourceName);
        json.put("ownerActivityId", ownerActivityId);
        // Enums are stored by name and read back with valueOf, so renaming a constant stops older
        // saved files from loading.
        json.put("expandMode", expandMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // Saved so that a reload puts the same track back as current.
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            // Read back through StreamType.fromName, which must know this name or fromJson rejects
            // the whole playlist.
            track.put("type", item.stream.typeName());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Built through a builder, so the playlist's current index starts at 0 or -1 and the saved
        // one replaces it below.
        PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null),
                json.optString("name", null));
        builder.title = json.optString("title", null);
        builder.subtitle = json.optString("subtitle", null);
        builder.description = json.optString("description", null);
        builder.category = json.optString("category", null);
        builder.image = json.optString("image", null);
        builder.creator = json.optString("creator", null);
        builder.info = json.optString("info", null);
        builder.dirPath = json.optString("dirPath", null);
        builder.fileFilter = json.optString("fileFilter", null);
        builder.sourceName = json.optString("sourceName", null);
        builder.ownerActivityId = json.optString("ownerActivityId", null);
        // getString throws JSONException for a missing mode, unlike the text properties, which may
        // be absent.
        builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem.StreamType type = AudioItem.StreamType.fromName(track.getString("type"));
            // An unknown type fails the whole load instead of dropping one track.
            if (type == null) {
                throw new JSONException("Unknown track type " + track.getString("type"));
            }
            // The url is required; title and description fall back to null.
            AudioItem item = new AudioItem(track.getString("url"),
                    track.optString("title", null), track.optString("description", null), type);
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            builder.items.add(item);
        }
        Playlist playlist = new Playlist(builder);
        // Stored as read, with no check against the number of tracks.
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Collects a playlist's properties and tracks, then build() makes the playlist. The playlist
     * manager can cancel a builder from another thread while it runs.
     */
    public static class PlaylistBuilder {
        /**
         * INITIALIZING until tracks are first merged, BUILDING from then on, BUILT after build();
         * build() leaves CANCELLED in place.
         */
        private enum BuildState { INITIALIZING, BUILDING, BUILT, CANCELLED }

        /** Becomes the playlist's id. */
        public String key;
        public String name;
        public String title;
        public String subtitle;
        public String description;
        public String category;
        public String image;
        public String creator;
        public String info;
        public String dirPath;
        public String fileFilter;
        public String sourceName;
        public String ownerActivityId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Public and replaced as a whole by setIfNotPresent, which never changes the list that was
         * there.
         */
        public List<AudioItem> items = new ArrayList<>();

        /**
         * Volatile because cancel() is called from another thread while setIfNotPresent reads it
         * between tracks.
         */
        private volatile BuildState state = BuildState.INITIALIZING;

        /**
         * An empty builder for a screen; the context is not kept (fromResources takes its own).
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * The id becomes the playlist's id, read by matches().
         */
        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Adds the tracks of four string-array resources (files, titles, descriptions, types).
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The titles, descriptions and types arrays must be at least as long as files, since
            // setIfNotPresent reads element i of each for file i; isExpandable checks the types
            // array beforehand.
            return setIfNotPresent(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds, after the items already there, each track whose url is not present yet. Element i
         * of the four arrays describes track i. A cancel stops it between tracks. The list in
         * items is replaced, not changed, so a list copied in from another playlist stays as it
         * was.
         */
        public PlaylistBuilder setIfNotPresent(String[] files, String[] titles,
                String[] descriptions, String[] types) {
            // Cancelled before the merge began: items and state stay as they are.
            if (isCancelled()) {
                return this;
            }
            state = BuildState.BUILDING;
            // The loop works on a copy; a cancel ends it early, and the tracks merged until then
            // are still kept by the assignment below.
            List<AudioItem> merged = new ArrayList<>(items);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The merged list is searched, so a url repeated within files is added once: files
                // [a, b, a] on an empty builder give [a, b].
                if (indexOfUrl(merged, files[i]) == -1) {
                    // The type name goes through fromName, which gives null for a name it does not
                    // know; isExpandable is where every name is checked.
                    merged.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.StreamType.fromName(types[i])));
                }
            }
            items = merged;
            return this;
        }

        /**
         * The playlist of the builder's properties and items; its first track is current.
         */
        public Playlist build() {
            // A cancelled builder still returns a playlist from what it holds; the state stays
            // CANCELLED so the caller can tell.
            if (!isCancelled()) {
                state = BuildState.BUILT;
            }
            // The constructor copies items, so the builder can go on changing without touching
            // this playlist.
            return new Playlist(this);
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /** Adding tracks, not built yet. */
        public boolean isBuilding() {
            return state == BuildState.BUILDING;
        }

        /** Created, nothing added or built yet. */
        public boolean isInitializing() {
            return state == BuildState.INITIALIZING;
        }
    }

    /**
     * Writes a playlist with the time of saving to a file in the app's files folder, and reads it
     * back. The file holds a JSON object {"timestamp": milliseconds, "playlist": {...}}. The
     * playlist manager can cancel a store from another thread through state.
     */
    public static class PlaylistStore {
        public enum State { INITIALIZING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile and public: another thread cancels by assigning CANCELLED, and load's steps go
         * through setState, which will not replace it.
         */
        public volatile State state = State.INITIALIZING;
        /** Time of the save, from System.currentTimeMillis(). */
        public long timestampMillisecs;

        /**
         * Set by the saving constructor, or by instantiatePlaylist after a load.
         */
        private Playlist playlist;
        /**
         * Held between load and instantiatePlaylist.
         */
        private JSONObject playlistJson;

        /** A store to load from. */
        public PlaylistStore() {
        }

        /** A store to save the playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; instantiatePlaylist then makes the playlist. Does
         * nothing once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a stored playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // Cancelled before the read began: nothing is read and the state stays CANCELLED.
            if (!setState(State.LOADING)) {
                return;
            }
            try {
                // A missing file throws FileNotFoundException, an IOException, so it takes the
                // FAILED branch below.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the charset save writes with.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Both keys are required; getLong and getJSONObject throw JSONException when one
                // is missing, which is passed on as an IOException.
                timestampMillisecs = json.getLong("timestamp");
                playlistJson = json.getJSONObject("playlist");
            } catch (JSONException e) {
                // setState does not overwrite a cancel that came in while reading.
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            // A cancel that came in during the read keeps CANCELLED, though playlistJson has
            // already been read.
            setState(State.LOADED);
        }

        /**
         * The playlist that load read.
         *
         * @throws IOException when the stored playlist is incomplete
         */
        public Playlist instantiatePlaylist(Context context) throws IOException {
            // Call only after load has reached LOADED; the state is not checked here.
            try {
                playlist = fromJson(playlistJson);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, to the file (replacing it). A save
         * is not cancelled: it runs to its end.
         */
        public void save(Context context, String fileName) throws IOException {
            // Assigned directly rather than through setState, so a save also replaces CANCELLED,
            // which keeps it from being cancelled.
            state = State.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                // Needs the playlist given to the saving constructor.
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Updated only after the write has closed, so a failed save leaves the earlier
                // timestamp.
                timestampMillisecs = now;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.SAVED;
        }

        /**
         * A cancelled load stays cancelled; returns false then.
         */
        private synchronized boolean setState(State newState) {
            // The check and the write happen together under the store's lock.
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The last load or save failed. */
        public boolean hasError() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isInitializing() {
            return state == State.INITIALIZING;
        }
    }
}
