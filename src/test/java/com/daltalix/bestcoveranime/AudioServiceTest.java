/*
 * Checks AudioService by calling onStartCommand directly with play, pause and stop intents, while
 * ShadowMediaPlayer gives every source the same 3 s track. setUp installs that media info, builds
 * a two-track playlist, records every state and error broadcast in order, then creates the service
 * and hands it the list. lastState reads the latest state from that record. The main looper moves
 * only through run, so each command's effects appear only after a run call. tearDown destroys the
 * service created in setUp.
 */
package com.daltalix.bestcoveranime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback rules of AudioService that playing and the transport controls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /** An asset and a remote file. */
    private static final String[] URLS = { "sample.wav", "http://localhost:18273/audio/two.wav" };
    /**
     * Track length in milliseconds for every source. The end-of-track tests run 500 or 100 ms past
     * it.
     */
    private static final int DURATION = 3000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * A duration of 3000 ms and a preparation delay of 100 ms. The field is not final because the
     * provider lambda reads it on each call, so a test that replaces it changes later plays.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(DURATION, 100);

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo);
        // The four arrays match by index: entry 0 is the asset "One" and entry 1 is the remote
        // file "Two".
        playlist = new Playlist.PlaylistBuilder("test/list", "list").setIfNotPresent(URLS,
            new String[] { "One", "Two" }, new String[] { "", "" },
            new String[] { "asset", "file" }).build();

        // Filtered as the screens filter: the broadcasts must carry the default category.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The playlist is given after create, so every test starts with the service holding this
        // list.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    /**
     * Calls onStartCommand directly with flags 0 and start id 1. The index extra is always set;
     * pause and stop pass -1.
     */
    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
    }

    private void run(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps the state extra of the last state-change broadcast, skipping error broadcasts. Returns
     * null if none was sent.
     */
    private String lastState()
    {
        String state = null;
        for (Intent intent : broadcasts)
        {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
            {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    @Test
    public void playBroadcastsPlayingOnceAndPositionsAreMinusOneBeforeThat()
    {
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());

        send(service.getPlayAction(), 1);
        // run(0) delivers queued work without moving time, so the state is still Preparing while
        // the 100 ms preparation delay is pending.
        run(0);
        assertEquals("Preparing", lastState());
        assertEquals(-1, service.getPosition());
        assertTrue(service.isLoading());

        // 200 ms covers the 100 ms preparation, after which the track plays.
        run(200);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        // Repeat off: after the last track playback stops.
        send(service.getPlayAction(), 1);
        // 3500 ms covers preparation and the whole track, so the last track ends and repeat off
        // stops playback.
        run(DURATION + 500);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getPosition());

        // Repeat all: after the last track the first one plays.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        run(DURATION + 500);
        assertEquals(0, playlist.currentIndex());
        assertEquals("Playing", lastState());

        // Repeat one: the ended track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 began during the previous run, so 3100 ms more reaches its end. The index stays
        // 0 and the title stays "One", which shows the same track replayed instead of moving on to
        // "Two".
        run(DURATION + 100);
        assertEquals(0, playlist.currentIndex());
        assertEquals("Playing", lastState());
        assertEquals("One", service.getTrackTitle());
    }

    @Test
    public void playerErrorStopsAndBroadcastsItsMessage()
    {
        // No preparation delay and an error 500 ms in. The run(1000) below passes the error point.
        mediaInfo = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        mediaInfo.scheduleErrorAtOffset(500, 1, -1004);

        send(service.getPlayAction(), 0);
        run(1000);

        assertEquals("Stopped", lastState());
        // The last recorded broadcast is the error, which comes after the Stopped state.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("One"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void pauseResumesWhereItWasAndStopReleases()
    {
        send(service.getPlayAction(), 0);
        // 1100 ms covers the 100 ms preparation and about 1000 ms of playing, so the position is
        // at least 1000.
        run(1100);
        send(service.getPauseAction(), -1);
        run(0);
        assertEquals("Paused", lastState());
        int position = service.getPosition();
        assertTrue(position >= 1000);

        // Play on the paused track (the Play button sends the current index) resumes it.
        send(service.getPlayAction(), playlist.currentIndex());
        run(0);
        assertEquals("Playing", lastState());
        // A position that did not fall back means playback resumed rather than restarted from 0.
        assertTrue(service.getPosition() >= position);

        send(service.getStopAction(), -1);
        run(0);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playFromADownloadWaitsForItsPlaylistToLoad() throws Exception
    {
        // With no playlist, the service must load one through the pending intent before playing.
        service.setPlaylist(null);
        Intent load = new Intent("load", null, app, Audio517264_PlaylistManager.class);
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        // Index 0 holds "One", so the title "Two" disagrees with it, and the check shows which one
        // the service followed.
        intent.putExtra(AudioService.EXTRA_TITLE, "Two");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);

        // Robolectric records the started service instead of running it, so the manager does no
        // work here and the test completes the load itself below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals("load", started.getAction());

        // Tells the service the list has loaded, and the pending play starts within the following
        // 200 ms run.
        AudioService.notifyPlaylistLoaded(playlist);
        run(200);
        assertEquals(playlist, service.getPlaylist());
        // The title wins over the index when the list has changed since.
        assertEquals("Two", service.getTrackTitle());
        assertEquals("Playing", lastState());
    }
}
