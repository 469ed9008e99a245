/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, rewind,
 * stream, download, cancel or delete it. onStart fetches the playlist and renders the track, binds
 * AudioService, starts and binds AudioCacheService, and registers three local broadcast receivers.
 * onStop saves the cache and undoes all of this. Commands reach the services through the bound
 * instances, or through startService intents while a service is unbound. Broadcasts and connection
 * callbacks feed service state back into the seek bar, time texts, status text, play/pause buttons
 * and menu items, matched on trackIndex and the URI of the item at that index.
 */
package com.ixlerel.dev11395.app108560;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends AndromoActivity and plugs into its hooks: parent reachability, analytics titles, toolbar
 * and detail flags, the content layout, toolbar swatch colors, delayed ad loading, and the
 * three-argument onCreateOptionsMenu.
 */
public class Podcast_1578747423_2d8996f922_5bc6c223ca_Episode extends AndromoActivity {

    /**
     * Sent as the PLAYER_TYPE extra when binding and playing, and stored in
     * audioService.playerType. A STATE_CHANGED broadcast whose PLAYER_TYPE differs from this value
     * is handled as belonging to another track, which resets this screen's seek bar and play
     * button.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Ids for entries added to the long-press menu in onCreateContextMenu and dispatched in
     * onContextItemSelected. They must stay distinct from each other. Any selected id outside this
     * set goes to the superclass.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Gates the download entries in both menus. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu leaves out the two download
     * entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static final AndromoActivity.ParentReachabilityChecker parentHelper = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Bound service instances, non-null only between onServiceConnected and onServiceDisconnected
     * or onStop. The started flags are set when a bind is requested, so a second onStart before
     * the connection arrives does not bind again. onStop clears the started flags together with
     * the bound ones.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceStarted;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Obtained in onCreate. The three receivers are non-null only between their registration in
     * onStart and their unregistration in onStop, which lets onStart tell whether a receiver still
     * needs registering.
     */
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Index of the shown item in playlist, or -1 while nothing is shown. Only showTrack assigns
     * it, and only for an index where the playlist has an item. It is saved under "Track" and
     * drives every match against the service's current item.
     */
    private int trackIndex = -1;
    /**
     * When true, the share action is pinned to the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
     * the context PLAY entry pass it to playTrack, while the STREAM entry forces streaming.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Views are looked up lazily on first use. seekBar and statusText are reset to null in onStop,
     * so they are looked up again after a restart, and the null seekBar ends the progressTask
     * loop.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every method that changes
     * their visibility checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // blinking states
    private boolean blinkVisible;
    /**
     * Posts the delayed status restore that follows a deletion message.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the play/pause icons and the time, status, track and date texts. applyColors
     * overwrites it, and it is kept as is when no toolbar theme color can be resolved.
     */
    private int accentColor = 0xDFffffff;
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Moves the seek bar and current time once per second while the service plays this screen's
     * track. It returns at once when the seek bar is gone, the service is unbound, or the service
     * is neither playing nor paused, so the loop ends by itself after onStop or stop. Positions
     * are in milliseconds, the same unit as the seek bar max set in updatePlaybackUi.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused())
                return;

            // Checks playlist identity before comparing indexes, because index 2 of another
            // playlist is a different episode.
            final boolean playingFromPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean sameTrack = playingFromPlaylist && audioService.currentItemIndex == trackIndex;
            if (sameTrack) {
                final int position = audioService.getPosition();
                // A zero or negative position is shown as 0:00 rather than formatted.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Reschedules only while playing. A paused service leaves the last position on screen
            // and stops the loop until updatePlaybackUi posts the task again.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Index of the parent podcast activity, looked up by its class name in onCreate; -1 until
     * then. showTrack reads it for the analytics label.
     */
    int analyticsId = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the podcast's activity title string; the type is the fixed label
        // below.
        return getString(R.string.Podcast_1578747423_2d8996f922_5bc6c223ca_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves the window color to the base class's default handling.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected void setContentView() {
        // The layout has to supply the music_controls stub and the ids looked up later: play,
        // pause, buttons, seekbar, the time and status texts, download_progress, the header and
        // the ad container.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, context-menu registration, analytics index, ads, volume stream and
        // colors. The playlist itself is fetched and rendered in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1578747423_2d8996f922_5bc6c223ca_activity_title);

        // inflate the playback controls
        final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // Replaces the stub's layout with the episode controls. NO_ID lets the inflated root
            // keep the id from its own layout.
            audioControlsStub.setLayoutResource(R.layout.episode_controls);
            audioControlsStub.setInflatedId(View.NO_ID);

            View inflated = audioControlsStub.inflate();
            if (inflated == null)
                audioControlsStub.setVisibility(View.GONE);
        }

        // The buttons are registered for the context menu, so a long press on them opens the menu
        // built in onCreateContextMenu. The click listeners set here are the initial ones;
        // setPlayPauseVisibility later switches the listener on buttonsView between play and
        // pause.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks up the index only once per instance, because the field starts at -1 and keeps its
        // value afterwards.
        if (analyticsId == -1) {
            analyticsId = ActivityNavigation.getActivityIndexByName(this, "com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca");
        }

        if (savedInstanceState != null) {
            // The value written by onSaveInstanceState; onStart calls showTrack with it once the
            // playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            // showTrack() must be called for newly restored currentIndex
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        // Ad loading is repeated in onDelayedAdLoad with the same container.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes the sentinel 0xFFFFFFFF so applyColors takes the accent from the toolbar theme.
        applyColors(0xFFFFFFFF);
    }

    /**
     * The argument 0xFFFFFFFF means no color was given: the accent is then resolved from the
     * toolbar_theme attribute, or kept as it was if that attribute is unset. Any other value
     * becomes the accent directly. Icons get SRC_IN tinting, which keeps their shape and alpha and
     * replaces their color. Missing views are skipped, so layouts without some texts still work.
     */
    private void applyColors(int color) {
        if (color == 0xFFFFFFFF) {
            // derive the color from the toolbar theme
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.resolveColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch value of 0xFFFFFFFF leaves the backgrounds and toolbarColor unchanged. The text
        // color is still passed to applyColors, which resolves the theme color when that value is
        // the sentinel too.
        if (color != 0xFFFFFFFF) {
            // if no valid swatch could be extracted color will not change
            int themeColor = color;
            toolbarColor = themeColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(themeColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(themeColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    public void onStart() {
        // Order matters. The playlist is fetched before showTrack renders, the preference is read
        // before playback can start, and updatePlaybackUi runs last. While the audio service is
        // not yet connected, updatePlaybackUi only finds the seek bar; onServiceConnected then
        // calls it again with the service available.
        super.onStart();

        // Keeps a playlist that is already held, for example one adopted from the service or set
        // by onNewIntent, and asks the manager only when none is held.
        if (playlist == null) {
            playlist = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // showTrack() must be called for newly retrieved playlist.
            // if activity was re-created trackIndex is already set by onCreate()
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The audio service is only bound here, not started, and the PLAYER_TYPE extra marks it as
        // a podcast player. The flag is set before bindService so a repeated onStart cannot issue
        // a second bind.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            final Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, as
            // a started service stays up until it is stopped. BIND_IMPORTANT raises its process
            // priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Same file selection and merge as in cacheConnection, done directly when the cache
            // service is still bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1578747423_2d8996f922_5bc6c223ca_cache.dat");
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
            // Adding DEFAULT keeps broadcasts that carry that category matching; an intent filter
            // accepts a broadcast only if the filter contains every category the broadcast has.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Each receiver is registered only when its field is null, which onStop restores, so
            // one instance is registered per start.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // register Audio File Downloader receiver
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // register Audio Cache Service receiver
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Renders whatever the service state allows at this point; the connection callbacks repeat
        // this once the services arrive.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls read the new TRACK_INDEX. The playlist is replaced
        // only when the manager holds one, and index -1 keeps the current track.
        if (intent != null) {
            setIntent(intent);
            final Playlist current = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getCurrentPlaylist();
            if (current != null)
                playlist = current;
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving runs first because audioCacheService is set to null a few steps below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding resets both flags, so the next onStart binds again. The service fields are
        // nulled because the instances must not be used after unbinding.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        // Unregistering and nulling each receiver lets onStart register fresh ones. No broadcast
        // reaches this screen while it is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing seekBar ends progressTask at its next run and makes the next lookup fetch the
        // view again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores -1 when no track was shown; onCreate reads it back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the four items whose visibility changes at runtime, then hands the
        // menu to the base class's three-argument variant, whose result is returned.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        handled = super.onCreateOptionsMenu(inflater, menu, true);
        
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track shows only when the service holds this playlist, the playlist has a current
        // index, and that index differs from the shown one. Example: current index 3 with
        // trackIndex 1 shows it; with trackIndex 3 it is hidden.
        if (gotoTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentTrackIndex();
                final int index = currentIndex;
                final boolean isCurrentTrack = index != -1 && index == trackIndex;
                visible = isSamePlaylist && index != -1 && !isCurrentTrack;
            }
            gotoTrackItem.setVisible(visible);
        }
        // An item counts as downloadable here only if it supports downloads and is not yet in the
        // cache. Download also needs a status other than QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING; cancel needs QUEUED or DOWNLOADING; delete needs a cached entry. Download and
        // delete are therefore never visible together.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            final String fromUri = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            // the item needs to be downloadable and can not already be in the cache
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isEntryPresent(fromUri);
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canStartDownload(fromUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isEntryPresent(fromUri));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Jumps the screen to the playlist's current track, with a toast when there is none or
            // no playlist is held.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentIndex = playlist.getCurrentTrackIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // When the cache service is unbound, the same request goes out as a DOWNLOAD
                // intent that carries the URI and AUTOPLAY false and starts the service.
                if (audioCacheService != null) {
                    // start download of current file
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    final Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                // Stop is sent only while the service holds this playlist, so it cannot stop
                // another screen's playback.
                if (isServicePlaylistLoaded()) {
                    startService(new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // Seeks the service to 0 and resets the cached position of the playlist's current
                // item. The seek bar is reset only when this screen shows the track the service is
                // on.
                if (isServicePlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setItemPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.cancel_download:
                // Cancel goes only through a bound cache service; with the service unbound nothing
                // is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                // Delete falls back to a DELETE intent carrying the URI when the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    final Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out whichever parts are empty.
                // Example: artist "A", no album and a parseable date give "Ep (A, <abbreviated
                // date>) uri". A date that DateParser cannot parse adds nothing.
                String message = "";
                String trackTitle = getTitle().toString();
                if (playlist != null) {
                    final AudioItem cursor = playlist.getItem(trackIndex);
                    if (cursor != null) {
                        // determine appropriate fields even for incomplete metadata
                        boolean hasArtist, hasAlbum, hasDate;
                        String title = cursor.title;
                        String artist = cursor.artist;
                        String album = cursor.album;
                        String date = cursor.date;
                        hasArtist = (artist != null) && (artist.length() > 0);
                        hasAlbum= (album != null) && (album.length() > 0);
                        hasDate = (date != null) && (date.length() > 0);
                        // artist - album - date
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum)
                                    details += ", " + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parseDate(date);
                                    if (parsedDate != null)
                                        details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parseDate(date);
                                    if (parsedDate != null)
                                        details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parseDate(date);
                                if (parsedDate != null)
                                    details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = details + ")";
                        }
                        message += title + " ";
                        message += cursor.uri;
                    }
                    trackTitle = message;
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled text is placed into the listening_to string and sent as plain text
                // through a chooser-less ACTION_SEND.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an entry only when the menu has no item with that id yet, so an id added earlier, for
     * example by the superclass, is not duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menuItem = menu.add(Menu.NONE, id, 0, title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are offered only when the cache service is bound and a playlist is held.
        // Otherwise the menu shows just its header.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Items that are downloadable and not cached get download, cancel and stream entries
        // according to their cache status. Local, stream-only or cached items get play, pause and
        // stop instead.
        if (audioCacheService != null && playlist != null) {
            boolean downloadable = false;
            final AudioItem cursor = playlist.getItem(trackIndex);
            if (cursor != null)
                downloadable = cursor.isDownloadable() && !audioCacheService.isEntryPresent(getCurrentFileUri());
            if (downloadable) {
                if (downloadsEnabled && canStartDownload(getCurrentFileUri())) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean isPlayable = true;
                final String fromUri = getCurrentFileUri();
                if (audioCacheService != null) {
                    final CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
                    // Stream is offered only when the cache status is not streaming, downloading,
                    // downloaded, playing or paused.
                    isPlayable = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                }
                if (isPlayable) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is true only when audioService is non-null, so the calls
                // after it reach a bound service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
            // Rewind is offered only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            // audioCacheService is non-null here, as the enclosing check requires it.
            if (audioCacheService.isEntryPresent(getCurrentFileUri()))
                addMenuItem(menu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case AUDIO_CONTEXT_MENU_PLAY:
                // PLAY uses the preferred mode, while STREAM below forces streaming for this one
                // start.
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                break;
            case AUDIO_CONTEXT_MENU_STREAM:
                playTrack(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case AUDIO_CONTEXT_MENU_PAUSE:
                // Pausing is limited to the track the service is on.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case AUDIO_CONTEXT_MENU_STOP:
                if (isServicePlaylistLoaded()) {
                    startService(new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case AUDIO_CONTEXT_MENU_REWIND:
                // Same steps as the options-menu rewind: seek to 0, reset the cached position of
                // the playlist's current item, and reset the bar only for the playing track.
                if (isServicePlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setItemPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    final Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            case AUDIO_CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // start download of current file
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    final Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            // Download and play: builds a pending intent that plays this track, and passes it to
            // the cache service to use when the download completes.
            case AUDIO_CONTEXT_MENU_DOWNLOAD_PLAY:
            {
                if (playlist != null) {
                    final AudioItem cursor = playlist.getItem(trackIndex);
                    if (cursor != null) {
                        // create a request code to identify this pending intent
                        int requestCode = RequestCodes.next();

                        PendingIntent autoplayIntent = Podcast_1578747423_2d8996f922_5bc6c223ca.createPendingPlayIntent(this, playlist, trackIndex, cursor.title, requestCode);
                        if (audioCacheService != null) {
                            // start download of current file and play it when done
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            final Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks the bar up only while the field is null. The result is null for a layout without a
     * seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private boolean isServicePlaylistLoaded() {
        // True only while the bound service holds a playlist that isSamePlaylist accepts as this
        // screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackSelected() {
        // True when the shown index equals the playlist's current index; false with no playlist.
        return playlist != null && playlist.getCurrentTrackIndex() == trackIndex;
    }

    private boolean isCurrentTrackPlaying() {
        // Despite the name, this checks only that the service's current index in the same playlist
        // equals trackIndex, paused or not. Callers test isPlaying or isPaused separately.
        final boolean isPlayingSamePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingSamePlaylist && audioService.currentItemIndex == trackIndex;
    }

    private boolean canStartDownload(final String fromUri) {
        // False while the cache service is unbound. Otherwise true for any status except QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and PAUSED allow a new
        // download.
        if (audioCacheService == null)
            return false;
        final CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(final String fromUri) {
        if (audioCacheService == null)
            return false;
        final CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
        // Unlike isQueuedOrDownloading below, a QUEUED item does not count here.
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String fromUri) {
        if (audioCacheService == null)
            return false;
        final CacheItem.CacheState status = audioCacheService.getItemStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private void pausePlayback() {
        final boolean playingFromPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean sameTrack = playingFromPlaylist && audioService.currentItemIndex == trackIndex;
        // Does nothing unless the service is on this screen's track. The cache status is set to
        // PAUSED before the PAUSE command is sent.
        if (sameTrack) {
            if (audioCacheService != null) {
                audioCacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.ixlerel.dev11395.app108560.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Current seek bar progress in milliseconds, or 0 without a bar. playTrack sends it as the
     * resume point.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void playTrack(PlaybackMode playbackMode) {
        // Returns without action when no playlist is held or trackIndex is not valid for it. A
        // bound service first receives this playlist, the podcast player type and play-on-load, so
        // the PLAY intent's TRACK_INDEX refers to this playlist.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // if audio service exists, update playlist
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setPlayOnLoad(true);
        }
        // get audio file data by cursor
        final AudioItem cursor = playlist.getItem(trackIndex);
        if (cursor == null)
            return;
        // Local or already downloaded items play directly. SEEK_TO carries the seek bar position,
        // for example 90000 ms for a bar left at 1:30, and the cache stores the same position.
        if (cursor.isLocalFile() || cursor.isDownloaded()) {
            final Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            // seek to current progress
            final int position = getSeekPosition();
            playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setItemPosition(cursor.uri, position);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBindService(playIntent);
        } else if (!cursor.isStreamOnly() && cursor.isDownloadable()) {
            if (audioCacheService != null) {
                // Cached entry: plays from the cache. The label reads STREAMING when the service
                // is already on this file with its cache ready, and PLAYING otherwise.
                if (audioCacheService.isEntryPresent(cursor.uri)) {
                    final Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                    // seek to current progress
                    final int position = getSeekPosition();
                    playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", position);
                    audioCacheService.setItemPosition(cursor.uri, position);
                    final boolean isCurrentFilePlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                    if (isCurrentFilePlaying && audioService.isCacheReady()) {
                        setStatusText(CacheItem.CacheState.STREAMING);
                    } else {
                        setStatusText(CacheItem.CacheState.PLAYING);
                    }
                    startAndBindService(playIntent);
                } else if (playbackMode == PlaybackMode.STREAM) {
                    final Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                    // seek to current progress
                    final int position = getSeekPosition();
                    playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", position);
                    audioCacheService.setItemPosition(cursor.uri, position);
                    final boolean isCurrentFilePlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                    if (isCurrentFilePlaying && audioService.isStreamMode()) {
                        setStatusText(CacheItem.CacheState.PLAYING);
                    } else {
                        setStatusText(CacheItem.CacheState.STREAMING);
                    }
                    startAndBindService(playIntent);
                } else if (canStartDownload(cursor.uri)) {
                    final String fromUri = cursor.uri;
                    if (fromUri != null && fromUri.length() > 0) {
                        if (!ConnectivityCheck.isStorageAvailable()) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        } else {
                            audioCacheService.setItemPosition(cursor.uri, getSeekPosition());
                            final boolean result = audioCacheService.download(fromUri, true);
                            if (!result)
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns "" when no playlist is held or the index has no item. Every URI comparison in this
     * class goes through this value.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem cursor = playlist.getItem(trackIndex);
            if (cursor != null)
                return cursor.uri;
        }
        return "";
    }

    private boolean isCurrentFile(final String fromUri) {
        // Rejects null and empty URIs, so while no track is shown no broadcast can match the
        // screen.
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the label; every other state shows its own label from
            // getLabel.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private CacheItem.CacheState getCacheStatus(final String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(fromUri);
        }
        // NONE stands for an unbound cache service, the same value the service uses for an unknown
        // entry.
        return CacheItem.CacheState.NONE;
    }

    /**
     * Writes free text, such as buffering or download progress, which stays until the next
     * setStatusText.
     */
    private void showStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the item at index and makes it the shown track. Nothing changes when no playlist is
     * held or the playlist has no item there. The texts are filled first, then cache status and
     * cached position, then the duration, menus and playback state for the new track.
     */
    private void showTrack(final int index) {
        if (playlist != null) {
            CharSequence title;
            CharSequence date;
            CharSequence description;

            final AudioItem cursor = playlist.getItem(index);
            if (cursor != null) {
                trackIndex = index;
                title = cursor.title;
                description = cursor.description;
                date = "";
                // A parseable date becomes a relative span at minute granularity with abbreviated
                // units; an unparseable one is shown as stored, and an empty one hides the date
                // view.
                if (cursor.date != null && cursor.date.length() > 0) {
                    final Date parsedDate = DateParser.parseDate(cursor.date);
                    final Date now = new Date();
                    if (parsedDate != null)
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = cursor.date;
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown as 1-based: index 4 in a 10-item playlist gives the arguments 5 and
                    // 10.
                    final String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackStatus);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null)
                        trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null)
                        dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // With artist set to an empty string, the heading, divider and artist text are
                // hidden.
                CharSequence artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The download progress bar stays visible only while this item's cache status is
                // DOWNLOADING.
                refreshCacheStatus(cursor.uri);
                if (getCacheStatus(cursor.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // show the position remembered by the cache
                restoreCachedProgress(cursor.uri);

                // duration is given in seconds, the seek bar works in milliseconds
                if (cursor.duration > 0) {
                    setTotalTimeText(FormatUtils.formatDuration(cursor.duration));
                    if (getSeekBar() != null) {
                        // A 1800-second episode gives a max of 1800000, matching the millisecond
                        // positions from the service and cache. updatePlaybackUi replaces it with
                        // the service's duration while this track is loaded.
                        seekBar.setMax(cursor.duration * 1000);
                    }
                }

                // Re-evaluates the menus and play/pause state, because they depend on the new
                // trackIndex.
                updateGotoMenuItem();
                updateDownloadMenuItems();
                updatePlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityNavigation.getActivityTitle(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Uses the same rule as onPrepareOptionsMenu, taking the current index from
     * isCurrentTrackSelected. The menu is invalidated only when visibility actually flips, so
     * repeated calls do not rebuild it.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean changed;
            final boolean visible = gotoTrackItem.isVisible();
            final boolean newVisible;
            newVisible = audioService != null && trackIndex != -1 && isServicePlaylistLoaded() && !isCurrentTrackSelected();
            changed = visible != newVisible;
            if (changed) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete rules from onPrepareOptionsMenu, except that cancel
     * here follows isDownloading, so a QUEUED item shows it only after the next menu preparation.
     * A single invalidate covers any changed item. With no cache service or no playlist, all three
     * are hidden.
     */
    private void updateDownloadMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean changed = false;
            final String fromUri = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isEntryPresent(fromUri);
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean newVisible = downloadable && canStartDownload(fromUri);
                changed = visible != newVisible;
                if (changed) {
                    downloadItem.setVisible(newVisible);
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean newVisible = downloadable && isDownloading(fromUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isEntryPresent(fromUri);
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The cache status has priority. NONE, from the service or from an unbound cache, falls back
     * to defaultValue. Example: an uncached stream that is playing shows PLAYING, while a
     * downloaded track shows DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(final String fromUri, final CacheItem.CacheState defaultValue) {
        CacheItem.CacheState result;
        if (audioCacheService != null) {
            result = audioCacheService.getItemStatus(fromUri);
        } else {
            result = CacheItem.CacheState.NONE;
        }
        if (result != CacheItem.CacheState.NONE) {
            return result;
        }
        return defaultValue;
    }

    /**
     * Same reaction as the STATE_CHANGED receiver, but read from the bound service. The current
     * time blinks while playing, stopped or preparing and stays steady when paused. Buffering is
     * shown only for downloadable items not yet in the cache.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            setPlayPauseVisibility(audioService.isPlaying());
            final AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updatePlaybackUi();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    // not needed for local files or when track is already in cache
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isEntryPresent(item.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the previous label stays.
     */
    private void refreshCacheStatus(final String uri) {
        if (audioCacheService != null) {
            final CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Only a positive cached position is applied; 0 leaves the bar as it is.
     */
    private void restoreCachedProgress(final String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getItemPosition(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatDurationMillis(position));
            }
        }
    }

    /**
     * Also sets the time text when the seek bar view is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop clears the field. When the service is
     * ready on this track, the bar takes the service's duration and position and the progress loop
     * starts if playing. Otherwise it shows the cached resume position, or 0. Without a bound
     * service nothing happens.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // determine if the service is playing the current track
            final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isSameTrack = audioService.currentItemIndex == trackIndex;
            final boolean playingCurrentTrack = isSamePlaylist && isSameTrack;
            if (audioService.isReady() && playingCurrentTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                // A duration of 0 or less, as before the media is prepared, is shown as 0:00.
                if (duration > 0) {
                    setTotalTimeText(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // progressTask keeps itself going from here while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTask, 1000);
            } else {
                final AudioItem cursor = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && cursor != null) {
                    int cachedPosition = audioCacheService.getItemPosition(cursor.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A user drag seeks the service only when it is on this track. The time text
                    // and cached position are always updated, so dragging an idle track sets the
                    // SEEK_TO that playTrack sends later.
                    if (fromUser && audioService != null) {
                        final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isSameTrack = audioService.currentItemIndex == trackIndex;
                        if (isSamePlaylist && isSameTrack)
                            audioService.seekTo(progress);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            // The pause button appears only when the service is playing this very track.
            setPlayPauseVisibility(audioService.isPlaying() && playingCurrentTrack);
        }
    }

    /**
     * Shows exactly one of play and pause, and points the whole buttons area at the matching
     * listener, so a tap anywhere on it toggles playback.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Both time setters look their view up lazily and skip a layout that lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Starts the shown track in the preferred playback mode.
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private void startAndBindService(Intent intent) {
        // startService delivers the command. Binding happens only when the service is not bound
        // yet, and then onServiceConnected refreshes the UI. When already bound, the refresh runs
        // here because no new connection callback will come.
        startService(intent);
        if (serviceBound == false) {
            serviceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields no service, the screen stays unbound.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;

            // update play/pause visibility and seekbar state
            updatePlaybackUi();

            // With a playlist held: the service's instance is shared if it is the same playlist.
            // The service's playlist is replaced only while it is not preparing, playing or
            // paused, so another screen's playback is not interrupted. A missing or empty service
            // playlist is simply replaced.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the service already holds this playlist, share its instance
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                            && servicePlaylist.state != AudioService.PlaybackState.Playing
                            && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        // replace the service playlist only while it is idle
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                } else {
                    // update service playlist if there is none or only an empty playlist exists
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }
                supportInvalidateOptionsMenu();
                // When the shown track is the playlist's current one and the service holds that
                // same item paused, blinking stops so the time text stays steady.
                if (audioService != null && playlist.getCurrentTrackIndex() == trackIndex && audioService.currentState == AudioService.PlaybackState.Paused) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
                return;
            }
            // no own playlist yet: take the service playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a playlist, adopts the service's playlist when it has items, was started as
            // a podcast player, and its class name equals this activity's or is a suffix contained
            // in it. The screen then shows the service's current track.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
                final String activityName = getClass().getName();
                if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameSuffix)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentTrackIndex());
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered, so onServiceConnected runs again if the service comes
            // back.
            serviceBound = false;
            audioService = null;
        }
    };

    private void stopBlinking() {
        // The blinkTimer field is initialised below this method but before any call can reach it,
        // so the null check matters only if the field is cleared.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlinking() {
        // Needs currentTimeText resolved, which happens on the first setCurrentTimeText. Before
        // that, nothing starts. The text is made visible at once so each blink cycle begins shown.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it, so successive ticks alternate between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1578747423_2d8996f922_5bc6c223ca_cache.dat");

                if (playlist != null) {
                    // check for existing track
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The cached position is shown only when the service is not on this track;
                        // otherwise the service's own position, shown by updatePlaybackUi, has
                        // priority.
                        final boolean playingCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentItemIndex == trackIndex;
                        if (!playingCurrentTrack) {
                            // the service does not play this track, show the cached position
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles player broadcasts. State changes apply only to the shown track, position updates
     * only to the shown file, and track changes re-render the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
                final int playerMask = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
                final AudioItem serviceItem = intent.getParcelableExtra("com.ixlerel.dev11395.app108560.extra.CURRENT_ITEM");
                // check for instance of same playlist before comparing track index
                final boolean playingCurrentTrack = playerMask == PLAYER_TYPE_PODCAST && playlist != null && serviceItem != null && playlist.getCurrentTrackIndex() == trackIndex && serviceItem.isSameAs(playlist.getCurrentItem());
                if (playingCurrentTrack) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            // not needed for local files or when track is already in cache
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isEntryPresent(item.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // update menu when play starts on activity creation
                        updateGotoMenuItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            } else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
                // Messages for any other file are dropped, because a position update can arrive
                // after the track has changed. A matching one moves the bar and stores the
                // position as the resume point.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
                // make sure it's the correct msg (notification could have come too late)
                if (isCurrentFile(fromUri)) {
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemPosition(fromUri, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
                // slide to requested track
                final int trackIndex = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1578747423_2d8996f922_5bc6c223ca_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Handles cache broadcasts for the shown file only, matched by URI. LOADED instead matches the
     * two cache file names this screen selects and merges.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
                final String fromFilename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
                if (fromFilename != null && (fromFilename.equals("audio_cache.dat") || fromFilename.equals("Podcast_1578747423_2d8996f922_5bc6c223ca_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both finish a download for this file. The new
                // status is stored together with the service's current position when bound: a
                // position of 42000 gives setItemStatusAt(uri, 42000, DOWNLOADED). Unbound, the
                // position is -1 and only the status is stored.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // store the new status, with the playback position when known
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int seekPosition = audioService != null ? audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            audioCacheService.setItemStatusAt(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                    // A non-empty error message from the service is shown in full; otherwise the
                    // generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. Then the label returns to PLAYING or
                    // PAUSED from the service, or to the cache status, and the menus are
                    // refreshed.
                    if (handler != null) {
                        // restore the regular status after the deletion message was shown
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1578747423_2d8996f922_5bc6c223ca_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final String status = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATUS");
                    // The STATUS extra must name a CacheState constant for valueOf. A missing
                    // extra leaves the screen unchanged.
                    if (status != null) {
                        final CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusText(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown file only: progress text and bar, cancellation
     * and errors, each followed by a menu refresh.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final long progressBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0L);
                    // With a known total, both values go to the int-based ProgressBar, which stays
                    // visible until progress reaches the total. Example: 3000000 of 10000000 bytes
                    // sets max 10000000 and progress 3000000. A total of 0 means an unknown size,
                    // and then only the received bytes are shown.
                    if (totalBytes > 0) {
                        showStatusMessage(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progress = FormatUtils.toIntExact(progressBytes);
                        final int total = FormatUtils.toIntExact(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            if (progress < total) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // total size unknown, show only the received bytes
                        showStatusMessage(FormatUtils.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Cancellation and errors both hide the progress bar and recompute the
                    // download items, so download can be offered again.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

}
