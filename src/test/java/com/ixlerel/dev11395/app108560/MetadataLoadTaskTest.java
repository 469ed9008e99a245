/*
 * Tests that MetadataLoadTask reads a file's tags through the shadowed MediaMetadataRetriever and
 * passes the result to its callback, and that a read failure yields the shared empty info. load()
 * runs the task, waits up to 10 seconds for its background result, then idles the main looper so
 * the callback has run and set loaded before it is returned.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest {

    private TrackInfo loaded;

    private TrackInfo load(String path) throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(info -> loaded = info);
        task.execute(new String[] {path});
        // get() only waits for the background work; the callback is posted to the main looper and
        // runs on the idle that follows.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    @Test
    public void readsTheTagsAndHandsThemOnOnTheMainThread() throws Exception {
        String path = "/sdcard/episode.mp3";
        // The shadow looks up metadata by data source, so it is keyed by the same path with an
        // empty header map.
        DataSource source = DataSource.toDataSource(path, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        TrackInfo info = load(path);

        assertEquals("Title", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void unreadableFileGivesEmptyInfo() throws Exception {
        String path = "/sdcard/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        // assertSame requires the exact shared instance that TrackInfo.empty() returns, not just
        // an equal object.
        assertSame(TrackInfo.empty(), load(path));
    }
}
