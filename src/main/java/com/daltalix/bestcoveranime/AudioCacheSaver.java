/*
 * Persists one registered cache map on request. It looks the map up by file name in
 * AudioCacheService, writes it through writeIndex and reports the outcome by a local broadcast
 * carrying the same file name. As an IntentService it handles requests one after another on a
 * worker thread. It also lends writeIndex and foregroundNotification to AudioCacheUpdater.
 */
package com.daltalix.bestcoveranime;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.register) to that file
 * in the app's files directory, and answers SAVED, CANCELLED (no map registered) or ERROR.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 0x5a7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is queued, so the service is in the foreground as soon as it
        // starts. The system stops a service started with startForegroundService that does not do
        // this soon after starting.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent == null ? null : intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        if (filename == null || filename.length() == 0) {
            return;
        }
        String action = BROADCAST_SAVED;
        AudioCacheMap map = AudioCacheService.lookup(filename);
        // A name with no registered map is not treated as an error: nothing is written and
        // CANCELLED is sent.
        if (map == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                writeIndex(this, filename, map);
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the named file of the app's files directory, through a temporary file so
     * that a failed write leaves the old index in place.
     */
    static void writeIndex(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The index is written to a ".tmp" file beside the target first, so if writing throws, the
        // old index is untouched.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // When the rename fails, the temporary copy is deleted and the IOException makes callers
        // report ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /**
     * The notification of the cache's background services while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // setOnlyAlertOnce keeps the notification from alerting again each time a service posts it
        // for a new request.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
