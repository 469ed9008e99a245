/*
 * Exercises AudioCacheService under Robolectric by starting it with start, taking the instance
 * from its binder with bind, then downloading, cancelling, deleting and saving episodes. Each test
 * checks the recorded local broadcasts, the cache entries and the cached bytes against the files
 * the StubPodcastServer serves. Services the app starts do not run by themselves here, so pump
 * takes each started intent and hands it to FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater. await repeats pump until a condition holds or ten seconds pass. Every
 * controller goes into one list so that tearDown destroys it.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs, driven as the screens drive them (service intents and the binder), with
 * the helper services run from the intents the app starts, against the stub podcast server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Episode URLs on the stub server's host; their paths name files under StubPodcastServer.ROOT,
     * which served reads to compare with the cached copy.
     */
    private static final String EP1 = "http://podcast.example.com/audio/episode1.mp3";
    private static final String EP2 = "http://podcast.example.com/audio/episode2.mp3";
    /**
     * The two cache file names the service is pointed at: the shared one, and the list screen's
     * own, which the restore test merges into the shared map.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat";

    private StubPodcastServer server;
    private Application app;
    /**
     * Every local broadcast the recorder received, in arrival order; count and statuses filter
     * this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Each controller created by start, so tearDown can destroy every service a test or pump
     * created.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Created by pump on the first FileDownloader intent and then reused, so all downloads go
     * through one queue and one worker thread.
     */
    private FileDownloader downloader;
    /**
     * Start id last handed to the downloader; the cancel test waits until getStopSelfId reaches
     * it, meaning every intent given to the downloader has been handled.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = StubPodcastServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static: a new process starts without it.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(SCREEN, null);
        // One filter holds every cache broadcast action. Android matches an intent that carries
        // categories only if the filter lists them, so CATEGORY_DEFAULT is added to catch
        // broadcasts sent with it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service made through start, including the helper services that pump
        // created.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop();
    }

    /**
     * First asks for the download with an ACTION_DOWNLOAD intent, as a screen would. It then asks
     * again through the binder: the second request must only broadcast ALREADY_IN_CACHE, send no
     * new request to the server and post no foreground notification.
     */
    @Test
    public void downloadsAnEpisodeThenAnswersFromTheCacheWithoutFetching() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class);
        AudioCacheService service = bind(controller);
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, EP1);
        // Delivers the intent with flags 0 and start id 1, as the system would.
        controller.withIntent(download).startCommand(0, 1);
        await(() -> count(AudioCacheService.BROADCAST_DOWNLOADED, EP1) == 1);

        // The status broadcasts for EP1, in order, show it passing from queued through downloading
        // to downloaded.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(EP1).toString());
        assertTrue(service.isEntryPresent(EP1));
        assertArrayEquals(served("audio/episode1.mp3"), read(service.getItemFilePath(EP1)));

        // download still returns true when the episode is already cached.
        assertTrue(service.download(EP1, false));
        // Idles the main looper so the local broadcast for the second request is delivered before
        // it is counted.
        pump();
        assertEquals(1, count(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, EP1));
        // One request in total for the path shows the second request was answered from the cache.
        assertEquals(1, server.requestCount("/audio/episode1.mp3"));
        assertNull("no download runs", shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Passes startDownload a PendingIntent. Robolectric records a sent broadcast PendingIntent
     * among the application's broadcast intents, so exactly one test.PLAY intent there means it
     * was sent once the download finished.
     */
    @Test
    public void downloadAndPlaySendsThePlayIntentOnceTheFileIsThere() {
        AudioCacheService service = bind(start(AudioCacheService.class));
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);
        assertTrue(service.startDownload(EP1, false, true, play));
        await(() -> count(AudioCacheService.BROADCAST_DOWNLOADED, EP1) == 1);

        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        assertEquals(1, sent.size());
        assertTrue(new File(service.getItemFilePath(EP1)).isFile());
    }

    /**
     * Sets a one-second delay per chunk so that EP1 is still DOWNLOADING when it is cancelled,
     * while EP2 waits behind it in the downloader's queue.
     */
    @Test
    public void cancelStopsTheRunningDownloadAndTheQueuedOneStillCompletes() throws Exception {
        AudioCacheService service = bind(start(AudioCacheService.class));
        server.chunkDelayMillis = 1000;
        service.download(EP1, false);
        service.download(EP2, false);
        await(() -> service.getItemStatus(EP1) == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(EP1);
        // Removes the delay so the queued EP2 finishes quickly once the cancelled download stops.
        server.chunkDelayMillis = 0;
        // Every intent the downloader was given has been handled.
        await(() -> shadowOf(downloader).getStopSelfId() == startId);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemStatus(EP1));
        assertFalse(service.isEntryPresent(EP1));
        assertFalse(new File(service.getItemFilePath(EP1)).exists());
        assertEquals(0, count(AudioCacheService.BROADCAST_DOWNLOADED, EP1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemStatus(EP2));
        assertArrayEquals(served("audio/episode2.mp3"), read(service.getItemFilePath(EP2)));
        // A null uri counts error broadcasts for any episode, so neither download may have
        // reported an error.
        assertEquals(0, count(AudioCacheService.BROADCAST_ERROR, null));
    }

    /**
     * Requests a path the server lacks and an HTML page. Both must end in ERROR and leave neither
     * a cache entry nor a file.
     */
    @Test
    public void failedDownloadsEndInErrorWithAMessageAndLeaveNoFile() {
        AudioCacheService service = bind(start(AudioCacheService.class));
        String missing = "http://podcast.example.com/audio/missing.mp3";
        String html = "http://podcast.example.com/error.html";
        service.download(missing, false);
        service.download(html, false);
        await(() -> service.getItemStatus(missing) == CacheItem.CacheState.ERROR
                && service.getItemStatus(html) == CacheItem.CacheState.ERROR);

        // Counts only ERROR broadcasts with a non-empty message; two means each failed URI
        // reported one.
        int withMessage = 0;
        for (Intent intent : broadcasts) {
            String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction()) && message != null && !message.isEmpty()) {
                withMessage++;
            }
        }
        assertEquals(2, withMessage);
        for (String uri : new String[] {missing, html}) {
            assertFalse(service.isEntryPresent(uri));
            assertFalse(new File(service.getItemFilePath(uri)).exists());
        }
    }

    /**
     * Caches EP1 through the binder, then deletes it with an ACTION_DELETE intent given start id
     * 2, because start id 1 was already used.
     */
    @Test
    public void deleteIntentRemovesTheDownloadedFile() {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class);
        AudioCacheService service = bind(controller);
        service.download(EP1, false);
        await(() -> service.isEntryPresent(EP1));
        String path = service.getItemFilePath(EP1);

        Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
        delete.putExtra(AudioCacheService.EXTRA_FROM_URI, EP1);
        controller.withIntent(delete).startCommand(0, 2);
        await(() -> count(AudioCacheService.BROADCAST_DELETED, EP1) == 1);

        assertFalse(new File(path).exists());
        assertFalse(service.isEntryPresent(EP1));
    }

    @Test
    public void aNewServiceRestoresTheSavedAndTheMergedScreenCache() {
        ServiceController<AudioCacheService> first = start(AudioCacheService.class);
        AudioCacheService service = bind(first);
        // An episode recorded in the screen's own cache file...
        service.setCurrentFile(SCREEN);
        service.download(EP2, false);
        await(() -> service.isEntryPresent(EP2));
        // Gives EP2 position 2000 and status PAUSED, which the restored service must report.
        service.setItemStatusAt(EP2, 2000, CacheItem.CacheState.PAUSED);
        // ...then one in the shared file, as the screens use it now.
        service.setCurrentFile(SHARED);
        // Gives EP1 position 1000 before it downloads; after the restore it must still read 1000,
        // with status DOWNLOADED.
        service.setItemPosition(EP1, 1000);
        service.download(EP1, false);
        await(() -> service.isEntryPresent(EP1));
        // requestSave starts a service intent; pump runs it on the test thread.
        AudioCacheService.requestSave(app, service);
        pump();
        // Destroys the first service and drops it from the list, so tearDown does not destroy it a
        // second time.
        first.destroy();
        controllers.remove(first);
        // Pumps again so that any service started while destroying also runs.
        pump();
        // Clears both registered maps, as a new process would, so the new service has to restore
        // the entries from the cache files.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(SCREEN, null);

        AudioCacheService restored = bind(start(AudioCacheService.class));
        restored.setCurrentFile(SHARED);
        // Restores the shared file's entries and merges in the screen file, so EP1 and EP2 both
        // come back into one cache.
        restored.mergeCacheFile(SCREEN);
        // await keeps pumping the started helper services until both entries are present again.
        await(() -> restored.isEntryPresent(EP1) && restored.isEntryPresent(EP2));

        assertEquals(1000, restored.getItemPosition(EP1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restored.getItemStatus(EP1));
        assertEquals(2000, restored.getItemPosition(EP2));
        assertEquals(CacheItem.CacheState.PAUSED, restored.getItemStatus(EP2));
        assertTrue(new File(restored.getItemFilePath(EP1)).isFile());
    }

    /**
     * Creates the service without binding it and records its controller for tearDown.
     */
    private <T extends android.app.Service> ServiceController<T> start(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        controllers.add(controller);
        return controller;
    }

    /** The service as a screen gets it from the binder. */
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a WeakBinder whose reference holds the service instance; screens reach
        // the service through it.
        WeakBinder<?> binder = (WeakBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.reference.get();
    }

    /**
     * Hands each intent the app started to its service as the system would: downloads go through
     * the downloader's own queue and worker thread; the cache file services run at once.
     */
    private void pump() {
        // Runs pending main-thread work first, so intents it starts are in the queue before the
        // loop reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started intents one at a time until none is left; intents started while one is
        // handled join the same queue and are handled in this loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = start(FileDownloader.class).get();
                }
                // Each intent gets the next start id, as the system would number them.
                downloader.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                // The cache-file services get a new instance each time and run onHandleIntent at
                // once on the test thread.
                start(AudioCacheSaver.class).get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                start(AudioCacheLoader.class).get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                start(AudioCacheUpdater.class).get().onHandleIntent(intent);
            }
            // Idles after each intent so the broadcasts it caused are delivered before the next
            // intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until condition holds, for at most ten seconds. */
    private void await(BooleanSupplier condition) {
        // Ten-second deadline. Each round pumps, tests the condition and sleeps five milliseconds,
        // giving the downloader's worker thread time to run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Broadcasts of action, for uri when it is not null. */
    private int count(String action, String uri) {
        // A null uri matches every intent of the action; otherwise EXTRA_FROM_URI must equal uri.
        int n = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())
                    && (uri == null || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Status broadcasts name the episode in EXTRA_FILE, not EXTRA_FROM_URI; this returns their
     * EXTRA_STATUS values in the order they arrived.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /**
     * Reads the file the stub server serves for path, so tests can compare it with the cached
     * copy.
     */
    private static byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File(StubPodcastServer.ROOT, path).toPath());
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }
}
