/*
 * Tests the episode screen end to end. AppRunner launches the list screen on the stub feed, and
 * open taps a row and builds the episode activity from the intent the list started. The tests
 * press buttons, options-menu items and context-menu entries, then compare the views with
 * runner.audioService and runner.cacheService. Downloads are not run by the system here, so
 * startDownloads passes FileDownloader intents to one downloader with rising start ids, and await
 * settles the runner until a condition holds. The cache registry is reset before each test, and
 * the open screen is torn down after it.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The episode screen's jobs, each from the launcher: the list screen starts on the stub feed, a
 * tap on a row starts the episode screen, which is built from the intent the list started.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private AppRunner runner;
    private Activity list;
    /**
     * The episode screen that is open now; close sets it to null, so tearDown tears down only a
     * screen that is still open.
     */
    private ActivityController<Podcast_1578748468_61332f653a_3bdd1b23f4_Episode> controller;
    /** The MediaPlayer the app created last. */
    private ShadowMediaPlayer player;
    /**
     * Created by startDownloads on first use and shared by all later downloads in the test.
     */
    private FileDownloader downloader;
    /**
     * Rises with each intent handed to the downloader; the cancel test waits until getStopSelfId
     * equals it.
     */
    private int startId = 1000;

    @Before
    public void setUp() throws Exception {
        // The cache registry is static: a new process starts without the last test's maps.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat", null);
        runner = new AppRunner();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Keeps the shadow of each MediaPlayer the app creates, so the last one can be checked for
        // its data source.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        list = runner.launch();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        runner.close();
        // The create listener is static, so clearing it keeps this test's player out of later
        // tests.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Rows count from 0 while AppRunner.episode counts from 1, so row 1 shows Episode Two as "2 of
     * 3". Row 2, the third episode, has no description and shows the no_description text.
     */
    @Test
    public void opensAnEpisodeWithItsTitlePositionDateAndDescription() {
        Activity episode = open(1);
        assertEquals("Episode Two", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Mar 9, 2020", text(episode, R.id.date_text));
        assertEquals("The second sample episode.", text(episode, R.id.description_text));
        // The header and controls take the Toolbar's colour, under the screen's light text.
        int primary = episode.getResources().getColor(R.color.primary);
        for (int id : new int[] {R.id.episode_header, R.id.music_controls})
            assertEquals(primary, ((ColorDrawable) episode.findViewById(id).getBackground()).getColor());
        assertEquals(0xDFFFFFFF, ((TextView) episode.findViewById(R.id.track_text)).getCurrentTextColor());

        close();
        episode = open(2);
        assertEquals("Episode Three", text(episode, R.id.title_text));
        assertEquals(episode.getString(R.string.no_description), text(episode, R.id.description_text));
    }

    /**
     * Play starts episode 1 and time_total shows 1:05. Idling 3000 ms moves time_current to 0:03,
     * and dragging to 30000 sets both the position and the label. After pause, time_current's
     * visibility must change within 500 ms.
     */
    @Test
    public void playPauseAndTheSeekBarFollowTheService() {
        Activity episode = open(0);
        episode.findViewById(R.id.play).performClick();
        runner.settle();
        assertTrue(runner.audioService.isPlaying());
        assertEquals(AppRunner.episode(1), runner.audioService.getCurrentItem().uri);
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), text(episode, R.id.status_text));
        assertEquals("1:05", text(episode, R.id.time_total));
        idle(3000);
        assertEquals("0:03", text(episode, R.id.time_current));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        drag(seekBar, 30000);
        assertEquals(30000, runner.audioService.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        runner.settle();
        assertTrue(runner.audioService.isPaused());
        assertEquals(CacheItem.CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        View time = episode.findViewById(R.id.time_current);
        int before = time.getVisibility();
        idle(500);
        assertNotEquals("the time blinks while paused", before, time.getVisibility());
    }

    /**
     * The share text joins the title, author, podcast name and date, then the URL of episode 2 for
     * row 1.
     */
    @Test
    public void sharesTheEpisodeTitleDetailsAndUrl() {
        Activity episode = open(1);
        assertTrue(menu(episode).performIdentifierAction(R.id.share, 0));
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode Two (Sample Author, Sample Podcast, Mar 9, 2020) "
                + AppRunner.episode(2), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With episode 1 playing, row 2 shows goto_current_track; choosing it switches the screen to
     * Episode One, "1 of 3".
     */
    @Test
    public void goToCurrentTrackShowsTheEpisodeThatPlays() {
        Activity episode = open(0);
        episode.findViewById(R.id.play).performClick();
        runner.settle();
        close();

        episode = open(2);
        assertEquals("Episode Three", text(episode, R.id.title_text));
        assertTrue(menu(episode).findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu(episode).performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("Episode One", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
    }

    /**
     * Preferences open from both the list menu and the episode menu, and stream is checked at
     * first. Choosing download is read back by getPlaybackMode, and after that Play only queues
     * episode 1 and does not play it.
     */
    @Test
    public void preferencesOpenFromBothScreensAndTheChosenModeIsRead() {
        assertTrue(runner.menu().performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        Activity episode = open(0);
        assertTrue(menu(episode).performIdentifierAction(R.id.preferences, 0));
        Intent intent = shadowOf(episode).getNextStartedActivity();
        ActivityController<PodcastPreferences> preferences =
                Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        assertTrue(((RadioButton) preferences.get().findViewById(R.id.play_mode_stream)).isChecked());
        preferences.get().findViewById(R.id.play_mode_download).performClick();
        preferences.pause().stop().destroy();
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(episode));

        // Back on the episode screen, Play now downloads instead of streaming.
        controller.pause().stop().start().resume();
        runner.settle();
        episode.findViewById(R.id.play).performClick();
        assertEquals(CacheItem.CacheState.QUEUED, runner.cacheService.getItemStatus(AppRunner.episode(1)));
        assertFalse(runner.audioService.isPlaying());
    }

    /**
     * The 30 ms chunk delay keeps the download running long enough to watch the status text count
     * toward 43.1 KB and the progress bar fill. Once cached, the status reads downloaded, the bar
     * is gone and the context menu offers delete.
     */
    @Test
    public void downloadsThenPlaysTheLocalFileAndDeletesIt() throws Exception {
        chooseDownloadMode();
        Activity episode = open(0);
        String uri = AppRunner.episode(1);
        runner.server.chunkDelayMillis = 30;
        episode.findViewById(R.id.play).performClick();
        startDownloads();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        await(() -> text(episode, R.id.status_text).matches("Downloading [0-9.]+ of 43\\.1 KB")
                && progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
        await(() -> runner.cacheService.isEntryPresent(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_delete)));

        String file = runner.cacheService.getItemFilePath(uri);
        // Registers a 65000 ms duration under the cached file's path so the player can prepare
        // from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(65000, 0));
        episode.findViewById(R.id.play).performClick();
        runner.settle();
        assertTrue(runner.audioService.isPlaying());
        assertTrue(runner.audioService.isDownloadedPlayback());
        // The player's data source is the cache file, not the episode URL.
        assertEquals(DataSource.toDataSource(file), player.getDataSource());

        // Deleting from the context menu removes the file and the entry, sets the deleted status
        // and shows a toast.
        chooseFromContextMenu(episode, R.string.audio_context_menu_delete);
        runner.settle();
        assertFalse(new File(file).exists());
        assertFalse(runner.cacheService.isEntryPresent(uri));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * One-second chunks keep episode 2 DOWNLOADING while cancel is chosen. startDownloads runs
     * again after the cancel, so the downloader receives any intent the cancel started.
     */
    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        chooseDownloadMode();
        Activity episode = open(1);
        String uri = AppRunner.episode(2);
        runner.server.chunkDelayMillis = 1000;
        episode.findViewById(R.id.play).performClick();
        startDownloads();
        await(() -> runner.cacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        chooseFromContextMenu(episode, R.string.audio_context_menu_cancel_download);
        startDownloads();
        runner.server.chunkDelayMillis = 0;
        // Also waits until the downloader's stopSelf id equals the last start id, so every intent
        // it was given has been handled.
        await(() -> runner.cacheService.getItemStatus(uri) == CacheItem.CacheState.CANCELLED
                && shadowOf(downloader).getStopSelfId() == startId);
        assertFalse(runner.cacheService.isEntryPresent(uri));
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(episode), text(episode, R.id.status_text));
        assertFalse(contextMenu(episode).contains(episode.getString(R.string.audio_context_menu_cancel_download)));
    }

    /**
     * The menu is rebuilt with invalidateOptionsMenu and settle before each check, because item
     * visibility depends on the cache state at that moment: download hides and cancel_download
     * shows while downloading, and delete shows once the episode is cached.
     */
    @Test
    public void downloadCancelAndDeleteFromTheOptionsMenu() throws Exception {
        Activity episode = open(1);
        String uri = AppRunner.episode(2);
        runner.server.chunkDelayMillis = 1000;
        assertTrue(menu(episode).findItem(R.id.download).isVisible());
        assertTrue(menu(episode).performIdentifierAction(R.id.download, 0));
        startDownloads();
        await(() -> runner.cacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        episode.invalidateOptionsMenu();
        runner.settle();
        assertFalse(menu(episode).findItem(R.id.download).isVisible());
        assertTrue(menu(episode).findItem(R.id.cancel_download).isVisible());
        assertTrue(menu(episode).performIdentifierAction(R.id.cancel_download, 0));
        startDownloads();
        runner.server.chunkDelayMillis = 0;
        await(() -> runner.cacheService.getItemStatus(uri) == CacheItem.CacheState.CANCELLED);

        assertTrue(menu(episode).performIdentifierAction(R.id.download, 0));
        startDownloads();
        await(() -> runner.cacheService.isEntryPresent(uri));
        episode.invalidateOptionsMenu();
        runner.settle();
        assertTrue(menu(episode).findItem(R.id.delete).isVisible());
        assertTrue(menu(episode).performIdentifierAction(R.id.delete, 0));
        runner.settle();
        assertFalse(runner.cacheService.isEntryPresent(uri));
    }

    /**
     * Rewind from the options menu sets the position to 0 and the label to 0:00; rewind from the
     * context menu ends below 1000 ms. Stop works from both menus, and the play button is visible
     * again afterwards.
     */
    @Test
    public void rewindAndStopFromTheMenuAndTheContextMenu() {
        Activity episode = open(0);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        episode.findViewById(R.id.play).performClick();
        runner.settle();
        drag(seekBar, 30000);
        assertTrue(menu(episode).performIdentifierAction(R.id.rewind, 0));
        idle(0);
        assertEquals(0, runner.audioService.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        drag(seekBar, 20000);
        chooseFromContextMenu(episode, R.string.audio_context_menu_rewind);
        idle(0);
        // The context menu's dialog lets the clock run a few milliseconds.
        assertTrue(runner.audioService.getPosition() < 1000);
        assertEquals(0, seekBar.getProgress());

        chooseFromContextMenu(episode, R.string.audio_context_menu_stop);
        runner.settle();
        assertTrue(runner.audioService.isStopped());

        episode.findViewById(R.id.play).performClick();
        runner.settle();
        assertTrue(runner.audioService.isPlaying());
        assertTrue(menu(episode).performIdentifierAction(R.id.stop, 0));
        runner.settle();
        assertTrue(runner.audioService.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /**
     * The toolbar's ImageButton child is its navigation button. Clicking it must start the list
     * screen with FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Test
    public void upReturnsToTheListScreen() {
        Activity episode = open(1);
        Toolbar toolbar = toolbar(episode);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(list.getClass().getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Taps the list's row and starts the episode screen from the intent the list started. */
    private Activity open(int position) {
        runner.row(position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Fails at once unless the row's tap started the episode screen.
        assertEquals(Podcast_1578748468_61332f653a_3bdd1b23f4_Episode.class.getName(),
                intent.getComponent().getClassName());
        // setup runs the activity up to resumed; settle then lets the player and cache bindings
        // finish before the test reads the screen.
        controller = Robolectric.buildActivity(Podcast_1578748468_61332f653a_3bdd1b23f4_Episode.class, intent).setup();
        runner.settle();
        return controller.get();
    }

    /** Leaves the episode screen, as Back does. */
    private void close() {
        controller.pause().stop().destroy();
        controller = null;
        runner.settle();
    }

    /** Chooses "download, then play" on the preferences screen, opened from the list's menu. */
    private void chooseDownloadMode() {
        // Opens the preferences screen from the list's own menu, as a user would before opening an
        // episode.
        runner.menu().performIdentifierAction(R.id.preferences, 0);
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(
                PodcastPreferences.class, shadowOf(list).getNextStartedActivity()).setup();
        preferences.get().findViewById(R.id.play_mode_download).performClick();
        preferences.pause().stop().destroy();
    }

    private static Toolbar toolbar(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the toolbar is the first child of the layout placed in the content view.
        return (Toolbar) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Menu menu(Activity activity) {
        return toolbar(activity).getMenu();
    }

    /** Long-presses the controls and returns the titles of the context menu that opens. */
    private static List<String> contextMenu(Activity activity) {
        // A long press on the controls opens an AlertDialog whose list adapter holds the entries.
        // The dialog is dismissed once it is read, so the next long press opens a fresh one.
        assertTrue(activity.findViewById(R.id.buttons).performLongClick());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItem(i).toString());
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private static void chooseFromContextMenu(Activity activity, int titleRes) {
        // Reads the titles first, because contextMenu dismisses its dialog, then long-presses
        // again and clicks that entry by index.
        int index = contextMenu(activity).indexOf(activity.getString(titleRes));
        assertTrue(index >= 0);
        assertTrue(activity.findViewById(R.id.buttons).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /**
     * Hands the downloads the app asked for to one FileDownloader through onStartCommand, as the
     * system does, so that they run on its worker thread while the screen is used.
     */
    private void startDownloads() {
        // Peeks first, so only FileDownloader intents at the front of the queue are taken; the
        // first other intent stops the loop and stays queued.
        for (Intent next; (next = shadowOf(runner.app).peekNextStartedService()) != null
                && next.getComponent().getClassName().equals(FileDownloader.class.getName()); ) {
            shadowOf(runner.app).getNextStartedService();
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
            downloader.onStartCommand(next, 0, ++startId);
        }
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before settling the runner, so a condition that already holds
        // returns at once; the five-millisecond sleep gives the downloader's worker thread time to
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runner.settle();
            Thread.sleep(5);
        }
    }

    /** A drag of the seek bar by the user, ending at the given position. */
    private static void drag(SeekBar seekBar, int millis) {
        // Calls the listener with fromUser true, as a drag by the user would, then runs the
        // main-thread work it posted.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
