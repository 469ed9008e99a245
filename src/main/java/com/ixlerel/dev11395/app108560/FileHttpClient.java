package com.ixlerel.dev11395.app108560;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP side of a file download: opens the connection, checks the answer's content type and
 * copies the body into a file.
 */
public final class FileHttpClient {

    /** Told how a transfer goes; its answer stops the transfer. */
    public interface ProgressCallback {

        /** Bytes read from the connection at a time. */
        int getBufferSize();

        /** The length the server announced, -1 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Called after each read with the bytes so far; returning true cancels the transfer. */
        boolean onProgress(long progressBytes);
    }

    private FileHttpClient() {
    }

    /**
     * Opens a connection to url with the given Accept header and extra request headers (each may
     * be null) and timeouts in milliseconds. Never returns null: a failure throws.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * True when the answer's media type (without parameters such as charset) is one of types, so
     * that, for example, an HTML error page is not saved as an audio file.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
        connection.connect();
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && mediaType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Where saveToFile writes file's content until it is complete. */
    static File getTempFile(File file) {
        return new File(file.getPath() + ".part");
    }

    /**
     * Copies the body of the answer into file. The body goes into a temporary file first, which
     * becomes file only when the whole body arrived, so a failed or cancelled transfer never
     * leaves a partial file under file's name. An HTTP error answer throws (FileNotFoundException
     * for 404).
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File temp = getTempFile(file);
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            callback.setTotalBytes(connection.getContentLength());
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                boolean cancelled = false;
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    cancelled = callback.onProgress(progress);
                }
                complete = !cancelled;
            } finally {
                in.close();
            }
            if (complete && !temp.renameTo(file)) {
                complete = false;
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }
}
