package com.ixlerel.dev11395.app108560;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer. The screens hand it their playlist (setPlaylist) and send
 * it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back through local broadcasts
 * (category DEFAULT), moves on at a track's end by the list's repeat and shuffle modes, and shows
 * an ongoing notification that opens the list's screen while it plays. A remote track that the
 * audio cache holds is played from its downloaded file. All of it runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state; broadcasts carry it by name().
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.ixlerel.dev11395.app108560.audio.action.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev11395.app108560.extra.";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev11395.app108560.broadcast.";

    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_service";

    /**
     * The running service, for the playlist manager's static calls; null while none runs.
     */
    private static volatile WeakReference<AudioService> running;

    /**
     * Which kind of screen drives the player (the podcast screens use 2); broadcasts carry it.
     */
    public int playerType;
    /**
     * Index in the playlist of the track loaded last, or -1.
     */
    public int currentTrackIndex = -1;
    public volatile PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private boolean active;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * True when the current remote track plays from the cache's downloaded file.
     */
    private boolean fromCache;
    private MediaPlayer player;
    /**
     * True once the loaded track is prepared, so position, duration, seek and start are valid.
     */
    private boolean prepared;
    private int pendingSeek;
    /**
     * A PLAY for a list the service doesn't hold waits here until the manager has loaded it.
     */
    private String waitingPlaylistId;
    private int waitingIndex;
    private int waitingSeek;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        running = new WeakReference<>(this);
        // The cache tells which remote tracks are downloaded and where.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new WeakBinder<>(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        unbindService(cacheConnection);
        if (running != null && running.get() == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager (on its worker thread) with a list it loaded: a PLAY that
     * waited for this list now plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running != null ? running.get() : null;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingIndex, service.waitingSeek);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager (on its worker thread) with the expanded list. A stopped
     * service lets go of its older copy of that list, so a screen that binds next hands over the
     * expanded list instead of the outdated one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running != null ? running.get() : null;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (expanded.isSamePlaylist(service.playlist)
                            && service.playbackState == PlaybackState.Stopped) {
                        service.setPlaylist(null);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from. A track already loaded keeps playing and keeps its place if
     * the list holds it.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist == null) {
            currentTrackIndex = -1;
            return;
        }
        newPlaylist.playbackState = playbackState;
        if (currentItem.isSameTrack(newPlaylist.getCurrentItem())) {
            currentTrackIndex = newPlaylist.getCurrentIndex();
        } else {
            currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * A screen has handed this service a list to play.
     */
    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * The track loaded last; an empty item before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in the loaded track in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the loaded track in milliseconds, or 0 when no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public boolean hasTrackLoaded() {
        return prepared;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the track in the player comes over the network, in any state but Stopped.
     */
    public boolean isStreaming() {
        return playbackState != PlaybackState.Stopped && currentItem.isRemote() && !fromCache;
    }

    /**
     * True while a network track is being fetched or played (Preparing or Playing).
     */
    public boolean isStreamingNow() {
        return isStreaming()
                && (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing);
    }

    /**
     * True while the track in the player is a copy on the device (a local track or a cached
     * download), in any state but Stopped.
     */
    public boolean isDownloadedPlayback() {
        return playbackState != PlaybackState.Stopped && (currentItem.isLocal() || fromCache);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the repeat mode of the list being played; it decides what follows a track's end.
     */
    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Moves the loaded track to a position in milliseconds; while it is still preparing, the
     * position is applied once it is ready.
     */
    public void seekTo(final int millis) {
        if (prepared) {
            player.seekTo(millis);
            sendPosition(millis);
        } else if (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Paused) {
            pendingSeek = millis;
        }
    }

    /**
     * The current track's title (its URI when it has none), or "" before any track.
     */
    public String getNowPlayingText() {
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PLAY intent: when it names a list the service doesn't hold, the manager is asked to load
     * it (its PLAYLIST_LOAD_INTENT) and the track plays once onPlaylistLoaded brings it.
     */
    private void play(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            waitingSeek = seek;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingPlaylistId = null;
                sendError(getString(R.string.audio_service_error_no_playlist));
            }
            return;
        }
        play(index, seek);
    }

    /**
     * Plays the track at index (-1: the track loaded last, else the list's current one, else the
     * first). The paused track resumes where it is unless a later position is asked for.
     */
    private void play(final int requestedIndex, final int seek) {
        if (playlist == null) {
            sendError(getString(R.string.audio_service_error_no_playlist));
            return;
        }
        int index = requestedIndex;
        if (index == -1) {
            index = currentTrackIndex != -1 ? currentTrackIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (index == currentTrackIndex && item.isSameTrack(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                if (seek > 0) {
                    seekTo(seek);
                }
                if (prepared) {
                    startPlayer();
                } else {
                    setState(PlaybackState.Preparing);
                }
                return;
            }
            if (playbackState != PlaybackState.Stopped) {
                return;
            }
        }
        load(index, seek);
    }

    /**
     * Loads the track at index into the player and starts preparing it; onPrepared starts it.
     */
    private void load(final int index, final int seek) {
        final AudioItem item = playlist.getItem(index);
        final boolean trackChanged = index != currentTrackIndex || !item.isSameTrack(currentItem);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        pendingSeek = seek;
        currentItem = item;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        fromCache = item.isRemote() && cacheService != null && cacheService.isEntryPresent(item.uri)
                && new File(cacheService.getItemFilePath(item.uri)).isFile();
        if (trackChanged) {
            final Intent trackIntent = newBroadcast(BROADCAST_TRACK_CHANGED);
            trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(trackIntent);
            final Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_TITLE, getNowPlayingText());
            broadcastManager.sendBroadcast(textIntent);
        }
        try {
            if (item.isAsset()) {
                final String folder = playlist.assetFolder;
                final String path = folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                            asset.getLength());
                }
            } else if (item.uri.startsWith("content:")) {
                player.setDataSource(this, Uri.parse(item.uri));
            } else {
                player.setDataSource(fromCache ? cacheService.getItemFilePath(item.uri) : item.uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // A PAUSE that came while preparing leaves the track ready but not started.
        if (playbackState == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_service_notification, buildNotification());
    }

    /**
     * At a track's end the list decides what comes next (repeat and shuffle modes); with nothing
     * next the player stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        final int next = playlist != null ? advance(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (next != -1) {
            load(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Handled here, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        stop();
        sendError(getString(R.string.audio_service_error_playing, currentItem.title));
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(true);
            sendPosition(player.getCurrentPosition());
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        pendingSeek = 0;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * NEXT (forward) or PREVIOUS: plays the list's next or previous track, if there is one.
     */
    private void skip(final boolean forward) {
        if (playlist == null) {
            return;
        }
        final int index = forward ? advance(Playlist.AdvanceReason.MANUAL) : back();
        if (index != -1) {
            load(index, 0);
        }
    }

    /**
     * The list steps from the track the player has, which a screen may have moved the list's
     * current index away from.
     */
    private int advance(final Playlist.AdvanceReason reason) {
        if (playlist.isValidIndex(currentTrackIndex)) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        return playlist.next(reason);
    }

    private int back() {
        if (playlist.isValidIndex(currentTrackIndex)) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        return playlist.previous();
    }

    private void setState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(final int millis) {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(final String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The ongoing notification: the track and the list's title, opening the list's screen.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(getNowPlayingText())
                        .setOngoing(true);
        if (playlist != null) {
            builder.setContentText(playlist.title);
            final Intent open = new Intent();
            open.setClassName(this, playlist.className);
            open.putExtra("fromNotification", true);
            // The screen already open is brought forward rather than stacked again.
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }
}
