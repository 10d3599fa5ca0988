package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the internet hosts of the track list: a small HTTP server on 127.0.0.1:PORT that
 * the track files and streams of the resource arrays point at. It is not part of the app.
 * <ul>
 * <li>/audio/&lt;name&gt; - a small WAV file it generates (remote files, downloads)</li>
 * <li>/live - a live stream of silent MP3 frames, sent until the listener goes away</li>
 * <li>/live/7.html - the stream's Shoutcast-style status page, computed from the open /live
 * requests: "current,status,peak,max,unique,bitrate,song title"</li>
 * <li>/broken and /broken/7.html - an ordinary HTML page, not a stream and not a status page</li>
 * <li>/html - an HTML page</li>
 * <li>anything else - 404</li>
 * </ul>
 */
public final class StreamServer {
    public static final int PORT = 18273;
    public static final String STATION_NAME = "Stand-in station";
    public static final String SONG_TITLE = "Stand-in song";
    public static final int MAX_LISTENERS = 100;
    public static final int BITRATE = 128;

    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz: 417 bytes, 26 ms of silence. */
    private static final byte[] MP3_FRAME = new byte[417];
    private static final byte[] HTML_PAGE = ("<html><head><title>Stand-in page</title></head>"
            + "<body><p>This is an ordinary web page.</p></body></html>")
            .getBytes(StandardCharsets.UTF_8);

    private static HttpServer server;
    private static ExecutorService executor;
    /** The address of each open /live request. */
    private static final List<InetAddress> listeners = new ArrayList<>();
    private static int peakListeners;

    static {
        MP3_FRAME[0] = (byte) 0xFF;
        MP3_FRAME[1] = (byte) 0xFB;
        MP3_FRAME[2] = (byte) 0x90;
        MP3_FRAME[3] = (byte) 0x00;
    }

    private StreamServer() {
    }

    /**
     * Starts serving; does nothing when already started, or when another copy of this class (that
     * of another Robolectric sandbox in the same run) already serves the port.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot serve on port " + PORT, e);
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StreamServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /**
     * Stops serving and ends the open streams; does nothing when not started.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        synchronized (listeners) {
            listeners.clear();
            peakListeners = 0;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                serveLive(exchange);
            } else if (path.equals("/live/7.html")) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/broken") || path.equals("/broken/7.html")
                    || path.equals("/html")) {
                send(exchange, "text/html", HTML_PAGE);
            } else if (path.startsWith("/audio/") && path.length() > "/audio/".length()) {
                send(exchange, "audio/wav", wav());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Sends MP3 frames at their playing speed until the listener closes the connection or the
     * server stops. The listener counts while the request is open.
     */
    private static void serveLive(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STATION_NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // A length of 0 makes HttpExchange send the body chunked, with no set length. So the
            // loop can write until the listener or stop ends it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(MP3_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }

    /**
     * @return "&lt;html&gt;&lt;body&gt;current,1,peak,max,unique,bitrate,song&lt;/body&gt;&lt;/html&gt;",
     * unique being the number of different addresses among the open requests
     */
    static String statusPage() {
        synchronized (listeners) {
            // With two open /live requests from one address and a peak of 2, the body is
            // 2,1,2,100,1,128 followed by SONG_TITLE.
            return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS
                    + "," + new HashSet<>(listeners).size() + "," + BITRATE + "," + SONG_TITLE
                    + "</body></html>";
        }
    }

    /**
     * @return Half a second of a 440 Hz tone as a WAV file: 8 kHz, 16 bit, mono
     */
    static byte[] wav() {
        int samples = 4000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + 2 * samples);
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + 2 * samples, 4);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);          // PCM
        writeInt(wav, 1, 2);          // mono
        writeInt(wav, 8000, 4);       // sample rate
        writeInt(wav, 16000, 4);      // bytes per second
        writeInt(wav, 2, 2);          // bytes per sample
        writeInt(wav, 16, 2);         // bits per sample
        writeAscii(wav, "data");
        writeInt(wav, 2 * samples, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(wav, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)), 2);
        }
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    /** Little-endian, as WAV wants. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Each step writes the next byte up, and ByteArrayOutputStream.write keeps only the
            // low eight bits. A sample of -1 written as 2 bytes gives 0xFF 0xFF.
            out.write(value >> (8 * i));
        }
    }
}
