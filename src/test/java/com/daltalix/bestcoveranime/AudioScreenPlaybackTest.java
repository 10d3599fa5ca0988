/*
 * Runs every test once per audio screen, launching it through ScreenHost with the real
 * AudioService, then driving rows, buttons, the options menu and the seek bar while checking both
 * the views and the service. open must run first in every test, because the other helpers read
 * rows, adapter items and texts from the screen and list it stores. Time moves only when a test
 * advances the main looper, either directly or through host.run and host.runUntil. The service
 * reference is taken from the host before the activity starts, so the tests watch the same service
 * the screen drives.
 */
package com.daltalix.bestcoveranime;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing and the transport controls on both screens, started as the launcher
 * starts them, with the real services in the host. Every track lasts 30 s there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenPlaybackTest
{
    /**
     * Each inner array is one constructor argument, and the "{0}" pattern names each run after its
     * screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { Audio517264.class }, { Audio517270.class } });
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private ScreenHost host;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;
    private RecyclerView list;
    private AudioService service;

    public AudioScreenPlaybackTest(Class<? extends AppCompatActivity> screenClass)
    {
        this.screenClass = screenClass;
    }

    /**
     * Creates the host and fetches the service before building the activity. Then waits for at
     * least three rows, since the tests touch rows 0 and 1, the last row, and Next from row 0.
     */
    private void open(Intent intent) throws Exception
    {
        host = new ScreenHost();
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
    }

    /**
     * VISIBLE marks the row of the current track and INVISIBLE every other row, as the first test
     * checks.
     */
    private int stateIcon(int position)
    {
        return ScreenHost.row(screen, position).findViewById(R.id.track_row_state).getVisibility();
    }

    private AudioItem item(int position)
    {
        return ((TrackAdapter) list.getAdapter()).getItem(position);
    }

    /**
     * True only when the service is playing and its current item is the adapter item at that
     * position. A paused or loading service gives false even on the right row.
     */
    private boolean plays(int position)
    {
        return service.isPlaying() && item(position).isSameAs(service.getCurrentItem());
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
    }

    @Test
    public void tapPlaysTheRowShowsItBlinksWhenPausedAndRepeatsAll() throws Exception
    {
        open(new Intent());
        ScreenHost.row(screen, 1).performClick();
        host.runUntil(() -> plays(1));

        assertEquals(item(1).title, text(R.id.track_title));
        // The 30 s track length, shown as minutes and seconds.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, stateIcon(1));
        assertEquals(View.INVISIBLE, stateIcon(0));

        // Paused: Play shows and the current time blinks.
        click(R.id.pause);
        host.runUntil(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is read after one 500 ms step and compared after a second one, so the
        // blink must toggle within a half-second step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        // Repeat all (the indicator cycles OFF, ONE_TRACK, ALL_TRACKS): after the last track the
        // first one plays.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // The index of the last row, for example 2 when the list has 3 rows.
        int last = list.getAdapter().getItemCount() - 1;
        ScreenHost.row(screen, last).performClick();
        host.runUntil(() -> plays(last));
        // 31 s runs past the end of the 30 s track, so the service advances and, under ALL_TRACKS,
        // wraps to row 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.runUntil(() -> plays(0));
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatTrackOnce() throws Exception
    {
        // The extra makes the screen start row 1 without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.runUntil(() -> plays(1));

        // Stopped by the user, it does not start again when the screen is rotated.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> service.isStopped());
        // recreate builds the screen again from the same intent, so the AutoPlayTrack extra is
        // still present. The one-second run gives a second start time to happen before the check.
        controller.recreate();
        host.run(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void transportGoesThroughTheServiceOrMovesTheSelection() throws Exception
    {
        open(new Intent());
        click(R.id.play);
        host.runUntil(() -> service.isPlaying());
        // Play has already started some track, and tapping row 0 pins it, so Next and Prev start
        // from a known index: 0 → 1 → 0.
        ScreenHost.row(screen, 0).performClick();
        host.runUntil(() -> plays(0));

        click(R.id.next);
        host.runUntil(() -> plays(1));
        click(R.id.prev);
        host.runUntil(() -> plays(0));

        // Dragging the seek bar seeks.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The value is in milliseconds, and fromUser is true as a drag would send it. 12000 ms is
        // shown as "0:12".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.runUntil(() -> service.getPosition() >= 12000);
        assertEquals("0:12", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The service reports a position of -1 when stopped.
        assertEquals(-1, service.getPosition());

        // When the service holds no list of this screen, Next only moves the selection.
        Playlist shown = service.getPlaylist();
        service.setPlaylist(null);
        click(R.id.next);
        host.run(500);
        assertEquals(1, shown.currentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void playerErrorReachesTheTitleAndAnotherListsBroadcastsAreIgnored() throws Exception
    {
        open(new Intent());
        // A 30000 ms track with no preparation delay and an error scheduled 100 ms in.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(30000, 0);
        failing.scheduleErrorAtOffset(100, 1, -1004);
        // The provider returns the failing info for every source, so whichever row is tapped
        // fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        ScreenHost.row(screen, 1).performClick();
        host.runUntil(() -> service.isPlaying());
        // 200 ms passes the 100 ms error offset, so the error fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.runUntil(() -> text(R.id.track_title).startsWith("Unable to play " + item(1).title));

        // While the service holds another list, its broadcasts leave this screen alone.
        service.setPlaylist(new Playlist.PlaylistBuilder(screen).build());
        // Carries the default category, which the screens' filter requires, so the broadcast would
        // reach the screen if it were not ignored.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
            new Intent("com.daltalix.bestcoveranime.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.daltalix.bestcoveranime.extra.ERROR_MESSAGE", "Another list"));
        host.run(300);
        // The title still holds the earlier error text rather than "Another list".
        assertTrue(text(R.id.track_title).startsWith("Unable to play"));
    }
}
