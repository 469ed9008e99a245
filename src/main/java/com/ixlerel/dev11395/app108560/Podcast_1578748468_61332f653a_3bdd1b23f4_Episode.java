/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stream,
 * download or delete it. It also keeps the seek bar, status line and menus in step with two bound
 * services: AudioService plays the audio and AudioCacheService tracks downloads and saved
 * positions. Control starts in onCreate and onStart. Those read the track index from the saved
 * state or the launching intent, bind both services and register three local broadcast receivers.
 * onStop undoes all of that, so each start/stop pair binds and registers exactly once. Service
 * callbacks and broadcasts feed back through showTrack, syncWithService, updateSeekBar and the
 * menu helpers, which all read the shared fields playlist, trackIndex, audioService and
 * audioCacheService.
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
 * The screen centres on trackIndex, an index into playlist. Most helpers read the shown item
 * through playlist.getItem(trackIndex) or getCurrentUri(), so keep playlist and trackIndex
 * consistent when changing either. showTrack is where the index is set from a playlist item, and
 * onCreate also restores it from the saved bundle.
 */
public class Podcast_1578748468_61332f653a_3bdd1b23f4_Episode extends AndromoActivity {

    // context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are the values onContextItemSelected switches on, so each must stay distinct.
     * addMenuItem also looks them up to avoid adding the same entry twice.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * -1 means the analytics index has not been looked up yet. onCreate resolves it by activity
     * class name, and showTrack passes it to ActivityNavigation.getActivityTitle.
     */
    int analyticsId = -1;
    /**
     * This is static, so it is shared by every instance of this screen. It gates the download
     * options menu item and the download context items. Nothing in this class changes it from
     * true.
     */
    private static boolean downloadsEnabled = true;
    private Playlist playlist;
    /**
     * -1 means no episode is shown. onSaveInstanceState stores it under "Track", and onCreate and
     * onStart hand it back to showTrack.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * it removes the item.
     */
    private boolean showShareOption = true;
    /**
     * STREAM is the default until onStart reads the stored preference. The play button and the
     * PLAY context item use this mode, while the STREAM context item ignores it and forces
     * PlaybackMode.STREAM.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Used only for the delayed status restore after a DELETED broadcast from the cache service.
     */
    private final Handler handler = new Handler();

    /**
     * Both service references are filled in by their ServiceConnection callbacks from a WeakBinder
     * and cleared on disconnect and in onStop. Code that runs before binding completes therefore
     * sees null, which is why nearly every helper checks them.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The bound flags become true only in onServiceConnected. The started flags become true when a
     * bind is requested. Checking both in onStart stops a second bind from being requested while
     * the first connection is still pending. onStop unbinds if either flag is set and clears both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * A receiver is non-null exactly while it is registered with localBroadcastManager. onStart
     * creates and registers each one, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The starting value is kept until applyTintColor replaces it with the theme color or the
     * swatch tint. It is applied to the play and pause icons and to the time, status, track and
     * date texts.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set from the dominant swatch color and used as the background of the music controls and the
     * episode header.
     */
    private int toolbarColor;

