/*
 * Serves failure responses on a loopback port picked at bind time, with one handler routing by
 * path. Each request runs on a cached-pool thread, so a held download doesn't block other
 * requests. statusRequests lets a test count how often /7.html was fetched. release and close()
 * end any held response, so the server is meant for try-with-resources.
 */
package com.elvezo.momolandtopsong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server for the tests' failure cases: /held.wav sends 3 of its 5 MiB, then waits
 * for release; /page.html is an HTML page; /7.html is not a status line; anything else is 404.
 */
final class TestServer implements AutoCloseable {
    /**
     * 5 << 20 = 5 × 1,048,576 = 5,242,880 bytes, the same as the five 1 << 20 parts written.
     */
    static final int HELD_SIZE = 5 << 20;
    /**
     * A count of one: a single countDown frees every waiting handler, and later awaits return at
     * once.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicInteger statusRequests = new AtomicInteger();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The port is read from the bound address because it is only known after binding.
     */
    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/held.wav")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                // The full length is announced, so a client stopped at 3 MiB sees an unfinished
                // body rather than an ended one.
                exchange.sendResponseHeaders(200, HELD_SIZE);
                byte[] part = new byte[1 << 20];
                for (int sent = 0; sent < 5; sent++) {
                    if (sent == 3) {
                        // Flushing first lets the client receive the first 3 MiB before the
                        // handler blocks.
                        out.flush();
                        // A false from await on timeout is ignored, so after 20 seconds the last 2
                        // MiB are sent anyway.
                        release.await(20, TimeUnit.SECONDS);
                    }
                    out.write(part);
                }
            } else if (path.equals("/page.html") || path.equals("/7.html")) {
                if (path.equals("/7.html")) {
                    // Only /7.html is counted, although /page.html gets the same body.
                    statusRequests.incrementAndGet();
                }
                byte[] page = "<html><body>Nothing to hear here</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // The length is taken from the UTF-8 bytes, which is what the header needs.
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException | IOException e) {
            // the client left
        }
    }

    @Override
    public void close() {
        // Counting down first lets a handler held in await finish its write, instead of waiting
        // out its 20 seconds during shutdown.
        release.countDown();
        server.stop(0);
    }
}
