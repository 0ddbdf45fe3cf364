/*
 * Stand-in for the app's feed server, which can't be had here: a local HTTP server on 127.0.0.1
 * that serves the feed files of one folder (section/config JSON, content JSON, RSS, images), and
 * the chat server (messages POSTed to /chat/send/... are listed by the page /chat/display) and
 * the CCPA data endpoint /ccpa, which keeps what is POSTed to it.
 * The app reaches it through the setting R.string.feed_url.
 */
package com.calvabex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FeedServer {
    private final HttpServer mServer;
    private final File mRoot;
    private final List<String> mReceivedPosts = new ArrayList<>();

    /** Serves the files under root on 127.0.0.1:port. */
    public FeedServer(File root, int port) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::serveFile);
        mServer.createContext("/chat/send/", this::receive);
        mServer.createContext("/ccpa", this::receive);
        mServer.createContext("/chat/display", this::chatDisplay);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The chat messages and CCPA data received, each the path it was sent to and the body. */
    public synchronized List<String> getReceivedPosts() {
        return new ArrayList<>(mReceivedPosts);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            mReceivedPosts.add(exchange.getRequestURI().getPath() + " " + message);
        }
        reply(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes());
    }

    private void chatDisplay(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><body>");
        for (String message : getReceivedPosts()) {
            page.append("<p>").append(message.replace("<", "&lt;")).append("</p>");
        }
        reply(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(mRoot.getPath())) {
            reply(exchange, 404, "text/plain", "Not found".getBytes());
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
