/*
 * Stand-in for the remote side of the app: a small HTTP media server for the remote track and the
 * live stream that the track list names. A SHOUTcast-style stream server can't be had here; this
 * one does the same work in its plainest form:
 *   /files/<name>  a file of the files folder beside it, with its content type and length;
 *   /stream        the stream's placeholder audio, sent in a loop to each listener while connected;
 *   /7.html        the stream's status line in the SHOUTcast v1 form, from the server's own state.
 * Start it from the project's root:  java stubs/mediaserver/MediaServer.java [port] [bitrate] [max listeners] [song title]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
    private final HttpServer server;
    private final Path folder;
    private final byte[] streamAudio;
    private final int bitrate;
    private final int maxListeners;
    private final String songTitle;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();

    public MediaServer(int port, int bitrate, int maxListeners, String songTitle, Path folder) throws IOException {
        this.folder = folder;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        this.streamAudio = Files.readAllBytes(folder.resolve("../stream.wav").normalize());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = folder.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        if (listeners.incrementAndGet() > maxListeners) {
            listeners.decrementAndGet();
            send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        peakListeners.accumulateAndGet(listeners.get(), Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-name", songTitle);
        // Sent at the stream's bitrate, a tenth of a second at a time, until the listener leaves.
        int chunk = Math.max(bitrate * 1000 / 8 / 10, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            for (int offset = 0; ; offset = (offset + chunk) % streamAudio.length) {
                out.write(streamAudio, offset, Math.min(chunk, streamAudio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String line = listeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        int bitrate = args.length > 1 ? Integer.parseInt(args[1]) : 64;
        int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        String songTitle = args.length > 3 ? args[3] : "Placeholder Tone";
        new MediaServer(port, bitrate, maxListeners, songTitle, Paths.get("stubs/mediaserver/files").toAbsolutePath());
        System.out.println("Media server on http://localhost:" + port + "/ (Ctrl-C stops it)");
        // The server's threads are daemons; the main thread keeps it running.
        Thread.currentThread().join();
    }
}
