/*
 * Runs each test once per audio screen. The cache service and player are fetched from ScreenHost
 * before the screen is opened. Each test then picks context-menu entries on row 1 and checks the
 * cache state, the cached file, the foreground notification and playback. TRACK is row 1's URL:
 * every cache lookup is keyed on it, and playsTrack compares the player's current item with it.
 * Progress happens only while host.run or host.runUntil advances the loop.
 */
package com.daltalix.bestcoveranime;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download and cache from a track's context menu on both screens, started as the launcher
 * starts them, with the real services in the host and the stand-in server serving the remote file
 * of row 1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreenTest {
    /**
     * Built from StreamServer.PORT, so it matches the address that server serves.
     */
    private static final String TRACK = "http://localhost:" + StreamServer.PORT + "/audio/sample.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio517264.class}, {Audio517270.class}});
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private ScreenHost host;
    private AppCompatActivity screen;
    private RecyclerView list;
    private AudioCacheService cache;
    private AudioService player;

    public CacheScreenTest(Class<? extends AppCompatActivity> screenClass) {
        this.screenClass = screenClass;
    }

    /**
     * Both services are fetched before the activity is built. The method then waits for at least
     * three rows, so row 1 exists.
     */
    private void open() throws Exception {
        host = new ScreenHost();
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
        screen = Robolectric.buildActivity(screenClass).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
    }

    /** Picks an entry of a row's context menu, built as a long press builds it. */
    private void choose(int position, int titleRes) {
        // Finds the entry by its localized title. assertNotNull fails the test before a null item
        // is handed to onContextItemSelected.
        MenuItem entry = ScreenHost.entry(ScreenHost.contextMenu(screen, position), screen.getString(titleRes));
        assertNotNull(entry);
        screen.onContextItemSelected(entry);
    }

    private boolean playsTrack() {
        // getCurrentItem is dereferenced only after isPlaying is true.
        return player.isPlaying() && TRACK.equals(player.getCurrentItem().url);
    }

    @Test
    public void downloadAndPlayCachesTheFileThenPlaysIt() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_download);
        // The download runs in the foreground, under the progress notification.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Nothing else starts playback: the play intent handed to the download does.
        host.runUntil(this::playsTrack);
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
        assertTrue(new File(cache.getCachePath(TRACK)).length() > 44);
        // Foreground ends once the download finishes and playback has begun.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelWhileQueuedEndsTheDownloadAsCancelled() throws Exception {
        open();
        // No run happens between the two picks, so the cancel reaches the download while it is
        // still queued.
        choose(1, R.string.audio_context_menu_download_in_background);
        choose(1, R.string.audio_context_menu_cancel_download);
        host.runUntil(() -> cache.getCacheItem(TRACK).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(TRACK));
        // No partial file is left behind.
        assertFalse(new File(cache.getCachePath(TRACK)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadInBackgroundCachesWithoutPlayingAndDeleteRemovesIt() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_download_in_background);
        host.runUntil(() -> cache.isCached(TRACK));
        File file = new File(cache.getCachePath(TRACK));
        assertTrue(file.exists());
        // One more second of running shows the background download does not start playback.
        host.run(1000);
        assertFalse(player.isPlaying());

        choose(1, R.string.audio_context_menu_delete_download);
        host.runUntil(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void restartResetsTheStoredPositionAndSeeksToTheStart() throws Exception {
        open();
        ScreenHost.row(screen, 1).performClick();
        host.runUntil(this::playsTrack);
        // Both the player position and the stored progress are set to 10000 ms, so the restart has
        // something to reset.
        player.seekTo(10000);
        cache.setProgress(TRACK, 10000);
        host.run(500);
        assertTrue(player.getPosition() >= 10000);

        choose(1, R.string.audio_context_menu_restart);
        // The stored progress is 0 as soon as the entry is picked. The player's seek back is seen
        // only after the 500 ms run.
        assertEquals(0, cache.getCacheItem(TRACK).progress);
        host.run(500);
        assertTrue(player.getPosition() < 10000);
    }
}
