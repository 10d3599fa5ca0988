/*
 * Opens either audio screen, chooses Track info from a row's context menu and checks the text
 * fields of the AlertDialog that appears. It then rotates the screen and checks the rebuilt
 * dialog. A shadow sends the activity's managed dialog calls to Activity's own code, so dialogs
 * are prepared, dismissed and saved as on a device. The host made before each test is run between
 * steps, and controller holds the screen opened last.
 */
package com.daltalix.bestcoveranime;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Track info chosen from a row's context menu on both audio screens (rows 0 asset, 1 remote
 * file, 2 live stream), and the open info dialog after a rotation.
 */
@RunWith(RobolectricTestRunner.class)
// The extra instrumented package gives these tests a sandbox of their own: a sandbox shared with
// other test classes keeps the shadow of the screens it made before.
@Config(shadows = TrackInfoScreenTest.AndroidDialogs.class, instrumentedPackages = "stubs")
public class TrackInfoScreenTest {
    /**
     * Robolectric's ShadowActivity calls onPrepareDialog only when it creates a dialog, does not
     * dismiss on removeDialog and keeps its dialogs out of the saved state; Android's own
     * managed dialogs run here instead.
     */
    @Implements(Activity.class)
    public static class AndroidDialogs extends ShadowActivity {
        /**
         * Each method hands the call to its Direct twin in ManagedDialogs, which runs Activity's
         * real code on realActivity instead of ShadowActivity's.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Direct makes a reflector call skip the shadow and run the framework method. Without it, the
     * shadow methods above would call themselves again.
     */
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private ScreenHost host;
    /**
     * Set by open and read by trackInfo and the rotation test, so open must come first.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void startHost() throws Exception {
        host = new ScreenHost();
    }

    private void open(Class<? extends Activity> screen) throws Exception {
        // setup takes the screen through create, start, resume and visible.
        controller = Robolectric.buildActivity(screen).setup();
        host.run(5000);
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        Activity screen = controller.get();
        // The menu is built for the row at position, and the item titled Track info is taken from
        // it. The screen then receives that item as if a user had chosen it.
        screen.onContextItemSelected(ScreenHost.entry(ScreenHost.contextMenu(screen, position), "Track info"));
        host.runUntil(TrackInfoScreenTest::showingInfo);
        // This is the dialog that made showingInfo true. A dialog of another class shown meanwhile
        // does not end the wait.
        return ShadowDialog.getLatestDialog();
    }

    private static boolean showingInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a view that is INVISIBLE or GONE, so an assertion can tell a hidden
        // field from one that shows empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assetAndRemoteFileShowTheirOwnInfo(Class<? extends Activity> screen) throws Exception {
        open(screen);
        Dialog info = trackInfo(0);
        assertEquals("Sample tone", text(info, R.id.title_text));
        // The file rows hide the station status field.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short tone bundled with the app", text(info, R.id.description_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        info = trackInfo(1);
        assertEquals("Downloadable tone", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short tone served over HTTP", text(info, R.id.description_text));
    }

    @Test
    public void assetAndRemoteFileShowTheirOwnInfoOnAudio517264() throws Exception {
        assetAndRemoteFileShowTheirOwnInfo(Audio517264.class);
    }

    @Test
    public void assetAndRemoteFileShowTheirOwnInfoOnAudio517270() throws Exception {
        assetAndRemoteFileShowTheirOwnInfo(Audio517270.class);
    }

    private void openInfoComesBackAfterRotation(Class<? extends Activity> screen) throws Exception {
        open(screen);
        Dialog before = trackInfo(2);
        String title = text(before, R.id.title_text);
        String status = text(before, R.id.shoutcast_text);
        // Only the live stream row shows the station status.
        assertNotNull(status);
        // A description taller than the dialog, scrolled down a little.
        TextView description = (TextView) before.findViewById(R.id.description_text);
        // The 5000 pixel minimum height makes the content far taller than the 400 pixel viewport
        // below. ScrollView clamps its position to content height minus viewport height, so
        // without this, scrollTo(0, 200) could stop short of 200 and the check would fail.
        description.setMinHeight(5000);
        ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 600, 400);
        scroll.scrollTo(0, 200);
        assertEquals(200, scroll.getScrollY());

        // Adding the land qualifier and then calling recreate destroys the activity and builds a
        // new one from its saved state, as a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.run(3000);

        Dialog after = ShadowDialog.getLatestDialog();
        // The dialog is rebuilt for the new activity, not carried over.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals(title, text(after, R.id.title_text));
        assertEquals(status, text(after, R.id.shoutcast_text));
        // The new dialog's short text cannot scroll; the screen holds the position to restore.
        assertEquals(200, screen.getDeclaredField("trackInfoScrollY").getInt(controller.get()));
    }

    @Test
    public void openInfoComesBackAfterRotationOnAudio517264() throws Exception {
        openInfoComesBackAfterRotation(Audio517264.class);
    }

    @Test
    public void openInfoComesBackAfterRotationOnAudio517270() throws Exception {
        openInfoComesBackAfterRotation(Audio517270.class);
    }
}
