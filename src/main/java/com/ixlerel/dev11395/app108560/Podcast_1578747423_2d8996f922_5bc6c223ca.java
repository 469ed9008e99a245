/*
 * Shows a podcast's tracks in a RecyclerView and drives playback, downloads and track actions
 * through two bound services: the audio player service and the audio cache service. onStart binds
 * both services and registers four local broadcast receivers, and onStop unbinds and unregisters
 * them, so service fields and receivers are live only between those calls. The playlist is either
 * built directly from resource arrays or obtained from the playlist manager, which loads it from a
 * JSON file or expands it from the track resources and reports back by broadcast. A CacheSyncTask
 * reconciles each track's cache state with files on disk and with the player, and the list adapter
 * is refreshed when anything changed. Option menu, context menu and button clicks map to play,
 * pause, stop, rewind, download, delete, share and set-as-ringtone actions; the ringtone path goes
 * through write-settings and storage permission steps.
 */
package com.ixlerel.dev11395.app108560;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast_1578747423_2d8996f922_5bc6c223ca extends AndromoActivity implements
         View.OnClickListener,
         PodcastListAdapter.ItemClickListener,
         PodcastListAdapter.ItemContextListener {

    /**
     * Up navigation is allowed only when the shared static checker reports this activity reachable
     * under the "material" key; one checker instance serves every instance of this class.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activities come from the activity_000_classes string array resource
     * rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static switch read by onCreateTrackContextMenu; when it is false, the "download" and
     * "download and play" context entries are not offered.
     */
    private static boolean downloadEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578747423_2d8996f922_5bc6c223ca_activity_title);
    }

    /**
     * The audio_main layout must provide the recycler, track_title, time_current and
     * contentAdLayout views that this class later looks up by id.
     */
    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value means no playlist
     * receiver is currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent cache reconciliation task; a new one replaces it whenever either service
     * connects or the cache reports LOADED for one of this screen's files, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * When true, track 0 is played once both the player service and the playlist are available; it
     * is cleared right after use so it fires once.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the system asks for a non-configuration instance and reset to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh indicator was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set from
     * playlistExpandable, so only expandable playlists get a refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand; it
     * controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The playlist shown in the list; it can be replaced by the player service's instance on
     * connect, or by the manager's instance when a LOADED or EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    /**
     * The progress updater and the POSITION_CHANGED handler both skip their work while this is
     * null, and onStop sets it back to null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Track index taken from the AutoPlayTrack intent extra; -1 means no auto-play. It is consumed
     * once, either when the player connects or in refreshPlaylistView.
     */
    private int autoPlayIndex = -1;

    /**
     * Last status message shown in the track_title view; it is saved across recreation and shown
     * again in onCreate.
     */
    private String statusText;

    private static AndromoActivity.ReachabilityChecker navigationChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One toast is reused by setRepeatMode, so rapid repeat-mode taps replace the text of the
     * visible toast instead of queueing new ones.
     */
    private Toast toast = null;

    private int unsetMarkerA = -536870913;

    private int unsetMarkerB = -536870913;

    /**
     * audioBinding is set when bindService is requested and audioBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Player service reached through the binder; onServiceDisconnected leaves it in place, and
     * only onDestroy clears it.
     */
    private AudioService audioService; 

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is taken from the binder's serviceRef and may be null, which is why the
            // playlist hand-over below also checks audioService.
            audioService = (AudioService) ((WeakBinder) iBinder).serviceRef.get();
            audioBound = true;
            // If the player already holds a non-empty playlist that isSamePlaylist matches with
            // ours, the player's instance is adopted so that its current track and state show in
            // the list. If the player holds a different non-empty playlist, both are left alone.
            // If the player holds none or an empty one, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist builtPlaylist = audioService.getPlaylist();
                if (builtPlaylist != null && builtPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(builtPlaylist)) {
                        playlist = builtPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) Podcast_1578747423_2d8996f922_5bc6c223ca.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(builtPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                // Cache states are reconciled again now that the player's state is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // An explicit index wins over autoPlayFirst, and both are cleared so auto-play
                // happens once; for example, AutoPlayTrack=3 plays track 3 and resets
                // autoPlayIndex to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The options menu is rebuilt so that onPrepareOptionsMenu recomputes the visibility
            // of goto_current_track against the now-connected player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes here; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Same protocol as audioBound and audioBinding, applied to the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Unlike the player connection, the cache service is used straight away without a null
            // check on the dereferenced reference.
            audioCacheService = (AudioCacheService) ((WeakBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared "audio_cache.dat" file and then merges
            // this screen's own cache file into it; onStart repeats the same pair when the service
            // is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(FILENAME_AUDIO_CACHE);
            // Caching on the player is turned on only when the player is working on this screen's
            // playlist.
            if (Podcast_1578747423_2d8996f922_5bc6c223ca.this.audioService != null && playlist != null &&
                    playlist.isSamePlaylist(Podcast_1578747423_2d8996f922_5bc6c223ca.this.audioService.getPlaylist())) {
                Podcast_1578747423_2d8996f922_5bc6c223ca.this.audioService.setCacheEnabled(true);
            }
            // Giving the adapter the cache service lets each row show its download and playback
            // state.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Reconciliation runs again because cache data is only available once this service is
            // connected.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the snapshot and the adapter's cache makes rows stop showing cache state
            // that can no longer be queried.
            cacheBound = false;
            cacheSnapshot = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * All four receivers are registered here, so they only see broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Each tick flips the time label between visible and invisible; blinkVisible is toggled after
     * it is applied, so with its initial false the first tick hides the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The set-as-ringtone, notification and alarm context groups (1, 2 and 3) act only when the
     * matching flag is true; shareEnabled gates the share entry in the track context menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity; track-info results are posted through it
     * so that dialogs are updated on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Starts at -1 and is set to the display's rotation at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Holds the last swatch colour reported by onToolbarSwatchReady other than -1.
     */
    private int toolbarSwatch;

    /**
     * Reads the player position, shows it on the seek bar and in the time label, and reposts
     * itself every 1000 ms while the player is playing. The loop ends once the player is paused or
     * stopped, or once seekBar is null when it runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            SeekBar bar;
            TextView tv;
            int currentPosition;
            String positionText;
            if (audioService != null && seekBar != null) {
                currentPosition = audioService.getCurrentPosition();
                // A position of -1 from the player means there is none, so the bar is set to -1
                // and the label shows "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    tv = timeCurrentView;
                    if (tv == null) {
                        // The time label is looked up lazily and cached in timeCurrentView, so the
                        // view lookup happens only once per cached reference.
                        tv = (TextView) Podcast_1578747423_2d8996f922_5bc6c223ca.this.findViewById(R.id.time_current);
                    }
                    timeCurrentView = tv;
                    if (timeCurrentView != null) {
                        positionText = ByteSizeFormatter.formatDurationMillis(currentPosition);
                        timeCurrentView.setText(positionText);
                    }
                } else {
                    bar = seekBar;
                    currentPosition = -1;
                    bar.setProgress(currentPosition);
                    tv = timeCurrentView;
                    if (tv == null) {
                        tv = (TextView) Podcast_1578747423_2d8996f922_5bc6c223ca.this.findViewById(R.id.time_current);
                    }
                    timeCurrentView = tv;
                    if (timeCurrentView != null) {
                        positionText = "0:00";
                        timeCurrentView.setText(positionText);
                    }
                }
                // The runnable is posted on the seek bar itself, so no reschedule happens while
                // the player is paused or stopped.
                if (audioService.isPlaying()) {
                    bar = seekBar;
                    currentPosition = 1000;
                    bar.postDelayed(progressUpdater, currentPosition);
                }
            }
        }
    };

    /**
     * Lower-cases the fixed "Podcast" label and returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onStart registers it and
     * onStop removes it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	   @Override
    	   public void onReceive(Context context, Intent intent) {
    	      String action = intent.getAction();
    	      if (!"com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	          "com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR".equals(action);
    	      }
    	   }
    }

    /**
     * Text for the track info dialog (id 2); startTrackInfo fills it, onSaveInstanceState saves it
     * and onCreate restores it, so a recreated activity shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched while the progress dialog (id 3) is shown; it
     * is saved as the "GettingTrackInfo" parcelable, and its presence after a restore counts as
     * having had track info open.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the pending track; onDestroy cancels it, and so does cancelling the
     * progress dialog.
     */
    TrackInfoTask metadataTask;
    /**
     * isDifferentFromLast compares live-stream URIs against this value; when they are equal, the
     * listener-stats fetch is skipped and empty stats are shown instead.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; it is saved while the dialog
     * shows and reapplied when the description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * -1 means unset; onCreate replaces it with ActivityNavigation.getActivityIndex(this), and the
     * share code passes it to ActivityNavigation.getActivityTitle to get the fallback title.
     */
    int themeColor = -1;

    // Intent extras
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Bundle savedState = savedInstanceState;

        setToolbarTitle(R.string.Podcast_1578747423_2d8996f922_5bc6c223ca_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are declared not to change the RecyclerView's own size, which lets adapter updates
        // skip re-measuring the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ActivityNavigation.getActivityIndex(this);
        }

        // True when the saved state shows the track info dialog open or a fetch pending; it
        // shortens the playlist load age to 0 below.
        boolean hadTrackInfo = false;
        if (savedState != null) {
            hadTrackInfo = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            // The restored status message is written back into the track title view immediately.
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, -1 is kept, which means no auto-play.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate asks for auto-play of the first track; only an explicit
        // AutoPlayTrack index can trigger auto-play from here.
        autoPlayFirst = false;

        // When the playlist manager already holds a playlist, it is taken from the manager rather
        // than loaded or built here. The flags come from the saved bundle, or are worked out again
        // on a first start.
        if (!Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.hasPlaylist(this)) {
            // Expandability is decided from the track types and files arrays, so it is recomputed
            // on each fresh start in this branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_types, R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 86,400,000 ms (24 hours) old; when
                // the track info dialog was showing or pending, 0 is passed instead.
                long maxAgeMilli = (!showingTrackInfo && !hadTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilli);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays with
                // manual advance and repeat off; the shuffle mode comes from currentShuffleMode,
                // which resolves to SEQUENTIAL while neither playlist nor audioService is set yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.playlistId = "Podcast_1578747423_2d8996f922_5bc6c223ca/podcast_playlist_1";
                    Playlist.PlaylistBuilder obj = builder.addTracksFromResources(this, R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_files,R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_titles,R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_descriptions,R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_types);
                    obj.advanceMode = Playlist.AdvanceMode.MANUAL;
                    obj.shuffleMode = this.currentShuffleMode();
                    obj.repeatMode = Playlist.RepeatMode.OFF;
                    obj.detailActivityClassName = "com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca_Episode";
                playlist = obj.build();
                refreshPlaylistView();
            }
        } else {
            // Reusing the manager's playlist skips any load; the expansion flags are only
            // recomputed when there is no saved bundle, because a bundle has already restored
            // them.
            playlist = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getPlaylist();
            refreshPlaylistView();
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_types, R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still working, the refresh indicator is requested; before the menu
            // exists this only sets startProgressWhenReady.
            if (Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.isWorking(this)) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The current display rotation is recorded when a display is available; otherwise
        // displayRotation stays -1.
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowMgr.getDefaultDisplay();
    	if (display != null)
    	{
    		displayRotation = display.getRotation();
    	}
    }

    /**
     * This screen's cache file, merged into the cache service's current "audio_cache.dat"; a
     * LOADED broadcast naming either file triggers a resync.
     */
    static final String FILENAME_AUDIO_CACHE = "Podcast_1578747423_2d8996f922_5bc6c223ca_cache.dat";

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content banner is loaded again into the same container when the base class signals a
        // delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is re-read on every start so preference changes made elsewhere take
        // effect on return.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binding only when neither bound nor binding prevents a second bind when onStart runs
        // again before the first connection arrives.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it; BIND_IMPORTANT raises its priority while bound.
            int flags = (BIND_AUTO_CREATE | BIND_IMPORTANT);
            Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, flags);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(FILENAME_AUDIO_CACHE);
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // it after unregistering, so each start and stop pair registers and removes it exactly
        // once.
        if (cacheReceiver ==  null) {
            // Covers every cache event that AudioCacheServiceReceiver handles: download finished,
            // status change, already cached, deleted, loaded, cancelled and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
                filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
                filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
                filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
                filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver(); 
                if (cacheReceiver != null) {
                    localBroadcastManager.registerReceiver(cacheReceiver, filter);
                }
        }

        if (audioServiceReceiver == null) {
            // Player events: state, now-playing text, position, track change and error;
            // AudioServiceReceiver ignores them unless the player holds this playlist.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
                filter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
                filter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
                filter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }

            if (ringtoneReceiver == null) {
                // Ringtone results from SetRingtoneService go to SetRingtoneReceiver.
                IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET");
                    filter.addAction("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                    if (ringtoneReceiver != null) {
                        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
                    }
            }

            if (playlistReceiver == null) {
                // Playlist manager results for this screen's playlist; the action names carry this
                // screen's prefix, so other screens' managers are not heard.
                IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                    if (playlistReceiver != null) {
                        localBroadcastManager.registerReceiver(playlistReceiver, filter);
                    }
            }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: an EXPANDED status starts a new expansion,
        // a SAVED status reloads the saved file with a 24-hour maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refreshState();
            PlaylistStatus status = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are written to preferences on every pause, so
        // restoreListPosition finds them later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving, except while the manager reports an
        // expansion in progress.
        if (playlistExpandable && !Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // A running reconciliation is cancelled; onPostExecute checks isCancelled and will not
        // touch the adapter afterwards.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter's cache reference is dropped before the cache service is unbound, so rows
        // stop querying it.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // requestSave is given the current service reference, which is null when the cache service
        // never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // All four local receivers are removed, so no broadcast reaches this activity while it is
        // stopped.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; showStatusText looks up the track title view again when it is
        // next needed.
        trackTitleView = null;
        seekBar = null;

        // Hiding the indicator also clears startProgressWhenReady, so a stopped screen does not
        // replay a refresh animation.
        hideRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled so that its listener does not reach a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flag is set when the system keeps state across a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    	// Called when the user leaves the activity, e.g. with the HOME button
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is saved only when a fetch is underway; onCreate treats a restored one
        // as a reason to load the playlist with a 0 maximum age.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the track info dialog is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The expansion result does not come back directly: the manager answers with a
        // PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver handles and where
        // the refresh indicator is hidden.
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast_1578747423_2d8996f922_5bc6c223ca/podcast_playlist_1";
            builder.advanceMode = Playlist.AdvanceMode.MANUAL;
            builder.shuffleMode = currentShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.detailActivityClassName = "com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca_Episode";

        // This playlist has no tracks added here, unlike the non-expandable branch of onCreate; it
        // only carries id, modes and detail screen to the manager, which fills it from the
        // resource ids passed below.
        Playlist tempList = builder.build();

        Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.setPlaylist(tempList);

        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_files);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_titles);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_descriptions);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1578747423_2d8996f922_5bc6c223ca_track_types);

        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578747423_2d8996f922_5bc6c223ca_playlist.json");
        // The manager is asked to save the expanded playlist to the JSON file named above, which
        // loadPlaylist later reads.
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the options menu is not built yet, this only sets startProgressWhenReady so the
        // indicator starts once the refresh item exists.
        showRefreshIndicator();
    }

    private void refreshPlaylistView() {
        // Called from onCreate, which sets the recycler before any call; without a recycler there
        // is nothing to update.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current playlist and, when bound,
        // the cache service.
        if (recyclerView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1578747423_2d8996f922_5bc6c223ca);
            recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // The saved first-visible row is applied after every adapter update, which also runs when
        // a broadcast delivers a new playlist.
        restoreListPosition();

        // Auto-play needs both a playlist and a connected player; otherwise it waits for
        // onServiceConnected, which checks the same flags.
        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play starts only if the player is stopped, or paused on a different playlist;
        // anything else, such as playing or being paused on this playlist, is left alone, but the
        // request is still cleared. For example, index 2 with the player paused on this playlist
        // plays nothing and resets autoPlayIndex to -1.
        if (autoPlayIndex >= 0) {
            boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Intent extra key under which the Episode screen receives the chosen track index.
     */
    static final String TRACK_INDEX = "TRACK_INDEX";
    
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1578747423_2d8996f922_5bc6c223ca_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(TRACK_INDEX, position);

            // The Episode screen obtains the playlist through the manager's static holder, so it
            // must be set before launching.
            Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.setPlaylist(playlist);

            // The launch runs as the completion action of the interstitial, so the Episode screen
            // opens after the ad step.
            ActivityLaunchAction onFinish = new ActivityLaunchAction(this, intent);
            AdManager.showInterstitial(this, onFinish);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current track is moved before the item lookup, so it stays moved even when no
            // item is found and the method returns early.
            playlist.setCurrentTrack(position);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so without an adapter nothing is played.
            item = (AudioItem) adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The player gets this playlist before the play intent is sent, so the TRACK_INDEX
            // extra refers to this playlist's indexes.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // A position saved in the cache resumes playback there; a negative result means
                // none and adds no SEEK_TO, while 0 is still sent.
                int position_ = audioCacheService.getItemPosition(item.uri);
                if (position_ >= 0) {
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", position_);
                }
            }
            startService(intent);
            // The track title view is dropped so showStatusText looks it up again.
            trackTitleView = null;
            // If the player connection was lost, it is bound again with the same play intent.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to both the player and the local playlist, then persists its enum name
     * under REPEAT_MODE in the "SoundBoardActivity" preferences file; commit writes synchronously.
     * Menu callers pass a null status and get no toast, while the repeat button passes text to
     * show.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev11395.app108560.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    /**
     * Lookup order is the local playlist, then the player's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }
    
    // Restore the index of the list's first visible
    // item
    private void restoreListPosition() {
        // Without a saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Save the index of the list's first visible
    // item
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // The playlist's state name and current track are stored next to the list
                    // index in the same per-activity preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When share is visible it is forced into the toolbar with its share icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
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

        // The refresh item is kept only for expandable playlists; a refresh indicator requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "go to current track" entry is visible only when the player holds this playlist and
        // a current track is set (not -1).
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist == null || audioService == null) {
                visible = false;
            } else {
                boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentTrack();
                visible = (isOurs && index != -1);
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled here, including both shuffle entries, fall through to the base
        // class at the end.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only with a playlist; without one they go to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track: {
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    // Opens the Episode screen on the player's current track only if the player
                    // holds this playlist; otherwise the same "no current track" toast appears as
                    // when nothing is bound.
                    boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentTrack();

                    if (isOurs && index != -1) {
                        Intent intent = new Intent(this, Podcast_1578747423_2d8996f922_5bc6c223ca_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX, index);

                        Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.setPlaylist(playlist);

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the list returns to the same
                // row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                        audioService.getClass()));
                }
            } break;
            case R.id.share: {
                final String EMPTY = "";
                String message = EMPTY;
                // While the player is active, the message combines the now-playing text (unless
                // empty or equal to the no_track string) with the current item's URI, separated by
                // a space.
                if (audioService != null && audioService.isActive()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    // Without an active player, the local playlist's current track is shared
                    // through buildShareText.
                    if (playlist != null && playlist.getCurrentTrack() != -1) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening_to string formatted with this activity's
                // title.
                if (message.length() == 0) {
                    String ourTitle = ActivityNavigation.getActivityTitle(this, themeColor);
                    message = getString(R.string.listening_to, ourTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            } break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Returns the base class's answer for anything this switch did not handle.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns true whenever the player holds a playlist that isSamePlaylist matches with ours,
     * whether or not audio is currently playing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position, and the group id selects the action that
        // onContextItemSelected carries out.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only the header and the share entry can appear.
            if (audioCacheService != null) {
                // The first branch covers remote items that are not local files and not yet
                // cached; everything else takes the play, pause, stop, rewind and delete branch.
                boolean eligible = (currentItem != null && currentItem.isRemote() && !currentItem.isLocalFile() &&
                        !audioCacheService.isCached(currentItem.uri)) ? true : false;

                if (eligible) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(currentItem.uri);
                        // Downloads are offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is also withheld while it is
                        // streaming. For example, a STREAMING item gets only the plain download
                        // entry (group 12).
                        boolean downloadable = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getState(currentItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel (group 13) is offered only while the item is downloading.
                    if (audioCacheService.getState(currentItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getState(currentItem.uri);
                    // Stream (group 14) is offered unless the item is already streaming,
                    // downloading, downloaded or playing.
                    boolean streamable = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isPlaying = false;

                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlaying = true;
                    }

                    // eligible now means that this row is the current track of the playlist the
                    // player holds.
                    eligible = (isPlaying && playlist.isCurrentTrack(position));
                    if (eligible && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears when the current row is playing or paused; rewind appears when
                    // the player's position is past 0, or for other rows when the cache has a
                    // saved position past 0.
                    if (eligible && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getItemPosition(currentItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isPlaying = false;

                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlaying = true;
                    }
                    // Here isPlaying means that the row is the player's current track in this
                    // playlist.
                    isPlaying = isPlaying && playlist.isCurrentTrack(position);

                    AudioService.PlaybackState state = playlist.state;
                    // Play (group 15) is hidden only when this row is current and the playlist's
                    // state is Playing; note that the local playlist state is read, not the
                    // player's.
                    if (!(isPlaying && state == AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlaying) {
                        // Pause is offered for the Playing and Preparing states, and stop for
                        // every state except Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (audioCacheService.getItemPosition(currentItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete (group 19) is offered only for items the cache reports as cached.
                    if (currentItem != null && audioCacheService.isCached(currentItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (group 4) is appended for any valid position when sharing is enabled.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position and goes to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 opens the progress dialog (id 3); onPrepareDialog then starts the metadata
            // fetch for pendingItem.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                    case 1:
                        // Groups 1, 2 and 3 choose ringtone, notification or alarm. Write-settings
                        // access is checked first, and the storage permission step follows. The
                        // track position travels as the second argument and reaches setAsRingtone
                        // as its item id.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // A missing playlist or item produces a toast, and no share intent is
                            // started.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(itemId);
                                if (currentItem != null) {
                                    String message = buildShareText(currentItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                ActivityNavigation.getActivityTitle(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        Intent downloadAndPlayIntent;
                        boolean eligible;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            // Only remote items that are not live streams can be downloaded.
                            eligible = (currentItem != null && currentItem.isRemote() && !currentItem.mediaType.isLiveStream()) ? true : false;
                            if (eligible) {
                                // A fresh request code keeps each PendingIntent distinct, so the
                                // system does not merge one track's play intent with another's.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPendingPlayIntent(Podcast_1578747423_2d8996f922_5bc6c223ca.this, playlist,
                                        itemId, currentItem.title, requestCode);
                                if (pendingIntent != null) {
                                    // With the cache service bound, the download is started
                                    // directly; otherwise a DOWNLOAD intent carries the URI, the
                                    // autoplay flag and the pending play intent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                                    } else {
                                        downloadAndPlayIntent = new
                                        Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(),AudioCacheService.class);
                                        downloadAndPlayIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", currentItem.uri);
                                        downloadAndPlayIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
                                        downloadAndPlayIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadAndPlayIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            // Same eligibility as "download and play", but with autoplay off and
                            // no pending play intent.
                            eligible = (currentItem != null && currentItem.isRemote() && !currentItem.mediaType.isLiveStream()) ? true : false;
                            if (eligible) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentItem.uri, false);
                                } else {
                                    downloadAndPlayIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlayIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", currentItem.uri);
                                    downloadAndPlayIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                                    startService(downloadAndPlayIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null) {
                                audioCacheService.cancelDownload(currentItem.uri);
                            }
                        }
                        break;
                    case 14:
                        // Streaming and playing both go through playTrack; the cache service's
                        // state decides whether the file or the stream is used.
                        playTrack(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause is sent only when the row is the player's current track of this
                        // playlist.
                        if (audioService != null && playlist != null) {
                            boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playlist.isCurrentTrack(itemId);
                            if (isOurs && isCurrent) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                startService(new Intent(audioService.getPauseAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                                        audioService.getClass()));
                            }
                        }
                        break;
                    case 17:
                        // Stop follows the same rule as pause: only for the player's current track
                        // of this playlist.
                        if (audioService != null && playlist != null) {
                            boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playlist.isCurrentTrack(itemId);
                            if (isOurs && isCurrent) {
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                startService(new Intent(audioService.getStopAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                                        audioService.getClass()));
                            }
                        }
                        break;
                    case 18:
                        // For the current track of this playlist the player seeks to 0 and the
                        // saved cache position is reset too; for any other row only the saved
                        // position is reset, which needs the cache service. The list is refreshed
                        // only if something was reset.
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playlist.isCurrentTrack(itemId);
                            if (isCurrent && isOurs) {
                                rewound = true;
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                                }
                            } else if (audioCacheService != null) {
                                rewound = true;
                                audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                            }

                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null) {
                                // Deletion goes to the bound cache service, or through a DELETE
                                // intent when it is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(currentItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", currentItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups go to the base class; every handled group returns true.
                        return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // Wraps the play intent as a service PendingIntent with flags 0 under the caller's request
        // code; the cache service fires it after a "download and play".
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // The intent names the player service, the track index, the player type, the playlist id
        // when a playlist is given, the manager prefix, and the title when it is non-empty.
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.TITLE", trackTitle);
        }

        // Set an intent to load the playlist if necessary
        Intent loadIntent = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.createLoadIntent(context, "Podcast_1578747423_2d8996f922_5bc6c223ca_playlist.json");
        // The load intent gets its own request code so that it does not collide with the outer
        // play PendingIntent.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * The ringtone request is remembered across the permission dialog and the settings screen; -1
     * means none, and every outcome resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingActionType = -1;
    /**
     * Activity result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private void requestStoragePermission(int requestCode, int actionType) {
        pendingRequestCode = requestCode;
        pendingActionType = actionType;
        // With the permission already granted, the action runs at once; otherwise a rationale
        // dialog appears when the system asks for one, and the permission request is made directly
        // when it does not.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and maps it to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // For example, requestCode 2 with actionType 5 sets track 5 as the notification sound;
            // other codes do nothing but still clear the pending fields.
            switch (requestCode) {
                case 1:
                    setAsRingtone(actionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(actionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(actionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingActionType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel) {
        // Both permission steps confirm through here, passing one click listener that treats
        // BUTTON_POSITIVE as consent and anything else as refusal, plus a cancel listener that
        // clears the pending request.
        new AlertDialog.Builder(this).b(message).a(onClick).b(onClick).a(onCancel).b().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the system delivers when a request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingActionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingActionType = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int actionType) {
        pendingRequestCode = requestCode;
        pendingActionType = actionType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The settings screen is opened for this app's package; its result arrives
                        // in onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.ixlerel.dev11395.app108560"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through
                    default:
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so access is assumed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            android.provider.Settings.System.canWrite(Podcast_1578747423_2d8996f922_5bc6c223ca.this) : true;
    }

    private void startTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        // The fetch counts as finished as soon as a result arrives; the dialog work is then posted
        // to the UI handler.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds and prepares it again.
                    removeDialog(3);
                    // Null or empty stats give a title-only dialog with no stream section;
                    // otherwise the song title is appended after two line separators, for example
                    // "Station" and "Song" become "Station", a blank line, then "Song".
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol +stats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status line reads online when streamStatus is non-zero, followed by
                        // the current/unique, peak and maximum listener counts and the bitrate,
                        // each on its own line.
                        trackInfoShoutcast = getString(stats.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled in onPrepareDialog from the fields set above.
                    showDialog(2);
                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLast(String fromUri) {
        // A null URI gives false; any other URI gives true unless it equals lastBadHtml, so with
        // lastBadHtml null every non-null URI counts as different.
        if (fromUri != null) {
            if (!fromUri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView, where onPrepareDialog and
                // onSaveInstanceState find its children.
                LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Podcast_1578747423_2d8996f922_5bc6c223ca.this).a().a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by its button or by cancelling clears
                            // showingTrackInfo, so it is not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).a(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                    }
                    }).b();
            } break;
            case 3: {
                // An indeterminate progress dialog that stays up until startTrackInfo removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and forgets the pending item; with no
                        // task running, the dialog only closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs on every show, so the text is refreshed each time the dialog reappears.
        super.onPrepareDialog(id, dialog);

        int visible;

        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (t != null) {
                // A missing or empty title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    t.setText(trackInfoTitle);
                } else {
                    t.setText(getString(R.string.track_has_no_title));
                }
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream stats, description) follows one rule: with
            // a non-empty value, its heading, divider and text are shown; otherwise all three are
            // GONE.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                visible = View.VISIBLE;
                if (artistHeading != null) {
                    artistHeading.setVisibility(visible);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(visible);
                }
            } else {
                visible = View.GONE;
                if (artistHeading != null) {
                    artistHeading.setVisibility(visible);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setVisibility(visible);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            t = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                visible = View.VISIBLE;
                if (albumHeading != null) {
                    albumHeading.setVisibility(visible);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(visible);
                }
            } else {
                visible = View.GONE;
                if (albumHeading != null) {
                    albumHeading.setVisibility(visible);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setVisibility(visible);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            t = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                visible = View.VISIBLE;
                if (yearHeading != null) {
                    yearHeading.setVisibility(visible);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(visible);
                }
            } else {
                visible = View.GONE;
                if (yearHeading != null) {
                    yearHeading.setVisibility(visible);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setVisibility(visible);
                }
            }

            final View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scText_ = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                visible = View.VISIBLE;
                if (scHeading != null) {
                    scHeading.setVisibility(visible);
                }
                if (scLine != null) {
                    scLine.setVisibility(visible);
                }
                if (scText_ != null) {
                    scText_.setText(trackInfoShoutcast);
                    scText_.setVisibility(visible);
                }
            } else {
                visible = View.GONE;
                if (scHeading != null) {
                    scHeading.setVisibility(visible);
                }
                if (scLine != null) {
                    scLine.setVisibility(visible);
                }
                if (scText_ != null) {
                    scText_.setVisibility(visible);
                }
            }

            final View lyricsHeading = trackInfoView.findViewById(R.id.description_heading);
            View lyricsLine = trackInfoView.findViewById(R.id.description_line);
            t = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                visible = View.VISIBLE;
                if (lyricsHeading != null) {
                    lyricsHeading.setVisibility(visible);
                }
                if (lyricsLine != null) {
                    lyricsLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(visible);

                    // The saved scroll offset is applied in a posted runnable, after the
                    // description text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                visible = View.GONE;
                if (lyricsHeading != null) {
                    lyricsHeading.setVisibility(visible);
                }
                if (lyricsLine != null) {
                    lyricsLine.setVisibility(visible);
                }
                if (t != null) {
                    t.setVisibility(visible);
                }
            }
        } else if (id == 3) {
            // The fetch depends on the kind of item: live streams use CacheCheckTask, assets use
            // AssetInfoTask, and everything else uses MetadataLoadTask. Every listener sends its
            // result or cancellation to startTrackInfo.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.mediaType.isLiveStream()) {
                    // A live-stream URI equal to lastBadHtml skips the fetch and shows empty stats
                    // at once.
                    if (isDifferentFromLast(currentItem.uri)) {
                        pendingItem = currentItem;
                        TrackInfoTaskListener infoListener = new TrackInfoTaskListener() {
                            public final void onTrackInfo(String info, ListenerStats stats) {
                                startTrackInfo(currentItem, stats);
                            }

                            public final void onCancel(String station, Throwable exception) {
                                startTrackInfo(currentItem, ListenerStats.empty());
                            }
                        };
                        CacheCheckTask task = new CacheCheckTask(infoListener);
                        metadataTask = task;
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        startTrackInfo(currentItem, ListenerStats.empty());
                    }
                } else {
                    pendingItem = currentItem;
                    TrackInfoTaskListener infoListener = new TrackInfoTaskListener() {
                        public final void onTrackInfo(String info, ListenerStats stats) {
                            startTrackInfo(currentItem, stats);
                        }

                        public final void onCancel(String info, Throwable exception) {
                            startTrackInfo(currentItem, ListenerStats.empty());
                        }
                    };
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        metadataTask = task;
                        try {
                            String filePath = currentItem.uri;
                            // The playlist's asset folder prefixes the asset path when set; for
                            // example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            String uri_lowerCase = playlist.assetFolder;
                            if (uri_lowerCase != null && !"".equals(uri_lowerCase)) {
                                filePath = uri_lowerCase + "/" + filePath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        startTrackInfo(currentItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(infoListener);
                        metadataTask = task;
                        task.execute(new String[]{currentItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // Without a pending item, such as after a restore with none saved, the progress
                // dialog is removed.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen continues with the storage step when writing is now
        // allowed and a request is pending; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingActionType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingActionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable.
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setAsRingtone(int itemId, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and, for ringtones only, a phone-capable device; notification and alarm sounds
        // skip the phone check.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(itemId) ?
                        playlist.getItem(itemId) : null;
                if (currentItem != null) {
                    if (currentItem.mediaType.isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringIntent = new Intent(Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                                    SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist's asset folder
                            // and the ringtone type, and reports back by broadcast.
                            ringIntent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM", currentItem);
                            ringIntent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            ringIntent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            // Only the three RingtoneManager types used in this class are accepted; any other
            // value throws.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType); //NON-NLS
        }
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state; read-only or removed
        // storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem item){
        final String NULL_TEXT = "";
        String text = NULL_TEXT;
        if (item != null) {
            String title = item.title;
            // For a titled item, the present fields among artist, album and date go in
            // parentheses, joined by ", ", followed by a space and the URI; for example "Ep 1
            // (Ann, <date>) uri". An untitled item gives just its URI, and a null item gives an
            // empty argument.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String time = item.date;

                boolean isArtistPresent = (artist != null && artist.length() > 0) ? true : false;
                boolean isAlbumPresent = (album != null && album.length() > 0) ? true : false;
                boolean isTimePresent = (time != null && time.length() > 0) ? true : false;

                if (isArtistPresent || isAlbumPresent || isTimePresent) {
                    title += " (";
                    if (isArtistPresent) {
                        title += artist;
                        if (isAlbumPresent) {
                            title += ", " + album;
                        }
                        if (isTimePresent) {
                            // The date is parsed with DateParser and formatted as an abbreviated
                            // date without time.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(time).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (isAlbumPresent) {
                        title += album;
                        if (isTimePresent) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(time).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (isTimePresent) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(time).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                text = title;

                if (text.length() > 0) {
                    text += " ";
                }

                text += item.uri;
            } else {
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the player and asks for its current track, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                    audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentTrack() : 0;
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the player holds this playlist, previous goes to the player; otherwise only
            // the local cursor moves and the rows are refreshed, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                    audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next follows the same rule as previous, moving the local cursor with a MANUAL
            // advance reason.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, Podcast_1578747423_2d8996f922_5bc6c223ca.this,
                    audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; only the local
            // playlist is changed, not the player.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            final String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast; with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                default:
                    break;
            }
        }
    }

    private void showRefreshIndicator() {
        // With the refresh item present, it goes to MenuItemCompat and the deferred flag is
        // cleared; otherwise the flag is set, and onCreateOptionsMenu calls this again once the
        // item is found.
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        // The deferred flag is cleared even when there is no menu item yet.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion instead.
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.action.LOAD", null, Podcast_1578747423_2d8996f922_5bc6c223ca.this, Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578747423_2d8996f922_5bc6c223ca_playlist.json");
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.action.SAVE", null, Podcast_1578747423_2d8996f922_5bc6c223ca.this, Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578747423_2d8996f922_5bc6c223ca_playlist.json");
        // The playlist goes to the manager's static holder first, because the SAVE intent carries
        // only the file name.
        Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void showStatusText(String text) {
        statusText = text;
        // The title view is looked up lazily; it is null after onStop or playTrack.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // The field is read once into a local, so the null check and the path lookup use the same
        // reference even if onStop clears it meanwhile; a null or empty file name gives false.
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getCachedFilePath(fileName)).exists();
    }

    // Carries the current track and state of the service's playlist over to a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the player's playlist is the same playlist as the new one but not the one shown,
        // its current track is carried over: either the player's index if it still matches the
        // player's item, or that item found in the new list by identity and then by URI. For
        // example, an item that moved from index 2 to 5 becomes current at 5. If the player holds
        // an unrelated playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist builtPlaylist = audioService.getPlaylist();
            if (builtPlaylist != null) {
                Playlist.checkConsistency();
                if (!builtPlaylist.isSameAs(playlist)) {
                    if (!builtPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = builtPlaylist.getCurrentTrack();
                    if (currentTrack == -1 || !AudioItem.areSame(builtPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOfItem(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentTrack(currentTrack);
                    }
                }
                // The player's state is copied onto the new playlist whenever the player holds any
                // playlist, including when only the current-track mapping above was skipped.
                newPlaylist.state = audioService.getState();
            }
            // The player ends up holding the new playlist, also when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change only refreshes the rows; the adapter reads the new states from the
            // cache service.
            if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1578747423_2d8996f922_5bc6c223ca.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
                // Only LOADED events for the shared cache file or this screen's file cause a
                // resync and row refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals(FILENAME_AUDIO_CACHE))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                // A non-empty error message from the cache service is shown as a long toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1578747423_2d8996f922_5bc6c223ca.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every player broadcast is ignored unless the player holds this playlist.
            boolean isPlaylistPlaying = Podcast_1578747423_2d8996f922_5bc6c223ca.this.isPlaylistPlaying();
            if (!isPlaylistPlaying) {
                return;
            }

            if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label follow the position extra, which defaults to 0
                    // when missing.
                    int currentPosition = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    TextView tv = timeCurrentView;
                    if (tv == null) {
                        tv = (TextView) findViewById(R.id.time_current);
                    }

                    timeCurrentView = tv;
                    if (timeCurrentView != null) {
                        String positionText = ByteSizeFormatter.formatDurationMillis(currentPosition);
                        timeCurrentView.setText(positionText);
                    }
                }
            } else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                // A player error replaces the status text in the track title view.
                if (statusText != null) {
                    Podcast_1578747423_2d8996f922_5bc6c223ca.this.showStatusText(statusText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist initialPlaylist;
                boolean shouldPlay;

                // Whether to hand the new playlist to the player is decided before the playlist
                // field is replaced: only when the player has no playlist or still holds ours.
                shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    // The shuffle mode is read before the replacement, so the new playlist keeps
                    // the old shuffle setting while repeat is reset to OFF.
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                initialPlaylist = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getPlaylist();
                if (initialPlaylist != null) {
                    playlist = initialPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Only a loaded playlist is saved again right away; the expanded one was
                    // already saved by the manager at the activity's request.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh expansion is started.
                expandPlaylist();
            } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist initialPlaylist;
                boolean shouldPlay;

                shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                initialPlaylist = Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.getPlaylist();
                if (initialPlaylist != null) {
                    playlist = initialPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The refresh indicator is hidden even if the manager held no playlist.
                hideRefreshIndicator();
            } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant; any
                    // other string throws IllegalArgumentException. Only an expansion error hides
                    // the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread over every playlist item: it clears download flags whose files are
     * gone, confirms downloads whose files exist, requeues queued downloads, and aligns playing
     * states with the player. It returns true when any state changed, so onPostExecute refreshes
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        CacheSyncTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // The cache service field is read once, so a later null from onStop does not affect
            // this pass.
            final AudioCacheService audioCacheService = Podcast_1578747423_2d8996f922_5bc6c223ca.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                String uri;
                CacheItem.CacheState state;

                // When canReadFiles() is false, cacheExists stays false below, so every item
                // flagged as downloaded is marked not downloaded.
                boolean connectivityCheckFiles = ConnectivityCheck.canReadFiles();
                boolean connectivityCheckDownloads = ConnectivityCheck.canDownload();
                if (audioService != null) {
                    boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, items are compared against
                    // AudioItem.empty() instead of the player's current item.
                    AudioItem currentItem = isOurs ? audioService.getCurrentItem() : AudioItem.empty();

                    int i = 0;
                    int n = playlist.size();

                    // The loop stops early once the task is cancelled.
                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            state = CacheItem.CacheState.NONE;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = false;
                                    if (connectivityCheckFiles) {
                                        cacheExists = cachedFileExists(cacheItem.fileName);
                                    }

                                    if (!cacheExists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // An item in state DOWNLOADED but without the downloaded flag
                                    // gets the flag when its file exists, and is reset to NONE
                                    // otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = false;
                                        if (connectivityCheckFiles) {
                                            cacheExists = cachedFileExists(cacheItem.fileName);
                                        }

                                        if (cacheExists) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, state);
                                        }
                                        result = true;
                                    }
                                }

                                state = cacheItem.state;
                                // Queued items are handed back to the cache for download when
                                // downloads are possible, provided they are remote and not live
                                // streams.
                                if (connectivityCheckDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.mediaType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state on any row that is not the
                                    // player's current item of this playlist is corrected to
                                    // STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                        if (!isOurs || !isCurrent) {
                                            state = CacheItem.CacheState.STOPPED;
                                            audioCacheService.setState(uri, state);
                                            result = true;
                                        }
                                    }
                                }
                            }

                            // The player's current item of this playlist takes STREAMING or
                            // PLAYING while the player plays, and PAUSED while it is paused, even
                            // if the cache had no entry for it.
                            if (isOurs && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setState(uri, state);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setState(uri, state);
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player only the file checks run; queued downloads and playing
                    // states are left as they are.
                    int i = 0;
                    int n = playlist.size();

                    while (i < n && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = false;
                                    if (connectivityCheckFiles) {
                                        cacheExists = cachedFileExists(cacheItem.fileName);
                                    }

                                    if (!cacheExists) {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = connectivityCheckFiles;
                                    if (cacheExists) {
                                        cacheExists = cachedFileExists(cacheItem.fileName);
                                    }

                                    if (cacheExists) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        state = CacheItem.CacheState.NONE;
                                        audioCacheService.setState(uri, state);
                                    }
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task must not touch the adapter, which onStop may already have detached
            // from the cache.
            if (isCancelled()) {
                return;
            }

            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    @Override 
    protected void onToolbarSwatchReady(int primaryVibrant, int primaryVibrantDark) 
    { 
    	// A swatch of -1 is ignored, keeping the previous value.
    	if (primaryVibrant != -1)
		{    		
    		toolbarSwatch = primaryVibrant;
		}
    }

}
