/*
 * Lists podcast episodes in a RecyclerView and drives them through a bound AudioService for
 * playback and a bound AudioCacheService for downloads, both reached through WeakBinder
 * references. The playlist is either built straight from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded or expanded by the PlaylistManager service, whose answers
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers; onStop saves, cancels the cache sync, unbinds and unregisters, so
 * receivers and service calls depend on state set between those two callbacks. CacheSyncTask
 * reconciles cache entries with stored files and the player's current track.
 */
package com.ixlerel.dev11395.app108560;

import android.Manifest;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast_1578747649_9bef825033_29ba244538 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ItemContextListener {

    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * decide whether to continue a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Position of this activity in the app navigation, looked up in onCreate while it is still -1;
     * ActivityNavigation uses it to supply the title for fallback share text.
     */
    int appId = -1;
    /**
     * Group (1 ringtone, 2 notification, 3 alarm) and list position of a ringtone request that is
     * waiting on a permission dialog or the settings screen. Both return to -1 when the request
     * completes, is declined or is cancelled, and onActivityResult only resumes when both differ
     * from -1.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * Fields shown by the track-info dialog; setTrackInfo fills them and they travel through the
     * saved instance state, so onPrepareDialog can redraw the same dialog after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll view to remember how far the description was scrolled.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its button or cancel clears it;
     * onPrepareDialog draws nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view, reset to 0 for each new dialog and applied by a
     * posted scrollTo after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while the progress dialog is up. It is saved as a
     * Parcelable, so after recreation onPrepareDialog restarts the fetch, and onCreate treats a
     * non-null value as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * For a live stream, hasNewBadHtml compares the item uri with this value and only a differing
     * uri triggers a ShoutcastStatsTask. Declared volatile so a write on one thread is seen by the
     * next read on another; kept across recreation.
     */
    volatile String lastBadHtml;

  /**
   * Set from the WeakBinder once the audio connection is made and kept until onDestroy, so it can
   * still refer to the service after an unbind; most methods check it for null before use.
   */
  private AudioService audioService;
  /**
   * serviceBound is true after onServiceConnected and serviceBinding is true while a bind is in
   * flight; onStart binds only when both are false, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
          // The binder only carries a weak reference to the service, so the result can be null;
          // the playlist handover below is skipped in that case.
          audioService = (AudioService) ((WeakBinder) service).serviceRef.get();
          serviceBound = true;
          if (playlist != null && audioService != null) {
              Playlist current = audioService.getPlaylist();
              // An idle service with no playlist or an empty one receives ours. If it already
              // holds a playlist with the same identity, the activity adopts the service's
              // instance instead, so the list and the player share one object and one current
              // index. A playlist with another identity is left alone.
              if (current == null || current.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                  audioService.setCacheEnabled(true);
              } else if (playlist.isSamePlaylist(current)) {
                  playlist = current;
                  audioService.playerType = 2;
                  audioService.setCacheEnabled(true);
                  PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
                  if (adapter != null) {
                      adapter.setPlaylist(current);
                  }
              }
              // Sync runs even when the service only joined an existing session, so the cache
              // states reflect what the service is doing now.
              startCacheSync();
              // A track index from the launching intent wins over pendingAutoPlay, which plays the
              // first track; both are consumed here so updatePlaylistView cannot start them a
              // second time.
              if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  pendingAutoPlay = false;
              } else if (pendingAutoPlay) {
                  playTrack(0);
                  pendingAutoPlay = false;
              }
          }
          // Rebuilds the options menu so goto_current_track is recomputed against the newly bound
          // service.
          supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
          // Only the flag is cleared; audioService keeps its last value until onDestroy.
          serviceBound = false;
      }
    };
  private boolean cacheBound;
  private boolean cacheBinding;
  private AudioCacheService audioCache;
  private CacheSnapshot cacheData;
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
          audioCache = (AudioCacheService) ((WeakBinder) service).serviceRef.get();
          cacheBound = true;
          // Points the service at the shared cache file and merges this screen's own cache file
          // into it; onStart repeats the same two calls when the connection is still live.
          audioCache.setCurrentFile("audio_cache.dat");
          audioCache.mergeCacheFile("Podcast_1578747649_9bef825033_29ba244538_cache.dat");
          // Caching is switched on in the player only when it is already playing this playlist.
          if (audioService != null && playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                  audioService.setCacheEnabled(true);
              }
          }
          // Giving the adapter the cache lets each row show its download or playback state.
          PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
          if (adapter != null) {
              adapter.setCache(audioCache);
          }
          startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
          // Snapshot and adapter cache are dropped together so rows stop reading from a service
          // that is gone.
          cacheBound = false;
          cacheData = null;
          PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
          if (adapter != null) {
              adapter.setCache((CacheSnapshot) null);
          }
      }
    };
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * One receiver per broadcast source; a non-null field means that receiver is currently
   * registered.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  /**
   * Latest sync task started by startCacheSync; onStop cancels it.
   */
  private Podcast_1578747649_9bef825033_29ba244538.CacheSyncTask cacheTask;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private int defaultFlagsA = -536870913;
  private int defaultFlagsB = -536870913;

    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * comes from PlaylistManager instead of being built in onCreate, onStop saves it, and
     * onRestart may reload or re-expand it. Saved across recreation.
     */
    private boolean playlistExpandable;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Flipped on each blinkTask run so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it touch views on that
   * thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * shareAllowed adds and handles the context menu share item; showShare keeps the share action in
   * the options menu.
   */
  private boolean shareAllowed = true;
  private boolean showShare = true;
    private int lastRotation = -1;

  /**
   * Gate the CTX_SET_RING, CTX_SET_NOTIFY and CTX_SET_ALARM handlers in onContextItemSelected;
   * while a flag is false a selection of that group does nothing.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Track requested by the launching intent's AutoPlayTrack extra, -1 for none; whichever of
   * onServiceConnected or updatePlaylistView sees it first with a bound service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Request to play track 0 once the service is bound; reset to false in onCreate and after use.
   */
  private boolean pendingAutoPlay;
  /**
   * Refresh action item, or null while the menu is not built or when needRefresh caused it to be
   * removed.
   */
  private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before refreshItem exists; onCreateOptionsMenu
     * then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from the playlist's expandability in
     * onCreate and restored after recreation.
     */
    private boolean needRefresh;

    /**
     * Last error text put in the title view, kept so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    private int toolbarColor;

  /**
   * Shared switch for the download entries in the context menu; true here.
   */
  private static boolean downloadEnabled = true;

  /**
   * One checker shared by all instances of this activity.
   */
  private static ReachabilityChecker reachability = new ReachabilityChecker();

  @Override
  protected boolean isParentReachable() {
    return reachability.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the parent activities come from the activity_000_classes array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1578747649_9bef825033_29ba244538_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1578747649_9bef825033_29ba244538_activity_title);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // when the adapter contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // appId starts at -1, so the navigation lookup happens here only while no index is known.
        if (appId == -1) {
            appId = ActivityNavigation.getActivityIndex(this);
        }
        boolean refreshing = false;
        // Restoration brings back the dialog state, the fetched details and the menu flags written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a details fetch was running; this makes loadPlaylist below
            // receive a max age of 0.
            refreshing = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so rotating the screen does not request
        // the same auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If PlaylistManager is already loading or expanding, no new request is sent and its
        // broadcast later delivers the playlist to PlaylistManagerReceiver. Expandability is
        // recomputed only on first creation; otherwise the saved value stands.
        if (Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578747649_9bef825033_29ba244538_track_types,
                        R.array.Podcast_1578747649_9bef825033_29ba244538_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a plain load does not.
            if (Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With no manager work running, an expandable playlist is requested from the saved
            // JSON file, and a plain one is built here without any service round trip.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578747649_9bef825033_29ba244538_track_types, R.array.Podcast_1578747649_9bef825033_29ba244538_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // a cached playlist up to one day old is accepted unless a dialog is being restored
                loadPlaylist(refreshing || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Built from four parallel resource arrays. getPlayOrder finds both playlist and
                // audioService still null in onCreate, so shuffle starts as SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1578747649_9bef825033_29ba244538/podcast_playlist_2";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Podcast_1578747649_9bef825033_29ba244538_track_files, R.array.Podcast_1578747649_9bef825033_29ba244538_track_titles, R.array.Podcast_1578747649_9bef825033_29ba244538_track_descriptions, R.array.Podcast_1578747649_9bef825033_29ba244538_track_types);
                tracks.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracks.shuffleMode = getPlayOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538_Episode";
                playlist = tracks.build();
                // Called directly because no broadcast arrives for a playlist built in place.
                updatePlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    private static String buildAnalyticsEvent() {
        // Lowercases Podcast and appends _event, giving podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

  @Override
  public void onStart() {
    super.onStart();
      // The player type preference is re-read on every start, so changes made in
      // PodcastPreferences apply on return.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding is skipped while bound or while an earlier bind is still pending.
      if (!serviceBound && !serviceBinding) {
          serviceBinding = true;
          Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while bound. The intent uses the application
        // context.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast_1578747649_9bef825033_29ba244538_cache.dat");
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls them, so each start and stop cycle registers one of each. All go
        // through LocalBroadcastManager and receive only in-process broadcasts.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts: the saved manager status decides whether to expand
        // again (EXPANDED) or reload the saved file with a one-day max age (SAVED); any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
    // Scroll position and playback state are written to preferences on every pause, so
    // restoreScrollPosition always has a recent value.
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so a save
        // is not queued on top of the manager's own work.
        if (playlistExpandable && !Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the sync loop at its next isCancelled check and suppresses
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are checked because a bind still in flight has to be undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter loses its cache before audioCache is cleared below, so rows do not keep a
        // reference to a service that is being unbound.
        PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save is requested while the reference still exists; it is null here when the cache
        // never connected.
        AudioCacheService.requestSave(this, audioCache);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped; setStatusText looks up the title view again on demand.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running details fetch is cancelled and the references to the pending item and the
        // service are released before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming teardown as a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running, so its presence on restore tells onCreate and
        // onPrepareDialog to resume it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // If a dialog is displayed, keep track of its showing state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // nothing is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // PLAYLIST ACTION

    private void expandPlaylist() {
        // Publishes an empty playlist carrying the id and play modes as the manager's current
        // playlist, then asks the manager to fill it from the four resource arrays and save it to
        // the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver, which stops the refresh animation started here.
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1578747649_9bef825033_29ba244538/podcast_playlist_2";
        builder.advanceMode = Playlist.AdvanceMode.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538_Episode";
        Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1578747649_9bef825033_29ba244538_track_files);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1578747649_9bef825033_29ba244538_track_titles);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1578747649_9bef825033_29ba244538_track_descriptions);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1578747649_9bef825033_29ba244538_track_types);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578747649_9bef825033_29ba244538_playlist.json");
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // Nothing to do before onCreate has found the list.
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with the current cache, which may still be null;
        // later calls swap the playlist and attach the cache once it is bound.
        if (playlistView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast_1578747649_9bef825033_29ba244538);
            playlistView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCache(audioCache);
                }
            }
        }
        // The scroll position from the last savePlaybackState is reapplied each time the playlist
        // changes.
        restoreScrollPosition();
        // Auto-play waits for a bound service. It fires when the service is stopped, or paused on
        // another playlist; a pause on this same playlist is left alone. Example: autoPlayTrack 2
        // with the service paused on this playlist plays nothing, yet autoPlayTrack still becomes
        // -1.
        if (playlist != null && audioService != null) {
            boolean ourPlaylist;
            if (autoPlayTrack >= 0) {
                ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ourPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ourPlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void openEpisode(int i) {
        // Negative indexes are ignored.
        if (i < 0) return;
        Intent intent = new Intent(this, Podcast_1578747649_9bef825033_29ba244538_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        // The episode screen receives the playlist through PlaylistManager's current-playlist
        // slot, so it sees this same instance; the launch waits on any interstitial first.
        Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }


    // PLAY ACTION

    private void playTrack(int index) {
        // The playlist's own current index moves first, even when no service is there to play it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is taken from the adapter, so nothing plays before the list has an adapter.
        PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Playback starts only with both an item and a service. The service receives this
        // playlist, and the play command carries the index plus a SEEK_TO taken from the cache.
        // Example: a stored position of 90000 is sent as is, while a negative position adds no
        // SEEK_TO.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", index);
            if (audioCache != null) {
                int position = audioCache.getItemPosition(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Clearing titleView makes the next setStatusText look up the title view again.
            titleView = null;
            // If the service reference outlived its binding, the same play intent is also used to
            // bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the playlist, and its name is persisted under
        // REPEAT_MODE; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.ixlerel.dev11395.app108560.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // One Toast is reused, so rapid taps replace the shown text instead of queuing toasts; a
        // null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        // Precedence is the playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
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

    private void restoreScrollPosition() {
        // Reads listIndex, written by savePlaybackState into this activity's private preferences,
        // defaulting to the top row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example with an empty list; 0 is
            // stored instead so restoring scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    // OPTIONS MENU ACTION

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon when showShare is set, and removed
        // otherwise.
        if (showShare) {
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
        // The refresh item is kept only when needRefresh is set; if an animation was requested
        // before the menu existed, it starts now.
        if (needRefresh == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current index; -1 hides it.
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(ourPlaylist && playingTrackIndex != -1);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    private boolean isPlaylistActive() {
        // True only when a service is known and holds a playlist with the same identity as this
        // one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown ids and for repeat items without a playlist, which then
        // fall through to the base class.
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Opens the episode screen on the playing track, sharing the playlist through
                // PlaylistManager; anything else shows the no_current_track toast.
                if (playlist != null && audioService != null) {
                    boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingTrackIndex = playlist.getCurrentIndex();
                    if (ourPlaylist && playingTrackIndex != -1) {
                        intent = new Intent(this, Podcast_1578747649_9bef825033_29ba244538_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingTrackIndex);
                        Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Repeat menu items change the mode without a toast, since setRepeatMode shows nothing
            // for a null message.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share:
                // With an active service the text is listening_to around the now-playing text,
                // unless that equals the no_track string, followed by the current item's uri after
                // a space. Without one, buildShareText formats the playlist's current item; an
                // empty result falls back to the activity title.
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(R.string.no_track)) == false) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityNavigation.getActivityTitle(this, this.appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so updatePlaylistView can restore
                // it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled ids go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }


    // CONTEXT MENU ACTION

    private static final int CTX_SET_RING = 1;
    /**
     * Context menu group ids. Each menu item uses one of these as its group and the list position
     * as its item id, so onContextItemSelected recovers the action from getGroupId and the row
     * from getItemId.
     */
    private static final int CTX_SET_NOTIFY = 2;
    private static final int CTX_SET_ALARM = 3;
    private static final int CTX_SHARE = 4;
    private static final int CTX_TRACK_INFO = 6;
    private static final int CTX_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_DOWNLOAD = 12;
    private static final int CTX_CANCEL_DOWNLOAD = 13;
    private static final int CTX_STREAM = 14;
    private static final int CTX_PLAY = 15;
    private static final int CTX_PAUSE = 16;
    private static final int CTX_STOP = 17;
    private static final int CTX_REWIND = 18;
    private static final int CTX_DELETE = 19;

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        boolean enabled;
        AudioItem audioItem;
        // An invalid position leaves the menu without a header or items.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCache != null) {
            // Remote items that are not local files and have no cache entry get download and
            // streaming options.
            if (audioItem != null && audioItem.isRemote() && audioItem.isLocalFile() == false && audioCache.isEntryPresent(audioItem.uri) == false) {
                // Example by cache state: NONE offers download-and-play, download and stream;
                // STREAMING offers download only; QUEUED offers stream only; DOWNLOADING offers
                // cancel.
                if (Podcast_1578747649_9bef825033_29ba244538.downloadEnabled) {
                    CacheItem.CacheState state = audioCache.getItemStatus(audioItem.uri);
                    if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                        if (audioCache.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CTX_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CTX_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCache.getItemStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CTX_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = audioCache.getItemStatus(audioItem.uri);
                if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                    menu.add(CTX_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // enabled means this row is the service's current track on this playlist; pause
                // needs it to be playing, while stop and rewind need it playing or paused.
                enabled = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (enabled && audioService.isPlaying()) {
                    menu.add(CTX_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (enabled && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CTX_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getItemPosition(audioItem.uri) > 0) {
                    menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local, non-remote or already cached items: play is offered unless this row is
                // the service's current track and the playlist state is Playing.
                enabled = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.state;
                if (!enabled || state != AudioService.PlaybackState.Playing) {
                    menu.add(CTX_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (enabled) {
                    // Pause also covers Preparing, and stop appears for every state except
                    // Stopped.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CTX_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CTX_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getItemPosition(audioItem.uri) > 0) {
                    menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache holds an entry for the item.
                if (audioItem != null && audioCache.isEntryPresent(audioItem.uri)) {
                    menu.add(CTX_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareAllowed) {
            menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in buildContextMenu; -1 means the item did not come
        // from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case CTX_SET_RING:
                // With settings write access already granted the flow moves to the storage
                // permission; otherwise the user is first sent to grant it, and onActivityResult
                // continues from there.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case CTX_SET_NOTIFY:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case CTX_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case CTX_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked in pendingItem; onPrepareDialog for the progress
                        // dialog starts the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case CTX_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = buildShareText(audioItem);
                            // Falls back to the activity title when the built text is empty.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ActivityNavigation.getActivityTitle(this, appId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CTX_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Live streams and local items are not downloaded.
                    if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                        // A fresh request code keeps each completion PendingIntent distinct, since
                        // PendingIntents with the same code and an equivalent intent are shared.
                        // Firing it plays this position once the download ends.
                        int requestCode = RequestCodes.next();
                        PendingIntent onCompletionIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (onCompletionIntent != null) {
                            // With the cache bound the call is direct; otherwise a DOWNLOAD intent
                            // carrying the autoplay extras starts the service.
                            if (audioCache != null) {
                                audioCache.startDownload(audioItem.uri, false, true, onCompletionIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", onCompletionIntent);
                                startService(cacheIntent);
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTX_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CTX_CANCEL_DOWNLOAD:
                if (playlist != null && audioCache != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CTX_STREAM:
                // Stream and play both go through playTrack.
                playTrack(position);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CTX_PLAY:
                playTrack(position);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CTX_PAUSE:
                // Pause and stop act only when this row is the service's current track on this
                // playlist, so they never touch another playlist's playback.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CTX_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case CTX_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the playing row the service seeks to 0 and the cached resume point is
                    // reset; for any other row only the cached resume point is cleared. The list
                    // is redrawn only when one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) == true) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemPosition(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCache != null) {
                        audioCache.setItemPosition(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CTX_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled here returns true, even when its preconditions stopped the action.
        return true;
    }


    // PENDING INTENT

    static PendingIntent createPlayPendingIntent(Context ctx, Playlist playlist, int trackIndex, String description, int id) {
        // Uses flag 0 and the caller's request code; getService means firing it starts
        // AudioService directly.
        Intent playIntent = createPlayIntent(ctx, playlist, trackIndex, description);
        PendingIntent pi = PendingIntent.getService(ctx, id, playIntent, 0);
        return pi;
    }

    private static Intent createPlayIntent(Context ctx, Playlist playlist, int trackIndex, String description) {
        // The play intent names the track, player type, playlist id and manager action prefix,
        // adds the title only when non-empty, and attaches, under its own new request code, a
        // PendingIntent that starts a PlaylistManager load of the saved JSON file.
        Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, ctx, AudioService.class);
        i.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.getActionPrefix());
        if (description != null && description.isEmpty() == false) {
            i.putExtra("com.ixlerel.dev11395.app108560.extra.TITLE", description);
        }
        Intent loadIntent = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.createLoadIntent(ctx, "Podcast_1578747649_9bef825033_29ba244538_playlist.json");
        PendingIntent loadPi = PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0);
        i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_LOAD_INTENT", loadPi);
        return i;
    }


    // PERMISSION REQUESTS

    private void requestStoragePermission(int group, int itemId) {
        // Pending values are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which receives only the group as request code.
        pendingGroup = group;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first; its positive button
            // requests the permission with the stored group as request code, and decline or cancel
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1578747649_9bef825033_29ba244538.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Permission already granted: the group maps to a RingtoneManager type and the pending
            // request is cleared at once.
            switch (group) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(callback)
                .b(callback)
                .a(cancelCallback)
                .b().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    private void requestSettingsPermission(int group, int itemId) {
        // The confirm dialog's positive button opens the system write-settings screen for this
        // package; the answer comes back through onActivityResult.
        pendingGroup = group;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev11395.app108560"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases grant settings writes at
        // install, so true is returned there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    // GET TRACK INFO

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Task and pending item are cleared right away, so a later state save does not restart the
        // fetch; the dialog swap is posted to the main handler.
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed rather than dismissed so the next request
                    // builds a fresh one, then dialog 2 shows the new details from the top.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewBadHtml(String uri) {
        // True for a non-null uri that differs from lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, but only
                // when a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancel) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty; otherwise heading, divider and
        // text are all hidden. setTrackInfo always sets artist, album and year to empty strings,
        // so those sections stay hidden for details fetched here.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    text.setText(trackTitle);
                } else {
                    // An empty or missing title shows the track_has_no_title text.
                    text.setText(getString(R.string.track_has_no_title));
                }
            }
            View units = trackInfoView.findViewById(R.id.artist_heading);
            View linebreak = trackInfoView.findViewById(R.id.artist_line);
            TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (units != null) {
                    units.setVisibility(View.VISIBLE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackArtist);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (units != null) {
                    units.setVisibility(View.GONE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            units = trackInfoView.findViewById(R.id.album_heading);
            linebreak = trackInfoView.findViewById(R.id.album_line);
            info = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (units != null) {
                    units.setVisibility(View.VISIBLE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackAlbum);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (units != null) {
                    units.setVisibility(View.GONE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            units = trackInfoView.findViewById(R.id.year_heading);
            linebreak = trackInfoView.findViewById(R.id.year_line);
            info = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (units != null) {
                    units.setVisibility(View.VISIBLE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackYear);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (units != null) {
                    units.setVisibility(View.GONE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            units = trackInfoView.findViewById(R.id.shoutcast_heading);
            linebreak = trackInfoView.findViewById(R.id.shoutcast_line);
            info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (units != null) {
                    units.setVisibility(View.VISIBLE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackShoutcast);
                    info.setVisibility(View.VISIBLE);
                }
            } else {
                if (units != null) {
                    units.setVisibility(View.GONE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }
            units = trackInfoView.findViewById(R.id.description_heading);
            linebreak = trackInfoView.findViewById(R.id.description_line);
            info = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (units != null) {
                    units.setVisibility(View.VISIBLE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.VISIBLE);
                }
                if (info != null) {
                    info.setText(trackDescription);
                    info.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after layout has measured the new
                    // description; an immediate scrollTo would have no content height to scroll
                    // into.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (units != null) {
                    units.setVisibility(View.GONE);
                }
                if (linebreak != null) {
                    linebreak.setVisibility(View.GONE);
                }
                if (info != null) {
                    info.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // The fetch starts each time the progress dialog is prepared, including after
            // recreation with a restored pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch listener stats only for a uri that differs from lastBadHtml;
                // otherwise the dialog is shown straight away with empty stats.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        ShoutcastStatsTask task = new ShoutcastStatsTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ListenerStats stats) {
                            showTrackInfo(item, stats);
                        }
                    };
                    // Asset items are opened inside the playlist's folder when one is set.
                    // Example: folder podcasts and uri ep1.mp3 open podcasts/ep1.mp3. A failed
                    // open still shows the dialog, with empty stats.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String audioFile = item.uri;
                            String folderName = playlist.folder;
                            if (folderName != null && "".equals(folderName) == false) {
                                audioFile = folderName + "/" + audioFile;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items have their metadata read from the uri by a background task.
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch: the progress dialog is removed on a later message rather than
                // during its own preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        // Stats are compared with ListenerStats.empty() by reference. With real stats the title
        // gains the song title after two line separators, and the stats text has five lines:
        // online or offline (offline when serverStatus is 0), current and unique listeners, peak,
        // max and bitrate.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackTitle = item.title + lineBreak + lineBreak + stats.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            // Without stats only the item title is used and the stats section is emptied.
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description comes from the playlist item in both cases.
        trackDescription = item.description;
    }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write-settings screen: if access was granted and a request is pending, it
    // continues with the storage permission step; otherwise the pending request is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
        if (canWriteSettings()) {
          if (pendingGroup != -1 && pendingItemId != -1) {
            requestStoragePermission(pendingGroup, pendingItemId);
          }
        } else {
          pendingGroup = -1;
          pendingItemId = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


    /**
     * Reacts to AudioService broadcasts only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //filters only events related to the playlist
        if (!isPlaylistActive()) {
          return;
        }
        // A state change redraws every row so play and pause indicators follow the service.
        if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
          intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
      } else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates move the seek bar and time label; they are skipped once onStop has
          // cleared seekBar.
          if (seekBar != null) {
              int seekTo = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
              seekBar.setProgress(seekTo);
              setCurrentTimeText(ByteSizeFormatter.formatDurationMillis(seekTo));
          }
      } else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
          // Errors appear in the title view through setStatusText, which also keeps the text for
          // recreation.
          String message = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
          if (message != null) {
            setStatusText(message);
          }
        }
    }
  }


    /**
     * Cache service broadcasts are not filtered by playlist, except that the delete toast appears
     * only for uris found in this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                   "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && playlist != null) {
            playlist.indexOf(uri);
          }
      } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
            Toast.makeText(Podcast_1578747649_9bef825033_29ba244538.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
      } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
          // When either the shared cache file or this screen's cache file has loaded, cache states
          // are synced again and the rows redrawn.
          final String file = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
          if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast_1578747649_9bef825033_29ba244538_cache.dat"))) {
            startCacheSync();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
          }
      } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
        // no toast needed
      } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
                Toast.makeText(Podcast_1578747649_9bef825033_29ba244538.this, message, Toast.LENGTH_LONG).show();
          }
        }
    }

  }


  // Reconciles the cache states of the playlist items with the files and the player in the background.
  private void startCacheSync() {
    // Each call starts a new task and stores it in cacheTask, replacing any earlier reference.
    cacheTask = new CacheSyncTask();
    if (cacheTask != null) {
      cacheTask.execute(new Void[0]);
    }
  }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    // Taken when the task is created, since onStop may clear the activity's field meanwhile.
    private final AudioCacheService audioCache = Podcast_1578747649_9bef825033_29ba244538.this.audioCache;

    public CacheSyncTask() {
    }

    @Override
    protected Boolean doInBackground(Void... nil) {
      Playlist current = playlist;
      boolean changed = false;
      if (current != null && audioCache != null) {
        // Storage and network availability are sampled once per run and used for every item.
        boolean storageAvailable = ConnectivityCheck.isStorageAvailable();
        boolean retry = ConnectivityCheck.isNetworkAvailable();
        // With a known service, rows are also matched against what it is playing; the comparison
        // item is AudioItem.empty() when the service holds another playlist.
        if (audioService != null) {
          boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem currentItem = ours ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null) continue;
            String uri = audioItem.uri;
            boolean currentTrack = audioItem.matches(currentItem);
            if (audioCache.containsItem(uri)) {
              CacheItem item = audioCache.getCacheItem(uri);
              // item may have become available or not
              if (item.downloaded) {
                // A set downloaded flag whose file is missing, or with storage unavailable, is
                // cleared. An entry in DOWNLOADED state without the flag gains the flag when the
                // file exists, or falls back to NONE. Example: flag set with storage unmounted
                // clears the flag and marks the run changed.
                if (!(storageAvailable && cachedFileExists(item.fileName))) {
                  audioCache.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                if (storageAvailable && cachedFileExists(item.fileName)) {
                  audioCache.setItemFlag(uri, true);
                } else {
                  audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = item.state;
              // With a network, a QUEUED remote item that is not a live stream is handed to
              // download again.
              if (retry && state == CacheItem.CacheState.QUEUED) {
                if (audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                  // automatic retry
                  audioCache.download(audioItem.uri, false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ours || currentTrack == false)) {
                // A PLAYING or STREAMING entry that is not the service's current track on this
                // playlist is set to STOPPED.
                audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The service's current track takes STREAMING, PLAYING or PAUSED from the player; a
            // stopped player skips the update and leaves changed as it was.
            if (ours && currentTrack) {
              if (audioService.isPlaying()) {
                CacheItem.CacheState newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                audioCache.setItemStatus(uri, newState);
              } else if (audioService.isPaused()) {
                audioCache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              } else {
                continue;
              }
              changed = true;
            }
          }
        } else {
          // Without a service only the file and flag reconciliation runs.
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null) continue;
            String uri = audioItem.uri;
            if (audioCache.containsItem(uri) == false) continue;
            CacheItem item = audioCache.getCacheItem(uri);
            // item may have become available or not
            if (item.downloaded) {
              if (storageAvailable && cachedFileExists(item.fileName)) {
                continue;
              }
              audioCache.setItemFlag(uri, false);
            } else {
              if (item.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (storageAvailable && cachedFileExists(item.fileName)) {
                audioCache.setItemFlag(uri, true);
              } else {
                audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
            }
            changed = true;
          }
        }
      } else if (playlist != null) {
        AudioCacheService cache = audioCache;
      }
      // true tells onPostExecute to redraw the list.
      return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // Redraws only for an uncancelled run that changed something, and only while the list view
      // exists.
      if (this.isCancelled() == false && changed && playlistView != null) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
      }
    }

    @Override
    protected void onCancelled() {
    }

  }


  private boolean hasTelephony() {
    TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
    // phone.
    return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setAsRingtone(int position, int ringtoneType) {
    // Checks run in order: mounted external storage, a playlist, a valid position, not a live
    // stream, and telephony when the type is ringtone. Each failure shows its own toast and
    // returns; success hands item, folder and type to SetRingtoneService, whose answer arrives at
    // SetRingtoneReceiver.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private String getRingtoneTypeName(int ringtoneType) {
    // Alarm is tested first; ringtone and notification are mapped in the switch, and any other
    // type throws IllegalArgumentException naming the value.
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    return getString(R.string.alarm_sound);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Each run flips the current-time label between visible and invisible; it does nothing while the
   * label has not been found.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      // Reads the service position on every run. -1 sets the bar to -1 and shows 0:00; any other
      // value is shown formatted. While the service plays, the task reposts itself on the seek bar
      // every 1000 ms, so it ends by itself on pause or stop.
      if (audioService != null) {
          if (seekBar != null) {
              int seekTo = audioService.getPosition();
              if (seekTo != -1) {
                  seekBar.setProgress(seekTo);
                  setCurrentTimeText(ByteSizeFormatter.formatDurationMillis(seekTo));
              } else {
                  seekBar.setProgress(seekTo);
                  setCurrentTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressTask, 1000L);
              }
          }
      }
    }
  };

  private void setCurrentTimeText(String text) {
    // The label is looked up on first use and cached in currentTimeView.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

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
     * Handles PlaylistManager results for this playlist: loaded, not loaded, expanded, saved and
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean ours = true;
        // ours is decided before the playlist is replaced: no service gives false, a service with
        // no playlist gives true, and a service playlist with another identity gives false.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          ours = false;
        }
        // Modes are read before replacement, so shuffle carries over from the previous playlist
        // while repeat comes from getRepeatMode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist current = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = playOrder;
          // After syncing with the service and redrawing, a loaded playlist is saved back; the
          // service only receives it when ours.
          syncPlaylist(playlist);
          updatePlaylistView();
          savePlaylist();
          if (ours) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist: expand from the resource arrays instead.
        expandPlaylist();
      } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean ours = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          ours = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist current = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncPlaylist(playlist);
          updatePlaylistView();
          // Unlike the loaded case no save is sent here, since expandPlaylist already asked the
          // manager to save after expanding.
          if (ours) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	      // Normally nothing to do
      } else if ("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is parsed with valueOf, which throws for a name that is not a
        // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the refresh
        // animation.
        String state = intent.getStringExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS");
        if (state != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(state);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }

    }

  }


  // CHANGE PLAYLIST

  private static Playlist.RepeatMode getRepeatMode() {
    // Returns OFF in every case, so playlists delivered by the manager start with repeat off.
    return Playlist.RepeatMode.OFF;
  }

  private void syncPlaylist(Playlist sync) {
    // Hands sync to the service after aligning it. With no service playlist it is handed over
    // directly. If the service playlist is a different object from the activity's playlist but
    // shares sync's identity, sync's current index is set to the track the service is really
    // playing; a playlist with another identity returns without any handover.
    if (audioService != null && sync != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.checkLoaded();
        if (current.matches((Object) playlist) == false) {
          if (current.isSamePlaylist(sync)) {
            // The service playlist's index is trusted only when its item equals the service's
            // current item; otherwise sync is searched for that item, then for its uri. Example:
            // index -1 with the service on an item found at 4 in sync sets sync's index to 4.
            int playIndex = current.getCurrentIndex();
            if (playIndex == -1 || AudioItem.areEqual(current.getItem(playIndex), audioService.getCurrentItem()) == false) {
              AudioItem submitted = audioService.getCurrentItem();
              if (submitted != null) {
                playIndex = sync.indexOf(submitted);
                if (playIndex == -1) {
                  playIndex = sync.indexOf(submitted.uri);
                }
              } else {
                playIndex = -1;
              }
            }
            if (sync.isValidIndex(playIndex)) {
              // ensure position is synced
              sync.setCurrentIndex(playIndex);
            }
          } else {
            // not our playlist
            return;
          }
        }
        // The service's playback state is copied onto sync before the handover.
        sync.state = audioService.getState();
      }
      audioService.setPlaylist(sync);
      audioService.playerType = 2;
    }
  }


  // FILE SYSTEM METHODS

  private boolean cachedFileExists(String fileName) {
    // True only with a bound cache, a non-empty name and an existing file at the cache's path for
    // that name.
    AudioCacheService cache = audioCache;
    return cache != null && fileName != null && fileName.length() > 0
            && new File(cache.getItemFilePath(fileName)).exists();
  }

  private String buildShareText(AudioItem item) {
    // Builds title (artist, album, date) uri and wraps it in listening_to. Example: title Ep 1,
    // artist A and a date give Ep 1 (A, formatted date) followed by the uri. A missing title uses
    // the uri alone; a null item gives listening_to around an empty string.
    String currentTitle = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasArtist || hasAlbum || hasDate) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasDate) {
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            title += album;
            if (hasDate) {
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        currentTitle = title;
        if (currentTitle.length() > 0) {
          currentTitle += " ";
        }
        currentTitle += item.uri;
      } else {
        String path = item.uri;
        if (path != null && path.length() > 0) {
          currentTitle = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, currentTitle);
  }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it holds this playlist; otherwise
                // only the playlist's own index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from getPlayOrder and is applied to the playlist only.
                Playlist.ShuffleMode playOrder;
                String message;
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = playOrder;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode rMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a refresh item, the request is remembered in startProgressWhenReady and replayed
        // by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        // The deferred request is cleared in every case so a later menu build does not restart the
        // animation.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks PlaylistManager to load the saved JSON file no older than maxAgeMillis; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.action.LOAD", null, this, Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578747649_9bef825033_29ba244538_playlist.json");
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.action.SAVE", null, this, Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578747649_9bef825033_29ba244538_playlist.json");
        // The manager saves its current playlist, so this one is published there before the SAVE
        // request starts.
        Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

  private void setStatusText(String text) {
    // Text is kept in statusText for onSaveInstanceState; the title view is looked up lazily.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // -1 leaves the previously stored color in place.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
