/*
 * A test registers a path with a content type in types and then fetches url(path). Every request,
 * including 404s, increments requests. Each body byte equals the path length, so "/a.mp3" yields
 * 6s, which shows which path the bytes came from.
 */
package com.Allerio.dirchihaja;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on loopback that serves a body of {@link #SIZE} bytes, with the type given,
 * for each path it was told of, and 404 for any other. It counts the requests.
 */
final class TrackServer implements AutoCloseable {
    static final int SIZE = 100 * 1024;
    final Map<String, String> types = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    TrackServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String type = types.get(exchange.getRequestURI().getPath());
            if(type == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                byte[] body = new byte[SIZE];
                // The cast to byte wraps path lengths above 127.
                Arrays.fill(body, (byte) exchange.getRequestURI().getPath().length());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try(OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing each exchange ends the response for both branches.
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        server.stop(0);
    }
}
