/*
 * Runs each test once per screen class and checks two things: how a screen's track list comes back
 * across launches, and how its shuffle and repeat modes follow the buttons and menus. Every launch
 * ends the previous activity, builds a fresh ScreenHost, listens for that screen's playlist
 * manager broadcasts, and pumps the host until the manager has answered. The tests then compare
 * several places with what is stored: the saved JSON file, the adapter's first row, the service's
 * playlist, the options menu and the shared preferences. The answers list is cleared on every
 * launch, so checks on it describe the latest launch alone.
 */
package com.daltalix.bestcoveranime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of a screen across launches (the saved file while fresh, else expanded again)
 * and the shuffle and repeat modes, on both screens, with the real services in the host.
 * The first launch itself and Refresh are tested in the screens' own tests.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest
{
    /**
     * The {0} pattern puts the screen class into each test's name, so a failure shows which of the
     * two screens broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { Audio517264.class }, { Audio517270.class } });
    }

    /**
     * The answers expected when the saved list is not used, in this order: first not loaded, then
     * expanded.
     */
    private static final List<String> EXPANDED = Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");

    private final Class<? extends AppCompatActivity> screenClass;
    /**
     * Kept between launches so the next launch can end this activity before starting another.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;
    /**
     * Replaced on every launch, which also resets the static state and the broadcast manager that
     * the host's constructor clears.
     */
    private ScreenHost host;
    /** The manager's answers to the last launch (last part of their action). */
    private final List<String> answers = new ArrayList<>();

    public PlaylistScreenTest(Class<? extends AppCompatActivity> screenClass)
    {
        this.screenClass = screenClass;
    }

    /** Ends the screen shown, then starts it in a new process as the launcher does. */
    private void launch() throws Exception
    {
        // The first launch has no controller; later ones take the previous screen through pause,
        // stop and destroy, so only one screen is alive at a time.
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        // Built before the activity so that the services are bound and the static state is reset
        // before the screen starts.
        host = new ScreenHost();
        answers.clear();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String answer : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
        {
            // For Audio517264 this gives
            // com.daltalix.bestcoveranime.Audio517264.PlaylistManager.broadcast.PLAYLIST_LOADED
            // and the two matching NOT_LOADED and EXPANDED actions.
            filter.addAction("com.daltalix.bestcoveranime." + screenClass.getSimpleName()
                + ".PlaylistManager.broadcast." + answer);
        }
        // The host has just cleared the broadcast manager's singleton, so this receiver sits on a
        // new instance and receivers from earlier launches cannot add to answers.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Keeps only the text after the last dot, for example PLAYLIST_EXPANDED.
                    answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }, filter);
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Pumps the host in half-second turns, at most 20, about 10 s. It stops once LOADED has
        // come, or once two answers (NOT_LOADED then EXPANDED) have come.
        for (int i = 0; i < 20 && answers.size() < 2 && !answers.contains("PLAYLIST_LOADED"); i++)
        {
            host.run(500);
        }
        // One more second lets whatever follows the answers reach the views and services before
        // the test reads them.
        host.run(1000);
    }

    private String firstTitle()
    {
        // Reads the adapter's row 0, so the list must already hold at least one track.
        return ((TrackAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title;
    }

    private File savedFile()
    {
        // For example Audio517264_playlist.json in the app's files directory.
        return new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
    }

    @Test
    public void aFreshSavedListIsLoadedAndAStaleOneExpandedAgain() throws Exception
    {
        launch();
        // The first launch leaves the saved file behind; it is read back so that the edit below
        // keeps its own timestamp, which is still fresh.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), UTF_8));
        // A title only the saved file holds
        saved.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        Files.write(savedFile().toPath(), saved.toString().getBytes(UTF_8));

        launch();
        // A fresh file gives a single LOADED answer, and the screen shows the edited title, which
        // could only have come from the file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);
        assertEquals("Saved title", firstTitle());

        // Older than a day, or stamped in the future: expanded again from the resource arrays
        for (long age : new long[] { 86400000L + 60000L, -3600000L })
        {
            // The first age is 24 h plus one minute in the past; the second, negative, puts the
            // timestamp one hour in the future. Both must be refused.
            saved.put("timestamp", System.currentTimeMillis() - age);
            Files.write(savedFile().toPath(), saved.toString().getBytes(UTF_8));
            launch();
            assertEquals(EXPANDED, answers);
            // The expanded list is built without the edited title, so row 0 must differ from it.
            assertNotEquals("Saved title", firstTitle());
        }
    }

    /** The options menu as it is opened: created, then prepared. */
    private Menu optionsMenu()
    {
        // Built fresh on every call, so the checked items reflect the screen's state at that
        // moment rather than an earlier menu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The service's list has the modes, the submenus check them, and the preferences hold them. */
    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
    {
        // The same AudioService instance that the host handed to bindService, so its state is what
        // the screen changed.
        AudioService service = host.service(AudioService.class);
        assertEquals(shuffle, service.getPlaylist().shuffleMode);
        assertEquals(repeat, service.getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(shuffle == Playlist.ShuffleMode.SHUFFLE
            ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
        // OFF maps to repeat_mode_off, ONE_TRACK to repeat_mode_single, and anything else to
        // repeat_mode_all.
        int repeatItem = repeat == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
            : repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all;
        assertTrue(menu.findItem(repeatItem).isChecked());
        // Both screens read the same preferences file; mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = screen.getSharedPreferences("com.daltalix.bestcoveranime.AudioActivity", 0);
        // With the defaults SEQUENTIAL and OFF, a missing key passes only while the modes are
        // still the starting ones.
        assertEquals(shuffle.name(), prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
        assertEquals(repeat.name(), prefs.getString("REPEAT_MODE", "OFF"));
    }

    private void click(int id, String toast)
    {
        screen.findViewById(id).performClick();
        // The click must raise a toast right away; a stale toast from an earlier click would fail
        // here unless it has the same text.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private ColorFilter tint(int id)
    {
        // Compared by equals against the filter captured at the start, which stands for the
        // untinted state.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private int repeatIcon()
    {
        // The resource id the icon's drawable was created from, via Robolectric's drawable shadow.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
            .getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndSubmenusAndSurviveARelaunch() throws Exception
    {
        launch();
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Taken while both modes are off and then used as the untinted reference for the repeat
        // button too.
        ColorFilter off = tint(R.id.indicator_shuffle);

        // The shuffle button toggles
        click(R.id.indicator_shuffle, "Shuffle is on");
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        click(R.id.indicator_shuffle, "Shuffle is off");
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);

        // The repeat button cycles
        click(R.id.indicator_repeat, "Repeating the current song");
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        click(R.id.indicator_repeat, "Repeating all songs");
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertNotEquals(off, tint(R.id.indicator_repeat));
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        click(R.id.indicator_repeat, "Repeat is off");
        assertEquals(off, tint(R.id.indicator_repeat));
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);

        // The submenus
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_single));
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);

        // Read back on the next launch
        launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
    }
}
