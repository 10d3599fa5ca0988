/*
 * Drives the three playlist managers as IntentServices, building one per intent and handling it on
 * the test thread, then reads the local broadcasts they send. setUp's receiver listens for five
 * broadcast names under each manager's prefix, with the default category. The managers keep their
 * list in static state, so tests set it before SAVE or EXPAND and read it after LOAD. Files go to
 * the app's private files directory, and the status is read back through readStatus or getStatus.
 * The last two tests check Playlist's advance and shuffle rules directly.
 */
package com.daltalix.bestcoveranime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The three playlist managers, started by intent, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, joined with names such as FILENAME, STATUS and PLAYLIST_ID.
     */
    private static final String X = "com.daltalix.bestcoveranime.PlaylistManager.extra.";
    /**
     * Each manager's action prefix. Actions are prefix + "action." + name, and broadcasts are
     * prefix + "broadcast." + name.
     */
    private static final String P44 = Audio517244_PlaylistManager.getActionPrefix();
    private static final String P64 = Audio517264_PlaylistManager.getActionPrefix();
    private static final String P70 = Audio517270_PlaylistManager.getActionPrefix();
    private static final String F64 = "Audio517264_playlist.json";
    private static final String F70 = "Audio517270_playlist.json";
    private static final Class<Audio517264_PlaylistManager> M64 = Audio517264_PlaylistManager.class;
    private static final Class<Audio517270_PlaylistManager> M70 = Audio517270_PlaylistManager.class;

    private Application app;
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String p : new String[] {P44, P64, P70}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(p + "broadcast." + b);
            }
        }
        // Without this category the receiver would match no broadcast the managers send.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * For example, P64 with "LOAD" gives the action P64 + "action.LOAD", carrying the file name
     * extra.
     */
    private static Intent action(String prefix, String action, String file) {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", file);
    }

    /** An EXPAND (saving after) with the four track arrays of a screen, e.g. "Audio517264". */
    private Intent expand(String prefix, String file, String screen) {
        Intent intent = action(prefix, "EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        // Each id is looked up by name, for example "Audio517264_track_files" for FILES_RES_ID.
        // getIdentifier returns 0 when no such array exists.
        for (int i = 0; i < 4; i++) {
            intent.putExtra(X + extras[i] + "_RES_ID", app.getResources().getIdentifier(
                    screen + "_track_" + arrays[i], "array", app.getPackageName()));
        }
        return intent;
    }

    /** Runs the intent through a new manager and returns the broadcasts it sent. */
    private <T extends IntentService> List<Intent> run(Class<T> manager, Intent intent) {
        // Cleared first so the result holds only this run's broadcasts, and copied so a later
        // clear leaves it intact.
        got.clear();
        // handleIntent runs the work synchronously, and idling the main looper then delivers the
        // queued broadcasts.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(got);
    }

    /**
     * Passing null for status skips the STATUS check, as for LOADED, EXPANDED and SAVED.
     */
    private static void check(Intent intent, String prefix, String name, String status) {
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        if (status != null) {
            assertEquals(status, intent.getStringExtra(X + "STATUS"));
        }
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the file.
     */
    private void write(String file, String text) throws Exception {
        FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Builds count ASSET items with URLs "t0", "t1", … and titles "Track 0", "Track 1", …; a count
     * of 0 gives an empty list.
     */
    private static Playlist tracks(String id, int count) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, null);
        for (int i = 0; i < count; i++) {
            builder.items.add(new AudioItem("t" + i, "Track " + i, null,
                    AudioItem.StreamType.ASSET));
        }
        return builder.build();
    }

    @Test
    public void manager64SavesAndLoadsFreshStaleMissingAndUnreadable() throws Exception {
        // No file exists yet, so LOAD reports NOT_FOUND.
        List<Intent> sent = run(M64, action(P64, "LOAD", F64));
        check(sent.get(0), P64, "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        Playlist saved = tracks("id64", 0);
        // SAVE writes whatever list the manager currently holds.
        Audio517264_PlaylistManager.setCurrentPlaylist(saved);
        sent = run(M64, action(P64, "SAVE", F64));
        check(sent.get(0), P64, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio517264_PlaylistManager.readStatus(app));

        // Cleared so the list read after LOAD can only come from the file.
        Audio517264_PlaylistManager.setCurrentPlaylist(null);
        sent = run(M64, action(P64, "LOAD", F64));
        check(sent.get(0), P64, "PLAYLIST_LOADED", null);
        assertEquals("id64", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio517264_PlaylistManager.readStatus(app));
        assertTrue(saved.isEqualTo(Audio517264_PlaylistManager.getCurrentPlaylist()));

        // The saved JSON is read back so its timestamp can be rewritten.
        File file = new File(app.getFilesDir(), F64);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        long day = 86400000L;
        // Two days in the past and one day in the future both give STALE, so a stamp is rejected
        // on either side of now.
        for (long stamp : new long[] {System.currentTimeMillis() - 2 * day,
                System.currentTimeMillis() + day}) {
            write(F64, json.put("timestamp", stamp).toString());
            sent = run(M64, action(P64, "LOAD", F64));
            check(sent.get(0), P64, "PLAYLIST_NOT_LOADED", "STALE");
        }
        // A max age of 0 loads whatever the age.
        sent = run(M64, Audio517264_PlaylistManager.createLoadIntent(app, F64));
        check(sent.get(0), P64, "PLAYLIST_LOADED", null);

        // The content is not JSON, so loading fails with ERROR_LOADING rather than NOT_FOUND.
        write(F64, "<html>");
        sent = run(M64, action(P64, "LOAD", F64));
        check(sent.get(0), P64, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void manager64ExpansionKeepsItemsAlreadyPresentAndSaves() {
        // sample.wav is also in the screen arrays and keeps its old title. other.wav is not in the
        // arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id64", null);
        builder.items.add(new AudioItem("sample.wav", "Kept title", null,
                AudioItem.StreamType.ASSET));
        builder.items.add(new AudioItem("http://localhost:18273/audio/other.wav", "Other", null,
                AudioItem.StreamType.FILE));
        Playlist old = builder.build();
        Audio517264_PlaylistManager.setCurrentPlaylist(old);
        // A service holding the old list, used to check that it is switched to the expanded one.
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(old);

        List<Intent> sent = run(M64, expand(P64, F64, "Audio517264"));
        check(sent.get(0), P64, "PLAYLIST_EXPANDED", null);
        check(sent.get(1), P64, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio517264_PlaylistManager.readStatus(app));
        Playlist expanded = Audio517264_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.matches(old));
        // The two old items first, then the two array tracks not present yet.
        assertEquals(4, expanded.size());
        assertEquals("Kept title", expanded.itemAt(0).title);
        assertEquals(1, expanded.indexOfUrl("http://localhost:18273/audio/other.wav"));
        // The old list still has its two items, so expansion built a new list.
        assertEquals(2, old.size());
        assertTrue(new File(app.getFilesDir(), F64).exists());
        // The service holding the old list goes on with the expanded one.
        assertSame(expanded, service.getPlaylist());
        service.onDestroy();
    }

    @Test
    public void manager64CancelEndsLaterLoadAndExpand() {
        // One manager instance is reused, so the cancel sent through onStartCommand affects the
        // intents handled after it.
        Audio517264_PlaylistManager manager = Robolectric.buildIntentService(
                Audio517264_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(Audio517264_PlaylistManager.ACTION_CANCEL), 0, 1);
        Audio517264_PlaylistManager.setCurrentPlaylist(tracks("id64", 0));
        got.clear();
        // onHandleIntent is called directly, so LOAD and then EXPAND run in order on this thread.
        // Each ends in an ERROR broadcast whose status is CANCELLED_LOADING or
        // CANCELLED_EXPANDING.
        manager.onHandleIntent(action(P64, "LOAD", F64));
        manager.onHandleIntent(expand(P64, F64, "Audio517264"));
        shadowOf(Looper.getMainLooper()).idle();
        check(got.get(0), P64, "ERROR", "CANCELLED_LOADING");
        check(got.get(1), P64, "ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void manager70ExpandsSavesThenLoads() {
        // Starting from an empty list, expansion adds every Audio517270 array track.
        Audio517270_PlaylistManager.setCurrentPlaylist(tracks("id70", 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(Audio517270_PlaylistManager.getCurrentPlaylist());
        List<Intent> sent = run(M70, expand(P70, F70, "Audio517270"));
        check(sent.get(0), P70, "PLAYLIST_EXPANDED", null);
        check(sent.get(1), P70, "PLAYLIST_SAVED", null);
        // The Audio517270 arrays give four tracks to an empty list.
        assertEquals(4, Audio517270_PlaylistManager.getCurrentPlaylist().size());
        assertSame(Audio517270_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        service.onDestroy();

        sent = run(M70, action(P70, "LOAD", F70));
        check(sent.get(0), P70, "PLAYLIST_LOADED", null);
        // A list saved just now loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio517270_PlaylistManager.readStatus(app));
    }

    @Test
    public void manager44ExpandsScreenArraysSavesThenLoads() {
        Audio517244_PlaylistManager.setLoadedPlaylist(tracks("id44", 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(Audio517244_PlaylistManager.getLoadedPlaylist());
        List<Intent> sent = run(Audio517244_PlaylistManager.class,
                expand(P44, "Audio517244_playlist.json", "Audio517264"));
        check(sent.get(0), P44, "PLAYLIST_EXPANDED", null);
        check(sent.get(1), P44, "PLAYLIST_SAVED", null);
        // The empty list plus the three Audio517264 array tracks. The same arrays gave 4 in the
        // manager64 test because other.wav was kept as well.
        assertEquals(3, Audio517244_PlaylistManager.getLoadedPlaylist().size());
        assertSame(Audio517244_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        service.onDestroy();

        sent = run(Audio517244_PlaylistManager.class,
                Audio517244_PlaylistManager.buildLoadIntent(app, "Audio517244_playlist.json"));
        check(sent.get(0), P44, "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Audio517244_PlaylistManager.getStatus(app));
    }

    @Test
    public void advanceFollowsRepeatMode() {
        // Two tracks, so index 1 is the last one.
        Playlist playlist = tracks("rules", 2);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF at the last track, advance returns false and the index stays at 1.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 1 at track end, but a MANUAL advance moves on and wraps from the
        // last index to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS goes from 0 to 1 and back to 0, and both steps return true.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        // Same id and count, so the two lists start out alike.
        Playlist playlist = tracks("rules", 20);
        Playlist same = tracks("rules", 20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.currentItem();
        playlist.shuffle();
        assertSame(current, playlist.currentItem());
        // After the shuffle, hasSameTracks still holds while isSameAs does not.
        assertTrue(playlist.hasSameTracks(same));
        assertFalse(playlist.isSameAs(same));
    }
}
