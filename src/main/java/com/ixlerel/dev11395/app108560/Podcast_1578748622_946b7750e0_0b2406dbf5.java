/*
 * Runs a podcast episode list screen: it builds or requests a Playlist, shows it in a RecyclerView
 * through PodcastListAdapter, and turns taps, options and context menu picks into calls or action
 * intents for AudioService, AudioCacheService, SetRingtoneService and the playlist manager
 * service. onStart binds the audio and cache services and registers four local broadcast
 * receivers, and onStop saves the playlist if needed, unbinds and unregisters them, so the service
 * fields can be non-null only between those calls. For expandable track lists the playlist arrives
 * later through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, which swap it in, rebind the
 * adapter and hand it to the audio service. A background StatusUpdateTask matches each track's
 * cache state against files on storage and the player's state, then refreshes the list.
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

import com.ixlerel.dev11395.app108560.AudioService.PlaybackState;
import com.ixlerel.dev11395.app108560.Playlist.AdvanceMode;
import com.ixlerel.dev11395.app108560.Playlist.AdvanceReason;
import com.ixlerel.dev11395.app108560.Playlist.PlaylistBuilder;
import com.ixlerel.dev11395.app108560.Playlist.RepeatMode;
import com.ixlerel.dev11395.app108560.Playlist.ShuffleMode;

public class Podcast_1578748622_946b7750e0_0b2406dbf5 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ItemContextListener
{
	/**
	 * -1 means the theme index has not been looked up yet; onCreate fills it from
	 * ActivityNavigation.getActivityIndex, and both share paths pass it to
	 * ActivityNavigation.getActivityTitle for their fallback text.
	 */
	int themeIndex						= -1;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static ReachabilityChecker navigationHelper = new ReachabilityChecker();

	/**
	 * While a permission dialog, a system permission request or the write-settings screen is
	 * pending, these hold the context menu group (1 ringtone, 2 notification, 3 alarm) and the
	 * list position it was picked on. -1 in both means nothing is pending, and each way out of the
	 * permission flow sets both back to -1.
	 */
	private int pendingPermissionType	= -1;
	private int pendingTrackIndex		= -1;

	/**
	 * Static switch read by populateContextMenu; while true, tracks that can still be fetched get
	 * the "Download and play" and "Download" items.
	 */
	private static boolean downloadEnabled = true;

	private int toolbarColor;

	/**
	 * Reloaded from PodcastPreferences on every onStart, so a change made on the preferences
	 * screen is seen when the user comes back.
	 */
	private PlaybackMode playerMode		= PlaybackMode.STREAM;

	private Playlist playlist;

	private Toast toast						= null;

	private int cachedFlagsA				= -0x20000001;
	private int cachedFlagsB				= -0x20000001;

	/**
	 * Each flag must be true for its context menu group (1, 2 or 3) to enter the ringtone
	 * permission flow in onContextItemSelected.
	 */
	private boolean ringtoneAllowed			= false;
	private boolean notificationAllowed		= false;
	private boolean alarmAllowed			= false;

	/**
	 * shareEnabled gates both the per-track Share item (group 4) and its handler; showShareAction
	 * decides whether the toolbar share item is pinned as an action or removed from the menu.
	 */
	private boolean shareEnabled			= true;
	private boolean showShareAction			= true;

	/**
	 * The binding flags are set before bindService so a second onStart does not bind again while a
	 * connection is still pending; the bound flags are set in onServiceConnected. onStop unbinds
	 * when either flag is set, which also covers a connection that never completed.
	 */
	private boolean audioServiceBound		= false;
	private boolean audioServiceBinding		= false;
	private boolean audioCacheBound			= false;
	private boolean audioCacheBinding		= false;
	/**
	 * Filled from the WeakBinder in onServiceConnected; audioService is cleared in onDestroy and
	 * audioCacheService in onStop, so every use checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one status task is kept; each restart cancels the previous one first, so two scans
	 * never update the list at the same time.
	 */
	private StatusUpdateTask cacheStatusTask;
	/**
	 * Set to null when the cache service disconnects, together with the adapter's cache.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * trackInfoView is inflated in onCreateDialog for dialog 2, and the trackInfo strings are what
	 * onPrepareDialog writes into it. All of them, plus the scroll offset, go into the saved-state
	 * bundle so the info dialog can be refilled after the activity is recreated.
	 */
	private View trackInfoView;
		   int trackInfoScrollY;
	       String trackInfoTitle;
	       String trackInfoAlbum;
	       String trackInfoArtist;
	       String trackInfoYear;
	       String trackInfoShoutcast;
	       String trackInfoDescription;
	/**
	 * The track whose info dialog 3 is loading and the task doing it; a non-null item restored
	 * from the bundle tells onCreate that a load was under way. The task is cancelled when dialog
	 * 3 is cancelled and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	   TrackInfoTask pendingLoadTask;
	         /**
	          * The "from" value of the last live stream whose info load failed; isNewTrackInfoHtml
	          * compares against it so asking again for the same stream shows the dialog without
	          * stats instead of starting another load. volatile makes the latest write visible to
	          * every thread that reads it.
	          */
	         volatile String lastBadHtml;

	private boolean blinkOn				= false;
	/**
	 * Each tick flips the current-time label between visible and invisible; blinkOn starts false,
	 * so the first tick hides the label and the next shows it again.
	 */
	private BlinkTimer blinkTimer		= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is looked up lazily by showCurrentTime and the position broadcast, so it
			// can still be null here.
			if (timeCurrentView != null)
			{
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});

