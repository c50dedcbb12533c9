package com.zenlerex.loveislove;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 for the tests: a path that ends in .mp3 answers audio bytes of its
 * own, one that ends in .html an HTML page, and any other 404. It runs for each test of the class.
 */
class AudioServer extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            String type = "audio/mpeg";
            // The bytes are taken before the branch, so a 404 answer still carries the
            // path-derived body.
            byte[] body = body(path);
            if (path.endsWith(".html")) {
                type = "text/html; charset=utf-8";
                body = "<html>Not here</html>".getBytes(StandardCharsets.UTF_8);
            } else if (!path.endsWith(".mp3")) {
                code = 404;
                type = "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The audio bytes that the server answers for this path. */
    static byte[] body(String path) {
        // For "/a.mp3" (6 bytes) this gives 24000 bytes, and different paths always give different
        // bytes.
        return path.repeat(4000).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
