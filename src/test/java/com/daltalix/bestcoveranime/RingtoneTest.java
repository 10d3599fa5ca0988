/*
 * Calls SetRingtoneService directly with the intent the screens send and checks both of its
 * outcomes from outside. The receiver added before each test mirrors the screens' filter, so
 * answers records which broadcast the service sent. For an asset that exists, each of the three
 * sound types must give exactly one RINGTONE_SET, a default sound URI whose bytes equal the asset,
 * only the matching media store flag set, and a relative path in that type's folder. For an asset
 * that cannot be opened, only ERROR is sent, and neither a default nor any media store entry is
 * left.
 */
package com.daltalix.bestcoveranime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService: a track's audio becomes the ringtone, notification sound or alarm, and the
 * screens' receivers hear RINGTONE_SET or ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The action the screens listen for on success; ERROR below is the one for failure.
     */
    private static final String RINGTONE_SET = "com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.daltalix.bestcoveranime.SetRingtoneService.ERROR";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listenAsTheScreensDo() {
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the intent the screens send. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_ITEM", item);
        // Put as an explicit null, so the key exists but carries no folder.
        intent.putExtra("com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_TYPE", type);
        // Runs the handler on the test thread with no work queue; then the main looper is idled so
        // the broadcasts posted there reach the receiver.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesEachKindOfSound() throws Exception {
        AudioItem item = new AudioItem("sample.wav", "Sample", "", AudioItem.StreamType.ASSET);
        // The expected bytes, read from the same asset the item names.
        byte[] asset = read(context.getAssets().open("sample.wav"));
        // The types, dirs and flags arrays are index-aligned: ringtone, notification, alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            answers.clear();
            setSound(item, types[i]);

            assertEquals(Collections.singletonList(RINGTONE_SET), answers);
            // The default sound is a media store entry of that kind, in that kind's folder,
            // holding the asset's audio.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertArrayEquals(asset, read(context.getContentResolver().openInputStream(sound)));
            // Columns 0 to 2 are the three flags and column 3 is the relative path.
            Cursor entry = context.getContentResolver().query(sound, new String[]{flags[0], flags[1],
                    flags[2], MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
            assertTrue(entry.moveToFirst());
            for (int j = 0; j < flags.length; j++) {
                // For example, with i = 1 (notification) the flags must read 0, 1, 0.
                assertEquals(i == j ? 1 : 0, entry.getInt(j));
            }
            // Checked with startsWith, because the stored path may go on past the folder name.
            assertTrue(entry.getString(3).startsWith(dirs[i]));
            entry.close();
        }
    }

    @Test
    public void trackThatCannotBeReadIsError() {
        // No such asset exists, so the service cannot read the track's audio.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.StreamType.ASSET),
                RingtoneManager.TYPE_ALARM);

        assertEquals(Collections.singletonList(ERROR), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        Cursor entries = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // Zero rows: a failed attempt leaves no partly written media entry.
        assertEquals(0, entries.getCount());
        entries.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Copies in 4 KB chunks until read returns -1, then closes the stream it was given.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }
}
