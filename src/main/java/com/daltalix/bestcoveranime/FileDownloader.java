/*
 * Downloads files serially over HTTP: each start intent is handled on IntentService's single
 * worker thread, so downloads run one at a time in arrival order. Cancel requests bypass that
 * queue in onStartCommand, which runs on the main thread, and land in the shared cancelTimes map.
 * The worker checks that map before starting, after every chunk read and once more before
 * renaming. A cancel applies only to requests whose timestamp is at or before the key's cancel
 * time. Every outcome is a local broadcast built by report or sendDownloaded.
 */
package com.daltalix.bestcoveranime;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL (EXTRA_FROM_URI) over HTTP to a path (EXTRA_TO_PATH) per start intent, one
 * after the other, and reports through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. The data is written to the path plus ".part" and renamed when complete.
 */
public class FileDownloader extends IntentService {
    /**
     * The cancel intent names its download by EXTRA_FROM_URI and may carry EXTRA_TIMESTAMP;
     * without one, the current time is used.
     */
    public static final String ACTION_CANCEL = "com.daltalix.bestcoveranime.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.daltalix.bestcoveranime.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.daltalix.bestcoveranime.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.daltalix.bestcoveranime.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.daltalix.bestcoveranime.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.daltalix.bestcoveranime.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.daltalix.bestcoveranime.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltalix.bestcoveranime.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.daltalix.bestcoveranime.extra.TIMESTAMP";
    /**
     * Listed types must be lowercase and without parameters, because they are compared with the
     * cleaned response type.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daltalix.bestcoveranime.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Least time between two PROGRESS broadcasts of a download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * Used as both the connect and the read timeout, so a stream that stalls fails after 15 s
     * without data.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Time of the latest cancel request per key. A download requested at or before that time is
     * cancelled, whether it is running or still waiting in the queue.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel request takes effect here, before the queue, so that it reaches a running download.
     * It is still queued (and ignored there), so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (key != null) {
                // Example: a cancel stamped 1000 stops a download requested at 900 (1000 >= 900)
                // but not a later one requested at 1100.
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also arrive here after being queued; their work was already done in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any cancel for its key, even an old one,
        // cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (key == null || key.length() == 0 || toPath == null || toPath.length() == 0) {
            return;
        }
        if (isCancelled(key, timestamp)) {
            send(report(BROADCAST_CANCELLED, intent));
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as DOWNLOADED without touching the network unless
        // OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendDownloaded(intent);
            return;
        }
        File temp = new File(toPath + ".part");
        send(report(BROADCAST_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            // A URL with another scheme makes this cast throw ClassCastException, which the catch
            // below reports as ERROR.
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts; any other code, 206 included, ends in ERROR before anything is
            // written.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " for " + key);
                return;
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives an
            // empty type.
            String mimeType = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US));
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType + " for " + key);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so total becomes 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            File dir = temp.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            // Opening the .part file truncates any earlier one, so every download starts from byte
            // 0.
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before writing, so the chunk read after a cancel is not written.
                    if (isCancelled(key, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastReport starts at 0, so the first chunk reports at once; after that, at
                    // most one PROGRESS is sent per 250 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Also catches a cancel that arrived after the last read; the partial file is deleted,
            // not renamed.
            if (isCancelled(key, timestamp)) {
                temp.delete();
                send(report(BROADCAST_CANCELLED, intent));
                return;
            }
            // The final report has a total of at least done: with an unknown length, 5000 bytes
            // read report 5000 of 5000.
            sendProgress(intent, done, Math.max(total, done));
            if (target.exists()) {
                // Only reached with OVERWRITE set or with a file that appeared meanwhile; the old
                // target is deleted before the rename.
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            sendDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // Any failure after the temp path was chosen deletes it before ERROR is sent.
            temp.delete();
            sendError(intent, "Download of " + key + " failed: " + e);
        } finally {
            if (connection != null) {
                // Disconnects on every path, including the early returns for status and content
                // type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancelTimes.get(key);
        // Example: with no cancel recorded the download goes on; a cancel at 500 stops a request
        // stamped 500, since equal times count.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast naming the download: its key, path and the cache file it was started for.
     */
    private static Intent report(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent broadcast = report(BROADCAST_PROGRESS, request);
        broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        send(broadcast);
    }

    /**
     * DOWNLOADED carries every extra of the request, the autoplay flag and intent among them.
     */
    private void sendDownloaded(Intent request) {
        // Both DOWNLOADED paths, the skipped existing file and the finished download, come through
        // here, so receivers cannot tell them apart.
        Intent broadcast = new Intent(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        send(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = report(BROADCAST_ERROR, request);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // The broadcast stays inside the app's process; only receivers registered with the same
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
