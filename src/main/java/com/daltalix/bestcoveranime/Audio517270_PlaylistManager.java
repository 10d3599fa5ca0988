/*
 * Runs playlist work (loading a stored playlist, expanding it from string-array resources, and
 * saving it) one intent at a time on the IntentService worker thread, and reports each outcome as
 * a local broadcast. Load stores its result in the static currentPlaylist, and expand and save
 * read it from there, so they need a prior successful load or a setCurrentPlaylist call. Every
 * status change is written both to a field and to SharedPreferences, which lets the static helpers
 * report progress to other components. A cancel intent is handled in onStartCommand on the main
 * thread, so it can flag the store or builder that the worker is currently using.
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

public class Audio517270_PlaylistManager extends IntentService {

	/**
	 * Also used to derive the SharedPreferences file name, by dropping the trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.daltalix.bestcoveranime.Audio517270.PlaylistManager.";
	}

	static final String ACTION_PREFIX = getActionPrefix();

	// Intent actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BR_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BR_PLAYLIST_LOADED = BR_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BR_PLAYLIST_NOT_LOADED = BR_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BR_PLAYLIST_EXPANDED = BR_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BR_PLAYLIST_SAVED = BR_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BR_ERROR = BR_ACTION_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix, which differs from the action prefix, so keys must be taken
	 * from these constants rather than rebuilt from ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX = "com.daltalix.bestcoveranime.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives any single service instance and passes the result of a load
	 * or expand to later expand and save requests.
	 */
	private static Playlist currentPlaylist;

	public Audio517270_PlaylistManager() {
		super("Audio517270_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which enforces only positive
	 * limits.
	 */
	static Intent loadIntent(Context packageContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio517270_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		// Same file name as setStatus uses. valueOf throws if the stored string does not match an
		// enum constant name.
		SharedPreferences settings = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			plStatus = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return plStatus;
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need no reference
	 * to a running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = readStatus(contextWrapper);
		return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = readStatus(contextWrapper);
		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone, so stopping the service does not mark an
		// in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isInitializing())) {
			playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isBuilding() || playlistBuilder.isInitializing())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 * @param workIntent the intent that started the service
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}

		String action = workIntent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// An empty or absent filename fails at once with ERROR_LOADING, before any store is
			// created.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING), and
			// returns null for every case except FRESH.
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);

			// Any of the three cancel signals reports an error broadcast, not PLAYLIST_NOT_LOADED,
			// even if a playlist was returned.
			if (cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			if (playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BR_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static is set before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
				return;
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BR_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers why the load failed, for example STALE versus
				// NOT_FOUND.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Local copy, because currentPlaylist can be replaced by another call while this
			// expansion runs.
			Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String inputPlaylistId = inputPlaylist.id;

			// An absent resource-id extra becomes 0, which getStringArray does not accept, so
			// callers must supply all four ids.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and if the
			// flag is set, savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(playlistFilename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// A cancel that arrived before this point skips the build entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			} else {

				Resources resources = this.getResources();
				if (resources != null) {
					// Kept in the field rather than a local, so onStartCommand and onDestroy can
					// cancel it mid-build.
					this.playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);

					String[] tracks = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// carry the playlist's own properties over to the expanded playlist
					playlistBuilder.title = inputPlaylist.title;
					playlistBuilder.subtitle = inputPlaylist.subtitle;
					playlistBuilder.description = inputPlaylist.description;
					playlistBuilder.category = inputPlaylist.category;
					expandedPlaylist = playlistBuilder.setIfNotPresent(tracks, titles, descriptions, trackTypes).build();
				}

			}

			// setIfNotPresent or build may have been cancelled from onStartCommand during the run.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
				return;
			}

			// Order matters: the status, the AudioService notice and the static are updated before
			// the broadcast, and the optional save afterwards moves the status on to SAVING and
			// then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.notifyPlaylistExpanded(expandedPlaylist);
				Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction(BR_PLAYLIST_EXPANDED);
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(playlistExpandedIntent);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				// Also reached when getResources returned null and no builder ran.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputPlaylistId);
			}

			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// If no playlist has been loaded or expanded yet, this is null and savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, playlistFilename);

		} else if (ACTION_CANCEL.equals(action)) {
			// already handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancelling
			// here reaches work already in progress. The cancelled flag is never reset, so any
			// later intent handled by this same instance is also reported as cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a stored playlist.
	 *
	 * @param playlistFilename   playlist filename
	 * @param maxAgeMilliseconds if positive, reject the playlist when it is older than this
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// A fresh store per load, published in the field so a cancel targets the store for this
		// load.
		playlistStore = new Playlist.PlaylistStore();
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// towards the age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, playlistFilename);
			// A cancel without an error returns null and leaves the status at LOADING;
			// onHandleIntent detects the cancel afterwards.
			if (playlistStore.isCancelled() || playlistStore.hasError()) {
				if (playlistStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} else {
				long ageInMilliseconds = now - playlistStore.timestampMillisecs;

				// Example: with the one-day default (86,400,000 ms), a playlist saved 25 hours ago
				// has an age of 90,000,000 ms and is rejected as STALE. A timestamp in the future
				// gives a negative age and is also rejected.
				if (maxAgeMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistStore.instantiatePlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.notifyPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String playlistFilenameToSave) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (playlistToSave != null && playlistFilenameToSave != null && !"".equals(playlistFilenameToSave)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load store in the field; the SAVING status set just above keeps
			// onDestroy from cancelling it.
			playlistStore = new Playlist.PlaylistStore(playlistToSave);
			try {
				playlistStore.save(this, playlistFilenameToSave);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BR_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilenameToSave);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilenameToSave, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so setStatus must be called first to report the
	 * right failure.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BR_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
