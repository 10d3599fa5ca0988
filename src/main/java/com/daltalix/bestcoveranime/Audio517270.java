package com.daltalix.bestcoveranime;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the Audio517270 tracks.
 */
public class Audio517270 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.ItemClickListener,
        TrackAdapter.ContextMenuListener {

    /******************************************
     * INTERNAL CLASSES
     ******************************************/

    /**
     * Broadcast receiver that answers to status change broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies the service's playback broadcasts to the strip and the list. Every action is
         * ignored unless the service's playlist matches this screen's list, so playback started
         * from another screen never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.daltalix.bestcoveranime.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.daltalix.bestcoveranime.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing, so a STATE_CHANGED
                // sender must always put a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A track is being prepared: the title comes from the service, the buttons
                    // show pause, the blink stops and the time restarts at 0:00 until position
                    // broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The field can be null here, since onStop clears it, so the view is
                        // looked up again before the bar is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so that text is kept once it is set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi rereads duration, position and title from the service
                        // and schedules the one-second progress updates again.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Only the paused state makes the current time blink. Every other state
                        // stops the blink through resetBlink.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Runs after every state case, so all rows are redrawn on each state change.
                // recyclerView is used without a null check; it is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.daltalix.bestcoveranime.broadcast.POSITION_CHANGED".equals(action)) {
                // Change progress bar and time
                if (seekBar != null) {
                    // The position is put on the same scale as the bar's max, which
                    // refreshPlayerUi sets from the service's getDuration; a missing extra moves
                    // the bar to 0.
                    int newPosition = intent.getIntExtra("com.daltalix.bestcoveranime.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.daltalix.bestcoveranime.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.daltalix.bestcoveranime.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown unless the service is stopped while the title still
                // names a track, in which case the title is blanked; a null or empty text shows
                // the no-track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.daltalix.bestcoveranime.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title is left as it
                // is.
                String message = intent.getStringExtra("com.daltalix.bestcoveranime.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver that answers to playlist messages.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's reports. LOADED and EXPANDED both adopt the manager's
         * current list, keep this screen's shuffle and repeat modes on it, hand it to the service
         * and refresh the rows; LOADED also saves the list and redraws the strip. NOT_LOADED falls
         * back to a fresh expansion, and of the error statuses only a failed expansion has an
         * effect, which is stopping the refresh spinner. The SAVED action that the filter also
         * accepts matches none of the branches.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsInUse is decided against the old list, before the field is replaced:
                // it is true when the service has no list at all or its list matches the one shown
                // here.
                boolean playlistIsInUse = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
                        playlistIsInUse = true;
                    }
                }
                // Modes are read before the swap, so the adopted list takes the stored preferences
                // rather than whatever modes it carried in.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist managerPlaylist = Audio517270_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    // syncServicePlaylist carries the service's current track and player state
                    // into the adopted list when the service holds a matching list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving writes the adopted list, now carrying this screen's modes, back
                    // through the manager to the JSON file.
                    savePlaylist();

                    // audioService is non-null whenever the flag is true, since the flag is only
                    // ever set inside the null check above. Each setPlaylist call in this class is
                    // followed by nextIndex = 0.
                    if (playlistIsInUse) {
                        audioService.setPlaylist(playlist);  // set new modes
                        audioService.nextIndex = 0;
                    }

                    refreshPlayerUi();
                    // When the service is paused on this list, the current time starts blinking
                    // again, as it does when a Paused broadcast arrives.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so expandPlaylist asks the manager to build one
                // from the resource arrays and starts the refresh spinner.
                expandPlaylist();
            } else if ("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without saving here, as expandPlaylist already
                // sets the save-after-expanding extra on its request, and without redrawing the
                // player strip.
                boolean playlistIsInUse = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        playlistIsInUse = true;
                    }
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist managerPlaylist = Audio517270_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsInUse) {
                        audioService.setPlaylist(playlist);  // set new modes
                        audioService.nextIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager held a list to adopt.
                stopRefreshAnimation();
            } else if ("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for ringtone service messages.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist on a background thread and brings each tracked cache entry in line with
     * the cache settings and the files on disk, then writes the live state of the track the
     * service is playing. The caller must set activity before execute, since every read goes
     * through it. With the service bound the walk also restarts queued downloads and resets stale
     * playing states; without it only the pinned and downloaded checks run. onPostExecute redraws
     * the rows only when an entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio517270 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCached decides whether downloaded files stay pinned; resumeQueued decides
                // whether queued entries have their downloads started again.
                boolean keepFiles = CacheSettings.keepCached();
                boolean keepDownloading = CacheSettings.resumeQueued();

                if (activity.audioService != null) {
                    // With another list in the service, currentAudioItem is AudioItem.none(), so
                    // no entry of this list counts as the current one.
                    boolean playlistInUse = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistInUse
                            ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String playlistFile = audioItem.url;
                        boolean matchesCurrent = audioItem.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.isTracked(playlistFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistFile);
                            // A pinned entry keeps its flag only while files are kept and its file
                            // still exists; otherwise the flag is cleared. Example: keepFiles
                            // false with the file present still clears the flag.
                            if (cacheItem.pinned) {
                                if (!(keepFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(playlistFile, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(playlistFile, true);
                                } else {
                                    activity.audioCacheService.setState(playlistFile, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            // cacheState is read from cacheItem, the object fetched before the
                            // updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (keepDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                // Only remote items that are not live streams have their queued
                                // downloads started again.
                                if (audioItem.isRemote() && !audioItem.stream.isLive()) {
                                    activity.audioCacheService.download(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistInUse || !matchesCurrent)) {
                                // A track playing in the cache that is not the current one of this playlist is shown as stopped
                                activity.audioCacheService.setState(playlistFile, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // If playlist is the currently playing one, the current track's state is written to the cache
                        if (playlistInUse && matchesCurrent) {
                            // Example: the service plays this list's track 2 from a stream, so
                            // that entry becomes STREAMING, or PLAYING when played from a file; a
                            // paused service gives PAUSED, and a service neither playing nor
                            // paused leaves the entry untouched through continue.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreamingCurrent()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(playlistFile, newState);
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without the service nothing counts as playing, so only the pinned and
                    // downloaded checks run, and continue skips the change mark for entries that
                    // stay as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String playlistFile = audioItem.url;

                        if (activity.audioCacheService.isTracked(playlistFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistFile);
                            if (cacheItem.pinned) {
                                // A pinned entry whose kept file is still present needs no change.
                                if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(playlistFile, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(playlistFile, true);
                                } else {
                                    activity.audioCacheService.setState(playlistFile, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The redraw happens only after a change; result unboxes safely because doInBackground
            // always returns a boolean.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /******************************************
     * CONSTANTS
     ******************************************/

    // Save instance state constants
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    /**
     * Keys in the saved instance bundle, written by onSaveInstanceState and read back in onCreate.
     * This key's text differs from the constant's name: it stores refreshPending, the request to
     * start the refresh spinner once the menu item exists.
     */
    private static final String REFRESH_PENDING_STATE = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    /**
     * Stores lastBadHtml, the URL of the last live stream whose info fetch failed.
     */
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    /**
     * Stores pendingTrackItem; a non-null item read back in onCreate marks track info as pending.
     */
    private static final String TRACK_ITEM_STATE = "GettingTrackInfo";

    // Dialog constant
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu sets, also used as permission request codes
    private static final int RINGTONE_SET = 1;
    /**
     * Group ids of context menu entries and request codes of the storage permission;
     * onContextItemSelected and onRequestPermissionsResult both switch on them. The literal group
     * ids 11 to 19 used there for cache and playback entries do not overlap these values.
     */
    private static final int NOTIFICATION_SET = 2;
    private static final int ALARM_SET = 3;
    private static final int SHARE_SET = 4;
    private static final int METADATA_SET = 6;

    // Intent extras
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Preferences
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    /**
     * Keys in the file getPrefs opens; each holds the name of an enum constant, read back with
     * valueOf.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. loadPlaylist passes it as the
     * maximum age of the saved playlist file.
     */
    private static final long REFRESH_PLAYLIST_TIME = 60 * 60 * 24 * 1000;

    /**
     * Request code for the system write-settings screen, picked out in onActivityResult.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it with the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Toolbar music controls
    private TextView trackTitleView;
    /**
     * Views are cached on first lookup by the setters and by updatePlayPauseButtons; onStop clears
     * trackTitleView and seekBar, so those two are looked up again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    // Other UI
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not resolved yet; onCreate fills it once from AppUtils, and it is passed to
     * getAppName when a share text needs a fallback.
     */
    int accentColor = -1;

    /******************************************
     * INTERNAL VARIABLES
     ******************************************/

    // Player type preference
    private PlayerType playerType = PlayerType.STREAM;

    // Permission requests
    private int pendingPermissionRequest = -1;
    /**
     * While a permission flow is open, pendingPermissionRequest holds a *_SET code and
     * pendingPermissionTrack a list position; both go back to -1 when the flow ends, is denied or
     * is cancelled.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Item whose info the progress dialog is fetching; cleared when the info is shown, when the
     * fetch fails or when the dialog is cancelled.
     */
    AudioItem pendingTrackItem;

    // Toolbar color
    private int toolbarColor;

    // Track info dialog
    MetadataTask pendingTrackTask;
    /**
     * Texts of the track info dialog; showTrackInfo fills them and onPrepareDialog hides each
     * section whose text is empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF until applyToolbarTheme replaces both colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Copy of the text last passed to setTrackTitle; compared with the no-track string to tell
     * whether the title shows a track.
     */
    private String statusText;

    // Progress handling
    private boolean refreshPending;

    // Receivers, timers, handlers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Services and bindings
    private AudioService audioService;
    private boolean audioServiceBound = false;
    // Flag to avoid binding multiple times to the AudioService
    private boolean audioServiceBindRequested = false;

    private AudioCacheService audioCacheService;
    private CacheController audioCacheServiceRef;

    /**
     * Set from bindService's return value in onStart and set again when the connection arrives.
     */
    private boolean cacheServiceBound;

    // Audio cache synchronization task, syncs the cache state with the list in memory
    private CacheSyncTask cacheSyncTask;

    /**
     * Track to start once both the playlist and the service exist; -1 means none. It comes from
     * the launch intent only on a fresh start.
     */
    private int autoPlayTrack = -1;

    /**
     * Scroll offset of the info dialog's text, saved across recreation.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    /**
     * True when the resource arrays can be expanded by the playlist manager; it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Request to play from index 0 once the service and the list are both there.
     */
    private boolean resumeFromStart;
    boolean showingTrackInfo;
    private View trackInfoView;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Written by the live-stream info error callback and read by isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Whether to show the context menu options for setting ringtones.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether to show the context menu options for setting notification sounds.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether to show the context menu options for setting alarm clock sounds.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Switch to control whether the share option in the context menu is enabled or not (default is <code>true</code>).
     */
    private boolean shareMenuEnabled = true;

    /**
     * Switch to control whether the sharing button appears in the action bar or not (default is <code>true</code>).
     */
    private boolean shareMenuShown = true;

    // Blinking timer display
    private boolean blinkVisible = false;

    // Main handler for posting events from the UI thread.
    private final Handler uiHandler = new Handler();

    // Other hints
    private int displayRotation = -1;

    /******************************************
     * EVENT HANDLERS
     ******************************************/

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder, redraws the strip, then reconciles the lists: a
        // service with no list or an empty one gets this screen's list, while one holding a
        // matching list replaces this screen's list so both use one object. A pending autoplay
        // track or a resume from start is played only after that, so playTrackAt works on the
        // reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The checks below allow for audioService being null after this line.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioServiceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Make sure we load the service playlist instead of the initial one in the activity
                    playlist = servicePlaylist;
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the service's list so the rows show the state of
                    // the list that is playing.
                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over resumeFromStart; both are cleared after one use, so a
                // later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrackAt(0);
                    resumeFromStart = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is given its file names and the sync task starts; onStop cancels a
            // task started here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio517270_cache.dat");

            // Bring the list's cache states in line with the cache
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, since doInBackground reads everything through
            // it.
            cacheSyncTask.activity = Audio517270.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets a later onStart bind again.
            cacheServiceBound = false;
            audioCacheServiceRef = null;
        }
    };

    /**
     * Toggles the current time display on every tick while blinking.
     */
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {

        // Each tick shows the time if it was hidden and hides it if it was shown; BlinkHandler
        // decides when ticks happen. resetBlink stops it and leaves the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable executed by a handler to update the seek bar and time while playing
     */
    private Runnable progressRunnable = new Runnable() {

        // Reads the position once and posts itself again one second later while the service is
        // playing; once playback stops the chain ends with no further post. A position of -1 goes
        // to the bar as is but is shown as 0:00.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPos = audioService.getPosition();
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTimeText(TimeFormat.format(currentPos));
            } else {
                seekBar.setProgress(currentPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // The first run is posted by refreshPlayerUi when the service is playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

    };

    /******************************************
     * PROPERTIES
     ******************************************/
    /**
     * Returns the key to use for event tracking.
     *
     * @return The event key to use for tracking
     */
    private static String getEventKey() {
        // Gives audio_event: the lowercased literal plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must hold the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /******************************************
     * LIFECYCLE METHODS
     ******************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the controls stub is inflated before its buttons are looked up,
        // the recycler and its layout manager exist before any list is shown, and saved state is
        // restored before deciding how to get the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517270_activity_title);

        // Make sure music controls are inflated
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID the inflated view keeps the id from its own layout; if inflation returns
            // null the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Other methods use recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore the state if recovering from an orientation change or other reason that forces instance state recovery
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            // Track info counts as pending when the info dialog was showing or a fetch item was
            // saved; loadPlaylist below then gets a maximum age of 0.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingTrackItem = savedInstanceState.getParcelable(TRACK_ITEM_STATE);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            // setTrackTitle writes the same value back to statusText and puts it on the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
        }

        // The launch intent's track plays once: a recreated screen gets the same intent again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }

        resumeFromStart = false;

        // While the manager is loading or expanding, this screen waits for its broadcast instead
        // of sending a new request: only the flags are set on a fresh start, and the spinner runs
        // during an expansion.
        if (!Audio517270_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if the XML resources exist and have the appropriate format
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio517270_track_types, R.array.Audio517270_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the menu. The load uses a one-day
                // maximum age, or 0 while track info is showing or pending after recreation.
                needRefreshAction = true;
                // Load the current playlist from persistent storage
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? REFRESH_PLAYLIST_TIME : 0);
            } else {
                // No expandable list, we can build the playlist right away
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must match the one in expandPlaylist; every matches check between the
                // activity's and the service's lists depends on it.
                builder.key = "Audio517270/playlist_956486_612866_517270";

                // fromResources reads four parallel arrays; expandPlaylist hands the same array
                // ids to the manager.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio517270_track_files,
                        R.array.Audio517270_track_titles,
                        R.array.Audio517270_track_descriptions,
                        R.array.Audio517270_track_types);

                // Playlist expansion mode and parent class for activity
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the stored preferences, so a rebuilt list keeps the last shuffle
                // and repeat choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // ownerActivityId is this class's name, the same value expandPlaylist sets.
                resourceBuilder.ownerActivityId = getClass().getName();

                playlist = resourceBuilder.build();

                // refreshPlaylistAdapter creates the TrackAdapter on first use and scrolls to the
                // saved row.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation these flags come from the saved bundle instead.
            if (savedInstanceState == null) {
                boolean audioExpandable = Playlist.isExpandable(this, R.array.Audio517270_track_types, R.array.Audio517270_track_files);
                playlistExpandable = audioExpandable;
                needRefreshAction = audioExpandable;
            }

            if (Audio517270_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure appropriate volume controls are launched
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads for main content view
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service
        if (!audioServiceBound && !audioServiceBindRequested) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again; the intent carries the START action and player type 0.
            audioServiceBindRequested = true;
            Intent i = new Intent("com.daltalix.bestcoveranime.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.daltalix.bestcoveranime.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, if not bound already
        if (!cacheServiceBound) {
            // bindService's result becomes the flag at once, before the callback, so a failed bind
            // leaves it false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start; onStop unregisters it and nulls the
            // field, which allows registration here again.
            IntentFilter audioServiceFilter = new IntentFilter("com.daltalix.bestcoveranime.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.daltalix.bestcoveranime.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.daltalix.bestcoveranime.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.daltalix.bestcoveranime.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.daltalix.bestcoveranime.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.daltalix.bestcoveranime.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Redraws the strip right after the bind requests; when the service connects,
        // onServiceConnected redraws it again.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; onPrepareDialog fills it on every show. The info dialog
        // keeps its inflated view in trackInfoView, and closing it with OK or by cancelling clears
        // showingTrackInfo so it is not shown again after recreation.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case TRACK_INFO_PROGRESS_DIALOG:
                // Cancelling this dialog cancels the fetch task and removes the dialog, so the
                // next showDialog builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task's cancel clears the fetch state and removes the
                        // dialog; with no task the cancel just closes it.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, copies the stored texts into the view, hiding each heading, divider and
     * text trio whose value is empty. For the progress dialog, starts the fetch that fits the
     * pending item: stream info for live streams, an asset info task for bundled assets and an
     * audio info task otherwise; each path ends in showTrackInfo or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless info is meant to be showing; the view then keeps
                // whatever texts it had.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the no-title string, so the title
                    // row is never hidden.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream info and description all follow one rule: all three
                // views are shown when the text is non-empty, else all three are gone.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the text's height
                            // is known; trackInfoScrollY is 0 for fresh info and the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Copied to a final local so the callbacks keep the item even after
                // pendingTrackItem is cleared.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem == null) {
                    // Without a pending item there is nothing to fetch; the dialog is removed by a
                    // later message rather than while it is being prepared.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                    return;
                }
                if (pendingItem.stream.isLive()) {
                    // A live stream whose URL last failed skips the fetch, and its info is shown
                    // without stream data.
                    if (isNewHtml(pendingItem.url)) {
                        // Fetch shoutcast info for the current item
                        MetadataCallback shoutcastInfoListener = new MetadataCallback() {
                            @Override
                            public void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError() {
                                // Do not fetch this page again; the info shows the item's own fields.
                                lastBadHtml = pendingItem.url;
                                showTrackInfo(pendingItem, ShoutcastInfo.empty());
                            }
                        };
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel the fetch.
                        AudioFetchTask task = new AudioFetchTask(shoutcastInfoListener);
                        pendingTrackTask = task;
                        task.execute(pendingItem.url);
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For items that are not live streams, success shows the info and failure
                    // shows a toast; no URL is remembered as bad here.
                    MetadataCallback shoutcastInfoListener = new MetadataCallback() {
                        @Override
                        public void onMetadata(ShoutcastInfo info) {
                            showTrackInfo(pendingItem, info);
                        }

                        @Override
                        public void onError() {
                            // A failed lookup still ends the progress dialog, with a toast.
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    Toast.makeText(Audio517270.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(shoutcastInfoListener);
                        pendingTrackTask = task;
                        try {
                            String trackPath = pendingItem.url;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder x with track y.mp3 opens x/y.mp3, while a null or empty
                            // folder opens the track path as it is.
                            String trackPrefix = playlist.folder;
                            String path;
                            if (trackPrefix == null || "".equals(trackPrefix)) {
                                path = trackPath;
                            } else {
                                path = trackPrefix + "/" + trackPath;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed; the catch then shows the item's own fields with no
                            // stream data.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                    } else {
                        AudioInfoTask task = new AudioInfoTask(shoutcastInfoListener);
                        pendingTrackTask = task;
                        task.execute(pendingItem.url);
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Saving on every pause stores the list's scroll row and current track before the activity
        // can be stopped or ended.
        super.onPause();

        // Persistently save the state of the UI
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If expandable through playlist manager, the playlist is saved to persistent storage
        if (playlistExpandable && !Audio517270_PlaylistManager.isLoadingOrExpanding(this)) {
            // A save is skipped while the manager is loading or expanding, so it does not
            // overwrite the list being produced.
            savePlaylist();
        }

        // Cancelling makes the sync loop stop early and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service and release receivers; a binding is held from the
        // request on, also before the connection arrives and after the service disconnected.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these two views makes later calls look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the service reference dropped as the activity ends.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list, the manager's last status decides: after an expansion
        // the list is expanded again, after a save it is reloaded with the one-day age; any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio517270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_PLAYLIST_TIME);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: when access is now granted and a request is
        // pending, the flow goes on to the storage permission check; otherwise the pending pair is
        // cleared.
        if (requestCode == WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog's texts and fetch state, the spinner and refresh flags and the
        // title text for onCreate. The scroll offset is written only while the dialog is showing
        // with a view; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        // Save the state of the UI
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_ITEM_STATE, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(REFRESH_PENDING_STATE, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change keeps this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /******************************************
     * PUBLIC METHODS
     ******************************************/
    @Override
    public void onClick(final View v) {
        // Each control sends an intent to the service instead of calling it directly, except
        // previous and next while another list is playing, which only move this list's selection.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this screen's list to the service, so pressing play while
                // another list is loaded switches to this one at its current index; with no list,
                // index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.nextIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.currentIndex();
                }
                intent.putExtra("com.daltalix.bestcoveranime.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.daltalix.bestcoveranime.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When another list is playing, previous and next only move this list's current index
            // and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; setPlaylistMode stores the choice
            // and shows the toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; a repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleMenuItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code tells which sound type was asked for; setRingtone runs only when the
        // first result is a grant. The pending pair is cleared afterwards in every case, codes
        // handed to the superclass included.
        switch (requestCode) {
            case RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, in the way
        // onCreateContextMenu adds them.
        int position = item.getItemId();
        // -1 marks an item that onCreateContextMenu did not add, as it always passes a valid
        // position.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuSet = item.getGroupId();
        Intent intent = null;
        boolean positionReset = false;

        switch (menuSet) {
            case RINGTONE_SET:
                if (ringtoneMenuEnabled) {
                    // RINGTONE_SET, NOTIFICATION_SET and ALARM_SET also serve as permission request
                    // codes. Write-settings access must be granted before storage access is asked
                    // for.
                    if (canWriteSettings()) {
                        // Ask for storage permission first if we don't have it
                        checkStoragePermissionThenSet(RINGTONE_SET, position);
                    } else {
                        // requestWriteSettingsPermission stores the pending pair so
                        // onActivityResult can carry on after the system screen.
                        requestWriteSettingsPermission(RINGTONE_SET, position);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_SET:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Ask for storage permission first if we don't have it
                        checkStoragePermissionThenSet(NOTIFICATION_SET, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SET, position);
                    }
                    return true;
                }
                break;
            case ALARM_SET:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(ALARM_SET, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SET, position);
                    }
                    return true;
                }
                break;
            case SHARE_SET:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case METADATA_SET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        // The item is parked in pendingTrackItem for onPrepareDialog, which starts
                        // the fetch when the progress dialog shows.
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            // Groups 14 and 15 both play the track at this position through playTrackAt.
            case 14: // play
            case 15: // play or stop
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause or resume
                // Pause acts only when this list is the service's list and the position is its
                // selected track; the pause action then goes to the service by intent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isSelected(position)) {
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseOrResumeIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseOrResumeIntent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isSelected(position)) {
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18: // restart
                // For the service's selected track of this list, restart seeks to 0 and clears the
                // stored cache position; for any other track only the stored cache position is
                // cleared. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isSelected(position)) {
                        audioService.nextIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.urlAt(position), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.urlAt(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // With the cache service bound the download is asked for directly; otherwise a
            // DOWNLOAD intent with autoplay false starts the service.
            case 12: // add to cache queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.daltalix.bestcoveranime.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.daltalix.bestcoveranime.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.daltalix.bestcoveranime.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13: // remove from cache queue
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Delete goes straight to the bound cache service or, when it is not bound, through a
            // DELETE intent.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.daltalix.bestcoveranime.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.daltalix.bestcoveranime.extra.FROM_URI",
                                audioItem.url);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Builds a play intent for this position, wrapped in a PendingIntent, and gives it to
            // the cache download so playback starts once the download finishes. The play intent
            // also carries a pending intent that asks the playlist manager to load the saved list.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selItem = playlist.itemAt(position);
                    if (selItem != null
                            && selItem.isRemote()
                            && !selItem.stream.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // downloads do not share one pending intent.
                        int requestCode = IdGenerator.nextId();

                        // The play intent is handed to the cache service, which starts playback once the download is done
                        String title = selItem.title;
                        Intent audioServiceIntent = new Intent("com.daltalix.bestcoveranime.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.daltalix.bestcoveranime.extra.TRACK_INDEX",
                                position);
                        audioServiceIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYER_TYPE", 0);
                        audioServiceIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYLIST_ID",
                                playlist.id);
                        audioServiceIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio517270_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.daltalix.bestcoveranime.extra.TITLE", title);
                        }

                        // Intent to load the playlist when the service starts playing
                        Intent listIntent = Audio517270_PlaylistManager.loadIntent(this, "Audio517270_playlist.json");
                        audioServiceIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), listIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);

                        if (playIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Launch the cache service
                        if (audioCacheService != null) {
                            // Without the bound service, a DOWNLOAD intent carries AUTOPLAY true
                            // and the same pending play intent.
                            audioCacheService.downloadWithOptions(selItem.url,
                                    false,
                                    true,
                                    playIntent);
                        } else {
                            Intent audioIntent = new Intent("com.daltalix.bestcoveranime.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.daltalix.bestcoveranime.extra.FROM_URI", selItem.url);
                            audioIntent.putExtra("com.daltalix.bestcoveranime.extra.AUTOPLAY", true);
                            audioIntent.putExtra("com.daltalix.bestcoveranime.extra.AUTOPLAY_INTENT", playIntent);
                            startService(audioIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every break lands here, so a case that did nothing still reports the item as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed false passes the item to the superclass as well; the shuffle entries always
        // pass it on, the repeat entries only when there is no list.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // First save current playback state
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the toast; no scrolling happens here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                // While the service has a prepared track, the share text comes from it, with the
                // URL appended for remote items. Otherwise it comes from this list's current
                // item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.showsUrl()) {
                            // A space separates the title text and the URL only when both are
                            // present.
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + trackItem.url;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.currentIndex();
                    // -1 means no current index, which leaves the text empty for the fallback
                    // below.
                    if (currentTrack != -1) {
                        AudioItem trackItem = playlist.currentItem();
                        shareText = buildShareText(trackItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /******************************************
     * PRIVATE METHODS
     ******************************************/

    private boolean isNewHtml(String url) {
        // True for any non-null URL other than the last one whose live info fetch failed; a null
        // URL is never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False without the cache service or a non-empty file name; otherwise checks the path the
     * service maps the name to.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the player state and current track
     * from the playlist the service is using.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without the service or a new list. When the service holds no list, the new
        // list is handed over with nothing copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // We need to copy the player state and current track
                Playlist.ensureStore();
                // isEqualTo compares with the field playlist: when the service's list equals it,
                // index copying is skipped but the state is still copied. A service list that
                // differs and does not match the new list is left alone, and nothing is handed
                // over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by URL. Example: index 3 of the old list no longer
                    // holds the playing track, which now sits at 5 in the new list, so 5 becomes
                    // current.
                    int currentTrack = servicePlaylist.currentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSameTrack(servicePlaylist.itemAt(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not valid in the new list, -1 included, leaves the new
                    // list's own current index in place.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Both branches reaching this line copy the player state, so the list reports what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.nextIndex = 0;
        }
    }

    /**
     * Stores the pending pair first so the permission result and dialog listeners can find it.
     * With storage access already granted, the sound is set at once and the pair cleared;
     * otherwise it asks, through a rationale dialog when the system wants one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if rationale should be shown and then ask user for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Create confirmation dialog
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which still holds the code stored at the start of the method
                                // unless another flow has replaced it.
                                ActivityCompat.requestPermissions(Audio517270.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than the three sound types set nothing.
            switch (requestCode) {
                case RINGTONE_SET:
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SET:
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SET:
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Always asks through a confirm dialog: OK opens the system screen for this package with
     * WRITE_SETTINGS_RESULT, and onActivityResult then resumes with the stored pair; Cancel or
     * dismissing clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        // Create confirmation dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.daltalix.bestcoveranime"));
                        startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * True when the service's list matches this screen's list, whether or not anything plays; most
     * strip updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Needs currentTimeView: until setCurrentTimeText has looked it up, the blink is not stopped.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the strip from the service. With no service or another list it shows an idle strip
     * and redraws the rows; otherwise it sets max, position, total time and title from the
     * service, schedules the progress loop while playing and installs a seek listener. The bar is
     * looked up again on each call because onStop clears it.
     */
    private void refreshPlayerUi() {
        // Set the listener that controls the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);

                    // The title is taken from the service only when none is shown yet or the
                    // no-track text is shown, so an error or stream text set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from broadcasts and the
                        // progress loop come with fromUser false. A drag while another list plays
                        // moves the shown time but not playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * -1 resolves the active color from the toolbar theme's primary color, keeping the old value
     * when the theme attribute is missing; any other value is used as it is. The inactive color
     * starts equal to the active one and becomes the theme's secondary color when the theme
     * exists. Shuffle and repeat get the inactive color, every other control the active one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Make the inactive color be the same by default
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager to read the saved JSON file, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent fileIntent = new Intent("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.action.LOAD",
                null, this, Audio517270_PlaylistManager.class);
        fileIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME", "Audio517270_playlist.json");
        fileIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(fileIntent);
    }

    /**
     * Applies the mode to the service, this list, the indicator and the preferences, so
     * getRepeatMode returns it later; commit writes synchronously. A null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF draws the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both lists. SHUFFLE shuffles this list and also the service's list when
     * that one has different tracks; a service list with the same tracks is not shuffled again
     * here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differsFromDisplayedPlaylist = playlist == null || !servicePlaylist.hasSameTracks(playlist);
                if (differsFromDisplayedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only takes the active color; SEQUENTIAL resets the icon
     * and takes the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The preference always decides when getPrefs gives a file: valueOf returns a constant or
     * throws, so the fallbacks below run only when getPrefs gives null. A stored name that is not
     * a constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Named file holding the shuffle and repeat keys; the scroll row and current track go to
     * getPreferences, the file for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.daltalix.bestcoveranime.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText changes even when the view is missing, so later checks against the no-track text
     * see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects the index in this list, then asks the service to play it, reading the item through
     * the adapter; nothing is sent when the adapter has no item there or the service is not
     * connected. If the service is not bound, a bind with the play intent follows and the strip is
     * redrawn on connection instead of here.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.nextIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.daltalix.bestcoveranime.extra.TRACK_INDEX",
                    trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives the manager a list built with only the key, modes and owner that onCreate uses, then
     * asks it to fill that list from the four resource arrays and save it to the JSON file. The
     * key must stay equal to onCreate's, since matches checks between the activity's and the
     * service's lists depend on it.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio517270_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio517270/playlist_956486_612866_517270";

        // Playlist expansion mode and parent class for activity
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerActivityId = getClass().getName();

        Audio517270_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids
        managerIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio517270_track_files);
        managerIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio517270_track_titles);
        managerIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio517270_track_descriptions);
        managerIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio517270_track_types);
        managerIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME",
                "Audio517270_playlist.json");
        managerIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * With the refresh item present, a progress bar replaces its icon; before the menu exists the
     * request is kept in refreshPending, and onCreateOptionsMenu starts the spinner then.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Creates the adapter the first time, passing this activity as click and context menu
     * listener; later calls only swap the list. It scrolls to the saved row, then, with the
     * service connected, runs a pending autoplay or resume from start: the track plays only when
     * the service is stopped, or paused on another list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio517270);
            recyclerView.setAdapter(adapter);
        } else {
            ((TrackAdapter) adapter).setPlaylist(playlist);
        }

        // Restore the saved state information
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 with the service paused on this same list plays nothing,
            // yet autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending it returns before resetting resumeFromStart.
                if (!resumeFromStart) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            resumeFromStart = false;
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the text instead of queuing toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index with an item, not a live
     * stream, and telephony for the ringtone type; each failure gives its own toast. When all
     * pass, SetRingtoneService gets the item, the list folder and the sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneMode) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.itemAt(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        String soundTypeName = getSoundTypeName(ringtoneMode);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Without telephony, we don't let the user select a ringtone
                        if (!hasTelephony
                                && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            ringtoneIntent.putExtra(
                                    "com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneMode);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneMode);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * info texts and shows the info dialog. Stream info puts the song title under the item title
     * with two line breaks between and adds a status block; otherwise only the item's title and
     * description are shown.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                // The no-info case is recognized by reference equality with ShoutcastInfo.empty().
                if (info != null && info != ShoutcastInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = trackItem.title + separator + separator + info.getSongTitle();
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    StringBuilder builder = new StringBuilder();
                    // A status of 0 reads as offline, any other value as online.
                    final int statusId = info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                    builder.append(getString(statusId))
                            .append(separator)
                            .append(getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_peak_listeners,
                                    info.peakListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_max_listeners,
                                    info.maxListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_bitrate,
                                    info.bitrate));
                    trackInfoShoutcast = builder.toString();
                } else {
                    trackInfoTitle = trackItem.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blank here, so their sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * The list is put into the manager before the SAVE intent, which carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.daltalix.bestcoveranime.Audio517270.PlaylistManager.action.SAVE",
                null, this, Audio517270_PlaylistManager.class);
        saveIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME",
                "Audio517270_playlist.json");
        Audio517270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Writes the first fully visible row, which refreshPlaylistAdapter scrolls back to, plus the
     * list's playback state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the current position and state
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Save used player state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.currentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows pause only while this screen's list is the one playing and play otherwise, so playback
     * of another list never shows pause here.
     */
    private void updatePlayPauseButtons(boolean playerPlaying) {
        boolean playing = playerPlaying && isPlayingCurrentPlaylist();

        // Handle play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneMode) {
        int soundType;
        switch (ringtoneMode) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneMode);
        }
        return getString(soundType);
    }

    /**
     * A tap on a row plays that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid position: each entry's group id is the action and its
     * item id the position, as onContextItemSelected reads them. The ringtone entry needs
     * telephony, cache entries need a remote item that is not live, and pause, stop and restart
     * need the service's selected track of this list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.itemAt(position);
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            contextMenu.setHeaderTitle(trackTitle);
            contextMenu.add(METADATA_SET, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(RINGTONE_SET, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(NOTIFICATION_SET, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(ALARM_SET, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(SHARE_SET, position, 0, R.string.audio_context_menu_share);
        }

        // Download entries for remote files that are not live streams: cancel while queued or
        // downloading, delete once cached, else download
        if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive()) {
            // An untracked item or a missing cache service counts as NONE. Example: a QUEUED entry
            // offers cancel (13), a cached file offers delete (19), and anything else offers
            // download and play (11) plus background download (12).
            CacheItem.CacheState state = (audioCacheService != null && audioCacheService.isTracked(audioItem.url)
                    ? audioCacheService.getCacheItem(audioItem.url).state : CacheItem.CacheState.NONE);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService != null && audioCacheService.isCached(audioItem.url)) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download_in_background);
            }
        }
        // Pause (or play), stop and restart for the service's current track of this playlist
        if (isPlayingCurrentPlaylist() && playlist.isSelected(position)) {
            boolean playing = audioService.isPlaying();
            // While playing, group 16 pauses; otherwise group 14 plays.
            contextMenu.add(playing ? 16 : 14, position, 0,
                    playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Builds the share line from the item's title, album, artist and year, or from its URL when
     * there is no title.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title "Song" with artist "Art" gives "Song (Art)"; adding album "Alb"
                // gives "Song (Alb, Art)". Remote items then get a space and the URL appended.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // Only items whose showsUrl is true get the URL appended.
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                text = title;
            } else {
                // Without a title, the URL stands in; with neither, the inner text is empty.
                String path = item.url;
                if (path != null && path.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Even an empty text is wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decides which items stay: share is pinned to the action bar or removed, and refresh is kept
     * only when the list can be refreshed, starting the spinner if a refresh was asked for before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            // Show share icon in action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove from menu
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded into the content layout again once the superclass reports the delayed
        // load.
        super.onDelayedAdLoad();

        // Set up ads for main content view
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int textColor) {
        // -1 means no tint color, and the controls keep their background.
        if (tintColor != -1) {
            // The tint is kept in toolbarColor and painted behind the controls strip.
            toolbarColor = tintColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A text color of -1 makes applyToolbarTheme fall back to the toolbar theme.
        applyToolbarTheme(textColor);
    }
}
