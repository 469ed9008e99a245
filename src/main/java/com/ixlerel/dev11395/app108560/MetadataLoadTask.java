/*
 * Reads the title, artist, album, year, duration and genre tags of a media path with
 * MediaMetadataRetriever. It does this on a background thread and delivers the TrackInfo to a
 * MetadataListener on the main thread. The path must be the first element of an explicit String
 * array passed to execute, because doInBackground casts the argument array to String[]. Cancelling
 * clears the listener, so a cancelled task delivers nothing.
 */
package com.ixlerel.dev11395.app108560;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public final class MetadataLoadTask extends AsyncTask implements CancellableTask {

    private MetadataListener listener;

    public MetadataLoadTask(MetadataListener listener) {
        super();
        this.listener = listener;
    }

    private static TrackInfo extractMetadata(String... params) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        // A null or empty path skips reading and falls through to the empty TrackInfo.
        if (!(params[0] == null || params[0].length() <= 0)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    metaRetriever.setDataSource(params[0], new HashMap<String, String>());
                } else {
                    metaRetriever.setDataSource(params[0]);
                }

                // Tags missing from the file come back as null and go to the builder unchanged.
                // The artist falls back to the album-artist tag.
                return new TrackInfo.Builder()
                        .title(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException ex) {
                // Unreadable or unsupported sources throw here; the trace is printed and the empty
                // TrackInfo below is returned.
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Runs after both success and failure, so the retriever is released even once
                    // the result is built.
                    metaRetriever.release();
                } catch (java.io.IOException e) {
                    // Declared from API 29; nothing is left to free.
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return extractMetadata((String[]) args);
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackInfo info = (TrackInfo) result;
        // Checked as well as the listener being cleared in onCancelled, so delivery is guarded in
        // both places.
        if (!isCancelled()) {
            if (listener != null)
                listener.onMetadataLoaded(info);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

}