// Updates the seek bar and current time while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater posts itself again through the seek bar every 1000 ms only while the
			// service reports playing, so the loop ends by itself on pause or stop and must be
			// posted again to resume.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 from the service means there is no position; the bar is still set to -1
					// and the label shows "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						showCurrentTime(ByteSizeFormatter.formatDurationMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Built while the activity is constructed, so it posts to that thread's looper; the info-load
	 * callbacks use it to run dialog and toast work there.
	 */
	private final Handler handler				= new Handler();
	
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private String statusText;

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int lastRotation				= -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed once, by onServiceConnected or by bindPlaylistAdapter, whichever first has both a
	 * playlist and a service, and then reset to -1.
	 */
	private int autoPlayTrackIndex			= -1;
	/**
	 * When true and no explicit index is pending, track 0 is started once the service and playlist
	 * are ready; onCreate clears it, and each consumer clears it after use.
	 */
	private boolean pendingAutoStart;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu runs and only if refreshEnabled;
	 * refreshPending remembers a spinner requested before the item existed so onCreateOptionsMenu
	 * can show it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean refreshEnabled;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it chooses the load,
	 * save and refresh paths in onCreate, onRestart and onStop, and is kept in the saved-state
	 * bundle.
	 */
	private boolean playlistExpandable;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Links the screen to AudioService; on connect it decides whether the service or the screen
	 * owns the playlist, restarts the cache scan and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a weak reference, so get() can return null; the block below
			// checks audioService before touching it.
			audioService = (AudioService)((WeakBinder)service).reference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this screen's playlist. If the service already holds a
				// matching playlist, the screen adopts the service's instance instead, so both
				// share one current index and state, and the adapter is pointed at it. A different
				// playlist in the service is left alone, so playback started elsewhere continues.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;

					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					
					PodcastListAdapter adapter = (PodcastListAdapter)playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					
				}

				// Restarted now that the player state is available, so the scan can mark the
				// current track as playing, streaming or paused.
				if (cacheStatusTask != null)
					cacheStatusTask.cancel(true);
				cacheStatusTask = new StatusUpdateTask();
				if (cacheStatusTask != null)
					cacheStatusTask.execute();

				// An explicit index from the intent wins over pendingAutoStart; both are cleared
				// so the track starts only once.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoStart = false;
				}
				else if (pendingAutoStart)
				{
					playTrackAt(0);
					pendingAutoStart = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track
			// against the connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService field keeps its last value until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Links the screen to AudioCacheService; on connect it names the cache files, gives the
	 * adapter the cache and restarts the status scan.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((WeakBinder)service).reference.get();
			audioCacheBound = true;

			// The shared file and this screen's own file; the LOADED branch of
			// AudioCacheServiceReceiver reacts only to these same two names.
			audioCacheService.setSharedCacheFilename("audio_cache.dat");
			audioCacheService.setCacheFilename("Podcast_1578748622_946b7750e0_0b2406dbf5_cache.dat");

			// Caching is turned on only when the service is playing this screen's playlist, so
			// another screen's playback is left as it is.
			if (audioService != null && playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()))
				{
					audioService.setCacheEnabled(true);
				}
			}
			
			// playlistView is set in onCreate before onStart binds, so it is non-null when a
			// connection arrives.
			PodcastListAdapter adapter = (PodcastListAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);

			if (cacheStatusTask != null)
				cacheStatusTask.cancel(true);
			cacheStatusTask = new StatusUpdateTask();
			if (cacheStatusTask != null)
				cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			// Dropping the snapshot and the adapter's cache keeps the list from drawing cache
			// states from a service that is gone.
			cacheSnapshot = null;
			
			PodcastListAdapter adapter = (PodcastListAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot)null);
		}
	};

    /**
     * Delegates to the shared ReachabilityChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Title and type are reported for analytics from resources and a fixed string.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1578748622_946b7750e0_0b2406dbf5_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Every screen of this kind uses the shared audio_main layout, which holds the recycler, ad
	 * layout, seek bar and labels looked up later.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
    /**
     * Sets up the list, restores the saved state, then either waits on the playlist manager, asks
     * it to load, or builds the playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

// Create local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The recycler and layout manager are created before any playlist exists;
		// bindPlaylistAdapter attaches the adapter once there is one.
		setToolbarTitle(R.string.Podcast_1578748622_946b7750e0_0b2406dbf5_activity_title);
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

// Get theme index
		if (themeIndex == -1)
			themeIndex = ActivityNavigation.getActivityIndex(this);

// Restore from saved instance state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo		= savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml				= savedInstanceState.getString("LastBad7Html");
			pendingTrackItem		= savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored item means dialog 3 was loading; this affects the max age passed to
			// loadPlaylist below.
			gettingTrackInfo		= pendingTrackItem != null;
			trackInfoTitle			= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum			= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist			= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear			= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast		= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription	= savedInstanceState.getString("TrackInfoDescription");

			// Defaults to 0 when the dialog was not showing, since onSaveInstanceState writes it
			// only then.
			trackInfoScrollY		= savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText					= savedInstanceState.getString("StatusText");
			// Goes through setStatusText so the title view shows the restored text, not just the
			// field.
			if (statusText != null)
				setStatusText(statusText);

			// These three flags are restored here so the menu and the expandable branch below act
			// as before recreation.
			refreshPending				= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled				= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable			= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

// Get intent extras
		{
			Intent i = getIntent();
			if (i != null)
			{
				autoPlayTrackIndex	= i.getIntExtra("AutoPlayTrack", -1);
				i.getBooleanExtra("fromNotification", false);
			}
		}

		// Auto-start is off by default; only the intent index can trigger playback on connect.
		pendingAutoStart = false;

// Create playlist and initialize the adapters
		if (Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.isRunning(this))
		{
			// When the manager service is already running the playlist is left to its broadcasts.
			// On a fresh start both flags come from Playlist.isExpandable; after recreation they
			// keep the bundle values.
			if (savedInstanceState == null)
				refreshEnabled = playlistExpandable	= Playlist.isExpandable(this, R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_types, R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_files);

			// An expansion already in progress shows the refresh spinner, deferred if the menu is
			// not built yet.
			if (Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			// With no manager running, expandable lists are loaded from the saved JSON through the
			// manager, passing a max age of 0 instead of 86400000 ms (24 hours) when a track-info
			// dialog was showing or loading.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_types, R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_files);
			if (playlistExpandable)
			{
				refreshEnabled = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo? 0L: 86400000L);
			}
			else
			{
				// A non-expandable list is built right away from the four track arrays, with its
				// state kept under stateFilename, and is bound at once since no broadcast will
				// deliver it.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.stateFilename = "Podcast_1578748622_946b7750e0_0b2406dbf5/podcast_playlist_5";
				PlaylistBuilder tracksBuilder = builder.setTracks(this,
					R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_files,
					R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_titles,
					R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_descriptions,
					R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_types);
				tracksBuilder.advanceMode = AdvanceMode.MANUAL;
				// In onCreate both playlist and audioService are still null, because the service
				// is bound later in onStart, so getShuffleMode returns SEQUENTIAL here.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = RepeatMode.OFF;
				tracksBuilder.episodeClassName = "com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5_Episode";
				playlist = tracksBuilder.build();
				
				bindPlaylistAdapter();
			}
		}
	
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

// Set the last rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation stays -1 in that case.
		if (display != null)
			lastRotation = display.getRotation();
    }

    /**
     * Returns "podcast_event": the lower-cased "Podcast" plus "_event".
     */
    private static String buildEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

