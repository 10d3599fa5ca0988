/*
 * Robolectric tests of the Audio517270 activity. They cover the four-row list and its saved
 * playlist file, the refresh spinner, the share text for a playing track, and track info for a
 * live stream and for a stream without a status page. They also cover the context-menu entries,
 * and the ringtone refusal for a live stream after the storage permission is granted. Waits use
 * host.runUntil with a condition or host.run with a time. The tests read the activity's
 * showingTrackInfo, lastBadHtml and pendingTrackTask fields directly. Menu entries are found by
 * their literal English titles.
 */
package com.daltalix.bestcoveranime;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio517270 screen, started as the launcher starts it, with the real services and the
 * stand-in server. Rows of its list: 0 asset, 1 remote file, 2 live stream, 3 stream without a
 * status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517270ScreenTest {
    /**
     * Built from StreamServer.PORT, so the expected URLs follow the server's port.
     */
    private static final String SERVER = "http://localhost:" + StreamServer.PORT;

    private ScreenHost host;
    private Audio517270 screen;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        host = new ScreenHost();
        screen = Robolectric.buildActivity(Audio517270.class).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits until the adapter exists and holds all four rows, rather than assuming setup() has
        // already filled the list.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    private void chooseFromContextMenu(int position, String title) {
        // Builds the row's context menu through ScreenHost and hands the entry with the given
        // title to onContextItemSelected, as if it were chosen.
        screen.onContextItemSelected(ScreenHost.entry(ScreenHost.contextMenu(screen, position), title));
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden text view reads as null, which is how the tests check that a section is absent,
        // such as the status of a stream without a status page.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedList() throws Exception {
        assertEquals("More Covers", screen.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // "No track" is shown while nothing has been chosen.
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Live stream", ((TextView) ScreenHost.row(screen, 2).findViewById(R.id.track_row_title)).getText().toString());
        // The manager saved the expanded list.
        assertTrue(new File(screen.getFilesDir(), "Audio517270_playlist.json").exists());

        // Refresh expands the list again, with its spinner until the answer.
        Menu options = new MenuBuilder(screen);
        // onCreateOptionsMenu fills a hand-made MenuBuilder, so the refresh item can be found and
        // its action view checked.
        screen.onCreateOptionsMenu(options);
        MenuItem refresh = options.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.run(5000);
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void shareFromOptionsMenuNamesPlayingTrackWithItsUrl() throws Exception {
        ScreenHost.row(screen, 1).performClick();
        // Waits until the AudioService reports a track, so the share text below names the tapped
        // row.
        host.runUntil(() -> host.service(AudioService.class).hasTrack());

        // clickMenuItem goes through the activity's own options-item handling by id.
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With the remote file playing, the text is its title followed by its URL.
        assertEquals("Listening to Downloadable tone " + SERVER + "/audio/sample.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfLiveStreamShowsStationStatus() throws Exception {
        chooseFromContextMenu(2, "Track info");
        // Waits on the activity's showingTrackInfo flag instead of a fixed time.
        host.runUntil(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title text is the row name, a blank line, then the song title that the server
        // reports.
        assertEquals("Live stream\n\n" + StreamServer.SONG_TITLE, text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online\nListeners: "));
        assertTrue(status, status.endsWith("Maximum listeners: " + StreamServer.MAX_LISTENERS
                + "\nBitrate: " + StreamServer.BITRATE + " kbps"));
        assertEquals("A live audio stream", text(info, R.id.description_text));
        // Null for this stream, while the next test sees it set to the URL of the stream whose
        // page failed.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void streamWithoutStatusPageEndsProgressAndIsNotAskedAgain() throws Exception {
        chooseFromContextMenu(3, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);

        // The URL of the stream whose status page failed is kept in lastBadHtml.
        assertEquals(SERVER + "/broken", screen.lastBadHtml);
        // The progress dialog is removed (Robolectric's removeDialog forgets it without dismissing).
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Broken stream", text(info, R.id.title_text));
        // The status section is hidden for this stream, so it reads as null.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A stream without a status page", text(info, R.id.description_text));

        // Asked again, the page is not fetched: no task runs and the info comes at once.
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertFalse(screen.showingTrackInfo);
        chooseFromContextMenu(3, "Track info");
        // Checked before any host time passes, so a task started by the choice would still be
        // visible here.
        assertNull(screen.pendingTrackTask);
        host.run(500);
        assertTrue(screen.showingTrackInfo);
        // The same dialog object is shown again, and the progress dialog with id 3 is still
        // absent.
        assertTrue(info.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void contextMenuOffersTheCacheAndPlaybackEntriesItsHandlersServe() throws Exception {
        Menu menu = ScreenHost.contextMenu(screen, 1);
        // Only the remote file in row 1 offers Download and play; the asset and the live stream do
        // not, and with nothing playing there is no Pause.
        assertNotNull(ScreenHost.entry(menu, "Download and play"));
        assertNull(ScreenHost.entry(menu, "Pause"));
        assertNull(ScreenHost.entry(ScreenHost.contextMenu(screen, 0), "Download and play"));
        assertNull(ScreenHost.entry(ScreenHost.contextMenu(screen, 2), "Download and play"));

        // Queued for download by the bound cache service: cancel instead of download
        screen.onContextItemSelected(ScreenHost.entry(menu, "Download in background"));
        menu = ScreenHost.contextMenu(screen, 1);
        assertNull(ScreenHost.entry(menu, "Download and play"));
        assertNotNull(ScreenHost.entry(menu, "Cancel download"));

        // The playing current track: pause, stop and restart
        ScreenHost.row(screen, 1).performClick();
        // isPlaying is awaited, not just a track, because Pause is offered only for a playing
        // current track.
        host.runUntil(() -> host.service(AudioService.class).isPlaying());
        menu = ScreenHost.contextMenu(screen, 1);
        assertNotNull(ScreenHost.entry(menu, "Pause"));
        assertNotNull(ScreenHost.entry(menu, "Stop"));
        assertNotNull(ScreenHost.entry(menu, "Restart"));
    }

    @Test
    public void liveStreamIsRefusedAsRingtoneAfterTheStoragePermission() throws Exception {
        // Storage is set to mounted first, so the ringtone choice gets as far as asking for the
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseFromContextMenu(2, "Set as ringtone");
        // The request uses code 1, which the result call below repeats.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The grant is also made in the shadow application, so a later permission check agrees
        // with the result passed in.
        shadowOf(screen.getApplication()).grantPermissions(storage);
        // Robolectric does not answer a permission request by itself, so the result is delivered
        // by hand.
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run(1000);

        // The refusal comes only after the grant, as a toast, and 1000 ms of host time lets it
        // appear.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
