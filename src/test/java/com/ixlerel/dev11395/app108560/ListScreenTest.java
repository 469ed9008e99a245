/*
 * End-to-end tests of the list screen, each starting from a launch through AppRunner against the
 * stub feed server. The runner gives access to the manager log, the rendered rows, the feed
 * request counts and the audio and cache services. The helpers at the bottom perform a click, an
 * options item or a context item on the screen and then call run.settle() so the work it starts
 * has finished before anything is asserted; each test's runner is closed in stop().
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The list screen's jobs, each from the launcher entry on the stub feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Expected text of the three rendered rows, in feed order, as "title | date"; row n (0-based)
     * is episode n + 1.
     */
    private static final List<String> ROWS = Arrays.asList("Episode One | Mar 2, 2020",
            "Episode Two | Mar 9, 2020", "Episode Three | Mar 16, 2020");
    private AppRunner run;
    private Podcast_1578748468_61332f653a_3bdd1b23f4 screen;

    @Before
    public void start() throws Exception {
        // The cache registry is static: a new process starts without the last test's maps.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat", null);
        run = new AppRunner();
        // The launch result is cast to the concrete screen type so the tests can call its menu
        // handlers directly.
        screen = (Podcast_1578748468_61332f653a_3bdd1b23f4) run.launch();
    }

    @After
    public void stop() {
        run.close();
    }

    @Test
    public void firstStartFetchesTheFeedAndTheSecondShowsTheSavedList() throws Exception {
        // A first start finds nothing saved (LOAD NOT_FOUND), so the fetched feed is expanded and
        // stored (EXPAND SAVED).
        assertEquals(Arrays.asList("LOAD NOT_FOUND", "EXPAND SAVED"), run.managerLog);
        assertEquals(ROWS, run.rows());
        run.managerLog.clear();
        // A second launch in the same test, with the log cleared so only its own entries are
        // checked.
        run.launch();
        assertTrue(run.managerLog.toString(), run.managerLog.contains("LOAD FRESH"));
        assertEquals(ROWS, run.rows());
        // One request across both launches shows the second start used the saved list instead of
        // fetching again.
        assertEquals(1, run.server.requestCount("/feed.xml"));
    }

    @Test
    public void controlsAndContextMenuDriveThePlayer() {
        click(R.id.play);
        assertPlaying(1);
        // While playing, row 0's action view announces the PLAYING state's label.
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(screen), run.row(0).findViewById(R.id.action).getContentDescription());
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
        click(R.id.pause);
        assertTrue(run.audioService.isPaused());
        click(R.id.stop);
        assertTrue(run.audioService.isStopped());

        // Row 1 is episode 2, so streaming it from its context menu makes episode 2 current.
        contextItem(1, R.string.audio_context_menu_stream);
        assertPlaying(2);
        // Advancing the simulated clock by 3 seconds moves the shadow player's position to at
        // least 3000ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(run.audioService.getPosition() >= 3000);
        contextItem(1, R.string.audio_context_menu_rewind);
        assertTrue(run.audioService.getPosition() < 1000);
        contextItem(1, R.string.audio_context_menu_pause);
        assertTrue(run.audioService.isPaused());
        contextItem(1, R.string.audio_context_menu_stop);
        assertTrue(run.audioService.isStopped());

        // Storage is reported mounted before downloading; row 2's download then puts episode 3
        // into the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(2, R.string.audio_context_menu_download);
        assertTrue(run.cacheService.isEntryPresent(AppRunner.episode(3)));
    }

    @Test
    public void aPlayerErrorShowsInTheStatusLine() {
        // The shadow player throws for episode 3's data source, so streaming row 2 fails and the
        // status line shows the error text formatted with "Episode Three".
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppRunner.episode(3)), new IOException("unreachable"));
        contextItem(2, R.string.audio_context_menu_stream);
        assertEquals(screen.getString(R.string.audio_service_error_playing, "Episode Three"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shareSendsTheEpisodeTextAndUrl() {
        // Sharing from row 0's context menu sends text of the form "Listening to Episode One (...)
        // " followed by the episode URL.
        contextItem(0, R.string.audio_context_menu_share);
        String text = sent();
        assertTrue(text, text.startsWith("Listening to Episode One (") && text.endsWith(") " + AppRunner.episode(1)));
        // Sharing from the options menu instead uses the current track, so episode 1 is played
        // first.
        click(R.id.play);
        screen.onOptionsItemSelected(run.menu().findItem(R.id.share));
        text = sent();
        assertTrue(text, text.startsWith("Listening to ") && text.endsWith(" " + AppRunner.episode(1)));
    }

    @Test
    public void refreshStopAndRepeatFromTheMenuAndShuffleFromItsIndicator() {
        MenuItem refresh = run.menu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // it settles.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        run.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Two feed requests: the one at launch and this refresh.
        assertEquals(2, run.server.requestCount("/feed.xml"));
        assertEquals(ROWS, run.rows());

        click(R.id.play);
        menu(R.id.stop);
        assertTrue(run.audioService.isStopped());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.audioService.getPlaylist().repeatMode);
        // Starting from ALL_TRACKS, the repeat indicator steps to OFF (with a toast) and then to
        // ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, run.audioService.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, run.audioService.getPlaylist().repeatMode);

        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, toasting the new state
        // each time.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, run.audioService.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, run.audioService.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_text), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void refreshWithTheFeedUnreachableKeepsTheList() {
        System.setProperty("http.proxyPort", "1");
        MenuItem refresh = run.menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        run.settle();
        // With the refresh failing, the last log entry must be EXPAND ERROR_EXPANDING, the spinner
        // must still collapse, and the saved rows must stay on screen.
        assertEquals("EXPAND ERROR_EXPANDING", run.managerLog.get(run.managerLog.size() - 1));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ROWS, run.rows());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run.settle();
    }

    private void menu(int id) {
        // The true return shows the screen handled the item and did not pass it on.
        assertTrue(screen.onOptionsItemSelected(run.menu().findItem(id)));
        run.settle();
    }

    /** Picks the item with the given title from a row's context menu. */
    private void contextItem(int position, int title) {
        // The row fills this menu builder with its context items, which are then matched by their
        // displayed title; if several match, the last one wins, and if none match the assertion
        // fails with the title as its message.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        run.row(position).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(title)))
                picked = menu.getItem(i);
        assertNotNull(screen.getString(title), picked);
        screen.onContextItemSelected(picked);
        run.settle();
    }

    /**
     * The episode number is 1-based, matching AppRunner.episode(n).
     */
    private void assertPlaying(int episode) {
        assertTrue(run.audioService.isPlaying());
        assertEquals(AppRunner.episode(episode), run.audioService.getCurrentItem().uri);
    }

    private String sent() {
        // Each call consumes the next started activity, so two sends need two calls, in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