// onStart - register and bind services and receivers
	@Override
	public void onStart()
	{
		super.onStart();

// Load the preferences
		playerMode = PodcastPreferences.getPlaybackMode(this);

// Start and bind to the service
		if (!audioServiceBound && !audioServiceBinding)
		{
			// Set before bindService so a repeated onStart does not bind twice while waiting for
			// onServiceConnected.
			audioServiceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, this, AudioService.class);
			// The same player type extra, 2, is also placed in play intents and assigned to
			// audioService.playerType.
			intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

// Start and bind to the cache service
		if (!audioCacheBound && !audioCacheBinding)
		{
			// The cache service is both started and bound; a started service keeps running after
			// onStop unbinds, so downloads can go on without this screen.
			audioCacheBinding = true;
			Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound)
		{
			// When already bound, the same two filenames that onServiceConnected sets are applied
			// again.
			if (audioCacheService != null)
			{
				audioCacheService.setSharedCacheFilename("audio_cache.dat");
				audioCacheService.setCacheFilename("Podcast_1578748622_946b7750e0_0b2406dbf5_cache.dat");
			}
		}

// Register the broadcast receivers
		if (audioCacheReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// nulls it, so repeated starts never register twice.
			IntentFilter cacheIntentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter serviceIntentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
		}
	}

	/**
	 * True while dialog 2 is up; set in showTrackInfo and cleared by the dialog's click and cancel
	 * listeners.
	 */
	boolean showingTrackInfo;

	@Override
	protected void onRestart()
	{
		super.onRestart();
        // When returning to the screen, an expandable list is refreshed according to the manager's
        // status: EXPANDED triggers a new expansion, SAVED a load with a 24-hour max age; any
        // other status leaves the list as it is.
        if (playlistExpandable)
        {
			AdManager.refreshAds();
            PlaylistStatus status = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
			{
                expandPlaylist();
            }
			else if (status == PlaylistStatus.SAVED)
			{
                loadPlaylist(86400000L);
            }
        }
	}

    @Override
    public void onResume()
    {
		super.onResume();
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The list position is saved on every pause so restoreListPosition can return to it when the
	 * adapter is bound again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
// Save last list position
		saveListPosition();
		
		// Cleared here; only onRetainCustomNonConfigurationInstance sets it to true.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

// Load the ad layout
		AdManager.loadBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Order matters: the playlist is saved while still current, the status task is cancelled
	 * before services go away, and requestSave gets the cache service before the field is nulled.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

// Save the playlist, then unbind from the services
		if (playlistExpandable)
		{
			// The playlist is saved only when the manager reports it is not saved yet, which
			// avoids repeating a save done after loading or expanding.
			if (!Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.isSaved(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding when only binding is set also releases a connection that never completed.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter drops its cache so it does not keep using the service once it is unbound.
		PodcastListAdapter adapter = (PodcastListAdapter)playlistView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot)null);

		// Asks the cache service to persist its data; audioCacheService may already be null here.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

// Clear view references before onDestroy is called
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// The info task is cancelled so its callbacks cannot act on a destroyed activity.
		if (pendingLoadTask != null)
		{
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The item is written only when non-null, matching the null check in onCreate that decides
		// whether a load was under way.
		if (pendingTrackItem != null)					bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// the stored value is left out and onCreate falls back to 0.
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		bundle.putBoolean("NeedRefreshAction", refreshEnabled);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.stateFilename = "Podcast_1578748622_946b7750e0_0b2406dbf5/podcast_playlist_5";
		builder.advanceMode = AdvanceMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.episodeClassName = "com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5_Episode";

		// A builder with the state file and modes set but no tracks is handed to the manager
		// before startService, so it is in place when the service handles the intent.
		Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.setPlaylist(builder.build());

		// Resource ids are passed rather than data, so the service reads the arrays itself;
		// SAVE_AFTER_EXPANDING is why the expanded branch of PlaylistManagerReceiver does not call
		// savePlaylist.
		i.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_files);
		i.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_titles);
		i.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_descriptions);
		i.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1578748622_946b7750e0_0b2406dbf5_track_types);
		i.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578748622_946b7750e0_0b2406dbf5_playlist.json");
		i.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		
		// The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use, scrolls back to the
	 * saved position and then runs any pending auto-play.
	 */
	private void bindPlaylistAdapter()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			// The adapter gets this activity as its context and both listeners, plus the cache
			// service, which is still null if the cache has not connected yet.
			playlistView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1578748622_946b7750e0_0b2406dbf5));
		}
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// The cache is passed only when connected; otherwise the cache connection passes
				// it later.
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

