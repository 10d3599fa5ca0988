package com.daltalix.bestcoveranime;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
    private static final String SERVER = "http://localhost:" + StreamServer.PORT;

    private ScreenHost host;
    private Audio517270 screen;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        host = new ScreenHost();
        screen = Robolectric.buildActivity(Audio517270.class).setup().get();
        host.run(5000);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Lets the host run until the condition holds (at most 10 s). */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 20 && !condition.call(); i++) {
            host.run(500);
        }
        assertTrue(condition.call());
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row as the platform does and picks the entry with the given title. */
    private void chooseFromContextMenu(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedList() {
        assertEquals("More Covers", screen.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Live stream", ((TextView) row(2).findViewById(R.id.track_row_title)).getText().toString());
        // The manager saved the expanded list.
        assertTrue(new File(screen.getFilesDir(), "Audio517270_playlist.json").exists());
    }

    @Test
    public void shareFromOptionsMenuNamesPlayingTrackWithItsUrl() throws Exception {
        row(1).performClick();
        runUntil(() -> host.service(AudioService.class).hasTrack());

        shadowOf(screen).clickMenuItem(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Downloadable tone " + SERVER + "/audio/sample.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfLiveStreamShowsStationStatus() throws Exception {
        chooseFromContextMenu(2, "Track info");
        runUntil(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live stream\n\n" + StreamServer.SONG_TITLE, text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online\nListeners: "));
        assertTrue(status, status.endsWith("Maximum listeners: " + StreamServer.MAX_LISTENERS
                + "\nBitrate: " + StreamServer.BITRATE + " kbps"));
        assertEquals("A live audio stream", text(info, R.id.description_text));
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void streamWithoutStatusPageEndsProgressAndIsNotAskedAgain() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        chooseFromContextMenu(3, "Track info");
        System.out.println("DBG after choose " + ShadowDialog.getShownDialogs() + " " + screen.pendingTrackTask);
        runUntil(() -> screen.showingTrackInfo);
        System.out.println("DBG after run " + ShadowDialog.getShownDialogs() + " " + screen.pendingTrackTask+" "+screen.lastBadHtml);

        assertEquals(SERVER + "/broken", screen.lastBadHtml);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("DBG " + dialog + " " + dialog.isShowing() + " " + shadowOf(dialog).hasBeenDismissed());
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Broken stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A stream without a status page", text(info, R.id.description_text));

        // Asked again, the page is not fetched: no task runs and the info comes at once.
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseFromContextMenu(3, "Track info");
        assertNull(screen.pendingTrackTask);
        host.run(1000);
        assertTrue(screen.showingTrackInfo);
        assertNotEquals(info, ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveStreamIsRefusedAsRingtoneAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseFromContextMenu(2, "Set as ringtone");

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(screen.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run(1000);

        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
