/*
 * Robolectric tests of AudioCacheService together with FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, run against StreamServer on a local port. Robolectric
 * queues the intents that services start. runAll drains that queue, handing each intent to a fresh
 * IntentService through reflection on onHandleIntent. It then idles the main looper so that the
 * receiver records the local broadcasts. Each test starts with a new LocalBroadcastManager, no
 * named cache maps registered and an AsyncTask executor that runs inline, and tearDown destroys
 * every service the test made.
 */
package com.daltalix.bestcoveranime;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache service with its downloader, loader, saver and updater. The services' work is
 * driven here as the system would: each intent started is handed to its service, and the local
 * broadcasts are delivered by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String SERVER = "http://localhost:" + StreamServer.PORT;
    private static final String TRACK = SERVER + "/audio/sample.wav";
    /**
     * Name of the cache index file that service() makes current.
     */
    private static final String SHARED = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in order; tests clear it before the step whose broadcasts they
     * check.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A copy of the download notification taken at each progress broadcast.
     */
    private final List<Notification> progressShown = new ArrayList<>();
    /**
     * Services made by a test, each given onDestroy in tearDown.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                // the cache service, registered first, has updated its notification by now
                progressShown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server must run before any download or track request.
        StreamServer.start();
        // a new process: no broadcast manager with receivers of earlier tests, no registered maps
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // services is empty for a fresh test instance, so this only clears the three map names and
        // resets AsyncTask state.
        tearDown();
        // Runnable::run makes AsyncTask work run inline on the calling thread, so its results are
        // in place by the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        for (String name : new String[] {SHARED, "other.dat", "Audio517264_cache.dat"}) {
            // Registering null clears a name; these three are every cache file name the tests use.
            AudioCacheService.register(name, null);
        }
        ShadowPausedAsyncTask.reset();
    }

    /** A started cache service with the shared cache file current (not found: a new index). */
    private AudioCacheService service() {
        AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
        services.add(service);
        // The receiver is registered only once, with the first service, so a second service in a
        // test does not record each broadcast twice.
        if (services.size() == 1) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR",
                    "LOADED", "SAVED"}) {
                filter.addAction("com.daltalix.bestcoveranime.AudioCache.broadcast." + action);
            }
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        // Making SHARED current may start work that runAll finishes; received is then cleared, so
        // tests see only their own broadcasts.
        service.setCurrentFile(SHARED);
        runAll();
        received.clear();
        return service;
    }

    private Intent next() {
        // Takes the intent off Robolectric's queue, returning null once the queue is empty.
        return shadowOf(app).getNextStartedService();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands one intent to a fresh instance of its IntentService and delivers the broadcasts. */
    private void handle(Intent intent) {
        try {
            // The class comes from the intent's component, so one helper serves whichever
            // IntentService the intent names.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            // onHandleIntent is protected, hence reflection; calling it directly does the work
            // here, on the test thread.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            // Exceptions thrown inside onHandleIntent arrive wrapped in InvocationTargetException,
            // also a ReflectiveOperationException, and fail the test here too.
            throw new AssertionError(e);
        }
        // Delivers the broadcasts of this intent before the next intent is taken.
        idle();
    }

    private void runAll() {
        // Idles first, so broadcasts already queued are delivered before the queue of started
        // services is read.
        idle();
        // Loops until the queue is empty, so intents started while one is handled are handled as
        // well.
        for (Intent intent = next(); intent != null; intent = next()) {
            handle(intent);
        }
    }

    private Intent receivedLast(String action) {
        Intent found = null;
        for (Intent intent : received) {
            // Matches by suffix, so both a short name and a full action constant work; the last
            // match wins, giving the newest broadcast of that kind, or null.
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadShowsProgressThenIsAlreadyInCacheAndIsDeleted() throws Exception {
        AudioCacheService service = service();
        // The service goes to the foreground with the download notification as soon as the request
        // is accepted, before the downloader runs.
        assertTrue(service.download(TRACK));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runAll();

        assertEquals(TRACK, receivedLast("AudioCache.broadcast.DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        Notification progress = progressShown.get(progressShown.size() - 1);
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 44);
        // Progress equal to its maximum in the last copy means the notification reached the end of
        // the file.
        assertEquals(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        String path = receivedLast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service.getCachePath(TRACK), path);
        assertTrue(new File(path).length() > 44);
        assertTrue(service.isCached(TRACK));
        // The foreground ends once no download is pending.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a second request is answered from the cache, without a download or the foreground
        received.clear();
        // The second request is answered from the cache, so no intent for the downloader is
        // queued.
        assertTrue(service.download(TRACK));
        idle();
        assertEquals(path, receivedLast("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(next());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Only the looper is idled after this, so the delete completes without any other service
        // being run.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK), 0, 1);
        idle();
        assertEquals(path, receivedLast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(TRACK));
    }

    @Test
    public void savedIndexIsLoadedAfterServiceRestart() throws Exception {
        AudioCacheService service = service();
        // State, pinned flag and a position of 5000 are set directly; all three are checked after
        // the reload.
        service.setState(TRACK, CacheItem.CacheState.DOWNLOADED);
        service.setFlag(TRACK, true);
        service.setPlaybackPosition(TRACK, 5000);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        runAll();
        // No filename was given, so the save went to the current file, SHARED.
        assertEquals(SHARED, receivedLast("AudioCache.broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // a save naming another file writes that file's own map
        AudioCacheMap otherMap = new AudioCacheMap(null);
        AudioCacheService.register("other.dat", otherMap);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"), 0, 2);
        runAll();
        assertSame(otherMap, AudioCacheService.lookup("other.dat"));
        assertFalse(AudioCacheLoader.readIndex(app.getFileStreamPath("other.dat")).isCached(TRACK));

        // a new process: nothing registered, the index comes from the file
        services.remove(service);
        service.onDestroy();
        // With the name unregistered, the load has to read the file instead of reusing the map in
        // memory.
        AudioCacheService.register(SHARED, null);
        AudioCacheService restarted = Robolectric.setupService(AudioCacheService.class);
        services.add(restarted);
        restarted.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, SHARED), 0, 1);
        runAll();
        // Made current only after the load has run.
        restarted.setCurrentFile(SHARED);
        CacheItem item = restarted.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(5000, item.progress);
    }

    @Test
    public void prefetchMergesScreenCacheFileIntoSharedOneAndDeletesIt() throws Exception {
        String screenFile = "Audio517264_cache.dat";
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setState(TRACK, CacheItem.CacheState.DOWNLOADED);
        // The screen's own index is written to disk before the service starts.
        AudioCacheSaver.writeIndex(app, screenFile, screenMap);
        AudioCacheService service = service();
        // b.wav exists only in the shared map, to show that prefetch merges entries rather than
        // replacing the map.
        service.setState(SERVER + "/audio/b.wav", CacheItem.CacheState.QUEUED);

        service.prefetch(screenFile);
        runAll();
        assertEquals(screenFile, receivedLast("AudioCache.broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(SERVER + "/audio/b.wav").state);
        // After the merge, the screen file is deleted and its name unregistered.
        assertFalse(app.getFileStreamPath(screenFile).exists());
        assertNull(AudioCacheService.lookup(screenFile));

        service.prefetch(screenFile);
        // With the file gone, a second prefetch queues no intent.
        assertNull(next());
    }

    @Test
    public void entriesMadeBeforeTheFirstCacheFileAreMergedIntoIt() {
        AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
        services.add(service);
        // The state is set before any file is current, and setCurrentFile keeps it.
        service.setState(TRACK, CacheItem.CacheState.QUEUED);
        service.setCurrentFile(SHARED);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(TRACK).state);
    }

    @Test
    public void cancelEndsDownloadAsCancelled() {
        AudioCacheService service = service();
        service.download(TRACK);
        // The download intent is taken but not yet handled, so the cancel arrives while it is
        // pending.
        Intent download = next();
        service.cancelDownload(TRACK);
        Intent cancel = next();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        // One downloader instance gets the cancel through onStartCommand before it handles the
        // download, as when a cancel comes in during the download.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        // The entry ends CANCELLED, with no partial file left behind.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(TRACK).state);
        assertFalse(new File(service.getCachePath(TRACK)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // no longer pending: a new request starts a new download
        service.download(TRACK);
        assertNotNull(next());
    }

    @Test
    public void htmlAnswerAndServerErrorEndAsError() {
        AudioCacheService service = service();
        // Both URLs must end as ERROR, with a non-empty message and no file left.
        for (String url : new String[] {SERVER + "/html", SERVER + "/missing.wav"}) {
            received.clear();
            service.download(url);
            runAll();
            Intent error = receivedLast(AudioCacheService.BROADCAST_ERROR);
            assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getCachePath(url)).exists());
        }
        // After both failures no download is pending, so the foreground has ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pendingKeyCountsOnceAndForegroundEndsWithLastDownload() {
        AudioCacheService service = service();
        String other = SERVER + "/audio/other.wav";
        assertTrue(service.download(TRACK));
        Intent first = next();
        assertTrue(service.download(TRACK));
        // A second request for a pending URL is accepted but queues nothing: the key counts once.
        assertNull(next());
        assertTrue(service.download(other));
        Intent second = next();

        handle(first);
        assertTrue(service.isCached(TRACK));
        // The foreground stays while the other download is pending, and ends only with the last
        // one.
        assertFalse(shadowOf(service).isForegroundStopped());
        handle(second);
        assertTrue(service.isCached(other));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void resultForAnotherCacheFileGoesThroughUpdater() throws Exception {
        AudioCacheService service = service();
        service.download(TRACK);
        Intent download = next();
        // The current file changes while the download is pending, so its result belongs to a map
        // that is no longer current.
        service.setCurrentFile("other.dat");
        runAll();

        handle(download);
        Intent update = next();
        // The result comes back as an ACTION_SET_DOWNLOADED intent for AudioCacheUpdater instead
        // of being set on the current map.
        assertEquals(AudioCacheUpdater.ACTION_SET_DOWNLOADED, update.getAction());
        handle(update);
        assertEquals(TRACK, receivedLast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The current map, other.dat, does not track TRACK, while the SHARED file on disk records
        // it as cached.
        assertFalse(service.isTracked(TRACK));
        assertTrue(AudioCacheLoader.readIndex(app.getFileStreamPath(SHARED)).isCached(TRACK));
    }
}