// Restore list position
		restoreListPosition();

		// Auto-play starts a track only when the service is stopped, or paused on a different
		// playlist. If it is playing anything, or paused on this playlist, the request is dropped:
		// with an index of 3 and the service paused on this playlist, nothing starts and the index
		// becomes -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrackAt(autoPlayTrackIndex);
				}
				else if (audioService.isPaused())
				{
					if (!playlistPlaying)
					{
						playTrackAt(autoPlayTrackIndex);
					}
				}

				autoPlayTrackIndex = -1;
			}
			else if (pendingAutoStart)
			{
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrackAt(0);
				}
				else if (audioService.isPaused())
				{
					if (!playlistPlaying)
					{
						playTrackAt(0);
					}
				}
			}
			
			// Cleared whenever a service and playlist were present, whether or not a track was
			// started.
			pendingAutoStart = false;
		}
	}

	@Override
	public final void openEpisode(int index)
	{
		// A negative index, such as one from an unbound row, is ignored.
		if (index < 0)
			return;

		Intent i = new Intent(this, Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.class);
		// CLEAR_TOP brings an existing episode screen forward instead of stacking another one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", index);

		// The episode screen reads the playlist from the manager's static slot, so it must be set
		// before the launch.
		Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.setPlaylist(playlist);

		// The launch is wrapped in an action handed to AdManager.showInterstitial.
		AdManager.showInterstitial(this, new ActivityLaunchAction(this, i));
	}

	/**
	 * Makes this playlist the service's, then starts the given track with a play intent, resuming
	 * from the cache's saved position when there is one.
	 */
	private void playTrackAt(int index)
	{
		// The index is set before the service receives the playlist, so both agree on the current
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PodcastListAdapter adapter = (PodcastListAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// The adapter item checks that the index holds a track and supplies its "from" for the
			// saved position lookup; without an adapter or item nothing is played.
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", index);
                if (audioCacheService != null)
                {
                    // A saved position of 0 or more is sent as SEEK_TO, so an episode stopped at
                    // 90000 ms resumes there; a negative value starts from the beginning.
                    int pos = audioCacheService.getSavedPosition(item.from);
                    if (pos >= 0)
                        intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", pos);
                }
                startService(intent);

				// Forces setStatusText to look the title view up again.
				trackTitleView = null;
				// If the connection was dropped, the same play intent is used to bind again.
				if (!audioServiceBound)
				{
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
// setRepeatMode - updates the service, the playlist and the stored repeat mode
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
// Inform the audio service of the change
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
// Inform the playlist of the change
		if (playlist != null)
			playlist.repeatMode = mode;
		
// Write the repeat mode into preferences
		{
			// The mode is stored by name under REPEAT_MODE in the "SoundBoardActivity"
			// preferences; commit writes before returning.
			SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev11395.app108560.SoundBoardActivity", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putString("REPEAT_MODE", mode.name());
					editor.commit();
				}
			}
		}
		
// Create and show the toast
		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				// One toast is kept and reused, so quick repeated presses replace its text instead
				// of stacking toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}
	
// getShuffleMode
	private ShuffleMode getShuffleMode()
	{
		// The playlist's mode wins, then the service's; with neither, the list is sequential.
		ShuffleMode mode;

		if (playlist != null)
		{
			mode = playlist.shuffleMode;
		}
		else if (audioService != null)
		{
			mode = audioService.getShuffleMode();
		}
		else
		{
			mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// With nothing saved yet the list scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; when none is fully visible the call returns
			// -1, which is stored as 0. The player state name and current track are saved with it
			// when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Pinned as an action with the share icon when shown; otherwise the item is removed from
		// the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keeps the refresh item only for expandable lists, and shows a spinner that was requested
		// before the menu existed.
		if (refreshEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu m)
    {
// Show or hide the current track menu item
        MenuItem item = m.findItem(R.id.goto_current_track);
        if (item != null)
        {
			// The goto_current_track item is visible only when the service is playing this
			// playlist and a track is selected; otherwise it is hidden.
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				if (playlistPlaying && currentTrack != -1)
					item.setVisible(true);
				else
					item.setVisible(false);
			}
			else
				item.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(m);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays false for items not handled here, so the base class gets them.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				{
					String info = "";
				
// Check if service is active and has something to share
					if (audioService != null && audioService.hasNowPlaying())
					{
						// With the service playing, the text is listening_to around its
						// now-playing text, skipped when empty or equal to no_track, followed by
						// the current item's "from".
						String playlistName = audioService.getNowPlayingText();
                        
                        if (playlistName != null && playlistName.length() > 0 && !playlistName.equals(getString(R.string.no_track)))
							info = getString(R.string.listening_to, playlistName);
						
                        AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null)
						{
                            if (info.length() > 0)
                                info = info + " ";
                            
							info = info + item2.from;
						}
					}
// other wise share the playlist
					else
					{
						// Without an active player, the text describes the playlist's current item
						// through getNowPlayingText.
						if (playlist != null && playlist.getCurrentIndex() != -1)
							info = getNowPlayingText(playlist.getCurrentItem());
					}
					
					// Empty text falls back to listening_to with the activity title.
					if (info.length() == 0)
						info = getString(R.string.listening_to, ActivityNavigation.getActivityTitle(this, themeIndex));
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, info);
					startActivity(shareIntent);

					handled = true;

					break;
				}

			case R.id.shuffle_mode_off:
				{
					ShuffleMode mode = ShuffleMode.SEQUENTIAL;
					break;
				}

			case R.id.shuffle_mode_on:
				{
					ShuffleMode mode = ShuffleMode.SHUFFLE;
					break;
				}

			case R.id.repeat_mode_off:
				{
					// Each repeat option is applied only when a playlist exists; setRepeatMode is
					// called without a toast.
					if (playlist != null)
					{
						setRepeatMode(RepeatMode.OFF, null);
						handled = true;
					}
					break;
				}

			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
					break;
				}

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						setRepeatMode(RepeatMode.ONE_TRACK, null);
						handled = true;
					}
					break;
				}

			case R.id.stop:
				// Stop is sent to the service when connected; the item counts as handled either
				// way.
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				handled = true;
				break;

            case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));

				handled = true;
				break;

            case R.id.goto_current_track:
				{
					// The same check as onPrepareOptionsMenu; if the state changed since the menu
					// was built, a toast explains there is no current track.
					if (playlist != null && audioService != null)
					{
						boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
						int currentTrack = playlist.getCurrentIndex();
						if (playlistPlaying && currentTrack != -1)
						{
							Intent i = new Intent(this, Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("TRACK_INDEX", currentTrack);
							// As in openEpisode, the episode screen reads the playlist from the
							// manager's static slot.
							Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.setPlaylist(playlist);
							startActivity(i);
							handled = true;
						}
						else
						{
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
							handled = true;
						}
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					}
					break;
				}

			case R.id.refresh:
			{
				// The position is saved first so restoreListPosition returns to it when the
				// expanded playlist is bound again.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

		}

		if (!handled)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	private boolean isPlaylistPlaying()
	{
		// True only when a service is connected, a playlist exists and the two playlists match.
		boolean result = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				result = playlist.matches(audioService.getPlaylist());
			}
		}
		
		return result;
	}