    /**
     * These are captured in onCreateOptionsMenu and stay null until the options menu exists. Every
     * visibility update therefore checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * These views are looked up lazily and cached. onStop clears seekBar and statusText so the
     * next use finds them again. updateSeekBar also reassigns seekBar on each call.
     */
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing "material" together with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity can navigate back to, read from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578748468_61332f653a_3bdd1b23f4_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds every view id this activity looks up with findViewById.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart uses it to register the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1578748468_61332f653a_3bdd1b23f4_activity_title);

        // The optional stub is filled with the episode controls layout. -1 is View.NO_ID, so the
        // inflated view keeps whatever id its own layout root declares instead of taking one from
        // the stub. If inflation yields nothing, the stub is hidden.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.episode_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null)
                v.setVisibility(View.GONE);
        }
        // The click listeners are field initializers, so they already exist here. Registering the
        // play button, pause button and button container for context menus means a long press on
        // any of them opens the menu built in onCreateContextMenu.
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

        // Resolves the activity's index by its list activity class name, once per instance.
        if (analyticsId == -1)
            analyticsId = ActivityNavigation.getActivityIndexByName(this, "com.ixlerel.dev11395.app108560.Podcast_1578748468_61332f653a_3bdd1b23f4");

        // Restores the shown track after recreation. onStart also shows trackIndex once a playlist
        // is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Reads TRACK_INDEX from the launching intent, with -1 when absent, refreshes the playlist
        // from the playlist manager and shows that track.
        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor take the tint from the toolbar theme. It runs after the controls
        // stub is inflated so that the icons and texts it colours exist.
        applyTintColor(-1);
    }

    /**
     * -1 is the sentinel for "use the theme": the color comes from the theme referenced by the
     * toolbar_theme attribute. If that attribute resolves to 0, tintColor keeps its current value.
     * Any other argument is used directly. SRC_IN keeps each icon's shape and replaces its colour
     * with the tint.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int theme = ThemeUtils.getThemeStyle(this, toolbarTheme);
                tintColor = ThemeUtils.getThemeColor(theme);
            }
        } else {
            tintColor = color;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeCur = (TextView) findViewById(R.id.time_current);
        if (timeCur != null)
            timeCur.setTextColor(tintColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * A dominantColor of -1 leaves both backgrounds unchanged. The tint argument goes through
     * applyTintColor, so -1 there also falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int tintColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(tintColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager when none is held yet. If that also returns
        // null, nothing is shown until the audio service connects and possibly supplies its own
        // playlist.
        if (playlist == null) {
            playlist = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
        }

        // A saved or previously shown index takes priority. Otherwise TRACK_INDEX from the current
        // intent is used, which onNewIntent may have replaced.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a change made on the preferences screen applies when the user
        // comes back.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed. It is
        // started explicitly later, in startAndBindService, when the user plays something. The
        // started flag is set before the asynchronous connection arrives to prevent a second
        // request.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            final Intent audioServiceIntent =
                    new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra(
                    "com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after this activity
        // unbinds in onStop. If it is already bound from an earlier start, the same two file calls
        // made in its connection callback are repeated: select the shared cache file and merge
        // this podcast's own cache file into it.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            final Intent intent =
                    new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat");
        }

        // register receiver from the local broadcast manager to handle messages from AudioService
        if (audioServiceReceiver == null) {
            // These are the playback events from AudioService: state, now-playing text, position,
            // track change and error. AudioServiceReceiver dispatches on these actions.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // These are download events from the file downloader. Only events whose FROM_URI equals
        // the shown episode's URI change this screen.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        // These are cache events. LOADED is filtered by file name and the rest by the shown
        // episode's URI.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // If the audio service is not bound yet, updateSeekBar does nothing here. The connection
        // callback calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later reads of getIntent, such as in onStart, see the new TRACK_INDEX.
        // The held playlist is replaced only when the manager returns one, and an index of -1
        // leaves the shown track unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist newList = Podcast_1578748468_61332f653a_3bdd1b23f4_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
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

        // Asks the cache service to persist its state while the reference is still set, because it
        // is cleared a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);

        // The connection is unbound even if it is only pending, because the started flag alone is
        // enough. Resetting both flags lets the next onStart bind again.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // While stopped, no broadcasts are received. onStart rebuilds the status and seek bar from
        // the services instead of relying on missed events.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These are dropped so the lazy getters look the views up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, so the activity closes even if the base
        // class would otherwise navigate elsewhere.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        // The four items are kept so updateMenuGoto and updateMenuItems can toggle them later
        // without waiting for the next menu preparation.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar with an explicit icon. When showShareOption is
        // false, the item is removed from the menu entirely.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // Menu construction is finished by the base class's three-argument overload, which
        // receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // Go-to-current is shown only when the service holds this same playlist, the playlist
            // has a current index and that index differs from the shown one. For example, showing
            // index 3 while index 5 plays makes it visible. Showing index 5 hides it.
            if (playlist != null && audioService != null) {
                boolean isServicePlayingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isServicePlayingPlaylist && 
                                           currentIndex != -1 &&
                                           currentIndex != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // A download-related item needs a remote episode with no cache entry. Download also needs
        // canDownload, and cancel needs a QUEUED or DOWNLOADING status. Delete requires the cache
        // entry to exist, so download and delete are never visible together. Without a cache
        // service or playlist, all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Download-related items need a remote item that is not downloaded in the cache, plus
            // downloads enabled and a bound cache service.
            final boolean enabled =
                    currentItem != null && currentItem.isRemote() && 
                    !audioCacheService.isEntryPresent(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(enabled && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() &&
                                      audioCacheService.isEntryPresent(getCurrentUri()));
            }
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
            case R.id.preferences: { 
                startActivity(new Intent(this, PodcastPreferences.class)); 
                return true;
            }
            case R.id.share: {
                // The shared text is built as "Title (artist, album, date) uri", leaving out any
                // part that is missing. For example, artist "A" and album "B" give "Title (A, B)
                // uri". If the date is the only part and DateParser returns null, the parentheses
                // stay empty. If there is a playlist but no item at trackIndex, the title becomes
                // the empty string.
                String itemInfo = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            episodeTitle += " (";
                            if (hasArtist) {
                                episodeTitle += artist;
                                if (hasAlbum) {
                                    episodeTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, 
                                                                                        releaseDate.getTime(), 
                                                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeTitle += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, 
                                                                                        releaseDate.getTime(), 
                                                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, 
                                                                             releaseDate.getTime(), 
                                                                             DateUtils.FORMAT_SHOW_DATE |
                                                                             DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }
                        itemInfo = episodeTitle + " ";
                        itemInfo += audioItem.uri;
                    }
                    title = itemInfo;
                }
                // The text is a plain-text ACTION_SEND, wrapped in the listening_to format string
                // around the title or episode info.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }
            case R.id.stop: {
                // STOP is sent as a start command only when the service is playing this playlist,
                // whichever track it is on.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", 
                                            null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
            case R.id.rewind: {
                // Seeks the service to 0 and clears the saved position of the playlist's current
                // item, which is the one the service plays and may differ from the shown episode.
                // The seek bar and time are reset only if that item is the shown one.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setItemPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.goto_current_track: {
                // Jumps to the playlist's current index. A toast explains when there is none or
                // when no playlist is held.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(
                                this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.download: {
                // A bound cache service gets a direct call. Otherwise a DOWNLOAD start command
                // carries the URI with AUTOPLAY false, so the download still starts before binding
                // completes. getCurrentUri() is "" when no item is shown.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    final Intent intent = new Intent(
                            "com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                // Cancellation has no start-command fallback and does nothing until the cache
                // service is bound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                // As with download, a DELETE start command with the URI stands in when the cache
                // service is not bound yet.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    final Intent intent = new Intent(
                            "com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The entry is added with group 0 and order 0, and only when its id is absent, so repeated
     * calls for the same id leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, itemTitleRes);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        // The header is set before the early return, so without a cache service or playlist the
        // menu shows only its title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        // Remote episodes without a cache entry get the download-side options. Local or cached
        // episodes get play, pause and stop.
        final AudioItem currentItem = playlist.getItem(trackIndex);
        // Remote items not yet downloaded in the cache get download, cancel and stream options.
        // Anything else gets play, pause and stop.
        if (currentItem != null && currentItem.isRemote() && 
            !audioCacheService.isEntryPresent(getCurrentUri())) {
            // Download and download-and-play share the canDownload test and the downloadsEnabled
            // switch. Cancel appears for QUEUED or DOWNLOADING.
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            if (audioCacheService != null) {
                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused. A QUEUED or NONE status still offers it.
                CacheItem.CacheState currentStatus = audioCacheService.getItemStatus(getCurrentUri());
                if (currentStatus != CacheItem.CacheState.STREAMING &&
                    currentStatus != CacheItem.CacheState.DOWNLOADING &&
                    currentStatus != CacheItem.CacheState.DOWNLOADED &&
                    currentStatus != CacheItem.CacheState.PLAYING &&
                    currentStatus != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }
            }
            // Pause and stop in the remote branch appear only when the service's track is the
            // shown one. Stop also covers a paused service.
            if (isServicePlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isServicePlayingCurrent() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            if (audioService != null) {
                // Play is offered whenever the service is not playing the shown track, either
                // because it is idle or because it is on a different track.
                if ((isServicePlayingCurrent() && !audioService.isPlaying()) ||
                     !isServicePlayingCurrent()) {
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
                if (audioService.isPlaying() && isServicePlayingCurrent()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if ((audioService.isPlaying() || audioService.isPaused()) && isServicePlayingCurrent()) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no audio service, isServicePlayingCurrent() is false, so the condition
                // short-circuits and Play is added.
                if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
            }
        }
        // Rewind relies on the seek bar's progress, so it appears whenever the bar shows a
        // position past zero, including a position restored from the cache.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete depends only on a cache entry for the shown URI, whichever branch was taken
        // above.
        if (audioCacheService.isEntryPresent(getCurrentUri())) {
            addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_PLAY: {
                // PLAY follows the stored playback mode, while STREAM below forces streaming
                // whatever the preference says.
                playCurrent(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_PAUSE: {
                // The same "service is on this track" check is repeated inside pausePlayback, so a
                // stale menu item cannot pause another episode.
                if (isServicePlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_STOP: {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", 
                                            null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
            case CONTEXT_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    final Intent intent = new Intent(
                            "com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_DOWNLOAD_AND_PLAY: {
                // A fresh request code from RequestCodes.next() keeps this PendingIntent apart
                // from earlier ones. The intent, created by the list activity for this playlist,
                // track index and title, goes to the cache service either directly or as the
                // AUTOPLAY_INTENT extra together with AUTOPLAY true.
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent =
                                Podcast_1578748468_61332f653a_3bdd1b23f4.createPlayPendingIntent(
                                        this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    getCurrentUri(), false, true, playIntent);
                        } else {
                            final Intent intent = new Intent(
                                    "com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case CONTEXT_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case CONTEXT_STREAM: {
                playCurrent(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_REWIND: {
                // Same rewind steps as the options menu's rewind item.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setItemPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case CONTEXT_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    final Intent intent = 
                            new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", 
                                       null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Cached after the first lookup. It returns null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds this same playlist, whatever track it is on or whether it is
        // playing.
        return
            audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service's currentTrackIndex.
        // False when no playlist is held.
        if (playlist == null) {
            return false;
        }
        int currentTrackIndex = playlist.getCurrentIndex();
        return currentTrackIndex == trackIndex;
    }

    private boolean isServicePlayingCurrent() {
        // This adds a track check to isServicePlayingPlaylist: the service's currentTrackIndex
        // must equal the shown index. It does not check whether audio is actually playing, so
        // callers pair it with isPlaying or isPaused.
        return
            audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;
    }

    private boolean canDownload(String uri) {
        // Download is allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING, for example NONE, CANCELLED, ERROR, PAUSED or STREAMING. It is false while the
        // cache service is unbound.
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
        return
            status != CacheItem.CacheState.QUEUED &&
            status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED &&
            status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The cancel options use this check, which covers both a download waiting in the queue and one
     * in progress.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getItemStatus(uri);
        return
            status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING;
    }

    private void pausePlayback() {
        // Only the service's copy of the shown track is paused. The cache entry is marked PAUSED
        // before the PAUSE start command is sent, so the stored status already matches when the
        // service reports back.
        if (audioService != null && playlist != null) {
            boolean isServicePlayingCurrent =
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
            if (isServicePlayingCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                final Intent intent =
                        new Intent("com.ixlerel.dev11395.app108560.audio.action.PAUSE", 
                                   null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Also attached to the whole button container by updatePlayPauseButtons whenever nothing is
     * playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playCurrent(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Both listeners are field initializers, which run at construction before onCreate registers
     * them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Progress is in milliseconds, matching the bar's maximum of duration × 1000. The result is
     * sent as SEEK_TO and stored as the item position, so playback resumes where the bar shows. It
     * returns 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            SeekBar seekBar = getSeekBar();
            result = seekBar.getProgress();
        }
        return result;
    }

    private void playCurrent(PlaybackMode playbackMode) {
        // An invalid index does nothing. The service is handed this playlist and player type 2
        // first, so the TRACK_INDEX in the PLAY intent refers to this list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // A downloaded or cached item plays directly from the bar's position, with the
                // status set to PLAYING.
                if (currentItem.isDownloaded() || currentItem.isCached()) {
                    final Intent intent =
                            new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY",
                                       null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.setItemPosition(currentItem.uri, seekPosition);
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                } else if (!currentItem.streamType.isLive() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        // With a cache entry present, the status becomes STREAMING if the service
                        // is streaming this same URI right now. Otherwise it becomes PLAYING.
                        if (audioCacheService.isEntryPresent(currentItem.uri)) {
                            final Intent intent = new Intent(
                                    "com.ixlerel.dev11395.app108560.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
                            audioCacheService.setItemPosition(currentItem.uri, seekPosition);
                            if (audioService != null && 
                                isCurrentUri(audioService.getCurrentItem().uri) && 
                                audioService.isStreamingNow()) {
                                setStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBindService(intent);
                        } else if (playbackMode == PlaybackMode.STREAM) {
                            final Intent intent = new Intent(
                                    "com.ixlerel.dev11395.app108560.audio.action.PLAY", 
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
                            audioCacheService.setItemPosition(currentItem.uri, seekPosition);
                            if (audioService != null && 
                                isCurrentUri(audioService.getCurrentItem().uri) && 
                                audioService.isDownloadedPlayback()) {
                                setStatus(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheState.STREAMING);
                            }
                            startAndBindService(intent);
                        } else if (canDownload(currentItem.uri)) {
                            final String uri = currentItem.uri;
                            if (uri != null && uri.length() > 0) {
                                if (ConnectivityCheck.isExternalStorageAvailable()) {
                                    audioCacheService.setItemPosition(currentItem.uri, getSeekPosition());
                                    if (!audioCacheService.download(uri, true)) {
                                        Toast.makeText(this, 
                                                R.string.error_unable_to_start_download, 
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, 
                                            R.string.error_external_storage_not_available, 
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, 
                                R.string.error_unable_to_access_cache, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private String getCurrentUri() {
        // The result is "" when there is no playlist or no item at trackIndex. isCurrentUri and
        // the receivers reject empty URIs before comparing, so an empty broadcast URI cannot match
        // a screen with no episode.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private void setStatus(CacheItem.CacheState status) {
        // STOPPED and READY clear the status line. Every other state shows its label from
        // getLabel.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String statusString = status.getLabel(this);
                statusText.setText(statusString);
            }
        }
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        // Without a cache service this reports NONE, which showTrack treats as "not downloading"
        // and so hides the progress bar.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getItemStatus(uri);
        }
        return status;
    }

    /**
     * Used for free text that no cache state covers, such as buffering, byte progress, error
     * messages and the deleted notice.
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    private ProgressBar downloadProgress;

    /**
     * Called when a download ends, is cancelled or fails, or when showTrack opens an episode that
     * is not downloading, so a bar left from another episode does not stay on screen.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void showTrack(int index) {
        // An index with no item leaves the screen and trackIndex unchanged. Otherwise the index is
        // committed before any helper below reads it through getCurrentUri.
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {

                trackIndex = index;

                String episodeTitle = currentItem.title;
                String description = currentItem.description;
                String trackDate = "";
                String dateStr = currentItem.date;
                // A parsable date is shown relative to now at minute resolution, with abbreviated
                // units and month. An unparsable date is shown as the raw string. An empty or
                // missing date hides the date text.
                if (dateStr != null && dateStr.length() > 0) {
                    final Date date = DateParser.parse(dateStr);
                    Date now = new Date();
                    if (date != null) {
                        trackDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        trackDate = dateStr;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(episodeTitle);
                TextView trackText = (TextView) findViewById(R.id.track_text);
                // The position label is one-based. For example, index 0 in a 12-item playlist
                // shows the x_of_y string with 1 and 12.
                if (this.trackIndex != -1) {
                    if (playlist != null) {
                        String trackIndexStr =
                                getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                        if (trackText != null) {
                            trackText.setText(trackIndexStr);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (trackDate != null && trackDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(trackDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description falls back to the no_description string, while an empty
                    // one is shown as it is.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // artist is empty here, so the else branch hides the artist heading, rule and
                // text.
                String artist = "";

                TextView artistTitleText = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistTitleText != null)
                        artistTitleText.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleText != null)
                        artistTitleText.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                // The status comes from the cache record. The download bar stays visible only if
                // this episode is downloading.
                updateStatusFor(currentItem.uri);
                if (getCacheStatus(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved position is applied before the duration. Item durations are in seconds
                // while the bar works in milliseconds, so 90 s gives a maximum of 90000, matching
                // the positions the services report.
                updateProgressFor(currentItem.uri);
                if (currentItem.duration > 0) {
                    String strDuration = ByteSizeFormatter.formatDuration(currentItem.duration);
                    setTotalTime(strDuration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }

                // The menus and player state are refreshed for the newly shown episode.
                // syncWithService then overrides the cache status with the live playback state
                // when the service is bound.
                updateMenuGoto();
                updateMenuItems();

                syncWithService();

                String title = getActivityTitleForAnalytics();
                String screenName = "Podcast (" + 
                                    ActivityNavigation.getActivityTitle(this, analyticsId) + ")";
            }
        }
    }

    private void updateMenuGoto() {
        // Invalidation happens only when visibility actually changes. The invalidated menu is
        // rebuilt through onPrepareOptionsMenu, which applies its own rules for this item.
        if (gotoCurrentItem != null) {
            final boolean saveVisibility = gotoCurrentItem.isVisible();
            final boolean isVisible =
                audioService != null && 
                trackIndex != -1 && 
                isServicePlayingPlaylist() && 
                !isCurrentTrack();
            if (saveVisibility != isVisible) {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Applies the onPrepareOptionsMenu visibility rules directly to the held items, except
        // that cancel here needs DOWNLOADING rather than QUEUED or DOWNLOADING. Any number of
        // changes lead to at most one invalidation.
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean enabled = 
                    currentItem != null && currentItem.isRemote() && 
                    !audioCacheService.isEntryPresent(currentUri);
            if (downloadItem != null) {
                boolean saveVisibility = downloadItem.isVisible();
                boolean isVisible = enabled && canDownload(currentUri);
                if (saveVisibility != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean saveVisibility = cancelDownloadItem.isVisible();
                boolean isVisible = enabled && isDownloading(currentUri);
                if (saveVisibility != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean saveVisibility = deleteItem.isVisible();
                boolean isVisible = currentItem != null && currentItem.isRemote() &&
                                    audioCacheService.isEntryPresent(getCurrentUri());
                if (saveVisibility != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private CacheItem.CacheState getStatusOrDefault(String uri, CacheItem.CacheState defaultStatus) {
        // A cache status of NONE, or an unbound cache service, is replaced by the caller's
        // default. For example, a playing episode with no cache record shows the PLAYING label.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getItemStatus(uri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Maps the service state onto the screen. Preparing shows "buffering" only for remote items
     * that are not downloaded in the cache.
     */
    private void syncWithService() {
        if (audioService != null) {
            // The buttons follow whether the service is playing anything. Paused starts blinking
            // the current time, and playing, stopped and preparing stop it.
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopStatusBlink();
                setStatus(getStatusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startStatusBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopStatusBlink();
                setStatus(getStatusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null &&
                        currentItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isEntryPresent(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateStatusFor(String uri) {
        // Nothing changes until the cache service is bound. The cache connection callback then
        // calls this again.
        if (audioCacheService != null) {
            setStatus(audioCacheService.getItemStatus(uri));
        }
    }

    private void updateProgressFor(String uri) {
        // Only positive stored positions move the bar. Zero or negative values leave the bar and
        // time as they are.
        if (audioCacheService != null) {
            int position = audioCacheService.getItemPosition(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                String strPosition = ByteSizeFormatter.formatDurationMillis(position);
                setCurrentTime(strPosition);
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time text is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // The bar is looked up on every call rather than through getSeekBar, so it is found again
        // after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isServicePlayingTrack =
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            // When the service has this track loaded, the service's duration and position are
            // used, and the bar refreshes once a second while playing. Otherwise the position
            // stored in the cache for the shown item is used.
            if (audioService.hasTrackLoaded() && isServicePlayingTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentMillis = audioService.getPosition();
                if (currentMillis > 0) {
                    seekBar.setProgress(currentMillis);
                    String strPosition = ByteSizeFormatter.formatDurationMillis(currentMillis);
                    setCurrentTime(strPosition);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int durationMillis = audioService.getDuration();
                if (durationMillis > 0) {
                    String strDuration = ByteSizeFormatter.formatDurationMillis(durationMillis);
                    setTotalTime(strDuration);
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final AudioItem currentItem;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                } else {
                    currentItem = null;
                }
                if (audioCacheService != null && currentItem != null) {
                    int currentMillis = audioCacheService.getItemPosition(currentItem.uri);
                    if (currentMillis > 0) {
                        seekBar.setProgress(currentMillis);
                        String strPosition = ByteSizeFormatter.formatDurationMillis(currentMillis);
                        setCurrentTime(strPosition);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // once we have a valid seekbar, add a listener that will update the service
            // if the change is initiated by the user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isServicePlayingTrack =
                                (playlist != null &&
                                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 audioService.currentTrackIndex == trackIndex);
                        if (isServicePlayingTrack)
                            audioService.seekTo(progress);
                        String strPosition = ByteSizeFormatter.formatDurationMillis(progress);
                        setCurrentTime(strPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(getCurrentUri(), progress);
                        }
                    }
                }
            });
            // The pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && 
                                   isServicePlayingTrack);
        }
    }

    /**
     * This reschedules itself every 1000 ms while the service plays and stops rescheduling once
     * playback pauses or stops. A null seekBar, as after onStop, or an unbound service also ends
     * the chain. The bar moves only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && 
                (audioService.isPlaying() || audioService.isPaused())) {
                // make sure trackIndex is the track index this activity is managing
                boolean isServicePlayingTrack =
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (isServicePlayingTrack) {
                    int currentMillis = audioService.getPosition();
                    if (currentMillis > 0) {
                        seekBar.setProgress(currentMillis);
                        String strPosition = ByteSizeFormatter.formatDurationMillis(currentMillis);
                        setCurrentTime(strPosition);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // Update the play and pause buttons
    // The play button is only visible if the audio is not playing
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A tap on the button container pauses while playing and plays otherwise. The play and
        // pause buttons swap visibility accordingly.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private TextView getTotalTime() {
        // Both time views are looked up once and cached. Unlike seekBar and statusText, onStop
        // does not clear them.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        return totalTimeText;
    }

    private void setTotalTime(String totalTime) {
        TextView totalTimeView = getTotalTime();
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private TextView getCurrentTime() {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        return currentTimeText;
    }

    private void setCurrentTime(String currentTime) {
        TextView currentTimeView = getCurrentTime();
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void startAndBindService(Intent intent) {
        // The intent always starts the service, so playback outlives this activity's binding. If
        // the service is not bound yet, it is bound with the same intent, and the seek bar refresh
        // happens in onServiceConnected instead of here.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    // main connection between activity and AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            // The binder holds the service weakly. If the reference is already gone, the callback
            // returns without marking the service bound.
            audioService = (AudioService) binder.reference.get();
            if (audioService == null) return;
            audioServiceBound = true;

            updateSeekBar();
	    	// The playlist is reconciled in four cases. An empty service playlist receives this
	    	// one. The same playlist is adopted as the service's copy. A different playlist that
	    	// is preparing, playing or paused is left alone. A different idle playlist is replaced
	    	// with this one.
	    	if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // first assignment
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // update the playlist reference to the service's copy
                    playlist = currentPlaylist;
	    		} else if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                           currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                           currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // don't tell the service to change the playlist
	    		} else {
                    // if playlists don't match and the service isn't currently playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
	    		}

                supportInvalidateOptionsMenu();

                // If the service is paused on this exact track, the time blinks as it does for a
                // Paused broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (currentItem.isSameTrack(serviceItem)) {
                            startStatusBlink();
                        }
                    }
                }
	    	} else { /* playlist is null! */
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it has items, uses player type 2 and was created for this activity class or
                // fragment name. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
	    		if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
	    			String myPlayer = Podcast_1578748468_61332f653a_3bdd1b23f4_Episode.this.getClass().getName();
	    			String listPlayer = servicePlaylist.className;
	    			String listFragment = servicePlaylist.classNameFragment;
	    			if (myPlayer.equals(listPlayer) || myPlayer.contains(listFragment)) {
                        playlist = servicePlaylist;
	    				showTrack(playlist.getCurrentIndex());
	    			}
	    		}
	    	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    // main connection between activity and service
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            
            // Selecting audio_cache.dat and then merging this podcast's cache file has to happen
            // before the status and position lookups below.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat");
		        if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusFor(currentItem.uri);
                        boolean isServicePlayingTrack =
                            audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                        // The stored position is applied only when the service is not on this
                        // track, because otherwise updateSeekBar already shows the live position.
                        if (audioService == null || !isServicePlayingTrack) {
                            updateProgressFor(currentItem.uri);
                        }
                    }
                    updateMenuItems();
		        }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Messages from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev11395.app108560.extra.CURRENT_ITEM");
	    		// A state change counts for this screen only when it comes from player type 2 and
	    		// the shown track is the playlist's current item and the same track as the
	    		// broadcast item. Anything else resets the screen to a non-playing state at 0:00,
	    		// so an episode the service moved away from does not keep showing as playing.
	    		if (playerType == 2 &&
	    			playlist != null &&
	    			currentItem != null &&
	    			playlist.getCurrentIndex() == trackIndex &&
	    			currentItem.isSameTrack(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopStatusBlink();
                        setStatus(getStatusOrDefault(
                            getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopStatusBlink();
                        setStatus(getStatusOrDefault(
                            getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null &&
                                item.isRemote() &&
                                (audioCacheService == null ||
                                 !audioCacheService.isEntryPresent(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go-to-current can only change when playback starts, so it is refreshed only
                    // on Playing.
                    if (AudioService.PlaybackState.valueOf(strState) ==
                            AudioService.PlaybackState.Playing) {
                        updateMenuGoto();
                    }
	    		} else {
                    resetProgress();
	    			updatePlayPauseButtons(false);
                    stopStatusBlink();
	    		}
            } else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
                // Only positions for the shown URI are applied. Each one is also stored in the
                // cache, so the saved resume point follows playback.
                if (isCurrentUri(uri)) {
                    int currentPosition =
                        intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        String strPosition = ByteSizeFormatter.formatDurationMillis((int) currentPosition);
                        setCurrentTime(strPosition);
                    }
	    			if (audioCacheService != null) {
                        audioCacheService.setItemPosition(uri, currentPosition);
	    			}
	    		}
            } else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only if it is playing this playlist
                // and the index actually changed.
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Messages from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra(
                            "com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(
                            "com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0L);
                        // When the total size is known, the status shows "x of y" and the bar
                        // tracks the byte counts, hiding once progress reaches the total. Both
                        // counts go through ByteSizeFormatter.toIntExact because ProgressBar takes
                        // ints. With a total of 0, only the bytes so far are shown.
                        if (totalBytes > 0L) {
                            String strProgress = ByteSizeFormatter.formatByteProgress(context, 
                                    progressBytes, totalBytes, context.getString(
                                            R.string.downloading_x_of_y_bytesize));
                            setStatusText(strProgress);
                            if (downloadProgress == null)
                                downloadProgress =
                                        (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                int progressInt = ByteSizeFormatter.toIntExact(progressBytes);
                                int totalInt = ByteSizeFormatter.toIntExact(totalBytes);
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                downloadProgress.setVisibility(
                                        progressInt < totalInt ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String strProgress = ByteSizeFormatter.formatByteSize(context, 
                                    progressBytes, context.getString(
                                            R.string.downloading_x_bytesize));
                            setStatusText(strProgress);
                        }
            	        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
            	        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String error = 
                                intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown in the
                        // error_message format. Otherwise the generic ERROR label is used.
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
            	        updateMenuItems();
                    }
                }
            }
        }
    }

    // Messages from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
                // Loading either of the two cache files that onServiceConnected selects and merges
                // can change whether the shown episode has an entry, so the menu items are
                // recomputed.
                String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
                if (filename != null && 
                    (filename.equals("audio_cache.dat") || 
                     filename.equals("Podcast_1578748468_61332f653a_3bdd1b23f4_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
            	        updateMenuItems();
            	        setStatus(CacheItem.CacheState.DOWNLOADED);
                        // When the service plays this episode, its current position is saved
                        // together with the DOWNLOADED status. -1 marks "not this episode", and
                        // then only the status is stored.
                        if (audioCacheService != null && playlist != null) {
                            int position;
                            if (isServicePlayingCurrent()) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }
                            if (position != -1) {
                                audioCacheService.setItemStatusAt(from_uri, position,
                                    CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(from_uri,
                                    CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentUri())) {
                        // The deleted notice stays for 4.5 seconds. Then the status is recomputed:
                        // playing or paused from the audio service, otherwise the cache status.
                        // The menu items are refreshed at the same moment.
                        String statusMessage = 
                                context.getString(R.string.status_deleted);
                        setStatusText(statusMessage);
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatus(
                                                audioCacheService.getItemStatus(getCurrentUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(
                                                audioCacheService.getItemStatus(getCurrentUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1578748468_61332f653a_3bdd1b23f4_Episode.this, 
                                    context.getString(R.string.downloaded_file_deleted), 
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentUri())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
            	        updateMenuItems();
                    }
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentUri())) {
                        final String error =
                                intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(
                                    context.getString(R.string.error_message, error));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
            	        updateMenuItems();
                    }
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI in the FILE extra, not FROM_URI. The status string
                // is turned back into a CacheState by enum name.
                final String from_uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
                if (from_uri != null && from_uri.length() > 0) {
                    if (from_uri.equals(getCurrentUri())) {
                        final String strStatus =
                                intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATUS");
                        if (strStatus != null) {
                            final CacheItem.CacheState status =
                                    CacheItem.CacheState.valueOf(strStatus);
                            setStatus(status);
            	            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    //////////////
    // BlinkTimer

    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeText != null) {
                    if (statusBlinkVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    statusBlinkVisible = !statusBlinkVisible;
                }
            }
        });

    private void stopStatusBlink() {
        // The time is left visible after stopping, so a blink stopped mid-cycle does not leave it
        // hidden. The timer is stopped only once currentTimeText has been looked up.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean statusBlinkVisible;

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type label this screen reports to analytics.
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        // Reports this screen to the base class as a detail screen.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false for custom window colour handling.
        return false;
    }
}
