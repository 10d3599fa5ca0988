/*
 * Drives the path that turns a screen's first track into a ringtone, notification or alarm sound,
 * on Audio517264 and Audio517270, through the permission steps and into SetRingtoneService. Before
 * a screen opens, each test gets a fresh ScreenHost and a receiver for the service's RINGTONE_SET
 * and ERROR broadcasts. It then waits for the track list to fill and selects an entry built from
 * row 0's context menu. Grants are set through Robolectric shadows, and the tests answer the
 * system screens themselves by calling onActivityResult and onRequestPermissionsResult. Success is
 * read from the broadcast list and the default sound's media store title; failure, from an empty
 * list and no defaults.
 */
package com.daltalix.bestcoveranime;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On both screens: row 0 (the asset track) set as a sound from its context menu, through
 * the write-settings step, the storage permission step and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Index-aligned with the menu entries in the first test: ringtone, notification, alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private ScreenHost host;

    @Before
    public void startHost() throws Exception {
        host = new ScreenHost();
        // Mounted by default; the unmounted case overrides this after setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any screen opens, so no broadcast from the service can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Works for either screen class, and returns once the adapter has rows or after at most 20
     * half-second turns, about 10 s.
     */
    private <T extends Activity> T open(Class<T> screenClass) throws Exception {
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            host.run(500);
        }
        return screen;
    }

    /** An entry of row 0's context menu, built as a long press builds it. */
    private MenuItem entry(Activity screen, int titleRes) {
        // A long press builds the menu from the row's view, so the entries depend on the device
        // state at that moment.
        return ScreenHost.entry(ScreenHost.contextMenu(screen, 0), screen.getString(titleRes));
    }

    /** The write-settings grant, an app op that the system screen sets. */
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED stands for a refused grant, and MODE_ALLOWED for a given one.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:write_settings",
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void runUntilAnswered() throws Exception {
        // Returns as soon as one answer arrives, or after about 10 s.
        for (int i = 0; i < 20 && answers.isEmpty(); i++) {
            host.run(500);
        }
    }

    private void assertNothingSet() throws Exception {
        // An extra second first, so a late broadcast or write would still show up in the checks
        // below.
        host.run(1000);
        assertEquals(Collections.emptyList(), answers);
        for (int type : TYPES) {
            // No default at all for any of the three types.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /** The media store title of the default sound of that type. */
    private String titleOfSound(int type) {
        // Fails with a null pointer if the type has no default, and the assertion fails if the URI
        // has no row.
        Cursor entry = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                type), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(entry.moveToFirst());
        String title = entry.getString(0);
        entry.close();
        return title;
    }

    @Test
    public void withBothGrantsEachEntryMakesTheAssetThatDefaultSound() throws Exception {
        // Only the storage permission is granted here; the write-settings op is left unchanged.
        shadowOf(app).grantPermissions(STORAGE);
        Audio517264 screen = open(Audio517264.class);
        int[] entries = {R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};

        for (int i = 0; i < TYPES.length; i++) {
            // Cleared each round, so each entry must produce exactly one RINGTONE_SET of its own.
            answers.clear();
            screen.onContextItemSelected(entry(screen, entries[i]));
            runUntilAnswered();

            assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_RINGTONE_SET), answers);
            // The media store title for the asset track.
            assertEquals("Sample tone", titleOfSound(TYPES[i]));
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogAndSystemScreenComeFirst() throws Exception {
        // Refused before the screen opens, so the very first entry hits the write-settings step.
        setCanWrite(false);
        Audio517270 screen = open(Audio517270.class);
        screen.onContextItemSelected(entry(screen, R.string.audio_context_menu_notification_sound));

        // The dialog comes first; its OK asks for the system screen of this package.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // No storage request yet: write settings is always asked first.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's click time to reach the activity start.
        host.run(300);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(Uri.parse("package:com.daltalix.bestcoveranime"), asked.intent.getData());
        // The screen uses request code 50 for the write-settings screen.
        assertEquals(50, asked.requestCode);

        // Granted there, the storage step and the service follow.

        setCanWrite(true);
        // RESULT_CANCELED is passed, yet the storage request still follows, so the grant is judged
        // from the app op set just before and not from the result code.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        // Code 2 on this path, after write settings; the direct path below uses code 1.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is set in the shadow and also reported in the result, matching what the system
        // would do.
        screen.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        runUntilAnswered();

        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_RINGTONE_SET), answers);
        assertEquals("Sample tone", titleOfSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        // Storage is not granted here, so selecting the entry must ask for it with request code 1.
        Audio517264 screen = open(Audio517264.class);
        screen.onContextItemSelected(entry(screen, R.string.audio_context_menu_ringtone));
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).denyPermissions(STORAGE);
        // A denied result must stop the flow before the service is started.
        screen.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNothingSet();
    }

    @Test
    public void unmountedStorageIsRefusedWithItsToast() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Set after the permission, so this refusal can only come from the storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Audio517264 screen = open(Audio517264.class);
        screen.onContextItemSelected(entry(screen, R.string.audio_context_menu_ringtone));

        assertEquals("Unable to set the ringtone: no external storage is mounted",
                ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void withoutTelephonyARingtoneIsNeitherOfferedNorSet() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Audio517270 screen = open(Audio517270.class);
        // An entry from a menu opened while the device still had telephony.
        MenuItem ringtone = entry(screen, R.string.audio_context_menu_ringtone);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu built now no longer offers the ringtone entry.
        assertNull(entry(screen, R.string.audio_context_menu_ringtone));

        // The stale entry is still refused, with a toast, and nothing is set.
        screen.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without telephony",
                ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }
}
