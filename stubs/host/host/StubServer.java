package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Stand-in for the two servers the app reaches and this machine can't: the station feed at
 * https://stations.example/stations.xml and the radio streams. A JDK HttpServer on 127.0.0.1
 * serves the feed (stubs/stations.xml unless a test sets another), a 16-bit PCM WAV tone per
 * station made when asked, an HLS playlist of silent MP3 segments, and an error for the rest.
 */
public class StubServer {
    /** The feed served at /stations.xml, with {port} set; null answers 404. */
    public static volatile String feed;
    private static HttpServer server;

    /** Starts the server once and sends the feed's host to it; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            feed = new String(Files.readAllBytes(Paths.get("stubs", "stations.xml")), StandardCharsets.UTF_8);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty("stubs.port", String.valueOf(port()));
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new FeedHostHandler() : null);
            } catch (Error alreadySet) {
                // set by an earlier sandbox of this JVM; it reads the port from stubs.port
            }
        }
        return port();
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/stations.xml") && feed != null) {
            body = feed.replace("{port}", String.valueOf(port())).getBytes(StandardCharsets.UTF_8);
            type = "text/xml";
        } else if (path.matches("/stream/\\d+\\.wav")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Stream n plays 220·n Hz, so /stream/1.wav gives 220 Hz; length 0 above sends a
                // chunked body that ends only when tone returns.
                tone(out, 220 * Integer.parseInt(path.replaceAll("\\D", "")));
            } catch (IOException listenerLeft) {
                // a live stream ends when its listener goes
            }
            return;
        } else if (path.equals("/stream/live.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
            for (int i = 0; i < 3; i++) {
                playlist.append("#EXTINF:2.0,\nsegment").append(i).append(".mp3\n");
            }
            body = playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else if (path.matches("/stream/segment\\d\\.mp3")) {
            body = silentMp3(2);
            type = "audio/mpeg";
        } else {
            // Unknown paths under /stream/ get 503, all others 404; -1 means no body.
            exchange.sendResponseHeaders(path.startsWith("/stream/") ? 503 : 404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A live mono 8 kHz 16-bit PCM WAV of a sine tone, an hour long, sent a second at a time. */
    static void tone(OutputStream stream, int hertz) throws IOException {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(2 * rate);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // Sizes count an hour of samples: 2 bytes × 8000 × 3600 = 57,600,000 data bytes, plus 36
        // for the RIFF size.
        writeLittle(out, 36 + 2 * rate * 3600, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittle(out, 16, 4);
        writeLittle(out, 1, 2);
        writeLittle(out, 1, 2);
        writeLittle(out, rate, 4);
        writeLittle(out, rate * 2, 4);
        writeLittle(out, 2, 2);
        writeLittle(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLittle(out, 2 * rate * 3600, 4);
        for (int second = 0; second < 3600; second++) {
            for (int i = 0; i < rate; i++) {
                writeLittle(out, (int) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)), 2);
            }
            out.writeTo(stream);
            out.reset();

        }
    }

    /** MPEG-1 Layer III frames, 128 kbps, 44.1 kHz mono, whose empty side information decodes to silence. */
    static byte[] silentMp3(int seconds) {
        // Integer division: 2 s gives 88200 / 1152 = 76 frames of 18432000 / 44100 = 417 bytes
        // each.
        int frames = seconds * 44100 / 1152, frameSize = 144 * 128000 / 44100;
        byte[] data = new byte[frames * frameSize];
        for (int f = 0; f < frames; f++) {
            data[f * frameSize] = (byte) 0xFF;
            data[f * frameSize + 1] = (byte) 0xFB;
            data[f * frameSize + 2] = (byte) 0x90;
            data[f * frameSize + 3] = (byte) 0xC0;
        }
        return data;
    }

    private static void writeLittle(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    /** Sends https://stations.example to the stub server; no other https host is reachable here. */
    private static class FeedHostHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!"stations.example".equals(url.getHost())) {
                throw new UnknownHostException(url.getHost());
            }
            return new URL("http", "127.0.0.1", Integer.getInteger("stubs.port"), url.getFile()).openConnection();
        }
    }
}