// populateContextMenu - creates context menu for list items
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position)
	{
		// Builds the menu for one row; each item's group id selects the action in
		// onContextItemSelected and its item id is the row position.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
					contextMenu.setHeaderTitle(item.title);
				else
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				
// Show cache options if appropriate
				if (audioCacheService != null)
				{
					// Computed once; it is narrowed later to mean "this row is the service's
					// current track".
					boolean playlistPlaying = audioService != null && playlist.matches(audioService.getPlaylist());
                    // Tracks that are remote, not local and not downloaded get the fetch and
                    // stream items; local or downloaded tracks take the else branch.
                    if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.from))
                    {
// Show "Download and Play" and "Download" menu items for a track not in cache and if there are files that can be downloaded
						if (downloadEnabled)
						{
                            String trackFrom = item.from;
							boolean trackDownloadable = true;
							
							if (audioCacheService != null)
							{
								CacheItem.CacheState cacheState = audioCacheService.getCacheState(trackFrom);
								// A track that is queued, downloading, downloaded or playing
								// cannot be downloaded again.
								if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING)
									trackDownloadable = false;
							}
							
							if (trackDownloadable)
							{
								// "Download and play" is left out while the track is streaming;
								// plain "Download" is still offered.
								if (audioCacheService.getCacheState(item.from) != CacheItem.CacheState.STREAMING)
									contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
								contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
							}
                        }
						
						String trackfrom = item.from;
						// Cancel is offered only while the download is running.
						boolean downloading = (audioCacheService != null && audioCacheService.getCacheState(trackfrom) == CacheItem.CacheState.DOWNLOADING);
						if (downloading)
							contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                        boolean cacheStreaming = false;
                        String trackFrom = item.from;
						if (audioCacheService != null)
						{
							CacheItem.CacheState cacheState = audioCacheService.getCacheState(trackFrom);
							// Stream is offered only when the track is not streaming, downloading,
							// downloaded or playing.
							if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING)
								cacheStreaming = true;
						}
                        if (cacheStreaming)
                            contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);

                        // From here playlistPlaying is true only when this row is the service's
                        // current track.
                        if (!playlistPlaying || !playlist.isCurrentIndex(position))
                            playlistPlaying = false;
                        
                        if (playlistPlaying)
                        {
							if (audioService.isPlaying())
							{
								contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
							}
						}
						
						if (playlistPlaying)
						{
							// A playing or paused current track offers Stop and, past position 0,
							// Rewind; when stopped, Rewind depends on the cache's saved position.
							if (audioService.isPlaying() || audioService.isPaused())
							{
								contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);

								if (audioService != null && audioService.getCurrentPosition() > 0)
									contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
							else
							{
								if (audioCacheService.getSavedPosition(item.from) > 0)
									contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
                            if (audioCacheService.getSavedPosition(item.from) > 0)
                                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // For local or downloaded tracks the same narrowing applies, but the
                        // choices come from the playlist's own state instead of the service's.
                        if (!playlistPlaying || !playlist.isCurrentIndex(position))
                            playlistPlaying = false;

						PlaybackState playerState = playlist.state;

                        // Play is offered unless this row is the current track and the state is
                        // Playing.
                        if (playlistPlaying && playerState == PlaybackState.Playing)
                        {
                        }
                        else
                        {
                            contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                        }

                        if (playlistPlaying)
                        {
							// Pause while playing or preparing, Stop in any state except Stopped,
							// and Rewind once the position is past 0.
							if (playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing)
								contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
							if (playerState != PlaybackState.Stopped)
								contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getCurrentPosition() > 0)
								contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
						else
						{
                            if (audioCacheService.getSavedPosition(item.from) > 0)
                                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                     
                        // Delete is offered only for tracks the cache holds as downloaded.
                        if (item != null && audioCacheService.isDownloaded(item.from))
                            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }

				// Share is added for every valid row while sharing is enabled.
				if (shareEnabled)
				{
// Add "Share" menu item
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

// onContextItemSelected - processes a context menu action
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// populateContextMenu passes the row position as the item id, so the id read here is the
		// list position.
		int position = item.getItemId();
		// -1 marks an item not built by populateContextMenu, so the base class handles it.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		else
		{
		// Menu item group ids:
		//		1: set ringtone
		//		2: set notification
		//		3: set alarm
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneAllowed)
					{
						// Without write-settings rights the user is sent to system settings first;
						// with them, only the storage permission remains.
						if (canWriteSettings())
							setRingtoneWithStoragePermission(1, position);
						else
							setRingtoneWithSettingsPermission(1, position);
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithStoragePermission(2, position);
						else
							setRingtoneWithSettingsPermission(2, position);
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithStoragePermission(3, position);
						else
							setRingtoneWithSettingsPermission(3, position);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						// Shares the row's now-playing text, or the activity title when that text
						// is empty; a toast reports a missing item or playlist.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String message = getNowPlayingText(audioItem);
				
								if (message.length() == 0)
									message = getString(R.string.listening_to, ActivityNavigation.getActivityTitle(this, themeIndex));
				
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Dialog 3 reads pendingTrackItem in onPrepareDialog to start the
							// right loader, so the item must be set before showDialog.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11:	// Download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Only remote tracks that are not live streams are fetched.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							Intent playIntent = null;
							// A fresh request code keeps this PendingIntent from replacing one
							// made for another track.
							int msgId = RequestCodes.next();
							PendingIntent contentIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, msgId);
							if (contentIntent != null)
							{
								if (audioCacheService != null)
								{
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent carries the same URI, autoplay flag and play
									// intent.
									audioCacheService.downloadAndPlay(audioItem.from, false, true, contentIntent);
								}
								else
								{
									playIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.from);
									playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
									playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", contentIntent);
									startService(playIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12:	// Download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.from, false);
							}
							else
							{
								// Without a bound cache service the download is requested by
								// intent with AUTOPLAY false.
								Intent downloadIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.from);
								downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13:	// Cancel the download
				{
					// Cancel needs the bound service, since no intent path is provided.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.from);
					}
					break;
				}

				case 14:	// Stream
					// Stream and Play take the same path through playTrackAt.
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 15:	// Play
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:	// Pause
					if (audioService != null)
					{
						if (playlist != null)
						{
							// Pause and Stop act only when the chosen row is the service's current
							// track.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;

				case 17:	// Stop
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;

				case 18:	// Rewind
					if (audioService != null)
					{
						if (playlist != null)
						{
                            boolean rewound = false;
                            
							// On the current track the player seeks to 0 and the saved position is
							// reset; on any other track only the saved position is reset, so its
							// next play starts at 0.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
								audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setSavedPosition(playlist.getTrackFrom(position), 0);

                                rewound = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setSavedPosition(playlist.getTrackFrom(position), 0);
                                rewound = true;
                            }
                            
                            if (rewound)
                            {
                                // Redraws rows so a resume position shown in the list reflects the
                                // reset.
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
						}
                    }
					break;

				case 19:	// Delete
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// The bound service deletes directly; otherwise a DELETE intent is
							// sent.
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.from);
							}
							else
							{
								Intent deleteIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", audioItem.from);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group ends here, so the menu event counts as consumed even if nothing
			// was done.
			return true;
		}
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int msgId)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		// Flags 0, so an existing PendingIntent with the same request code and matching intent
		// would be reused; callers pass a fresh code from RequestCodes.next().
		return PendingIntent.getService(context, msgId, intent, 0);
	}
	
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		// A PLAY intent for AudioService with the track index, player type 2, the playlist id when
		// there is a playlist, the manager's prefix, and the title when non-empty.
		Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, context, AudioService.class);
		i.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_ID", playlist.id);
		i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
			i.putExtra("com.ixlerel.dev11395.app108560.extra.TITLE", title);

		// A second PendingIntent, with its own request code, starts the playlist manager with a
		// load intent for this screen's JSON file and travels inside the play intent.
		Intent intentLoadPlaylist = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.createLoadIntent(context, "Podcast_1578748622_946b7750e0_0b2406dbf5_playlist.json");
		PendingIntent pendingLoadPlaylist = PendingIntent.getService(context, RequestCodes.next(), intentLoadPlaylist, 0);
		i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

		return i;
	}
	
	/**
	 * Runs the ringtone action once storage write permission is held, asking for it first when
	 * needed.
	 */
	private void setRingtoneWithStoragePermission(int msgId, int trackIndex)
	{
		// Saved so the dialog listener, onRequestPermissionsResult and onActivityResult know which
		// action and row to finish.
		pendingPermissionType = msgId;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the request is made only after the
			// user accepts the dialog; any other answer or a cancel clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the menu group (1–3), which
									// onRequestPermissionsResult uses to pick the ringtone type.
									ActivityCompat.requestPermissions(Podcast_1578748622_946b7750e0_0b2406dbf5.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, msgId);
			}
		}
		else
		{
			// Groups map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
			// to TYPE_ALARM (4).
			switch (msgId)
			{
				case 1:
					setRingtone(trackIndex, 1);
					break;
				case 2:
					setRingtone(trackIndex, 2);
					break;
				case 3:
					setRingtone(trackIndex, 4);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Passes the message, then the same click listener to both .a and .b, then the cancel
		// listener; the callers' listeners tell the buttons apart by the which value.
		new android.support.v7.app.c.a(this)
		.b(message)
		.a(onClickListener)
		.b(onClickListener)
		.a(onCancelListener)
		.b()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // Request codes 1–3 finish the pending action with the matching ringtone type. An empty
        // grantResults, as when the request is interrupted, counts as denied.
        switch (requestCode)
        {
			case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 1);
				break;
				
			case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 2);
				break;

			case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 4);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	private void setRingtoneWithSettingsPermission(int msgId, int trackIndex)
	{
		pendingPermissionType = msgId;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package; request code 50
						// is what onActivityResult checks.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev11395.app108560"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	private boolean canWriteSettings()
	{
		// Before Android M write-settings access needs no runtime grant, so it is treated as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Loading is over, so the pending task and item are cleared before the dialog is shown.
		pendingLoadTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler so it runs on the thread that owns the
			// views.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					// Stats are used only when present and not the shared empty instance, compared
					// by reference.
					if (stats != null && stats != ListenerStats.empty())
					{
						String line = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: title "Radio" and
                        // song "Tune" give "Radio", two line separators, then "Tune".
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
						// Status 0 reads as offline and any other value as online; the five lines
						// are joined by the platform line separator.
						String currentStatus = stats.status != 0 ? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
						trackInfoShoutcast = currentStatus + line + currentListeners + line + peakListeners + line + maxListeners + line + bitrate;
					}
					else
					{
                        trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so those sections of dialog
					// 2 stay hidden; the scroll offset is reset to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// The first showDialog(2) builds the dialog in onCreateDialog; each call then
					// fills it in onPrepareDialog.
					showDialog(2);
					isNewTrackInfoHtml(item.from);
				}
			});
		}
	}

	private boolean isNewTrackInfoHtml(String from)
	{
		return from != null && !from.equals(lastBadHtml);
	}

    @Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		
		switch (dialogId)
		{
			case 2:
			{	
				// The inflated view is kept in trackInfoView, which onPrepareDialog and
				// onSaveInstanceState read.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both listeners clear showingTrackInfo, so closing the dialog either way stops it
				// from being saved as showing.
				dialog = new android.support.v7.app.c.a(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.a(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.b();
				
				break;
			}
			
			case 3:
			{	
				// An indeterminate progress dialog shown while a loader runs.
				ProgressDialog progressDialog =  new ProgressDialog(this);
				dialog =  progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the loader and removes the dialog, so the next
						// showDialog(3) builds it again and onPrepareDialog starts a new load.
						if (pendingLoadTask != null)
						{
							pendingLoadTask.cancel(true);
							pendingLoadTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				
				break;
			}
			
			default:
			{
				return super.onCreateDialog(dialogId);
			}
		}
		
		return dialog;
	}
	
    @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is refilled from the trackInfo fields; dialog 3 starts the loader for
        // pendingTrackItem.
        if (dialogId == 2)
        {
        	if (showingTrackInfo && trackInfoView != null)
        	{
        		TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (view != null)
        		{
        			// An empty title falls back to track_has_no_title.
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
        			else
                        view.setText(getString(R.string.track_has_no_title));
        		}

        		View headingView = trackInfoView.findViewById(R.id.artist_heading);
        		View lineView = trackInfoView.findViewById(R.id.artist_line);
        		view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		// Each optional section (artist, album, year, shoutcast, description) shows its
        		// heading, divider line and text when the value is non-empty and hides all three
        		// with GONE otherwise.
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (view != null)
        			{
            			view.setText(trackInfoArtist);
            			view.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (view != null)
        				view.setVisibility(View.GONE);
        		}

        		headingView = trackInfoView.findViewById(R.id.album_heading);
        		lineView = trackInfoView.findViewById(R.id.album_line);
        		view = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (view != null)
        			{
            			view.setText(trackInfoAlbum);
            			view.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (view != null)
        				view.setVisibility(View.GONE);
        		}

        		headingView = trackInfoView.findViewById(R.id.year_heading);
        		lineView = trackInfoView.findViewById(R.id.year_line);
        		view = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0)
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (view != null)
        			{
            			view.setText(trackInfoYear);
            			view.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (view != null)
        				view.setVisibility(View.GONE);
        		}

        		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        		view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (view != null)
        			{
            			view.setText(trackInfoShoutcast);
            			view.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (view != null)
        				view.setVisibility(View.GONE);
        		}

        		headingView = trackInfoView.findViewById(R.id.description_heading);
        		lineView = trackInfoView.findViewById(R.id.description_line);
        		view = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        		{
        			if (headingView != null)
        				headingView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (view != null)
        			{
            			view.setText(trackInfoDescription);
            			view.setVisibility(View.VISIBLE);

            			// The saved scroll offset is applied in a posted runnable, after the text
            			// has been laid out.
            			final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            			if (scroller != null)
            			{
            				scroller.post(new Runnable()
            					{
            						@Override
            						public void run()
            						{
            					        scroller.scrollTo(0, trackInfoScrollY);
            						}
            					});
            			}
            			return;
        			}
        			return;
        		}
        			
        		if (headingView != null)
        			headingView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (view != null)
        			view.setVisibility(View.GONE);
        		
        		return;
        	}
        }
        else if (dialogId == 3)
        {
			// Picks a loader by track type: live streams not matching lastBadHtml use
			// CacheCheckTask and keep the stats, assets use AssetInfoTask on an opened file
			// descriptor, and other tracks use MetadataLoadTask. Only the live stream path passes
			// stats to showTrackInfo.
			final AudioItem trackItem = pendingTrackItem;
        	if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					if (isNewTrackInfoHtml(trackItem.from))
					{
						pendingTrackItem = trackItem;
						CacheCheckTask task = new CacheCheckTask(new TrackInfoTaskListener()
						{
							@Override
							public void onTrackInfoLoaded(TrackInfoTask loadTask, ListenerStats stats)
							{
								showTrackInfo(trackItem, stats);
							}

							@Override
							public void onTrackInfoFailed(TrackInfoTask loadTask, String url)
							{
								// Remembering the failed stream makes the next request for it show
								// the dialog without stats instead of loading again.
								lastBadHtml = trackItem.from;
								pendingLoadTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												
												Context context = Podcast_1578748622_946b7750e0_0b2406dbf5.this;
												Toast.makeText(context, context.getString(R.string.cannot_get_metadata), Toast.LENGTH_LONG).show();
											}
										});
								}
							}
						});
						pendingLoadTask = task;
						task.execute(new String[] { trackItem.from });
					}
					else
					{
                        // A stream that failed before is shown at once without listener stats.
                        showTrackInfo(trackItem, ListenerStats.empty());
					}
				}
				else if (trackItem.isAsset())
				{
					pendingTrackItem = trackItem;
					AssetInfoTask task = new AssetInfoTask(new TrackInfoTaskListener()
						{
							@Override
							public void onTrackInfoLoaded(TrackInfoTask loadTask, ListenerStats stats)
							{
								showTrackInfo(trackItem, ListenerStats.empty());
							}

							@Override
							public void onTrackInfoFailed(TrackInfoTask loadTask, String url)
							{
								pendingLoadTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												
												Context context = Podcast_1578748622_946b7750e0_0b2406dbf5.this;
												Toast.makeText(context, context.getString(R.string.cannot_get_metadata), Toast.LENGTH_LONG).show();
											}
										});
								}
							}
						});

					pendingLoadTask = task;
					try
					{
						String trackFrom = trackItem.from;
						String assetFolderName = playlist.assetFolder;
						String assetName;
						
						// The asset path is prefixed by the playlist's asset folder when it is
						// non-empty: folder "audio" and from "a.mp3" give "audio/a.mp3".
						if (assetFolderName != null && !"".equals(assetFolderName))
							assetName = assetFolderName + "/" + trackFrom;
						else
							assetName = trackFrom;
						
						// openFd throws IOException when the asset cannot be opened, which the
						// catch turns into the same error toast as a failed load.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
					}
					catch (IOException exception)
					{
						exception.printStackTrace();

						pendingLoadTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									
									Context context = Podcast_1578748622_946b7750e0_0b2406dbf5.this;
									Toast.makeText(context, context.getString(R.string.cannot_get_metadata), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					MetadataLoadTask task = new MetadataLoadTask(new TrackInfoTaskListener()
						{
							@Override
							public void onTrackInfoLoaded(TrackInfoTask loadTask, ListenerStats stats)
							{
								showTrackInfo(trackItem, ListenerStats.empty());
							}

							@Override
							public void onTrackInfoFailed(TrackInfoTask loadTask, String url)
							{
								pendingLoadTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												
												Context context = Podcast_1578748622_946b7750e0_0b2406dbf5.this;
												Toast.makeText(context, context.getString(R.string.cannot_get_metadata), Toast.LENGTH_LONG).show();
											}
										});
								}
							}
						});
					pendingLoadTask = task;
					task.execute(new String[] { trackItem.from });
				}
			}
			else
			{
				// Without a pending item nothing can be loaded, so the progress dialog is removed
				// with an error toast.
				if (handler != null)
				{
					handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								
								Context context = Podcast_1578748622_946b7750e0_0b2406dbf5.this;
								Toast.makeText(context, context.getString(R.string.cannot_get_metadata), Toast.LENGTH_LONG).show();
							}
						});
				}
			}
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if the grant is now held and an action is pending,
		// it continues through the storage permission step; otherwise the pending action is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					setRingtoneWithStoragePermission(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no telephony.
		boolean result = true;
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		
		return result;
	}

