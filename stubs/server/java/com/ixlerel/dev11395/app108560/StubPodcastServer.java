/*
 * Stand-in for the podcast's host, which can't be reached here: a small HTTP server on this
 * machine that serves the files under stubs/server/www (a sample RSS feed and small audio files)
 * with the content type of each file, and 404 for a missing one. The app reaches it as an HTTP
 * proxy through the JVM's standard http.proxyHost / http.proxyPort settings, so the feed's own
 * URLs stay as they are. Used by the tests and the start command.
 */
package com.ixlerel.dev11395.app108560;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubPodcastServer {

    /** The folder served, found from the working directory (the project root under Maven). */
    public static final File ROOT = new File("stubs/server/www");

    private final HttpServer server;
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** Pause after each 4 KiB sent, so that a test can act while a download runs. */
    public volatile int chunkDelayMillis;

    private StubPodcastServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server on a free loopback port and points the JVM's HTTP proxy settings at it. */
    public static StubPodcastServer start() throws IOException {
        StubPodcastServer stub = new StubPodcastServer();
        System.setProperty("http.proxyHost", stub.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** How many times a path (e.g. "/feed.xml") was asked for. */
    public int requestCount(String path) {
        AtomicInteger n = requests.get(path);
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        File file = new File(ROOT, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; !head && i < body.length; i += 4096) {
                out.write(body, i, Math.min(4096, body.length - i));
                out.flush();
                if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis);
            }
        } catch (InterruptedException | IOException e) {
            // The client went away (a cancelled download): nothing more to send.
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
