/*
 * Drives AudioService with the intents a podcast screen sends, while Robolectric's
 * ShadowMediaPlayer stands in for MediaPlayer and gives each episode URL a fixed duration. setUp
 * registers those durations, records state, position and track broadcasts, and answers the
 * player's bind request for AudioCacheService with a created instance. startPlayer builds a
 * three-track Playlist and readies the service as the list screen does. send delivers an intent
 * through onStartCommand and idles the main looper, so the player's callbacks and broadcasts
 * finish before the asserts. states and last read the recorded broadcasts.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player driven by the intents the podcast screens send, with MediaPlayer shadowed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Used as the playlist's id; the ongoing notification's content intent must open this class.
     */
    private static final String LIST_SCREEN =
            "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4";
    /**
     * Parallel to DURATIONS: URLS[i] plays for DURATIONS[i] milliseconds, so episode 1 lasts
     * 125000 ms (2:05).
     */
    private static final String[] URLS = {
            "http://podcast.example.com/audio/episode1.mp3",
            "http://podcast.example.com/audio/episode2.mp3",
            "http://podcast.example.com/audio/episode3.mp3"};
    private static final int[] DURATIONS = {65000, 125000, 190000};

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * The cache instance that a bindService call for AudioCacheService receives, wrapped in a
     * WeakBinder.
     */
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < URLS.length; i++) {
            // MediaInfo takes a duration and a preparation delay; a delay of 0 lets a player
            // prepare as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[i]),
                    new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The player binds the audio cache, as on a device.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // After this call, a bindService for AudioCacheService connects to a WeakBinder wrapping
        // cache instead of to a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new WeakBinder<>(cache));
    }

    @After
    public void tearDown() {
        // Every test calls startPlayer, so controller is set here.
        controller.destroy();
    }

    private void startPlayer() {
        // The list as the manager expands it for the list screen (whose class name is its id).
        Playlist playlist = new Playlist.Expander(LIST_SCREEN, "Sample Podcast")
                .addTracks(URLS, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                        new String[] {"audio", "audio", "audio"})
                .build();
        // The main looper is idled after create so anything onCreate posted has run before the
        // playlist is set.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // What the list screen does before it sends PLAY.
        service.setPlaylist(playlist);
        // Matches the EXTRA_PLAYER_TYPE that send adds; the play test checks that the state
        // broadcast carries the same 2.
        service.playerType = 2;
        service.setActive(true);
    }

    /**
     * A trackIndex of -2 sends the intent with no extras; pause, next, previous and stop are sent
     * that way. Every call uses start id 1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -2) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Searches from the end, so this returns the newest broadcast of action, and fails when there
     * is none.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    /**
     * With no preparation delay, PLAY of track 1 goes straight from Preparing to Playing; the test
     * then seeks, pauses, resumes, skips, stops and plays again.
     */
    @Test
    public void playPauseResumeSeekSkipAndStop() {
        startPlayer();
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = last(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals(2, playing.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(URLS[1], ((AudioItem) playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);
        assertEquals(DURATIONS[1], service.getDuration());
        assertEquals(1, service.currentTrackIndex);

        // The position broadcast is posted, so the looper must idle before it can be read.
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals(URLS[1], position.getStringExtra(AudioService.EXTRA_FILE));
        assertEquals(30000, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));

        send(AudioService.ACTION_PAUSE, -2);
        assertTrue(service.isPaused());
        // PLAY with the current index resumes the paused track at 30000 rather than starting it
        // over.
        send(AudioService.ACTION_PLAY, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(30000, service.getPosition());

        // NEXT moves from 1 to 2; two PREVIOUS calls then go 2 to 1 to 0.
        send(AudioService.ACTION_NEXT, -2);
        assertEquals(2, service.currentTrackIndex);
        assertEquals(2, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(DURATIONS[2], service.getDuration());
        send(AudioService.ACTION_PREVIOUS, -2);
        send(AudioService.ACTION_PREVIOUS, -2);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(URLS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(AudioService.ACTION_STOP, -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrackLoaded());
        assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));

        // Paused while still preparing, then played from a position: it starts there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]),
                new ShadowMediaPlayer.MediaInfo(DURATIONS[0], 1000));
        // This play now needs 1000 ms to prepare, so the PAUSE right after it arrives while the
        // player is still preparing.
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_PAUSE, -2);
        assertTrue(service.isPaused());
        Intent resume = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        resume.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        resume.putExtra(AudioService.EXTRA_SEEK_TO, 20000);
        service.onStartCommand(resume, 0, 1);
        // Idling 1000 ms covers the preparation delay; playback must then begin at the
        // EXTRA_SEEK_TO value of 20000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isPlaying());
        assertEquals(20000, service.getPosition());
    }

    /**
     * Idling one millisecond past a track's duration lets it finish. With the service's starting
     * repeat mode, track 1 advances to 2 and the last track stops; ONE_TRACK replays track 0;
     * ALL_TRACKS wraps from 2 back to 0.
     */
    @Test
    public void trackEndAdvancesByRepeatMode() {
        startPlayer();
        send(AudioService.ACTION_PLAY, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[1] + 1));
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[2] + 1));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[0] + 1));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[2] + 1));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    /**
     * While playing, the service is in the foreground with an ongoing notification that opens
     * LIST_SCREEN; STOP takes it out of the foreground.
     */
    @Test
    public void ongoingNotificationWhilePlayingOpensTheListScreen() {
        startPlayer();
        send(AudioService.ACTION_PLAY, 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LIST_SCREEN, open.getComponent().getClassName());

        send(AudioService.ACTION_STOP, -2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Marks episode 0 as cached and creates an empty file at its cache path with a 30000 ms
     * duration. A duration of 30000 instead of the URL's 65000 shows the player opened the file.
     */
    @Test
    public void aDownloadedEpisodePlaysFromItsCacheFile() throws Exception {
        cache.setItemFlag(URLS[0], true);
        File file = new File(cache.getItemFilePath(URLS[0]));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        startPlayer();

        send(AudioService.ACTION_PLAY, 0);
        assertEquals(30000, service.getDuration());
        assertTrue(service.isDownloadedPlayback());
        assertFalse(service.isStreaming());
    }
}
