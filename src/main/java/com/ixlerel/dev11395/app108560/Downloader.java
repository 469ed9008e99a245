package com.ixlerel.dev11395.app108560;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Fetches the listener statistics page (7.html) of a live stream's server.
 */
public final class Downloader {

    /** The page came back but is not a statistics page; the html is handed on. */
    public static final int ERROR_NOT_STATS = -1;
    /** The server could not be reached or read. */
    public static final int ERROR_IO = -2;
    /** The server answered with an HTTP error; its html is handed on. */
    public static final int ERROR_HTTP = -3;

    public interface DownloaderListener {
        void onComplete(ListenerStats stats);

        void onError(String html, int code);
    }

    private final DownloaderListener listener;

    public Downloader(DownloaderListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the statistics page beside the stream's path and reports it to the listener on the
     * calling thread, which must not be the main thread.
     */
    public void download(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            // Stream servers send the stream itself, not the page, to clients that are not browsers.
            connection = FileHttpClient.openConnection(new URL(new URL(streamUrl), "/7.html").toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String html = in == null ? "" : read(in);
            if (code >= 400) {
                listener.onError(html, ERROR_HTTP);
                return;
            }
            ListenerStats stats = ListenerStats.parse(html);
            if (stats == null)
                listener.onError(html, ERROR_NOT_STATS);
            else
                listener.onComplete(stats);
        } catch (IOException e) {
            listener.onError(null, ERROR_IO);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
