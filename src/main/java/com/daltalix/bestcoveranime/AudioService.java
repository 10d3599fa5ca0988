/*
 * Turns control intents into MediaPlayer actions. onStartCommand dispatches to handlePlay, pause,
 * stop, or the playlist's own PREV/NEXT moves. Every track change funnels into playTrack, which
 * releases the old player, builds a new one and prepares it asynchronously. Its listeners compare
 * their player with the field player, so callbacks from a released player are ignored; completion
 * flows into onTrackEnd and errors into fail. State lives in state and is mirrored onto the
 * playlist by setState, the only place STATE_CHANGED is sent. A PLAY for a playlist not yet held
 * parks its id, title and index until notifyPlaylistLoaded posts the loaded playlist to the main
 * thread.
 */
package com.daltalix.bestcoveranime;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets, remote files and live streams.
 * The screens bind to it (action START) and drive it with started intents (PLAY, PAUSE, STOP,
 * PREV, NEXT); it reports through local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). At the end of a track it moves on as the
 * playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service
{
    /**
     * The player's state; STATE_CHANGED broadcasts carry its name.
     */
    public enum PlaybackState
    {
        /**
         * Set by playTrack from the moment a track is handed to the MediaPlayer until onPrepared
         * moves it to Playing; hasTrack is still false here, so position and duration read -1.
         */
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.daltalix.bestcoveranime.audio.action.START";
    public static final String ACTION_PLAY = "com.daltalix.bestcoveranime.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.daltalix.bestcoveranime.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.daltalix.bestcoveranime.audio.action.STOP";
    public static final String ACTION_PREV = "com.daltalix.bestcoveranime.audio.action.PREV";
    public static final String ACTION_NEXT = "com.daltalix.bestcoveranime.audio.action.NEXT";

    /**
     * Read by handlePlay with a default of -1, meaning the playlist's current track.
     */
    public static final String EXTRA_TRACK_INDEX = "com.daltalix.bestcoveranime.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.daltalix.bestcoveranime.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.daltalix.bestcoveranime.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
        "com.daltalix.bestcoveranime.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.daltalix.bestcoveranime.extra.TITLE";
    /**
     * A PendingIntent that handlePlay sends when the PLAY names a playlist the service does not
     * hold; the service then waits for notifyPlaylistLoaded with that id.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.daltalix.bestcoveranime.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Holds PlaybackState.name(), such as "Paused", so a receiver gets the enum back with
     * PlaybackState.valueOf.
     */
    public static final String EXTRA_STATE = "com.daltalix.bestcoveranime.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.daltalix.bestcoveranime.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT =
        "com.daltalix.bestcoveranime.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.daltalix.bestcoveranime.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED =
        "com.daltalix.bestcoveranime.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED =
        "com.daltalix.bestcoveranime.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.daltalix.bestcoveranime.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED =
        "com.daltalix.bestcoveranime.broadcast.TRACK_CHANGED";
    /**
     * Carries EXTRA_ERROR_MESSAGE and is sent only by fail, after the player has been stopped.
     */
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.broadcast.ERROR";

    /**
     * The running service, for the playlist managers' static notices; null when none runs.
     */
    private static AudioService runningService;

    /**
     * Index of the track to start when the playlist asked for by a PLAY intent arrives, while
     * auto start is on. Screens reset it to 0 whenever they hand a playlist over.
     */
    public int nextIndex = 0;

    /**
     * On while a PLAY intent waits for its playlist to be loaded.
     */
    private boolean autoStart = false;
    /**
     * Id of the playlist that the waiting PLAY intent asked for, and the title it named.
     */
    private String pendingPlaylistId;
    private String pendingTitle;

    /**
     * Set in onCreate; every broadcasting method relies on it, so none may run before the service
     * is created.
     */
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * A new instance per playTrack; the listeners compare their player with this field, so
     * callbacks from a released player are ignored.
     */
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared by releasePlayer; through hasTrack it keeps position,
     * duration, seek and pause calls away from a player that is not prepared.
     */
    private boolean prepared = false;
    /**
     * Changed only through setState, which also copies it onto the playlist and broadcasts it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The PLAYER_TYPE sent by the screens (0 for PlayerType.STREAM); STATE_CHANGED carries it.
     */
    private int playerType = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The newest created service wins; notifyPlaylistLoaded reaches only this instance.
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Clears the static only if it still names this instance, so a service created after this
        // one keeps receiving playlist notices.
        if (runningService == this)
        {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A bind intent without PLAYER_TYPE keeps the type set before, which is 0 on a fresh
        // service.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or one with an action not listed below, matches no branch and only
        // returns.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            // stop releases the player and broadcasts Stopped before stopSelf; a service that
            // screens are still bound to keeps running until they unbind.
            stop();
            stopSelf();
        }
        else if (ACTION_PREV.equals(action))
        {
            if (playlist != null)
            {
                // playPrevious moves the playlist's current index; moveToCurrent then plays that
                // track or, when stopped, only announces it.
                playlist.playPrevious();
                moveToCurrent();
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            // After the last track with repeat off there is no next one; nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                moveToCurrent();
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist whose tracks PLAY, PREV, NEXT and the end of a track refer to. A track already
     * playing goes on playing.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * Turns the start of a track on the arrival of a waiting PLAY intent's playlist on or off.
     */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    /**
     * The track in the player (or last in it); null before any track was played.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    /**
     * The current track's title (its url when it has none); empty when there is no track.
     */
    public String getTrackTitle()
    {
        if (currentItem == null)
        {
            return "";
        }
        // An empty title counts as none, so the url is shown instead; with neither, the result is
        // empty.
        if (currentItem.title != null && currentItem.title.length() > 0)
        {
            return currentItem.title;
        }
        return (currentItem.url != null ? currentItem.url : "");
    }

    /**
     * True while a track is prepared in the player, that is playing or paused.
     */
    public boolean hasTrack()
    {
        return player != null && prepared;
    }

    /**
     * Playback position in ms; -1 when no track is prepared.
     */
    public int getPosition()
    {
        // While Preparing this is -1 too, since prepared is set only in onPrepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in ms; -1 when no track is prepared (or the stream has none).
     */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * True while the service is still loading, that is no track is ready yet: none was asked for
     * (or the last one was stopped), or one is being prepared.
     */
    public boolean isLoading()
    {
        // Paused and Playing are the only states that count as not loading.
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    /**
     * True when playback is stopped (also before anything was played); a track being prepared
     * does not count.
     */
    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /**
     * True when the current track comes over the network (a remote file or a live stream), not
     * from the app's assets.
     */
    public boolean isStreamingCurrent()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * Moves the prepared track to the position (ms) and tells the screens.
     */
    public void seekTo(int position)
    {
        if (hasTrack())
        {
            // The broadcast carries the requested position, not one read back from the player
            // after seeking.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The repeat mode lives on the playlist; without one it is OFF and cannot be set.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * A playlist manager has loaded this playlist. A PLAY intent waiting for it starts its track;
     * otherwise, when the service holds a playlist with the same id, it takes the loaded one,
     * keeping its current track.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded)
    {
        // Called on the manager's worker thread; handled on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The static is read when the task runs, not when it is posted, so if the service
                // was destroyed in between the notice is dropped.
                AudioService service = runningService;
                if (service != null && loaded != null)
                {
                    service.onPlaylistLoaded(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist into this one, with the same id. When the
     * service holds that playlist, it takes the expanded one as it takes a loaded one.
     */
    public static void notifyPlaylistExpanded(final Playlist expanded)
    {
        // An expanded playlist has the same id, so onPlaylistLoaded matches it the same way; if a
        // PLAY is waiting for that id, the auto-start branch fires instead.
        notifyPlaylistLoaded(expanded);
    }

    private void onPlaylistLoaded(Playlist loaded)
    {
        // Example: a PLAY asked for id "p1" while the service did not hold it; when "p1" arrives
        // with autoStart on, it becomes the playlist and its track starts.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId))
        {
            // Cleared first so that a later load or expansion of the same id only replaces the
            // playlist instead of restarting the track.
            autoStart = false;
            setPlaylist(loaded);
            // Unlike in handlePlay, an index of -1 is not replaced by the playlist's current index
            // here, so findTrack returns the titled track or else the first.
            playTrack(findTrack(nextIndex, pendingTitle));
        }
        else if (loaded.matches(playlist) && loaded != playlist)
        {
            if (currentItem != null)
            {
                // The current item is looked up first as an item, then by url, in case the loaded
                // list holds new objects for the same tracks; if neither finds it, the loaded
                // playlist keeps its own current index.
                int index = loaded.indexOf(currentItem);
                if (index == -1)
                {
                    index = loaded.indexOfUrl(currentItem.url);
                }
                if (loaded.isValidIndex(index))
                {
                    loaded.setCurrentIndex(index);
                }
            }
            // The new playlist gets the service's state directly, since setPlaylist neither
            // broadcasts nor touches the player.
            loaded.playbackState = state;
            setPlaylist(loaded);
        }
    }

    /**
     * PLAY: with a playlist id the service does not hold (as from a finished download), the
     * playlist is loaded first through the intent's load intent and the track starts when it
     * arrives.
     * Otherwise the track at TRACK_INDEX plays (the playlist's current one when the index is -1);
     * the paused track resumes, and the playing one goes on.
     */
    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);

        // A playlist id is only acted on when it differs from the held playlist's; the same id
        // falls through and plays from the held one.
        if (playlistId != null
            && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the PLAY is dropped: nothing is loaded and nothing plays.
            if (loadIntent != null)
            {
                pendingPlaylistId = playlistId;
                pendingTitle = title;
                // May be -1; onPlaylistLoaded then passes it to findTrack unchanged.
                nextIndex = index;
                autoStart = true;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled PendingIntent means no load will come, so nothing stays waiting
                    // for it.
                    autoStart = false;
                }
            }
            return;
        }
        // With no playlist and no id to load, there is nothing to play.
        if (playlist == null)
        {
            return;
        }

        if (index == -1)
        {
            index = playlist.currentIndex();
        }
        // findTrack turns an invalid index into 0, so for an empty playlist the item below is null
        // and playTrack(0) ends in Stopped.
        index = findTrack(index, title);
        AudioItem item = (playlist.isValidIndex(index) ? playlist.itemAt(index) : null);
        // hasTrack is false while Preparing, so a PLAY for the track still being prepared starts
        // it over through playTrack.
        if (item != null && hasTrack() && AudioItem.isSameTrack(item, currentItem))
        {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                // Playing stays Playing, but STATE_CHANGED is sent again so the screen that sent
                // PLAY is told the state.
                setState(state);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * The index of the track to play: the given one, unless a title is given that another track
     * of the playlist has (the list changed since the index was taken). -1 or an invalid index
     * gives the first track.
     */
    private int findTrack(int index, String title)
    {
        if (playlist == null)
        {
            return -1;
        }
        // Example: index 2 holds "B" and the title is "C", found at 4, so 4 is returned; if no
        // track has the title, the index is kept when valid and is otherwise replaced by 0.
        if (title != null && title.length() > 0)
        {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.itemAt(index) : null);
            if (item == null || !title.equals(item.title))
            {
                for (int i = 0; i < playlist.size(); ++i)
                {
                    AudioItem other = playlist.itemAt(i);
                    if (other != null && title.equals(other.title))
                    {
                        return i;
                    }
                }
            }
        }
        return (playlist.isValidIndex(index) ? index : 0);
    }

    /**
     * After PREV or NEXT moved the playlist's current track: it plays unless playback was
     * stopped, in which case only the selection moved.
     */
    private void moveToCurrent()
    {
        // Also reached while Preparing, which counts as not stopped and so starts the newly
        // selected track.
        if (state == PlaybackState.Stopped)
        {
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            // Re-sending Stopped also writes it onto the playlist, so its rows update for the
            // newly selected track.
            setState(PlaybackState.Stopped);
        }
        else
        {
            playTrack(playlist.currentIndex());
        }
    }

    /**
     * Prepares the playlist's track at the index and starts it once prepared. An asset is opened
     * from the assets (inside the playlist's folder, if it has one); a remote file or live stream
     * is played from its URL.
     */
    private void playTrack(int index)
    {
        // Released before the index is checked, so even a failed call leaves no old player
        // running, and the old player's pending callbacks fail the identity test.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index) || playlist.itemAt(index) == null)
        {
            setState(PlaybackState.Stopped);
            return;
        }

        playlist.setCurrentIndex(index);
        // currentItem is set before the broadcasts so that receivers querying getCurrentItem or
        // getTrackTitle see the new track.
        currentItem = playlist.itemAt(index);
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcaster.sendBroadcast(textIntent);
        // The screens see TRACK_CHANGED, then NOW_PLAYING_TEXT_CHANGED, then STATE_CHANGED
        // Preparing, and Playing once onPrepared runs.
        setState(PlaybackState.Preparing);

        final MediaPlayer mp = new MediaPlayer();
        // The field is set before any listener can run, so the identity checks below match this
        // player.
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer)
            {
                if (preparedPlayer == player)
                {
                    prepared = true;
                    // Playback starts as soon as preparation ends; there is no prepared-but-idle
                    // state.
                    preparedPlayer.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer finishedPlayer)
            {
                if (finishedPlayer == player)
                {
                    onTrackEnd();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer failedPlayer, int what, int extra)
            {
                if (failedPlayer == player)
                {
                    fail("Unable to play " + getTrackTitle() + " (error " + what + ", " + extra
                        + ")");
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and onTrackEnd does not run.
                return true;
            }
        });

        try
        {
            if (currentItem.isAsset())
            {
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; with no folder,
                // "a.mp3" is opened from the assets root.
                String path = (playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + currentItem.url : currentItem.url);
                // openFd needs the asset stored uncompressed in the package; otherwise its
                // IOException reaches fail below.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                }
                finally
                {
                    // The descriptor stays the caller's to close; finally closes it even when
                    // setDataSource throws.
                    afd.close();
                }
            }
            else
            {
                mp.setDataSource(currentItem.url);
            }
            // Returns at once; onPrepared or onError follows later on the main looper, where the
            // player was created.
            mp.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail("Unable to play " + getTrackTitle() + ": " + e.getMessage());
        }
    }

    /**
     * The track has ended: the playlist moves on as its repeat and shuffle modes say, and the
     * next track plays; playback stops when the playlist has none.
     */
    private void onTrackEnd()
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END))
        {
            playTrack(playlist.currentIndex());
        }
        else
        {
            // With no playlist, or nowhere to go, the player is released and Stopped is broadcast.
            stop();
        }
    }

    private void pause()
    {
        // Only a prepared, playing track pauses; a PAUSE while Preparing or Stopped changes
        // nothing and sends no broadcast.
        if (state == PlaybackState.Playing && hasTrack())
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Playback stops and the screens are told why.
     */
    private void fail(String message)
    {
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        // Cleared even with no player, so hasTrack turns false before the old player is released.
        prepared = false;
        if (player != null)
        {
            MediaPlayer old = player;
            // The field is cleared before release, so any late callback of the old player no
            // longer matches it.
            player = null;
            old.release();
        }
    }

    /**
     * Records the state, also on the playlist so its rows show it, and broadcasts it.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Every state broadcast carries the player type last read from a bind or PLAY intent.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches with IntentFilter rules, so a receiver's filter must
        // include CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
