/*
 * Runs the playlist manager's jobs synchronously under Robolectric and checks their results. Each
 * test builds the intents the list screen would send and passes them to onHandleIntent on a new
 * manager. It then idles the main looper so that local broadcasts reach the receiver registered in
 * setUp. Results are checked through the recorded broadcast actions in order, the status from
 * getStatus, and the static current playlist. setUp clears that static playlist before each test
 * and starts the stub server, which points the JVM's HTTP proxy settings at itself; tearDown stops
 * it, and stopping also clears those settings.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LOAD, EXPAND, SAVE and CANCEL sent to the playlist manager as the list screen sends them, with
 * the feed served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed as EXTRA_FILENAME to both EXPAND and LOAD, so a load reads back what an expand saved;
     * the first test finds it through getFileStreamPath, the app's private files folder.
     */
    private static final String FILE = "Podcast_1578748468_61332f653a_3bdd1b23f4_playlist.json";
    /**
     * SharedPreferences file name; the first test listens on it to record each status string
     * written, in order.
     */
    private static final String PREFS =
            "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4.PlaylistManager";

    private Application app;
    private StubPodcastServer server;
    /**
     * Every local broadcast matching the filter, in delivery order; lastBroadcast reads the newest
     * one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * SharedPreferences keeps change listeners only weakly, so holding this in a field keeps it
     * registered for the test's life; a removed key reads as "".
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> statuses.add(prefs.getString(key, ""));

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so it is reset here before any job
        // runs.
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Started after the receiver so that every feed request the manager makes from here on
        // goes through the stub as its proxy.
        server = StubPodcastServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sets the manager's list and builds the EXPAND intent as the list screen's expandPlaylist does. */
    private Intent expandIntent(boolean save) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast_1578748468_61332f653a_3bdd1b23f4/podcast_playlist_4";
        builder.detailActivityClassName =
                "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4_Episode";
        // EXPAND works on the current static playlist, so it must be set before the intent is
        // handled.
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.ACTION_EXPAND,
                null, app, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class);
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_files);
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_titles);
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_descriptions);
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Podcast_1578748468_61332f653a_3bdd1b23f4_track_types);
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_FILENAME, FILE);
        // With true, the job goes on past EXPANDED to SAVING and SAVED, as the first test's status
        // list shows; with false it stops after expanding.
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    private Intent loadIntent(String filename) {
        Intent intent = new Intent(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.ACTION_LOAD,
                null, app, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class);
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_FILENAME, filename);
        // 86400000 ms is 24 hours, far more than the time since a save made earlier in the same
        // test, so a load with this age gives FRESH.
        intent.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        return intent;
    }

    /**
     * create() runs the service's onCreate before get() returns it; each job gets a new instance.
     */
    private static Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager newManager() {
        return Robolectric.buildIntentService(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.class)
                .create().get();
    }

    /** Runs one job the way the IntentService worker does, then delivers its broadcasts. */
    private void handle(Intent intent) {
        newManager().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the receiver sees a job's
        // broadcasts only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        return Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getStatus(app);
    }

    private String lastBroadcast() {
        // Throws if no broadcast has arrived yet.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void expandTurnsTheFeedIntoEpisodesAndSavesThem() {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);

        handle(expandIntent(true));

        // Four writes in this order show that expanding with save set to true passes through every
        // step.
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                broadcasts.get(0).getAction());
        Playlist playlist = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
        assertEquals("Sample Podcast", playlist.title);
        assertEquals("Sample Author", playlist.author);
        assertEquals("http://podcast.example.com/cover.png", playlist.imageUrl);
        assertEquals(3, playlist.size());
        assertEquals("Episode One", playlist.getItem(0).title);
        assertEquals("The second sample episode.", playlist.getItem(1).description);
        // The third episode has no description, and it comes through as null rather than as an
        // empty string.
        assertNull(playlist.getItem(2).description);
        assertEquals("http://podcast.example.com/audio/episode3.mp3", playlist.getItemUri(2));
        assertEquals("Mon, 09 Mar 2020 10:00:00 GMT", playlist.getItem(1).date);
        assertEquals(65, playlist.getItem(0).duration);
        assertEquals(125, playlist.getItem(1).duration);
        assertEquals(190, playlist.getItem(2).duration);
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                lastBroadcast());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadGivesTheSavedEpisodesUnlessMissingStaleOrUnnamed() throws Exception {
        handle(expandIntent(true));
        Playlist expanded = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
        // Cleared so that the following load must rebuild the list from the saved file rather than
        // reuse the expanded one.
        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.setCurrentPlaylist(null);

        handle(loadIntent(FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                lastBroadcast());
        Playlist loaded = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
        // Called before contentEquals compares the loaded list with the expanded one.
        Playlist.prepareComparison();
        assertTrue(loaded.contentEquals(expanded));
        assertNull(loaded.getItem(2).description);
        assertEquals(190, loaded.getItem(2).duration);

        handle(loadIntent("missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                lastBroadcast());

        // A max age shorter than the time since the save makes the file stale.
        Thread.sleep(5);
        Intent stale = loadIntent(FILE);
        // The save happened at least 5 ms ago because of the sleep, which is more than a 1 ms max
        // age, so the file counts as stale.
        stale.putExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
        handle(stale);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1)
                .getStringExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_STATUS));

        // An empty file name fails with ERROR_LOADING, and the assertSame below shows that the
        // previously loaded playlist stays current.
        handle(loadIntent(""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_ERROR, lastBroadcast());
        assertSame(loaded, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelDuringExpandAndAFailingFeedKeepTheOldPlaylist() throws Exception {
        // A proxy that takes the connection and never answers keeps the feed request running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Caps the wait in accept at 10 s, so the test fails rather than hangs if the manager
            // never connects.
            silent.setSoTimeout(10000);
            // Only the port is replaced; the proxy host is still the loopback address set by the
            // stub server, so the feed request connects to this silent socket.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager manager = newManager();
            Intent expand = expandIntent(false);
            Playlist old = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
            // The job runs on its own thread because onHandleIntent blocks on a request that is
            // never answered.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // accept returns once the manager has connected, so by then the job has already set
            // EXPANDING.
            try (Socket request = silent.accept()) {
                assertEquals(PlaylistStatus.EXPANDING, status());
                // Delivered through onStartCommand, as the system would while the worker is busy,
                // so the cancel takes effect during the running job rather than being queued
                // behind it.
                manager.onStartCommand(new Intent(
                        Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.ACTION_CANCEL), 0, 2);
                // The join is bounded, and the try block then closes the accepted connection.
                worker.join(10000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1)
                    .getStringExtra(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.EXTRA_STATUS));
            // A cancelled expand leaves the same playlist object current.
            assertSame(old, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist());
        }

        // The proxy port is closed now, so the feed can't be fetched.
        handle(expandIntent(false));
        // The proxy port now points at the closed socket, so the connection fails and the job ends
        // in ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.BROADCAST_ERROR, lastBroadcast());
        // expandIntent set a new, unexpanded list as current, and after the failed fetch that list
        // is still current with no episodes.
        assertEquals(0, Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist().size());
    }
}
