/*
 * Checks AudioFetchTask against the local StreamServer and a temporary file. Each test fetches a
 * URL, waits for the callback and checks the ShoutcastInfo it got or the error flag. The server is
 * restarted before each test and stopped after it, so listener counts start at zero.
 */
package com.daltalix.bestcoveranime;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A live stream's station info: AudioFetchTask reads the stream's 7.html status page and hands
 * the result, or the failure, to its MetadataCallback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String LIVE = "http://localhost:" + StreamServer.PORT + "/live";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written only by the callback. JUnit makes a new instance for each test, so each test starts
     * with null and false.
     */
    private ShoutcastInfo info;
    private boolean failed;

    @Before
    public void startServer() {
        // A fresh start, so that no listener of an earlier test is counted.
        StreamServer.stop();
        StreamServer.start();
    }

    @After
    public void stopServer() {
        StreamServer.stop();
    }

    /** Runs the task and lets the main looper run until the callback has answered. */
    private void fetch(String streamUrl) throws InterruptedException {
        new AudioFetchTask(new MetadataCallback() {
            @Override
            public void onMetadata(ShoutcastInfo result) {
                info = result;
            }

            @Override
            public void onError() {
                failed = true;
            }
        }).execute(streamUrl);
        // The callback runs on the main looper, which here moves on only when idled. The loop
        // gives up after 500 rounds of 20 ms, about 10 s, without failing; the assertions that
        // follow then fail.
        for (int i = 0; i < 500 && info == null && !failed; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void statusPageOfLiveStreamGivesStationInfo() throws Exception {
        // One listener is tuned in while the page is read.
        HttpURLConnection listener = (HttpURLConnection) new URL(LIVE).openConnection();
        // Reading the response code waits for the headers, and the server counts a listener before
        // it sends them. So this listener is counted before fetch starts.
        assertEquals(200, listener.getResponseCode());
        try {
            fetch(LIVE);
        } finally {
            listener.disconnect();
        }

        assertFalse(failed);
        // The server always reports status 1. One open request from one address makes both current
        // and unique 1.
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertTrue(info.peakListeners >= 1);
        assertEquals(StreamServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(StreamServer.BITRATE, info.bitrate);
        assertEquals(StreamServer.SONG_TITLE, info.getSongTitle());
        assertEquals(StreamServer.STATION_NAME, info.getName());
    }

    @Test
    public void pageThatIsNotStatusPageIsError() throws Exception {
        // The server answers /broken/7.html with an ordinary HTML page that has no status line.
        fetch("http://localhost:" + StreamServer.PORT + "/broken");

        assertTrue(failed);
        assertNull(info);
    }

    @Test
    public void statusLineWithTooFewFieldsIsError() throws Exception {
        File stream = folder.newFolder("stream");
        FileWriter page = new FileWriter(new File(stream, "7.html"));
        // Four fields, where a status line has seven.
        page.write("<html><body>3,1,5,100</body></html>");
        page.close();

        fetch("file://" + stream.getAbsolutePath());

        assertTrue(failed);
        assertNull(info);
    }
}
