/*
 * Robolectric tests that build the Audio517264 activity through its full lifecycle. They check its
 * action bar, controls, track list, share intents, the station dialog of the live stream, the
 * context-menu entries, and the cache states after the cache service binds again. host.run is
 * called between each action and the checks that depend on its results. Menus are built by hand,
 * with MenuBuilder for the options menu and ScreenHost.contextMenu for a row, and entries are
 * found by the titles of their string resources.
 */
package com.daltalix.bestcoveranime;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen Audio517264 started as the launcher starts it, with the real services bound and
 * the stand-in server for its remote tracks (0 asset, 1 remote file, 2 live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517264ScreenTest
{
    private ScreenHost host;
    private ActivityController<Audio517264> controller;
    private Audio517264 activity;

    @Before
    public void open() throws Exception
    {
        // The host exists before buildActivity(...).setup() runs create, start and resume, and so
        // before the activity binds its services.
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio517264.class).setup();
        activity = controller.get();
        // Startup work gets 5000 ms of host time before any test checks the list or the controls.
        host.run(5000);
    }

    @Test
    public void opensWithTitleControlsAndTheTrackList() throws Exception
    {
        assertEquals("Covers", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(activity.findViewById(R.id.seekbar));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Refresh expands the list again, with its spinner until the answer
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Right after the choice the refresh item shows a ProgressBar as its action view; after
        // the host runs, a null action view means the item is back to plain.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.run(5000);
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void sharesFromTheOptionsMenuAndATracksContextMenu() throws Exception
    {
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        // The options-menu share names only the title of the current track, while the context-menu
        // share of row 1 below adds its URL.
        assertEquals("Listening to Sample tone", sentText());

        // The Share entry of row 1's context menu is passed back to onContextItemSelected as if
        // the user had picked it.
        activity.onContextItemSelected(entry(ScreenHost.contextMenu(activity, 1), R.string.audio_context_menu_share));
        assertEquals("Listening to Downloadable tone http://localhost:18273/audio/sample.wav",
            sentText());
    }

    @Test
    public void showsTheStationInfoOfTheLiveStream() throws Exception
    {
        activity.onContextItemSelected(entry(ScreenHost.contextMenu(activity, 2), R.string.audio_context_menu_track_info));
        // Polls in 500 ms steps, at most 20 times (10 s of host time), until the newest dialog is
        // the AlertDialog; before that, the newest one may be another dialog.
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog()
            instanceof android.support.v7.app.AlertDialog); i++)
        {
            host.run(500);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only prefixes, substrings and suffixes are checked, so the title's middle and the
        // listener counts may vary, while the station name, maximum and bitrate must match
        // StreamServer's constants.
        assertTrue(title, title.startsWith("Live stream") && title.endsWith(StreamServer.STATION_NAME));
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.contains("Listeners: "));
        assertTrue(status, status.contains("Maximum listeners: " + StreamServer.MAX_LISTENERS));
        assertTrue(status, status.endsWith("Bitrate: " + StreamServer.BITRATE + " kbps"));
    }

    @Test
    public void offersTheDownloadAndPlaybackEntriesThatTheHandlersServe() throws Exception
    {
        Menu menu = ScreenHost.contextMenu(activity, 1);
        // Only the remote file offers Download; nothing is queued or playing yet, so Cancel
        // download and Pause are absent, and rows 0 and 2 never offer Download.
        assertNotNull(entry(menu, R.string.audio_context_menu_download));
        assertNull(entry(menu, R.string.audio_context_menu_cancel_download));
        assertNull(entry(menu, R.string.audio_context_menu_pause));
        assertNull(entry(ScreenHost.contextMenu(activity, 0), R.string.audio_context_menu_download));
        assertNull(entry(ScreenHost.contextMenu(activity, 2), R.string.audio_context_menu_download));

        // Queued for download: cancel instead of download
        activity.onContextItemSelected(entry(menu, R.string.audio_context_menu_download_in_background));
        // The menu is built again after the choice, because an already built menu does not follow
        // the new cache state.
        menu = ScreenHost.contextMenu(activity, 1);
        assertNull(entry(menu, R.string.audio_context_menu_download));
        assertNotNull(entry(menu, R.string.audio_context_menu_cancel_download));

        // The current track, playing: pause, stop and restart
        activity.onItemClick(1);
        // 3000 ms lets row 1 start playing, which is what brings Pause, Stop and Restart into its
        // menu.
        host.run(3000);
        menu = ScreenHost.contextMenu(activity, 1);
        assertNotNull(entry(menu, R.string.audio_context_menu_pause));
        assertNotNull(entry(menu, R.string.audio_context_menu_stop));
        assertNotNull(entry(menu, R.string.audio_context_menu_restart));
    }

    @Test
    public void bringsTheCacheStatesInStepWhenTheCacheServiceConnects() throws Exception
    {
        String url = "http://localhost:18273/audio/sample.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The track is marked DOWNLOADED with no file written, which sets up the mismatch that
        // binding again must correct.
        cache.setState(url, CacheItem.CacheState.DOWNLOADED);

        // Back on screen the cache service is bound again; its file is missing, so the
        // downloaded entry drops back to NONE
        controller.pause().stop().restart().resume();
        host.run(3000);
        // NONE, not DOWNLOADED, shows the state was checked against the missing file rather than
        // kept.
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(url).state);
    }

    private Menu optionsMenu()
    {
        // A fresh menu on each call, so its items reflect the activity's state at that moment.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private MenuItem entry(Menu menu, int titleRes)
    {
        // Titles come from string resources, so lookups follow the app's strings and not literal
        // text.
        return ScreenHost.entry(menu, activity.getString(titleRes));
    }

    private String sentText()
    {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next share in order; with none started it returns null and the test fails on getAction.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
