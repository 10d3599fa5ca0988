/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the track, its asset
 * folder and the kind of sound from the extras, opens the audio from assets, the shared download
 * cache or the network, copies it into shared storage through the media store, and makes the new
 * content uri the default for that kind. The media store row flags the copy as only the chosen
 * kind. Any IOException or RuntimeException along the way, a missing item extra included, ends in
 * the ERROR broadcast.
 */
package com.daltalix.bestcoveranime;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An {@link IntentService} that makes a track the phone's ringtone, notification sound or alarm:
 * it copies the track's audio into the shared storage folder for that kind of sound (Ringtones,
 * Notifications, Alarms), makes the copy known to the media store as that kind and sets it as the
 * default. It answers with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Holds a Parcelable AudioItem; without it item.url throws, and the error broadcast follows.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder; null or "" when assets open by their own path. */
    public static final String EXTRA_AUDIO_FOLDER = "com.daltalix.bestcoveranime.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.daltalix.bestcoveranime.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.SetRingtoneService.ERROR";

    /** The cache both screens make current; a track downloaded there is copied from it. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    /**
     * Applied separately to connecting and to each read of the HTTP download.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Example: "http://host/audio/a.mp3" set as an alarm becomes <storage>/Alarms/a.mp3.
            String fileName = item.url.substring(item.url.lastIndexOf('/') + 1);
            // Any type other than notification or alarm, the default included, goes to the
            // Ringtones folder.
            String dirName = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // Opened before the media store is touched, so a source that cannot be opened ends the
            // run before any row or file exists.
            InputStream audio = openAudio(item, folder);

            ContentValues values = new ContentValues();
            // A null or empty title falls back to the file name, for example "a.mp3".
            values.put(MediaStore.MediaColumns.TITLE,
                    (item.title != null && item.title.length() > 0) ? item.title : fileName);
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // All three flags are written, so exactly one of them is true, matching the chosen
            // type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on the media store makes the file in the folder, and the copy is
                // written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // insert returns null when the media store refuses the row; nothing is then
                // written here, and the check below handles it.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // copy closes both the media store's output stream and the audio.
                    copy(audio, getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before Android 10 the file is written directly into the public folder and its
                // path is then registered through the DATA column.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result of mkdirs is not checked; a folder that still does not exist makes
                // FileOutputStream throw, which leads to the error broadcast.
                dir.mkdirs();
                File file = new File(dir, fileName);
                copy(audio, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // In the pre-Android 10 branch the file has already been written when the insert is
            // refused.
            if (uri == null) {
                audio.close();
                throw new IOException("The media store refused " + fileName);
            }
            // Needs the permission to write system settings; without it a SecurityException, a
            // RuntimeException, is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // The cause is only logged; receivers get the ERROR action with no detail.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * An asset opens inside the folder when one is given ("music" and "a.mp3" open "music/a.mp3");
     * a remote file opens from the shared cache when it has been downloaded, else over HTTP.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder != null && folder.length() > 0)
                    ? folder + "/" + item.url : item.url);
        }
        // A null cache, a url that is not cached, or a cache entry whose file is gone all fall
        // through to a new HTTP download.
        AudioCacheMap cache = AudioCacheService.lookup(SHARED_CACHE_FILE);
        if (cache != null && cache.isCached(item.url)) {
            File cached = new File(cache.getPath(item.url));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // getInputStream makes the connection; a timeout shows up as an IOException.
        URLConnection connection = new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Copies the audio and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The finally closes both streams even when a read or write throws.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(String action) {
        Intent broadcast = new Intent(action);
        // A filter matches only when it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT in their IntentFilter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