// setRingtone - sets the ringtone, notification sound or alarm sound
	private void setRingtone(int position, int type)
	{
// Abort if media cannot be written to
        if (!isExternalStorageMounted())
        {
            // The checks run in order (storage mounted, playlist present, valid row, not a live
            // stream, telephony for ringtones) and each failure stops with its own toast.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

// Abort if there is no playlist
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

// Abort if playlist does not contain the item at the passed position
		AudioItem item = null;
		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);
		else
			item = null;
			
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

// Do not allow to set live stream as the ringtone
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

// Do not allow ringtone to be changed on Wifi only tablets or devices without telephony
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			// Only TYPE_RINGTONE needs telephony; notification and alarm sounds can still be set
			// on devices without a phone.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

// Set the ringtone via the service
		Intent i = new Intent(this, SetRingtoneService.class);
		// The service gets the item, the playlist's asset folder and the RingtoneManager type; its
		// RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
		i.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		i.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", type);
		
		startService(i);
	}
	
	private String getRingtoneTypeName(int type)
	{
		// Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
		// callers here pass only 1, 2 or 4.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			default:
				throw new java.lang.IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// True only in the MEDIA_MOUNTED state; read-only or removed storage count as not mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

// getNowPlayingText - build now playing text line from an item
	private String getNowPlayingText(AudioItem item)
	{
		// Builds the title, then artist, album and formatted date in parentheses, then the "from"
		// value, and wraps it in listening_to. Title "Ep 3", artist "Ann", no album, a date, from
		// "a.mp3" gives "Ep 3 (Ann, <date>) a.mp3"; with no title only "a.mp3" is used.
		String info = "";
		
		if (item != null)
		{
			String trackName = item.title;
			String trackFrom = item.from;
			
			if (trackName != null && trackName.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.date;
				
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				info = trackName;
				
				if (!hasArtist && !hasAlbum && !hasYear)
				{
				}
				else
				{
					info = info + " (";
					if (hasArtist)
					{
						info = info + trackArtist;
						if (hasAlbum)
							info = info + ", " + trackAlbum;
						// The date string is parsed by DateParser and shown as an abbreviated
						// date.
						if (hasYear)
							info = info + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasAlbum)
					{
						info = info + trackAlbum;
						if (hasYear)
							info = info + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
					{
						info = info + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					info = info + ")";
				}

				if (info.length() > 0)
					info += " ";
				
				info += trackFrom;

			}
			else
			{
				if (trackFrom != null && trackFrom.length() > 0)
					info = item.from;
			}
		}

		// The result is always wrapped, so a null item still yields listening_to around an empty
		// string.
		return getString(R.string.listening_to, info);
	}

// onClick - handles all events not associated with a list item (e.g. play, pause, stop, etc.)
	@Override
	public void onClick(View view)
	{
		// Handles the player buttons and the shuffle and repeat indicators by view id; other ids
		// do nothing.
		if (view == null)
			return;
		
		final int viewId = view.getId();

		if (viewId == R.id.play)
		{
			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
				i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
				startService(i);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.prev)
		{
			// Prev and Next go to the service when it is playing this playlist; otherwise they
			// only move the local selection and redraw the list.
			if (isPlaylistPlaying())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			String text = null;
			ShuffleMode mode;
			
			// Shuffle flips between SEQUENTIAL and SHUFFLE on the playlist only, with a short
			// toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				mode = ShuffleMode.SHUFFLE;
				text = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
				text = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null)
			{
				playlist.shuffleMode = mode;
			}
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist counts
			// as OFF, so the first press sets ONE_TRACK.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			
			switch (mode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    /**
     * Keeps the list in step with cache events: status changes redraw rows, deletes of tracks in
     * this playlist show a toast, loads of this screen's cache files restart the scan, and errors
     * with a message show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    // onReceive - process intents broadcast by audio cache service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String from = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.indexOfFrom(from);
                        if (trackIndex != -1)
                        {
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action))
            {
                String from = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
                if (from != null && from.length() > 0)
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.indexOfFrom(from);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast_1578748622_946b7750e0_0b2406dbf5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");

				if (filename != null)
				{
					// Reacts only to the shared file or this screen's own file, the same two names
					// set when the cache service connects.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1578748622_946b7750e0_0b2406dbf5_cache.dat"))
					{
	                    if (cacheStatusTask != null)
	                        cacheStatusTask.cancel(true);
	                    cacheStatusTask = new StatusUpdateTask();
	                    if (cacheStatusTask != null)
	                        cacheStatusTask.execute();

	                    RecyclerView.Adapter adapter = playlistView.getAdapter();
	                    if (adapter != null)
	                        adapter.notifyDataSetChanged();
					}
				}
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0)
                {
                    Toast.makeText(Podcast_1578748622_946b7750e0_0b2406dbf5.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

// AudioServiceReceiver - handles intents broadcast from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    // onReceive - process intents broadcast by audio service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();
            
            if (!isPlaylistPlaying())
                return;

            if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE"); // state
                intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0); // playerType
                
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and moves both the seek bar and the time label;
                // the label is looked up if needed.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(ByteSizeFormatter.formatDurationMillis(position));
                }
            }
            else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action))
            {
                // Player errors replace the status text in the title view.
                String msg = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
                if (msg != null)
                    setStatusText(msg);
            }
        }
    }
	
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
	// onReceive - process intents broadcast by the SetRingtoneService
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET".equals(action))
            {
			}
			else if ("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR".equals(action))
			{
			}
        }
    }

    /**
     * Applies playlists delivered by the manager: LOADED and EXPANDED swap in the new playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
// onReceive - process intents broadcast by playlist manager
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				Playlist otherPlaylist = null;

				// Worked out before the swap: true when the service has no playlist or its
				// playlist matches the current one, so only then does the service get the new
				// playlist.
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A delivered playlist gets repeat OFF and keeps the current shuffle mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

				otherPlaylist = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getPlaylist();
				if (otherPlaylist != null)
				{
                	playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// replacePlaylist carries the service's position over first, then the adapter
					// is rebound; only a loaded playlist is saved here, since expansion asked the
					// manager to save.
					replacePlaylist(playlist);

					bindPlaylistAdapter();
					savePlaylist();
					
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
            }
            else if ("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the manager is asked to build one.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				Playlist otherPlaylist = null;
				
				boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

				otherPlaylist = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getPlaylist();
				if (otherPlaylist != null)
				{
                	playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylist(playlist);

					bindPlaylistAdapter();
					
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
            }
            else if ("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.broadcast.ERROR".equals(action))
            {
// Get the status from the intent
                String status = intent.getStringExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// The cases fall through to default; only ERROR_EXPANDING does work, by
						// hiding the spinner.
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
						}

						case ERROR_LOADING:
						{
						}

						case ERROR_SAVING:
						{
						}

						default: break;
					}
				}
			}
        }
    }

	/**
	 * Runs in the background to bring each track's cache state in line with storage and the
	 * player; returns true when anything changed so onPostExecute redraws the list.
	 */
	final class StatusUpdateTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			
			// Nothing is checked until both the playlist and the cache service exist.
			if (playlist != null && audioCacheService != null)
			{
				boolean connected = ConnectivityCheck.isAvailable();
				boolean mobileConnected = ConnectivityCheck.canDownload();
				if (audioService != null)
				{
					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
					// When another playlist is playing, the empty item is compared against, so no
					// track here counts as current.
					AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem(): AudioItem.empty();
					
					// The loop stops early once the task is cancelled.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						
						String trackFrom = item.from;
						boolean trackCurrent = item.isSameAs(currentItem);

						if (audioCacheService.contains(trackFrom))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(trackFrom);
							// A downloaded flag is kept only while connected and the cached file
							// exists; otherwise it is cleared.
							if (cacheItem.downloaded)
							{
								if (!(connected && cachedFileExists(cacheItem.fileName)))
								{
									audioCacheService.setDownloaded(trackFrom, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected && cachedFileExists(cacheItem.fileName))
								{
									audioCacheService.setDownloaded(trackFrom, true);
								}
								else
								{
									audioCacheService.setCacheState(trackFrom, CacheItem.CacheState.NONE);
								}
								
								result = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							
							// Queued remote tracks that are not live streams are downloaded when
							// ConnectivityCheck.canDownload allows it.
							if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
									audioCacheService.download(item.from, false);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark on any track other than the
								// service's current one becomes STOPPED.
								if (!playlistPlaying || !trackCurrent)
								{
									audioCacheService.setCacheState(trackFrom, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// The current track's state comes from the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playlistPlaying && trackCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									audioCacheService.setCacheState(trackFrom, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audioCacheService.setCacheState(trackFrom, CacheItem.CacheState.PLAYING);
								}
								
								result = true;
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setCacheState(trackFrom, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// With no audio service only the downloaded-file checks run.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
							
						String trackFrom = item.from;

						if (audioCacheService.contains(trackFrom))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(trackFrom);
							if (cacheItem.downloaded)
							{
								if (!(connected && cachedFileExists(cacheItem.fileName)))
								{
									audioCacheService.setDownloaded(trackFrom, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected && cachedFileExists(cacheItem.fileName))
									audioCacheService.setDownloaded(trackFrom, true);
								else
									audioCacheService.setCacheState(trackFrom, CacheItem.CacheState.NONE);
								
								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			
			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only when the scan finished and changed something.
			if (!isCancelled() && (Boolean)result)
			{
				if (playlistView != null)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
            }
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}

// Checks that a cached file is present on storage
	private boolean cachedFileExists(String fileName)
	{
		// False for a missing service or an empty name; otherwise asks the file system whether the
		// cache service's path for the name exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	private void showCurrentTime(String text)
	{
		// The label is looked up on first use and after onStop.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void showRefreshProgress()
	{
		// Without a refresh item the request is stored in refreshPending, and onCreateOptionsMenu
		// calls this again once the item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		// refreshPending is cleared even when there is no item, so a later menu build shows no
		// spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.g.a(refreshMenuItem);
		refreshPending = false;
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load this screen's JSON file with the given max age in milliseconds;
		// the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent loadIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.action.LOAD", null, this, Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578748622_946b7750e0_0b2406dbf5_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5.PlaylistManager.action.SAVE", null, this, Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", "Podcast_1578748622_946b7750e0_0b2406dbf5_playlist.json");

		// The manager saves what its static slot holds, so the current playlist is put there
		// before the service is started.
		Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.setPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track index and
	 * playback state from the playlist it held.
	 */
	private void replacePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.isDebugLogging();
				
				// Callers assign playlist = newPlaylist first, so this compares the service's
				// playlist with the new one; if they are not equal and do not match, the service
				// is left alone.
				if (!oldPlaylist.isEqualTo((Object)playlist))
				{
					if (!oldPlaylist.matches(newPlaylist))
						return;

					int index = oldPlaylist.getCurrentIndex();
					// The old index is reused only while it still points at the item the service
					// is on; otherwise the item is looked up in the new list, first as an item and
					// then by "from". An episode at index 2 that moved to index 5 is found at 5.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							index = newPlaylist.indexOf(item);

// Fallback to file name if title did not match
							if (index == -1)
								index = newPlaylist.indexOfFrom(item.from);
						}
						else
						{
							index = -1;
						}
					}
					
					// An index that is -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes the player's state so the context menu reads the right state
				// from playlist.state.
				newPlaylist.state = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String statusText)
	{
		// The text is kept in the field so onSaveInstanceState can store it even while the title
		// view is missing.
		this.statusText = statusText;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}
	
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
		// -1 is not stored, so toolbarColor keeps its previous value.
		if (color != -1)
			toolbarColor = color;
    }
}
