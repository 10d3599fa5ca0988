/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a stored playlist,
 * checks its age, expands the current playlist with string-array resources, and saves it to a
 * file. Each job records its progress in a persisted PlaylistStatus and reports its outcome
 * through a local broadcast. The static currentPlaylist carries the result of a load or expand to
 * later expand and save jobs and to other classes. Cancel requests bypass the queue in
 * onStartCommand, which flags the running store or expander from the main thread while the worker
 * checks those flags after each step.
 */
package com.daltalix.bestcoveranime;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio517264_PlaylistManager extends IntentService {
    // The API
    private static final String ACTION_PREFIX = "com.daltalix.bestcoveranime.Audio517264." +
            "PlaylistManager" + ".";

    /**
     * Intent actions accepted by the service, all built on ACTION_PREFIX; only load, expand and
     * save do work in onHandleIntent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * Sent for every failed or cancelled job with EXTRA_STATUS, plus EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID when the caller passes them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extra keys use their own fixed prefix rather than ACTION_PREFIX, so receivers must use these
     * constants rather than build keys from getActionPrefix().
     */
    public static final String EXTRA_STATUS = "com.daltalix.bestcoveranime.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.daltalix.bestcoveranime.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Internals
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Hold the store or builder of the job in progress so a cancel from the main thread can reach
     * it; each new load or save replaces the store.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;

    private static final String STATUS_KEY = "STATUS";

    public Audio517264_PlaylistManager() {
        super("Audio517264_PlaylistManager");
    }

    /**
     * Called when host Intent calls startService().
     *
     * On the cancel action, sets a flag so that the current task is treated
     * as cancelled, cancels any running store and expander, and then stops
     * the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier job.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistStore)
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            if (null != expander)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no extra the limit is ONE_DAY_MILLISECS; a value of 0 or less turns the age
                // check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);

                if ((null != filename) && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked even when a playlist came back, so a cancel during
                    // loading discards the result and currentPlaylist stays unchanged; an expander
                    // left over from an earlier expand job is also checked.
                    if (cancelled || ((null != this.playlistStore) && playlistStore.isCancelled()) ||
                            ((null != this.expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != pl) {
                            Intent selfIntent = new Intent();
                            selfIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            selfIntent.putExtra(EXTRA_FILENAME, filename);
                            selfIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    pl.id);
                            broadcaster.sendBroadcast(selfIntent);
                        } else {
                            Intent selfIntent = new Intent();
                            selfIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            selfIntent.putExtra(EXTRA_STATUS, status.name());
                            selfIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(selfIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; the broadcast leaves out
                    // EXTRA_FILENAME when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that an earlier load or expand stored, or one given
                // through setCurrentPlaylist.
                Playlist oldPl = currentPlaylist;
                if (null != oldPl) {
                    String oldId = oldPl.id;
                    Playlist newPl = null;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so the save is attempted
                    // and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPl.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (null != res) {
                            this.expander = new Playlist.PlaylistBuilder
                                    (oldPl.id, oldPl.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            // The builder starts from the old playlist's id, name, directory,
                            // filter, source and items, so the new playlist keeps them and only
                            // gains what setIfNotPresent adds from the arrays.
                            expander.dirPath = oldPl.dirPath;
                            expander.fileFilter = oldPl.fileFilter;
                            expander.sourceName = oldPl.sourceName;
                            expander.items = oldPl.items;
                            newPl =
                                    expander.setIfNotPresent(files, titles,
                                            descriptions, trackTypes).build();
                        }
                    }
                    // Checked before newPl is used, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ((null != this.expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        if (null != newPl) {
                            // Status is set and AudioService told before the broadcast, and the
                            // save runs last, so receivers of the expanded broadcast may later
                            // also get a saved or error broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.notifyPlaylistExpanded(newPl);
                            Intent selfIntent = new Intent();
                            selfIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPl;
                            selfIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPl.id);
                            broadcaster.sendBroadcast(selfIntent);
                            if (saveAfterExpanding)
                                savePlaylist(newPl, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio517264_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here; cancellation handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded without error or cancel and the data is fresh;
     * every other path returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        try {
            // The time is taken before the load, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                long age = now - playlistStore.timestampMillisecs;
                // If we may be objecting to the age of the data and the age is
                // either in the future or more than allowed.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = playlistStore.instantiatePlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(newPlaylist);
                }
            } else if (playlistStore.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Reads the status that setStatus stored, so other components can query it from their own
     * context; the stored string must be the name of a PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.
                getSharedPreferences("com.daltalix.bestcoveranime.Audio517264.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(STATUS_KEY))
            value = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return value;
    }

    /**
     * Rejects a null playlist or a null or empty filename before creating a store, so
     * playlistStore keeps its previous value in that case.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent selfIntent = new Intent();
                selfIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                selfIntent.putExtra(Audio517264_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(selfIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the value in the field for broadcasts and writes it with a synchronous commit, so
     * readStatus in any component sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences
                ("com.daltalix.bestcoveranime.Audio517264.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into the broadcast, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent selfIntent = new Intent();
        selfIntent.setAction(BROADCAST_ERROR);
        selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        selfIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            selfIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            selfIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(selfIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Shared state: the field is static, so it outlives a single service instance and is what
     * expand and save operate on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio517264_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they report the last recorded state even when no
     * job is running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the maximum age to 0, which turns the staleness check off, so any playlist the store
     * loads without error is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio517264_PlaylistManager
                .class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * 60 × 24 × 60 × 1000 = 86,400,000 milliseconds, one day; used only as the default maximum age
     * for load intents without the extra.
     */
    private static long ONE_DAY_MILLISECS = 60L *
            24L *
            60L *
            1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every job broadcasts its outcome and needs it before onHandleIntent
        // runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or initializing is cancelled unless the status is SAVING, so a
        // save in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING) {
            // A save in progress is not cancelled.
            if ((null != this.playlistStore) &&
                    (playlistStore.isLoading() || playlistStore.isInitializing()))
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // The expander is cancelled whenever it is still building or initializing, whatever the
        // status.
        if ((null != this.expander) && (expander.isBuilding() ||
                expander.isInitializing()))
            expander.cancel();
        super.onDestroy();
    }
}
