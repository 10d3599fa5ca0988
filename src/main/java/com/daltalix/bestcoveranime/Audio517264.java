/*
 * Drives a music screen: a RecyclerView lists the tracks of one playlist, and buttons, a seek bar
 * and context-menu entries control an AudioService and an AudioCacheService. The screen binds to
 * both services in onStart and unbinds in onStop. The playlist comes either straight from resource
 * arrays or, when those arrays make it expandable, from Audio517264_PlaylistManager, which is
 * driven by start intents and answers with local broadcasts; PlaylistManagerReceiver handles those
 * by swapping the playlist field and handing the new list to the service. AudioServiceReceiver
 * turns playback broadcasts into seek bar, time, title and play/pause updates, and ignores them
 * while the service plays some other playlist. CacheSyncTask runs on each cache connection to
 * bring every row's cache state in line with the cached files and the service, while shuffle and
 * repeat modes persist in a named preferences file.
 */
package com.daltalix.bestcoveranime;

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

// For playback, it uses the AudioService.

public class Audio517264
    extends AndromoActivity
    implements View.OnClickListener,
               TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int GROUP_PLAY = 15;
    /**
     * Besides tagging context menu items, the ringtone, notification and alarm group values double
     * as runtime permission request codes: ensureStoragePermission passes them to
     * requestPermissions and onRequestPermissionsResult switches on them. A request code from the
     * parent activity with one of these values would be handled here instead of in super.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * GROUP_DOWNLOAD starts a download that carries a play intent for when it finishes, while
     * GROUP_DOWNLOAD_IN_BACKGROUND only fetches the file; onCreateContextMenu offers this pair
     * only for remote, non-live items that are neither queued, downloading nor cached.
     */
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_IN_BACKGROUND = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PAUSE_DOWNLOAD = 14;
    private static final int GROUP_DELETE_DOWNLOAD = 19;
    /**
     * The pause, stop and restart groups are added only for the row that is the selected item of
     * the list the service is playing; onContextItemSelected checks that condition again for pause
     * and stop, so a menu opened earlier cannot act on a different track.
     */
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESTART_TRACK = 18;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult recognises the return by this value, and it differs from every GROUP_ value
     * used as a permission request code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Maximum age of a saved playlist before it is reloaded (one day)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // For accessing parent class name(s) from resources
    private static ParentChecker parentChecker = new ParentChecker();

    // Background color of the music controls
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created and registered with the LocalBroadcastManager in onStart and unregistered in onStop,
     * so it only reacts while the screen is started. Its filter lists the same five actions that
     * onReceive compares against.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The service is shared, so its broadcasts may describe a playlist owned by another
            // screen; dropping them here keeps this screen's controls from showing that other
            // list's progress, title or state.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.daltalix.bestcoveranime.broadcast.STATE_CHANGED"
                .equals(action))
            {
                String stateString = intent
                    .getStringExtra("com.daltalix.bestcoveranime.extra.STATE");
                // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for a missing extra.
                AudioService.PlaybackState newState
                    = AudioService.PlaybackState.valueOf(stateString);
                switch (newState)
                {
                    default:
                        break;

                    case Preparing:
                        // Preparing shows the service's title, resets progress to zero and passes
                        // true so the pause button already appears while the track is still
                        // loading.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Indicate that we are preparing
                        updatePlayPauseButtons(true);

                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null and only updatePlaybackUi looks it up again,
                        // so it is found here if still missing before the reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)
                                findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Stop blinking, and show Play button
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked only when it shows some status message; the
                        // no_track placeholder itself is left in place.
                        if (statusText != null
                            && !statusText.equals(getString
                                (R.string.no_track)))
                        {
                            // If we had status text, erase it
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads position, duration and title through updatePlaybackUi,
                    // which also schedules progressUpdater to refresh the seek bar every second
                    // while the service plays.
                    case Playing:
                        // Display proper progress
                        updatePlaybackUi();

                        // Stop blinking, and show Pause button
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused is the only state that starts the BlinkHandler, whose runnable flips
                    // the current time label between visible and invisible on each run; Preparing,
                    // Stopped and Playing call resetBlink, which stops it and leaves the label
                    // visible.
                    case Paused:
                        // Show Play button
                        updatePlayPauseButtons(false);

                        // And start blinking label
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }

                // Always update the adapter on state changes
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                // The adapter stays null until refreshPlaylistView installs a TrackAdapter, so an
                // early broadcast only updates the control bar.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.daltalix.bestcoveranime.broadcast.POSITION_CHANGED"
                .equals(action))
            {
                // Update progress
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration; a missing extra reads as 0 and
                    // shows the start of the track.
                    int position = intent.getIntExtra
                        ("com.daltalix.bestcoveranime.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.daltalix.bestcoveranime.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action))
            {
                // See if we have a new title
                String text = intent.getStringExtra
                    ("com.daltalix.bestcoveranime.extra.NOW_PLAYING_TEXT");

                // An empty or missing text is replaced by the no_track placeholder. A non-empty
                // text is still blanked when the service is stopped and a status message other
                // than the placeholder is on screen, which matches what the Stopped case does.
                if (text == null || text.length() == 0)
                {
                    // If we have no title, say so
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    // Stopped with status text shown: clear it
                    text = "";
                }

                // setTrackTitle also stores the text as statusText, which later decides whether
                // updatePlaybackUi may overwrite the title with the service's track title.
                setTrackTitle(text);
            }
            else if ("com.daltalix.bestcoveranime.broadcast.TRACK_CHANGED"
                .equals(action))
            {
                // Nothing to do
            }
            else if ("com.daltalix.bestcoveranime.broadcast.ERROR"
                .equals(action))
            {
                // The error text becomes statusText; updatePlaybackUi leaves a non-placeholder
                // statusText in place while the title view is cached, so the message outlives the
                // next progress refresh until another title replaces it.
                String message = intent.getStringExtra
                    ("com.daltalix.bestcoveranime.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set and error actions of SetRingtoneService; both branches are
     * empty, so the outcome of a ringtone request gives no feedback on this screen.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_SET"
                .equals(action))
            {
                // We don't bother to notify user here.
            }
            else if ("com.daltalix.bestcoveranime.SetRingtoneService.ERROR"
                .equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio517264_PlaylistManager. The manager hands the new list over
     * through its static getCurrentPlaylist rather than through the intent, so each broadcast only
     * signals that the list is ready.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Evaluated before the playlist field is replaced below: true when the service has
                // no playlist or its playlist matches this screen's list as it was before the
                // swap.
                boolean pushToService =
                    audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Both modes are read before the swap, so the saved preferences, or failing those
                // the old list, decide the modes rather than the values stored with the loaded
                // list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist activePlaylist = Audio517264_PlaylistManager.getCurrentPlaylist();

                if (activePlaylist != null)
                {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Carries the service's current track over into the new list and hands that
                    // list to the service before the view and mode icons are refreshed from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode
                        ());
                    updateRepeatIcon(getRepeatMode
                        ());

                    // And save it back in case changes occurred
                    savePlaylist();

                    // Only when the service was free or already on this list is the new list
                    // pushed a second time; the flag computed above keeps a service playing
                    // another screen's list from being taken over here.
                    if (pushToService)
                    {
                        // Send the updated playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }

                    // Sync up
                    updatePlaybackUi();

                    // If we're paused, set the label blinking
                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No playlist; expand it
                expandPlaylist();
            }
            else if ("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same swap as for PLAYLIST_LOADED, but nothing is saved here: expandPlaylist
                // already asks the manager to save after expanding through the
                // SAVE_AFTER_EXPANDING extra.
                boolean pushToService =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist activePlaylist = Audio517264_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null)
                {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode ());
                    updateRepeatIcon(getRepeatMode ());

                    if (pushToService)
                    {
                        // Send the updated playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                }

                // Runs even when the manager has no current playlist, so the spinner started by
                // expandPlaylist stops on this broadcast whether or not a list arrived.
                hideRefreshProgress();
            }
            else if ("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // Nothing to do
            }
            else if ("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                String currentStatus = intent
                    .getStringExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.STATUS");
                if (currentStatus != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the screen, by stopping the refresh spinner; saving and loading
                    // errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(currentStatus);
                    switch (status)
                    {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Brings the cache state of the playlist items in line with the
    // cache files and the playback state of the audio service

    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Set by cacheConnection right after construction and before execute; doInBackground reads
         * the playlist, cacheService and audioService through it without checking owner itself for
         * null.
         */
        Audio517264 owner;

        CacheSyncTask()
        {
        }

        /**
         * Runs on the AsyncTask worker thread and returns Boolean.TRUE when at least one cache
         * entry was changed, which tells onPostExecute whether to rebind the list. Nothing happens
         * unless both a playlist and a bound cache service exist, and whether the audio service is
         * bound decides which of the two loops runs.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both settings are read once per run and apply to every item in the loop.
                boolean keepCacheFiles = CacheSettings.keepCached();
                boolean resumeQueued = CacheSettings.resumeQueued();

                if (owner.audioService != null)
                {
                    // Determine if the currently active item matches the current
                    // playlist, and if so what that item is.
                    boolean playlistInUse =
                        owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, playlistInUse is false, which by itself
                    // keeps every row out of the selected branches below, whatever isSameAs
                    // returns.
                    AudioItem currentItem =
                        (playlistInUse ? owner.audioService.getCurrentItem() :
                            AudioItem.none());

                    final int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // onStop cancels the task, and the loop checks for that before each item,
                        // so a stopped screen ends the scan early; entries already changed stay
                        // changed.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.itemAt(i);
                        // Null items are skipped; every tracked item is keyed by its URL in the
                        // cache service.
                        if (item == null)
                        {
                            continue;
                        }

                        String key = item.url;
                        boolean isSelected = item.isSameAs(currentItem);

                        if (owner.cacheService.isTracked(key))
                        {
                            // Ensure correct state.

                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            // A pinned entry keeps its flag only while cache files are kept and
                            // its file exists on disk. Example: with keepCached false, fileExists
                            // is false for every entry, so every pinned entry is unflagged and
                            // updated becomes true.
                            if (cacheItem.pinned)
                            {
                                boolean fileExists =
                                    (keepCacheFiles
                                    && owner.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(owner.cacheService.getCachePath
                                    (cacheItem.fileName)).exists());

                                if (!fileExists)
                                {
                                    owner.cacheService.setFlag(key, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unpinned entry is flagged as cached when its
                                // file exists and reset to NONE otherwise; updated is set either
                                // way, so this branch alone forces a list refresh.
                                boolean fileExists =
                                    (keepCacheFiles
                                    && owner.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(owner.cacheService.getCachePath
                                    (cacheItem.fileName)).exists());

                                if (fileExists)
                                {
                                    // Mark as cached
                                    owner.cacheService.setFlag(key, true);
                                }
                                else
                                {
                                    // Remove from cache
                                    owner.cacheService.setState(key,
                                        CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state comes from the CacheItem fetched before the changes above,
                            // and drives the resume and stop decisions that follow.
                            CacheItem.CacheState state = cacheItem.state;
                            // With resumeQueued set, queued remote items that are not live streams
                            // are passed to download.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote()
                                    && !item.stream.isLive())
                                {
                                    owner.cacheService.download(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (!playlistInUse || !isSelected))
                            {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current item of this list is moved to STOPPED,
                                // clearing play markers on rows the service is not playing.
                                owner.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current row gets its live state whether or not the cache
                        // tracks it: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // untouched in any other service state.
                        if (playlistInUse && isSelected)
                        {
                            // Ensure we know that this item is playing, whether or not
                            // it is cached.
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreamingCurrent())
                                {
                                    owner.cacheService.setState(key,
                                        CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    owner.cacheService.setState(key,
                                        CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setState(key,
                                    CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; play states are left
                    // as they are because there is no current item to compare against.
                    final int count = owner.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.itemAt(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String key = item.url;
                        if (owner.cacheService.isTracked(key))
                        {
                            // Ensure correct state.
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            if (cacheItem.pinned)
                            {
                                boolean fileExists =
                                    (keepCacheFiles
                                        && owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getCachePath
                                        (cacheItem.fileName)).exists());

                                if (!fileExists)
                                {
                                    owner.cacheService.setFlag(key, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists =
                                    (keepCacheFiles
                                        && owner.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getCachePath
                                        (cacheItem.fileName)).exists());

                                if (fileExists)
                                {
                                    // Mark as cached
                                    owner.cacheService.setFlag(key, true);
                                }
                                else
                                {
                                    // Remove from cache
                                    owner.cacheService.setState(key,
                                        CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // onPostExecute runs on the main thread, so the adapter can be notified here; a result
            // from a task cancelled after computing it is dropped.
            if (!isCancelled() && updated.booleanValue())
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 means not yet loaded; onCreate fills it from StationInfo, and the station name it selects
     * fills share texts when no track text is available.
     */
    int stationId = -1;
    /**
     * Pending action and row of the permission flow, -1 when none: set before a write-settings or
     * storage request, read when the result arrives, and cleared on grant, denial or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept across recreation; comparing it with the no_track
     * string tells whether a real status message is on screen.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onPrepareDialog restores it and showTrackInfo resets
     * it to 0 for each new info.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog: filled by showTrackInfo, drawn by onPrepareDialog for
     * dialog 2 and carried across recreation in the saved Bundle. showTrackInfo sets album, artist
     * and year to empty strings, which hides those sections.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear,
           trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched, null when no fetch is pending; saved as a Parcelable so a
     * recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    MetadataTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch failed; hasNewHtml skips refetching it.
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; it
     * decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before onCreateOptionsMenu created the refresh item;
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressOnReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only from the
     * expandability check or from saved state.
     */
    private boolean needRefreshAction;
    private CacheController cacheController;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBindRequested marks an
     * outstanding bindService call. onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Capability switches read by the context menu, the share entry and onCreateOptionsMenu; this
     * class never changes them from true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private boolean labelBlinkVisible = false;
    /**
     * Each run of the runnable flips the current time label's visibility; the Paused state starts
     * the timer, and resetBlink stops it and makes the label visible again. Runs do nothing while
     * currentTimeView is still null.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (labelBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; fetch callbacks use it to remove dialogs and show toasts.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // CONNECTION TO AUDIO SERVICE
    private AudioService audioService;
    /**
     * Connection for the AudioService binding requested in onStart or again by playTrackAt.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
            IBinder binder)
        {
            // The binder must be a ServiceBinder; its service reference is read through get(), and
            // the checks below cope with a null result.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Refresh the playback controls
            updatePlaybackUi();
            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // If we're paused, set the label blinking
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Ensure the playlist is preserved on the service
            if (playlist != null
                && audioService != null)
            {
                // A service with no or an empty playlist receives this screen's list without auto
                // start. A service already on a matching list keeps its own copy, which the screen
                // and the adapter then adopt, so both use the same object with its current index
                // and state.
                Playlist pl = audioService.getPlaylist();
                if (pl == null
                    || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // If the service is playing this playlist, use its copy
                    if (playlist.matches(pl))
                    {
                        playlist = pl;
                        audioService.nextIndex = 0;
                        audioService.setAutoStart(false);
                        TrackAdapter adapter = (TrackAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                // A track from the launch intent takes precedence over playFirstTrack; each is
                // cleared after use so a later reconnection does not start it again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceBindRequested stays true, so onStart does not bind again while the system can
            // still reconnect the existing binding, and onStop still unbinds.
            serviceBound = false;
        }
    };

    private int autoPlayTrack = -1;

    // CONNECTION TO AUDIO CACHE SERVICE
    private AudioCacheService cacheService;
    /**
     * Connection for the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
            IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service
                .get();
            cacheBound = true;

            // The cache service is pointed at its shared data file and at this screen's own file
            // before the sync task reads any cache state.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio517264_cache.dat");

            // Bring the list's cache states in line with the cache
            cacheTask = new CacheSyncTask();
            // A new CacheSyncTask runs on every connection; onStop cancels the one still held in
            // cacheTask.
            cacheTask.owner = Audio517264.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheController is dropped together with the binding.
            cacheController = null;
        }
    };
    /**
     * Holds the return value of bindService, so it is true once the bind succeeds even before
     * onServiceConnected runs; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;

    /**
     * Builds the share text for one item: the title followed by album, artist and year in
     * parentheses, joined by commas and leaving out empty parts, then the URL when the item shows
     * it. Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999). An item
     * without a title yields its URL, a null item an empty string, and the result is always
     * wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                result = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    result += " (";

                    if (hasAlbum)
                    {
                        result += album;
                        if (hasArtist)
                        {
                            result += ", " + artist;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        result += artist;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }

                    result += ")";
                }

                // Add URL?
                if (item.showsUrl())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.url;
                }
            }
            else
            {
                final String url = item.url;
                if (url != null && url.length() > 0)
                {
                    result = item.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Below Android M the WRITE_SETTINGS permission is granted at install time, so true is
     * returned without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a device reporting
     * PHONE_TYPE_NONE is treated as unable to take calls.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. It records the action and
     * row, then runs setRingtone at once when WRITE_EXTERNAL_STORAGE is granted, shows an
     * explanation dialog first when the system recommends a rationale, or requests the permission
     * directly. A requested permission finishes in onRequestPermissionsResult, which reads the
     * stored row.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Do we have permission?
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking
                String permissionReason = getString
                (R.string.file_save_permission_request);

                showPermissionDialog
                (permissionReason, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        // One listener serves both buttons of showPermissionDialog: the positive
                        // button asks using the stored request code, and any other button clears
                        // the pending request.
                        switch (button)
                        {
                            default:
                                // Discard request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions
                                (Audio517264.this,
                                    new String[]{
                                        android.Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // If denied, ignore the request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                } // end of onClick callback
                        ,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If denied, ignore the request.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Go ahead and do the work
            switch (requestCode)
            {
                // Each group value maps to its RingtoneManager type; any other code does nothing.
                case GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Always reset permission state once when we attempt to set
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, answered by PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. The max age travels as an extra: onCreate passes
     * PLAYLIST_MAX_AGE_MILLISECS normally and 0 when track info is shown or pending, and onRestart
     * passes the full age after the manager reports SAVED.
     */
    private void loadPlaylist(long millisecsForRefresh)
    {
        Intent svcIntent = new Intent(
            "com.daltalix.bestcoveranime.Audio517264.PlaylistManager.action.LOAD",
            null, this, Audio517264_PlaylistManager.class);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME",
            Audio517264.PLAYLIST_FILENAME);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.MAX_AGE_MILLISECS",
            millisecsForRefresh);
        startService(svcIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * list built from only this screen's key, modes and class name is published as the manager's
     * current playlist before the service starts, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent svcIntent = new Intent(
            "com.daltalix.bestcoveranime.Audio517264.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio517264_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = Audio517264.PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerActivityId = getClass().getName();
        Audio517264_PlaylistManager.setCurrentPlaylist(builder.build());

        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio517264_track_files);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio517264_track_titles);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio517264_track_descriptions);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio517264_track_types);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME",
            Audio517264.PLAYLIST_FILENAME);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(svcIntent);

        // Indicate progress
        showRefreshProgress();
    }

    /**
     * The manager reads the list from its static current playlist, so the field is published
     * before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent svcIntent = new Intent(
            "com.daltalix.bestcoveranime.Audio517264.PlaylistManager.action.SAVE",
            null, this, Audio517264_PlaylistManager.class);
        svcIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME",
            Audio517264.PLAYLIST_FILENAME);
        Audio517264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track where possible
    private void syncServicePlaylist(Playlist activePlaylist)
    {
        // Returns without touching the service when the service plays a list that differs from the
        // new one and does not match it. Otherwise the service's position is carried over: the
        // service list's own index is kept when it still points at the service's current item,
        // else that item is searched in the new list by identity, then by URL. Example: the
        // service's current track sits at index 5 of the new list, so indexOf gives 5 and the new
        // list selects 5.
        if (audioService != null
            && activePlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.ensureStore();
                // At both call sites the playlist field already holds activePlaylist, so this
                // compares the service's list with the new one; when they are equal the index
                // needs no transfer and only the playback state is copied.
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    if (!svcPlaylist.matches(activePlaylist))
                    {
                        return;
                    }

                    int index = svcPlaylist.currentIndex();
                    if (index == -1
                        || !AudioItem.isSameTrack(svcPlaylist.itemAt(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Try to find it in the new one.
                            index = activePlaylist.indexOf(item);
                            if (index == -1)
                            {
                                // See if we can match the URL.
                                index = activePlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's selection
                    // as it was.
                    if (activePlaylist.isValidIndex(index))
                    {
                        activePlaylist.setCurrentIndex(index);
                    }
                }

                activePlaylist.playbackState =
                    audioService.getState();
            }

            audioService.setPlaylist(activePlaylist);
            audioService.nextIndex = 0;
        }
    }

    /**
     * Replaces the refresh item's icon with a ProgressBar; before the options menu exists, the
     * request is stored in startProgressOnReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                new android.widget.ProgressBar(this));
            pending = false;
        }
        else
        {
            // Start once the menu item exists
            pending = true;
        }
        startProgressOnReady = pending;
    }

    /**
     * Restores the refresh icon and also drops any deferred spinner request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Identifies this screen's playlist to the Playlist builder, both for resource-built and
     * manager-expanded lists.
     */
    static final String PLAYLIST_KEY =
        "Audio517264/playlist_956486_612866_517264";
    private static final String PLAYLIST_FILENAME = "Audio517264_playlist.json";

    /**
     * A named file rather than the activity's own preferences, so any code opening the same name
     * reads and writes the same shuffle and repeat modes.
     */
    private static final String SHARED_PREFS_KEY =
        "com.daltalix.bestcoveranime.AudioActivity";
    private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Installs a TrackAdapter the first time and afterwards only swaps its playlist, restores the
     * scroll position saved by savePlaybackState, then starts a requested track: autoPlayTrack or,
     * failing that, the first track, but only while the service is loading or is paused on a
     * different list. autoPlayTrack is consumed even when nothing plays, and with neither request
     * the method returns early.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio517264));
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter)
                recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's private preferences, the same file savePlaybackState writes
        // listIndex into; with nothing saved the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null
            && audioService != null)
        {
            boolean samePlaylist = false;

            if (autoPlayTrack >= 0)
            {
                samePlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack)
            {
                samePlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * Stores the text as statusText even when the title view cannot be found, and caches the view
     * on first use; onStop and playTrackAt clear that cache so the view is looked up again.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time label up lazily and keeps it; unlike the title view and seek bar, onStop does
     * not clear it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)
                findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)
                findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Is the service playing this activity's playlist?
        return (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Brings the whole control bar in line with the service. When the service is missing or plays
     * another list, everything resets to 0:00, the placeholder title and the play button.
     * Otherwise the seek bar range is the track duration, a position or duration of -1 shows 0:00,
     * progressUpdater is scheduled one second ahead while playing, and a seek listener is attached
     * anew on each call.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Without a track only the progress is reset; the title, time labels and maximum keep
            // their previous values.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // Show the service's track title unless we have a status message
                if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                String timeText;

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ?
                    TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar,
                    int progress, boolean fromUser)
                {
                    // Only user drags are handled; the service seeks only when it plays this list,
                    // but the time label follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only while the service plays this screen's list; otherwise the
        // play button shows whatever the caller passed. Exactly one of the two is visible once
        // both have been found.
        isPlaying &= isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, and
     * onContextItemSelected reads both back. An invalid position adds nothing; a null item still
     * gets the sound and share entries but not track info or downloads.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.itemAt(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string
                .audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices that hasTelephony accepts; notification
        // and alarm sounds need no phone.
        if (canSetRingtone && hasTelephony())
        {
            menu.add(GROUP_RINGTONE, position, 0, R.string
                .audio_context_menu_ringtone);
        }

        if (canSetNotificationSound)
        {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string
                .audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound)
        {
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string
                .audio_context_menu_alarm_sound);
        }

        if (canShare)
        {
            menu.add(GROUP_SHARE, position, 0, R.string
                .audio_context_menu_share);
        }

        // Download entries for remote files that are not live streams: cancel while queued or
        // downloading, delete once cached, else download
        if (item != null && item.isRemote() && !item.stream.isLive())
        {
            // An item the cache does not track, or any item while the cache service is unbound,
            // counts as NONE. Example: a QUEUED item offers only cancel, a cached one only delete,
            // and a NONE one both download entries.
            CacheItem.CacheState state = (cacheService != null && cacheService.isTracked(item.url)
                ? cacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_cancel_download);
            }
            else if (cacheService != null && cacheService.isCached(item.url))
            {
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_DOWNLOAD_IN_BACKGROUND, position, 0,
                    R.string.audio_context_menu_download_in_background);
            }
        }

        // Pause (or play), stop and restart for the service's current track of this playlist
        if (isPlayingThisPlaylist() && playlist.isSelected(position))
        {
            // The first entry is pause while the service plays and play otherwise, so the menu
            // reflects the current state of that row.
            boolean playing = audioService.isPlaying();
            menu.add(playing ? GROUP_PAUSE_TRACK : GROUP_PLAY, position, 0,
                playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
            menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_RESTART_TRACK, position, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio517264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from a string array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared static ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands this screen's list to the service first, so
     * pressing it takes the service over from any other list. Prev and next go to the service only
     * while it plays this list, and otherwise just move this list's selection and rebind rows.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                default:
                    break;

                case R.id.play:
                    if (audioService != null)
                    {
                        // Ensure it has the playlist
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;

                        // Create the start intent
                        Intent svcIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // The service starts at the list's current index, or 0 when there is no
                        // list.
                        svcIntent.putExtra("com.daltalix.bestcoveranime.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                        svcIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYER_TYPE", 0);

                        // Start it
                        startService(svcIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent svcIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                        startService(svcIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                        startService(svcIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        Intent svcIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                        startService(svcIntent);
                    }
                    else if (playlist != null)
                    {
                        // Without the service on this list, previous only moves the local
                        // selection; nothing plays until play is pressed.
                        playlist.playPrevious();

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent svcIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                        startService(svcIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode =
                        getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat =
                        getRepeatMode();

                    switch (repeat)
                    {
                        default:
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the row position as item id; an id of -1 goes to super
        // unchanged, as does any group not handled below.
        int id = item.getItemId();
        boolean result = true;

        if (id != -1)
        {
            int groupId = item.getGroupId();
            Intent intent = null;
            Intent serviceIntent;

            int position = id;

            switch (groupId)
            {
                default:
                    result = super.onContextItemSelected(item);
                    break;

                case GROUP_PAUSE_DOWNLOAD:
                case GROUP_PLAY:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_TRACK:
                    // Pause and stop are sent only if the row is still the selected item of the
                    // list the service plays; otherwise the choice is ignored.
                    if (audioService == null
                        || playlist == null
                        || !playlist.matches(audioService.getPlaylist())
                        || !playlist.isSelected(position))
                    {
                        break;
                    }
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);

                    serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(serviceIntent);
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService == null
                        || playlist == null
                        || !playlist.matches(audioService.getPlaylist())
                        || !playlist.isSelected(position))
                    {
                        break;
                    }
                    audioService.nextIndex = 0;
                    audioService.setAutoStart(false);

                    serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(serviceIntent);
                    break;

                case GROUP_RESTART_TRACK:
                    // Restart seeks the service to 0 when the row is the service's current item of
                    // this list, and with a bound cache service also sets the stored playback
                    // position for the row's URL to 0; a row that is not playing is reset in the
                    // cache only. Rows rebind only if something was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean restarted = false;
                        if (playlist.matches(audioService.getPlaylist())
                            && playlist.isSelected(position))
                        {
                            audioService.nextIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.urlAt(position), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.urlAt(position), 0);
                            restarted = true;
                        }

                        if (restarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_RINGTONE:
                    // Setting a sound needs two grants in order: WRITE_SETTINGS first, through the
                    // system screen if missing, then storage access through
                    // ensureStoragePermission, which finally calls setRingtone.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(GROUP_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(GROUP_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (canSetNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(GROUP_NOTIFICATION_SOUND,
                                position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (canSetAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(GROUP_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(GROUP_ALARM_SOUND, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (canShare)
                    {
                        // Shares a text/plain message for the row, falling back to the station
                        // name when the built text is empty. A missing list or item shows an error
                        // toast and shares nothing.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.itemAt(position);
                            String nowPlayingText = "";
                            if (audioItem != null)
                            {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString
                                        (R.string.listening_to, StationInfo.getStationName(
                                            this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        // Showing dialog 3 makes onPrepareDialog start the info fetch for
                        // trackInfoItem; the fetch result later replaces the progress dialog with
                        // dialog 2.
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            audioItem.stream.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isRemote()
                            && !audioItem.stream.isLive())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator: with
                            // flags 0, getService returns an existing PendingIntent whose intent
                            // matches in everything but extras and whose request code is equal, so
                            // reusing a code would attach an earlier download's extras.
                            int requestCode = IdGenerator.nextId();

                            Playlist refPlaylist = playlist;
                            String url = audioItem.url;
                            String title = audioItem.title;

                            // Intent to play the track once it is downloaded
                            PendingIntent playAction;
                            // The play intent carries the row index, the playlist id, the
                            // manager's action prefix, the title when present, and a second
                            // PendingIntent that starts a LOAD of the saved playlist file.
                            Intent svcIntent = new Intent("com.daltalix.bestcoveranime.audio.action.PLAY",
                                null, this, AudioService.class);
                            svcIntent.putExtra("com.daltalix.bestcoveranime.extra.TRACK_INDEX",
                                position);
                            svcIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYER_TYPE", 0);
                            if (refPlaylist != null)
                            {
                                svcIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYLIST_ID",
                                    refPlaylist.id);
                            }
                            svcIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio517264_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                svcIntent.putExtra("com.daltalix.bestcoveranime.extra.TITLE",
                                    title);
                            }

                            Intent remoteLoadIntent = Audio517264_PlaylistManager
                                .createLoadIntent(this, Audio517264.PLAYLIST_FILENAME);
                            PendingIntent playlistLoadAction =
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                    remoteLoadIntent, 0);
                            svcIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadAction);

                            playAction = PendingIntent.getService(this, requestCode,
                                svcIntent, 0);
                            if (playAction != null)
                            {
                                // With the cache service bound the download starts directly;
                                // otherwise the same request, with AUTOPLAY set and the play
                                // PendingIntent attached, goes to AudioCacheService as a DOWNLOAD
                                // intent.
                                if (cacheService != null)
                                {
                                    cacheService.downloadWithOptions(url, false, true,
                                        playAction);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                        "com.daltalix.bestcoveranime.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.daltalix.bestcoveranime.extra.FROM_URI", url);
                                    cacheIntent.putExtra(
                                        "com.daltalix.bestcoveranime.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                        "com.daltalix.bestcoveranime.extra.AUTOPLAY_INTENT", playAction);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_IN_BACKGROUND:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isRemote()
                            && !audioItem.stream.isLive())
                        {
                            // A background download passes no play intent, and the intent fallback
                            // sets AUTOPLAY to false.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url);
                            }
                            else
                            {
                                Intent svcIntent = new Intent(
                                    "com.daltalix.bestcoveranime.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                svcIntent.putExtra(
                                    "com.daltalix.bestcoveranime.extra.FROM_URI", audioItem.url);
                                svcIntent.putExtra(
                                    "com.daltalix.bestcoveranime.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancel needs the bound cache service; without it the choice does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case GROUP_DELETE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            // Delete falls back to a DELETE intent when the cache service is
                            // unbound.
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                   "com.daltalix.bestcoveranime.AudioCache.action.DELETE",
                                   null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.daltalix.bestcoveranime.extra.FROM_URI",
                                   audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    private static String getEventName()
    {
        return "audio_event";
    }

    /**
     * Order matters here: the music controls are inflated before their buttons are looked up,
     * saved state is restored before deciding whether to load, and the playlist is then requested
     * from the manager, left to a load already under way, or built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up to receive broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio517264_activity_title);

        // Passing View.NO_ID to setInflatedId keeps whatever id the inflated layout gives its
        // root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improves performance when changes cannot affect width and height
        recyclerView.setHasFixedSize(true);

        // Specify layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationInfo.loadStationId(this);
        }

        boolean shouldGetInfo;
        // A recreated screen restores the info dialog state, the status text and the refresh
        // flags. shouldGetInfo becomes true when the info dialog was showing or an info fetch was
        // pending, which later makes loadPlaylist receive a max age of 0.
        if (savedInstanceState != null)
        {
            shouldGetInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            showingTrackInfo = shouldGetInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_INFO_URL);
            if (trackInfoItem != null)
            {
                shouldGetInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackAlbum =
                savedInstanceState.getString(STATE_INFO_ALBUM);
            trackArtist =
                savedInstanceState.getString(STATE_INFO_ARTIST);
            trackYear =
                savedInstanceState.getString(STATE_INFO_YEAR);
            trackShoutcast =
                savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackDescription =
                savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(STATE_INFO_DESCRIPTION_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressOnReady =
                savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable =
                savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }
        else
        {
            shouldGetInfo = false;
        }

        // Check for parameters; a recreated screen gets the launch intent again, and its track
        // plays only once
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }
        playFirstTrack = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the list. Expandability is recomputed only on a fresh start, since a
        // recreated screen restored it, and the spinner resumes if expansion is under way.
        if (Audio517264_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio517264_track_types,
                    R.array.Audio517264_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio517264_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio517264_track_types,
                R.array.Audio517264_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A visible or pending info dialog passes 0 as max age; otherwise the one-day
                // limit applies.
                loadPlaylist(!showingTrackInfo && !shouldGetInfo ?
                    PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // Load from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = Audio517264.PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources
                    (this,
                        R.array.Audio517264_track_files,
                        R.array.Audio517264_track_titles,
                        R.array.Audio517264_track_descriptions,
                        R.array.Audio517264_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerActivityId = getClass().getName();
                // A list built from resources is complete at once, so the view is filled without
                // waiting for any broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService
            (WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme;
        // onToolbarSwatchReady repeats the call later with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * The share item becomes an always-shown action while showShareAction holds. The refresh item
     * survives only when needRefreshAction is set, and it is remembered so a spinner requested
     * before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            // Make it an action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A pending info fetch is cancelled and forgotten, and the service reference is dropped
        // here; unbinding already happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            default:
                handled = false;
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(svcIntent);
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                handled = false;
                // Repeat entries apply only while a playlist exists and report handled then;
                // otherwise the item falls through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                handled = true;

                String nowPlayingText = "";
                // The share text prefers the service's current track: its title when it is real,
                // plus the URL when the item shows it. Without a service track the list's current
                // item is used, and an empty result falls back to the station name.
                if (audioService != null
                    && audioService.hasTrack())
                {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0
                        && !trackName.equals
                            (getString(R.string.no_track)))
                    {
                        nowPlayingText = getString
                            (R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                        && audioItem.showsUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                }
                else
                {
                    // Alternately check the playlist
                    if (playlist != null
                        && playlist.currentIndex() != -1)
                    {
                        nowPlayingText = buildNowPlayingText
                            (playlist.currentItem());
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                        StationInfo.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                break;

            case R.id.refresh:
                handled = true;

                // The scroll position and play state are saved before expanding, so
                // refreshPlaylistView can restore the position once the new list arrives.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position and play state are saved on every pause, so they survive leaving the
        // screen.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Writes listIndex, playerState and currentTrack to the activity's private preferences with a
     * synchronous commit; refreshPlaylistView reads listIndex back. Nothing is saved before
     * onCreate has created the layout manager, and the playlist values are skipped while there is
     * no list.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION is returned when no row is fully visible; it is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Refreshes dialog 2 from the stored info fields and, for dialog 3, starts the fetch that
     * fills them. Dialog 2 is left untouched when showingTrackInfo is false.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View sectionHeading;
        View sectionLine;
        View sectionText;

        if (id == 2)
        {
            if (!showingTrackInfo)
            {
                return;
            }

            if (trackInfoView != null)
            {
                TextView infoTitle = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (infoTitle != null)
                {
                    infoTitle.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
                }

                // Album
                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                sectionLine = trackInfoView.findViewById(R.id.album_line);
                sectionText = trackInfoView.findViewById(R.id.album_text);
                // Each section follows the same rule: heading, line and text are shown when the
                // value is non-empty and set to GONE otherwise, and any view missing from the
                // layout is skipped.
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null)
                    {
                        ((TextView) sectionText).setText(trackAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null)
                    {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                // Artist
                sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                sectionLine = trackInfoView.findViewById(R.id.artist_line);
                sectionText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null)
                    {
                        ((TextView) sectionText).setText(trackArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null)
                    {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                // Year
                sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                sectionLine = trackInfoView.findViewById(R.id.year_line);
                sectionText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null)
                    {
                        ((TextView) sectionText).setText(trackYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null)
                    {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast Metadata
                sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null)
                    {
                        ((TextView) sectionText).setText(trackShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null)
                    {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                // Description
                sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                sectionLine = trackInfoView.findViewById(R.id.description_line);
                sectionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null)
                    {
                        ((TextView) sectionText).setText(trackDescription);
                        sectionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // description text.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        // Returning here ends preparation after the description, which is the last
                        // section.
                        return;
                    }
                }
                else
                {
                    if (sectionHeading != null)
                    {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null)
                    {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null)
                    {
                        sectionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams fetch station metadata unless this URL already failed once; a
                // known-bad URL opens the info dialog with empty metadata straight away.
                if (item.stream.isLive())
                {
                    if (hasNewHtml(item.url))
                    {
                        trackInfoItem = item;
                        AudioFetchCallback infoCallback = new AudioFetchCallback(item);
                        AudioFetchTask fetchTask = new AudioFetchTask(infoCallback);
                        infoTask = fetchTask;
                        fetchTask.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    AudioInfoCallback infoCallback = new AudioInfoCallback(item);

                    // Assets are read through a file descriptor under the playlist folder.
                    // Example: folder music and URL a.mp3 open music/a.mp3. Any other item is
                    // fetched by its URL.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        try
                        {
                            // Asset path within the playlist folder
                            String urlString = item.url;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName))
                            {
                                urlString = folderName + "/" + urlString;
                            }

                            assetTask.execute(getAssets().openFd(urlString));
                        } catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending fetch is forgotten and,
                            // on the main thread, the progress dialog is removed and a toast names
                            // the track.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio517264.this,
                                            getString(R.string.unable_to_get_asset_information,
                                                item.title),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        AudioInfoTask audioTask = new AudioInfoTask(infoCallback);
                        infoTask = audioTask;
                        audioTask.execute(item.url);
                    }
                }
            }
            else
            {
                // Without an item the progress dialog is removed again; posting defers that until
                // the current dialog callback has returned.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio517264.this, R.string.no_track,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the sub-menu entries that match the current modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode
                    ();

                int childId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                   R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(childId);
                if (item != null)
                {
                   item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode =
                    getRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int childId = R.id.repeat_mode_off;
                switch (mode)
                {
                    default:
                        break;

                    case ONE_TRACK:
                        childId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        childId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(childId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // Results are matched by the group value used as request code, and the row comes from
        // permissionTrackIndex set when the request was made. Pending state is cleared for every
        // code, including ones handed to super.
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist is expandable, resume the ad and check for
        // an updated playlist.
        if (this.playlistExpandable)
        {
            // Returning to a stopped screen with an expandable list reloads it: status EXPANDED
            // from the manager triggers a fresh expansion, SAVED a load of the saved file with the
            // one-day limit, and other statuses change nothing.
            AdHelper.resume();
            PlaylistStatus status = Audio517264_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending fetch's item is saved; without a fetch the key is absent and onCreate
        // reads null.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable(STATE_GETTING_INFO_URL,
                trackInfoItem);
        }

        // Save (or clear) last non-matching metadata html
        savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        // The dialog's live scroll offset is captured only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_INFO_DESCRIPTION_SCROLL_Y,
                    trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY,
            startProgressOnReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH,
            needRefreshAction);
        savedInstanceState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the main service, if not bound already
        if (!serviceBound)
        {
            // A pending bind request is not repeated; serviceBindRequested is cleared only in
            // onStop.
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;
                Intent svcIntent = new Intent("com.daltalix.bestcoveranime.audio.action.START",
                    null, this, AudioService.class);
                svcIntent.putExtra("com.daltalix.bestcoveranime.extra.PLAYER_TYPE", 0);
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bind to the cache service, if not bound already
        if (!cacheBound)
        {
            // The bind result is stored directly, so a failed bind leaves cacheBound false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Set up to receive AudioService broadcasts
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered once per start; onStop unregisters it and
            // sets the field back to null, so the next onStart registers again.
            IntentFilter filter = new IntentFilter(
                "com.daltalix.bestcoveranime.broadcast.STATE_CHANGED");
            filter.addAction("com.daltalix.bestcoveranime.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.daltalix.bestcoveranime.broadcast.POSITION_CHANGED");
            filter.addAction("com.daltalix.bestcoveranime.broadcast.TRACK_CHANGED");
            filter.addAction("com.daltalix.bestcoveranime.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Set up to receive ringtone setting broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.daltalix.bestcoveranime.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Set up to receive PlaylistManager broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // With receivers in place, the controls are synced to the service's current state, because
        // broadcasts sent while the screen was stopped were not received.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist if that is appropriate
        if (playlistExpandable
            && !Audio517264_PlaylistManager.isSavingOrExpanding(this))
        {
            // The save is skipped while the manager is still saving or expanding, so it does not
            // compete with work already under way.
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next item, and AsyncTask calls onCancelled instead
        // of onPostExecute for a cancelled task.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Tear down audio service connection; a binding is held from the request on, also before
        // the connection arrives and after the service disconnected.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Tear down broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dereference views
        trackTitleView = null;
        // Together with the title view above, the seek bar is dropped so setTrackTitle and
        // updatePlaybackUi look them up again after a restart.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int textColor)
    {
        // -1 means the swatch gave no tint; the controls keep their background, but the text
        // colors are still reapplied below.
        if (tintColor != -1)
        {
            toolbarColor = tintColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                // Set background
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo;
        // dialog 3 is the indeterminate progress shown while info is fetched. onPrepareDialog
        // refills them each time they are shown.
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task and remove the dialog
                        if (infoTask != null)
                        {
                            // Cancelling the progress dialog cancels the fetch and removes the
                            // dialog, so the next request creates it afresh.
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Receives station metadata for a live stream; an error records the URL in lastBadHtml and
     * still opens the info dialog with empty metadata.
     */
    final class AudioFetchCallback
        implements MetadataCallback
    {
        final AudioItem item;

        public AudioFetchCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onMetadata(ShoutcastInfo info)
        {
            showTrackInfo(item, info);
        }

        @Override
        public final void onError()
        {
            // Do not fetch this page again
            lastBadHtml = item.url;
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Receives metadata for an asset or non-live URL; an error forgets the fetch and, on the main
     * thread, closes the progress dialog with a no_track toast instead of opening the info dialog.
     */
    final class AudioInfoCallback
        implements MetadataCallback
    {
        final AudioItem item;

        public AudioInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onMetadata(ShoutcastInfo info)
        {
            showTrackInfo(item, info);
        }

        @Override
        public final void onError()
        {
            infoTask = null;
            trackInfoItem = null;

            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio517264.this, R.string.no_track,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_INFO_URL = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_DESCRIPTION_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY =
        "StartProgressWhenActionReady";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate; every register and unregister call in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the info dialog is meant to be visible; saved in the Bundle and cleared by the
     * dialog's OK and cancel.
     */
    boolean showingTrackInfo;

    /**
     * The sync task started by the latest cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, shuffling each when
     * the mode is SHUFFLE. The mode is stored as its enum name in the shared preferences file,
     * which getShuffleMode reads first, and a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode,
        String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // And the service
        Playlist svcPlaylist =
            (audioService != null ? audioService.getPlaylist() :
            null);
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist unless it is the same object
                // as ours, which has been shuffled already.
                if (playlist == null
                    || !svcPlaylist.isSameAs(playlist))
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        // Save new state
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null
            && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the local list through its field;
     * the enum name is stored in the preferences file, which getRepeatMode parses back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode,
        String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        // Save new state
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null
            && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored enum name, SEQUENTIAL when nothing is stored; a stored string that is not a
     * constant name makes valueOf throw. The playlist and service are consulted only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved preference takes precedence over the playlist and service
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();

        mode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString
            (SHARED_PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null);

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference takes precedence over the playlist and service
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();

        mode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString
            (SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null);

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color, so ALL_TRACKS differs from OFF only by
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (newMode)
            {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    view.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Selects the row in the list, then, if the adapter has an item there and the service
     * reference exists, hands the list to the service and starts playback at that index. If the
     * binding has since disconnected, the same play intent is used to bind again and
     * onServiceConnected refreshes the UI later; without an item or service only the selection
     * changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackAdapter adapter = (TrackAdapter)
                recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(position) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                // Ensure it has the playlist
                audioService.setPlaylist(playlist);
                audioService.nextIndex = 0;
                audioService.setAutoStart(false);

                // Create the service start intent
                Intent svcIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                svcIntent.putExtra("com.daltalix.bestcoveranime.extra.TRACK_INDEX",
                    position);

                // Start it
                startService(svcIntent);

                // Forces setTrackTitle to look the title view up again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBindRequested = true;

                    bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Clears the pending fetch at once, then on the main thread swaps the progress dialog for the
     * info dialog. With real metadata the title gains the station name after a blank line and a
     * five-line status block is built; example: item Song and station name Radio give Song, two
     * line separators, Radio. With empty metadata the title is the item's own and the status block
     * is empty.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Discard the task
        infoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastInfo;
                    if (info != null
                        && info != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty
                           ("line.separator");
                        trackTitle = (info.getName()
                            .length() > 0 ?
                            item.title + newline
                            + newline + info.getName() :
                            item.title);
                        shoutcastInfo =
                           getString(info.status != 0 ?
                           R.string.metadata_status_online :
                           R.string.metadata_status_offline) +
                           newline + getString
                           (R.string.metadata_current_listeners,
                           info.currentListeners,
                           info.uniqueListeners) +
                           newline + getString
                           (R.string.metadata_peak_listeners,
                           info.peakListeners) +
                           newline + getString
                           (R.string.metadata_max_listeners,
                           info.maxListeners) +
                           newline + getString
                           (R.string.metadata_bitrate,
                           info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackShoutcast = shoutcastInfo;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    // Select the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null URL, so a missing URL opens the info dialog without a fetch.
     */
    private boolean hasNewHtml(String urlString)
    {
        return (urlString != null && !urlString.equals(lastBadHtml));
    }

    // CONTEXT MENU, SUPPORT

    private void requestWriteSettingsPermission(final int groupId, final int trackIndex)
    {
        // Remember that we're waiting for permission
        permissionRequestCode = groupId;
        // First step of setting a sound on Android M and later without WRITE_SETTINGS: records the
        // action and row, explains the need, and on OK opens the system screen for this package;
        // its return lands in onActivityResult.
        permissionTrackIndex = trackIndex;

        String permissionReason = getString(R.string.write_settings_permission_request);

        showPermissionDialog(permissionReason,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int button)
                {
                    switch (button)
                    {
                        default:
                        // Discard request.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.daltalix.bestcoveranime"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // If denied, ignore the request.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            } // end of onClick callback
            , new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // If denied, ignore the request.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; dismissing without
     * a button goes to the cancel listener.
     */
    private void showPermissionDialog(String permissionReason,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionReason)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen continues with the storage check only when the
        // permission is now held and a request is still pending; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            // If now permitted, and we were waiting for that permission,
            // ensure storage permission and proceed.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1
                    && permissionTrackIndex != -1)
                {
                    ensureStoragePermission(permissionRequestCode,
                        permissionTrackIndex);
                }
            }
            else
            {
                // Else cancel the request
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // OWN HELPERS

    private void showToast(String message)
    {
        // Reuses one Toast, replacing its text, rather than creating a new toast for each message.
        if (message != null
                && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable; SEQUENTIAL and any other mode reset the shuffle
     * drawable with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById
            (R.id.indicator_shuffle);
        if (view != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * -1 means take the primary color from the toolbar theme; if that theme attribute does not
     * resolve, primaryColor keeps its previous value. The secondary color starts as the primary
     * and is derived from it by the toolbar theme when one resolves. Play, pause, prev, next,
     * title and both time labels get the primary color, the shuffle and repeat indicators the
     * secondary.
     */
    private void applyThemeColors(int textColorPrimary)
    {
        if (textColorPrimary == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes
            (this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                textColorPrimary = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemeContext(this, toolbarThemeResId));
                primaryColor = textColorPrimary;
            }
        }
        else
        {
            primaryColor = textColorPrimary;
        }

        secondaryColor = primaryColor;

        // Transform primary color to secondary color according to the
        // current theme
        int toolbarThemeResId = ThemeUtils.resolveThemeRes
            (this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemeContext(this, toolbarThemeResId),
                primaryColor);
        }

        // Apply the color
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById
            (R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Last step of setting a sound: it needs mounted external storage, a list and a valid row,
     * refuses live streams, and refuses the ringtone type on devices without telephony. A request
     * that passes hands the item, the list's folder and the RingtoneManager type to
     * SetRingtoneService, and each refusal shows a toast.
     */
    private void setRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(position) ?
                    playlist.itemAt(position) : null);
                if (item != null)
                {
                    if (item.stream.isLive())
                    {
                        Toast.makeText(this, getString(R
                                .string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent svcIntent = new Intent(this,
                            SetRingtoneService.class);
                        svcIntent.putExtra("com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_ITEM",
                            item);
                        svcIntent.putExtra("com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        svcIntent.putExtra("com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(svcIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string
                    .unable_to_set_no_external_storage, getRingtoneTypeName
                    (type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Only the three RingtoneManager types used in this class have names; any other type
        // throws IllegalArgumentException.
        int typeNameResId = 0;

        switch (type)
        {
            default:
            throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE :
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                typeNameResId = R.string.alarm_sound;
                break;
        }

        return getString(typeNameResId);
    }

    private void resetBlink()
    {
        // Needs the time label to be known; it then stops the blink and leaves the label visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and current time once, then reschedules itself one second later while
     * the service plays. The chain ends when the service stops playing, when onStop has dropped
     * seekBar, or when the service reference is gone; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if(seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
