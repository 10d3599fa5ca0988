/*
 * Turns a stream URL into a ShoutcastInfo with two HTTP requests. The status page comes first, and
 * only if its body matches STATUS_LINE is a second request made for the station name in the
 * headers. Any read error or bad number gives null instead of a partial result.
 */
package com.daltalix.bestcoveranime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station info from its Shoutcast-style status page, the stream URL with
 * "/7.html" appended, and the station name from the stream's "icy-name" header. A page that is not
 * a status page, or cannot be read, ends in onError().
 */
public class AudioFetchTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The page's body is one line "currentlisteners,status,peak,max,unique,bitrate,songtitle",
     * e.g. "<html><body>3,1,5,100,2,128,Intro</body></html>". The song title may hold commas.
     */
    private static final Pattern STATUS_LINE = Pattern.compile(
            "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public AudioFetchTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            // find() searches within the page, so markup around the body is allowed; the lazy
            // title group and the trailing whitespace match drop spaces before </body>.
            Matcher line = STATUS_LINE.matcher(readPage(urls[0] + "/7.html"));
            if (!line.find()) {
                return null;
            }
            // The groups are passed in the order 7, 2, 1, 5, 3, 4, 6: for "3,1,5,100,2,128,Intro"
            // that is "Intro", 1, 3, 2, 5, 100, 128 after the station name.
            return new ShoutcastInfo(readStationName(urls[0]), line.group(7),
                    Integer.parseInt(line.group(2)), Integer.parseInt(line.group(1)),
                    Integer.parseInt(line.group(5)), Integer.parseInt(line.group(3)),
                    Integer.parseInt(line.group(4)), Integer.parseInt(line.group(6)));
        } catch (IOException | NumberFormatException e) {
            // A count too large for an int fails parseInt and ends here like a network error.
            e.printStackTrace();
            return null;
        }
    }

    private static String readPage(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Shoutcast servers answer 7.html with the page only to browsers, otherwise with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // For an HTTP error status getInputStream throws, which doInBackground turns into null.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            // The page is collected whole before decoding, so a multi-byte character split across
            // two reads still decodes correctly.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Asks the stream for its headers only; the connection is closed before any audio is read.
     * @return The "icy-name" header, "" when the stream gives none or cannot be reached
     */
    private static String readStationName(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getHeaderField opens the connection if needed and gives null when the header is
            // absent.
            String name = connection.getHeaderField("icy-name");
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            return (name != null ? name : "");
        } catch (IOException e) {
            return "";
        }
    }
}
