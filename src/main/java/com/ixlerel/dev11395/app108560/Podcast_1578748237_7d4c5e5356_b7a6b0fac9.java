/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through a bound
 * AudioService and a started-and-bound AudioCacheService. The playlist is built in onCreate in one
 * of two ways. An expandable playlist is loaded or expanded by the PlaylistManager service, and
 * the result comes back as a local broadcast. Any other playlist is built directly from resource
 * arrays. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes each of those steps, so every start is matched by one stop. CacheSyncTask runs off the
 * main thread to reconcile cache records with files on disk and the service's playback state.
 * Menus and row clicks then turn user actions into service intents, and the track-info dialog
 * loads metadata through background tasks.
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
import android.graphics.Color;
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

/**
 * Podcast
 */
public class Podcast_1578748237_7d4c5e5356_b7a6b0fac9 
	extends AndromoActivity 
	implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ItemContextListener {

	/**
	 * Starts as -1, meaning unset; onCreate replaces it with the activity index from
	 * ActivityNavigation, which the share actions later pass to getActivityTitle to build fallback
	 * share text.
	 */
	int themeColor = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.ReachabilityChecker navigationHelper = new AndromoActivity.ReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided entirely by the shared checker; nothing in this activity's own
		// state affects it.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Remembers which ringtone, notification or alarm request, and which track index, is waiting
	 * on a permission dialog or the write-settings screen; -1 in either means nothing is pending,
	 * and every result, denial or cancel resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences
	 * screen applies when this activity becomes visible again.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private Toast toast = null;
	
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the
	 * receivers, so it must be set before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static flag that gates the download entries (groups 11 and 12) in the row context menu.
	 */
	private static boolean downloadEnabled = true;
	
	private int initialMarkerA = -1 & ~(1 << 29);
	private int initialMarkerB = -1 & ~(1 << 29);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before onStart, which registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip relayout when the
		// adapter changes.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced while still unset, so a value assigned earlier is kept.
		if (themeColor == -1) {
			themeColor = ActivityNavigation.getActivityIndex(this);
		}

		// Combines the saved "showing track info" flag with whether a lookup was in flight; it
		// only decides the max age of the playlist load below.
		boolean savedShowingTrackInfo;
		
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState, or the
			// remembered failing stream is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// see if a track info request was waiting when activity was destroyed
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info request that was still running when the activity was destroyed counts
			// as showing info, so the dialog flow is resumed and the playlist load below uses a
			// zero max age.
			if (pendingTrackItem != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// showTrackTitle both stores the text again and writes it to the title view, so a
			// restored error message reappears.
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			// Restores the deferred refresh-animation request; onCreateOptionsMenu starts the
			// animation once the refresh item exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			savedShowingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		
		if(intent != null) {
			// Index of a track to play as soon as playback can start; -1 means no autoplay. The
			// value is consumed in refreshAdapter or in onServiceConnected, whichever finds the
			// service first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared on every creation; only the explicit AutoPlayTrack index can request autoplay
		// from here.
		autoPlayPending = false;
		
		// When the manager holds no loaded playlist, an expandable playlist is requested from the
		// manager asynchronously, and a fixed one is built at once from the resource arrays.
		if (!Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.isLoaded(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_types, R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: on a fresh launch with no dialog state, the manager may reuse a saved
				// file up to 86,400,000 ms (one day) old. If the info dialog was open or pending,
				// 0 is passed instead.
				long maxAgeMillis = (!showingTrackInfo && !savedShowingTrackInfo) ? ONE_DAY_MILLISECS : 0L;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// Uses the same playlist id string as launchPlaylistExpand, so the fixed and the
				// expanded versions carry one id.
				builder.playlistId = "Podcast_1578748237_7d4c5e5356_b7a6b0fac9/podcast_playlist_3";
				Playlist.Builder trackBuilder = builder.loadTracks(this,
						R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_files,
						R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_titles,
						R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_descriptions,
						R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_types);
				// On a brand-new instance both playlist and audioService are still null, so
				// currentShuffleMode falls through to SEQUENTIAL here.
				trackBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.episodeActivityClassName = "com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode";
				// The adapter can be created immediately because this branch needs no service
				// round trip.
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// On recreation the saved playlistExpandable and needRefreshAction flags are kept;
			// they are only recomputed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_types, R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPlaylist();
			refreshAdapter();
			// If the manager is still loading or expanding, the refresh animation is requested.
			// Before the menu exists, this only sets startProgressWhenReady.
			if (Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.isBusy(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into the same layout that onDelayedAdLoad reloads later.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current display rotation, or leaves -1 if there is no default display.
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Repeats the ad load from onCreate into the same contentAdLayout once the base class
		// signals a delayed load.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// A white title swatch is ignored, so the last non-white title color stays in
		// toolbarColor.
		if (titleColor != Color.WHITE) {
			toolbarColor = titleColor;
		}
	}

	private static String analyticsEventName() {
		// Yields "podcast_event", the lower-cased type name joined to the ANALYTICS_EVENT suffix.
		return "Podcast".toLowerCase() + ANALYTICS_EVENT;
	}

	/**
	 * Set only from playbackServiceConnection and cleared in onDestroy; every use is null-checked
	 * because binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * audioBound becomes true only in onServiceConnected. audioStarted marks a bind request
	 * already in flight, so onStart and playTrack do not bind a second time before the connection
	 * arrives. onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioStarted = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same bound/in-flight pair as the audio flags, for the cache service.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * All three start false, so context groups 1 to 3 only break out of the switch without acting
	 * unless these flags are set.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * These codes serve three roles: they are sent to ActivityCompat.requestPermissions, matched
	 * in onRequestPermissionsResult, and used as the selector that setRingtone's caller maps to a
	 * RingtoneManager type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * shareEnabled controls the per-row Share context entry; shareMenuEnabled controls the toolbar
	 * Share action.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Only written by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	
	/**
	 * Binds the services and registers the receivers. onStop undoes each step, so these null and
	 * flag checks keep one registration per start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Read on every start so a preference change made elsewhere is picked up.
		streamType = PodcastPreferences.getPlaybackMode(this);
		
		// The playback service is only bound, with BIND_AUTO_CREATE, and marked with player type
		// 2. The service instance arrives later in playbackServiceConnection.
		if (!audioBound && !audioStarted) {
			audioStarted = true;
			Intent audioIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound. A started service keeps running after
		// onStop unbinds it, so downloads can continue while the activity is stopped.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// If the service is already connected, its working cache file and this playlist's
			// cache file are set again, as onServiceConnected does on first connect.
			if (audioCacheBound && audioCacheService != null) {
				// make sure the current file is set as needed
				audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
				audioCacheService.mergeCacheFile(PLAYLIST_CACHE_FILE);
			}
		}
		
		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering. Repeated starts therefore never register a receiver twice.
		if (audioCacheReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
			}
		}
		
		// Playback broadcasts are filtered again in AudioServiceReceiver, which drops them unless
		// the service is playing this activity's playlist.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		
		// Listens for the result of a ringtone request started by setRingtone.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		} 
		
		// Receives the outcome of the LOAD, EXPAND and SAVE requests sent to the PlaylistManager
		// service.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
	}
	
	/**
	 * On connect, the activity and the service are brought onto one playlist object where
	 * possible. After that the cache check is restarted and any pending autoplay is run.
	 */
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, and its serviceReference yields the running
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			
			// update Activity playlist to match AudioService playlist
			if (playlist != null && audioService != null) {
				// Three cases: the service has a non-empty list that is the same list, so the
				// activity adopts the service's object and its current index and state. The
				// service has an empty or null list, so it receives this one. The service has a
				// different non-empty list, which is left alone.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's object means later index changes made by either side
					// are seen by both, and the adapter is re-pointed at it.
					if (playlist.isSameList(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.refreshState(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service had nothing to play, so this activity's playlist becomes the
					// service's list and the service refreshes its state.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.refreshState(true);
				}
				// Any running check is cancelled before a new one starts. A cancelled AsyncTask
				// does not deliver onPostExecute, so only the newest run refreshes the list.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				
				// restart cache checker
		    	cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				
				// An explicit autoplay index wins over the generic pending flag. The flag plays
				// track 0. Both are cleared once used, so a reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0); // start playing now
					autoPlayPending = false;
				}
			}
			
			// Rebuilds the options menu so goto_current_track visibility reflects the newly bound
			// service.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	/**
	 * On connect, the cache service gets its file names, the adapter gets the cache so rows can
	 * show download state, and the cache check restarts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection () {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			
			// Sets the shared cache file and merges this playlist's own cache file into it.
			// onStart repeats the same two calls when the service is already bound.
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);		
			audioCacheService.mergeCacheFile(PLAYLIST_CACHE_FILE);
			
			// The service state is refreshed only when it is playing this activity's playlist.
			if (audioService != null && playlist != null &&
					playlist.isSameList(audioService.getPlaylist())) {
				audioService.refreshState(true);
			}
			
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Restarts the reconciliation, because cache records may only now be available.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			
			// restart cache checker
	    	cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Drops every reference to the lost cache service, so rows stop showing cache state until
		// it reconnects.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheSnapshot = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists react to a restart. An EXPANDED status triggers a fresh
		// expansion. A SAVED status triggers a load that accepts a file up to one day old. Any
		// other status leaves things as they are.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				launchPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(ONE_DAY_MILLISECS);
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
		
		// Saves the scroll position, playback state and current index before the activity can be
		// stopped or killed.
		savePlaybackState();
		
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist that the manager has not saved yet is handed over for saving
		// before the activity stops.
		if (playlistExpandable && 
			!Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		// The cache check must stop before the services are unbound, because it reads both of them
		// from a background thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioBound) {
			unbindService(playbackServiceConnection);
			audioBound = false;
			audioStarted = false;
		}
		
		// The adapter lets go of the cache before the cache service is saved and unbound, so rows
		// do not keep reading a service that is going away.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}
		
		// A save of the cache state is requested before the service reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Clearing audioCacheStarted as well lets the next onStart start and bind the cache
		// service again.
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		
		// The four receivers are unregistered and nulled in turn, pairing with the null checks in
		// onStart.
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached view references are dropped, so the next use looks the views up again with
		// findViewById.
		trackTitleView = null;
		progressSeekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// A running track-info lookup is cancelled and the pending item dropped, so a later
		// recreation does not resume a lookup for a destroyed instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	private boolean retainingInstance;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause resets it
		// to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads back, since onRestoreInstanceState restores
		// nothing itself.
		super.onSaveInstanceState(outState);
		
		// The pending item is stored only while a lookup is in progress, so its presence alone
		// tells onCreate to resume the progress flow.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is saved.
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
		
		// Saves the deferred-animation and refresh-action flags, so the refresh item and its
		// spinner survive rotation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// values are restored in onCreate
	}
	
	/**
	 * True only when a service is bound and its playlist is the same list as this activity's. The
	 * receivers use it to ignore broadcasts, and prev/next use it to choose between a service
	 * command and a local index change.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
	}
	
	private boolean hasPhoneTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
		// false, which setRingtone uses to refuse the ringtone type.
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * A template playlist with this activity's settings is placed in the manager, and an EXPAND
	 * request carrying the resource array ids is sent. The manager is told to save after
	 * expanding. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both of those
	 * stop the refresh animation started here.
	 */
	private void launchPlaylistExpand() {
		Intent playlistIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.class);

		// The template carries no tracks, only the id, advance, shuffle, repeat and
		// episode-activity settings that the expanded playlist should keep.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Podcast_1578748237_7d4c5e5356_b7a6b0fac9/podcast_playlist_3";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeActivityClassName = "com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode";

		Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.setPlaylist(builder.build());

		// Resource ids are passed rather than contents; the manager reads the arrays itself.
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_files);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_titles);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_descriptions);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_track_types);

		// The same PLAYLIST_FILENAME is used by requestPlaylistLoad and savePlaylist, so the
		// expanded result is what later loads find.
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		// The animation spins until PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter or updates it, restores the scroll position, and then runs any pending
	 * autoplay. It does nothing when called before the RecyclerView is found.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		// The first call builds the adapter with this activity as both item and context-menu
		// listener; audioCacheService may still be null at that point.
		if (recyclerView.getAdapter() == null) {
			PodcastListAdapter adapter = new PodcastListAdapter(this,
					this, this, 
					playlist, 
					audioCacheService,
					R.layout.podcast_list_row_podcast_1578748237_7d4c5e5356_b7a6b0fac9);
		    recyclerView.setAdapter(adapter);
		} else {
			// Later calls reuse the adapter and only swap the playlist, and the cache once the
			// cache service is bound.
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		
		// Scrolls to the index saved by savePlaybackState, so reloading the list does not jump
		// back to the top.
		restoreScrollPosition();
		
		// Autoplay needs both a playlist and a bound service. Without the service both autoplay
		// fields stay set, and onServiceConnected handles them later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different list. A
				// track of this list that is paused, or any playing track, is not interrupted.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayTrack);
				}
				// The explicit index is cleared even when the condition above blocked playback, so
				// it is used at most once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
			} else {
				// With nothing to autoplay, the method returns before clearing autoPlayPending.
				return;
			}
			
			// Reached after either autoplay branch, so a pending generic autoplay is consumed even
			// if nothing started.
			autoPlayPending = false;
		}
	}
	
	/**
	 * Opens the episode screen for the tapped row. The playlist is passed through the manager's
	 * static setter and the index as TRACK_INDEX, and the launch runs after a possible
	 * interstitial ad.
	 */
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as a row no longer in the adapter, is ignored.
		if (position < 0) {
			return;
		}

		Intent lessonIntent = new Intent(this, Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode.class);
		lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // bring Activity to front of stack
		lessonIntent.putExtra("TRACK_INDEX", position);

		Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.setPlaylist(playlist);

		AdManager.showInterstitial(this, new ActivityLaunchAction(this, lessonIntent));
	}
	
	/**
	 * Plays one row. The item is taken from the adapter, not the playlist, and nothing is sent
	 * unless both that item and the service exist. The current index is still moved in the
	 * playlist either way.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem)adapter.getItem(position);
		}
		// Before playing, the service is pointed at this playlist and player type 2, so later
		// state broadcasts pass isPlaybackActive.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.refreshState(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", position);
			// Resumes from a position saved in the cache. Example: getItemPosition returns 42000,
			// so SEEK_TO 42000 is sent. A negative value means no saved position and no extra.
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getItemPosition(track.uri);
				if (seekPosition >= 0) {
					playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
				}
			}

			startService(playIntent);

			// The title view is looked up again on the next showTrackTitle.
			trackTitleView = null;

			// If the binding was lost, it is re-established with the play intent itself;
			// audioStarted blocks a duplicate bind from onStart.
			if (!audioBound) {
				audioStarted = true;
				bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the playlist, persists the mode's enum name under
	 * REPEAT_MODE, and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// This is a named preference file, separate from the activity-private file used for the
		// scroll index; commit writes it synchronously.
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev11395.app108560.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// A single Toast instance is reused, so quick repeated taps replace the message instead of
		// stacking toasts. Null or empty text shows nothing.
		if (toast != null && toast.length() > 0) {
			if (toast != null && toast.length() > 0) {
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null) {
					this.toast.setText(toast);
					this.toast.show();
				}
			}
		}
	}
	
	/**
	 * The shuffle mode comes from the playlist first, then from the service, and otherwise
	 * defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Reads the "listIndex" written by savePlaybackState from this activity's own preferences; 0
	 * when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int lastScrollPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastScrollPosition);
			}
		}
	}
	
	/**
	 * Saves the scroll index, the playback state's enum name and the current track. It does
	 * nothing if the layout manager is missing.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is completely visible, for example with an empty
			// list; it is stored as 0.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION) {
				scrollIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Looked up lazily by the progress updater, by the position broadcast and by the blink timer.
	 */
	private TextView timeCurrentView;
	
	/**
	 * Updates the seek bar and elapsed time once, then reposts itself every ONE_SECOND_MILLIS
	 * while the service reports playing. The chain ends as soon as playback stops or the seek bar
	 * is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// The service returns -1 when no position is available; the bar still receives
					// -1 and the time shows the default "0:00".
					if (currentPosition != -1) {
						progressSeekBar.setProgress(currentPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(ByteSizeFormatter.formatDurationMillis(currentPosition));
						}
					} else {
						progressSeekBar.setProgress(currentPosition);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00"); // default
						}
					}
					// Rescheduling through the seek bar ties the callback to that view's message
					// queue.
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, ONE_SECOND_MILLIS);
					}
				}
			}
		}
	};
	
	/**
	 * Runs off the main thread to bring cache records in line with files on disk and with what the
	 * service is playing. It reports whether anything changed, so onPostExecute only redraws the
	 * list when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// The field is copied into a local once, so onStop nulling audioCacheService mid-run
			// does not change the instance this run uses.
			final AudioCacheService audioCacheService = Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Connectivity is read once per run, so every item in the loop is judged against
				// the same network state.
				final boolean hasConnectivity = ConnectivityCheck.hasConnectivity();
				final boolean networkAvailable = ConnectivityCheck.isNetworkAvailable();

				// With a bound service, the loop also mirrors the current track's play state;
				// without one, only the file checks run.
				if (audioService != null) {
					final boolean currentList = playlist.isSameList(audioService.getPlaylist());
					// When the service is playing another list, an empty placeholder item is used,
					// so currentTrack comparisons below do not pick up the service's item.
					final AudioItem currentItem = (currentList) ? audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = playlist.size();
					// The loop checks isCancelled on every item, so a restart from
					// onServiceConnected or a LOADED broadcast stops a stale run early.
					for (int i = 0, n = itemCount; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							final boolean currentTrack = item.isSameAs(currentItem);
							// Items with no cache record skip the file checks but still reach the
							// current-track state update below.
							if (audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
								// For a record queued for deletion, the flag is cleared when the
								// device is offline, when the record has no file name, or when the
								// file no longer exists.
								if (cacheItem.pendingDelete) {
									// file has been queued for deletion - verify it still exists before deleting record!
									boolean previouslyDeleted = (!hasConnectivity || (audioCacheService == null || 
											cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || 
											!new File(audioCacheService.getItemFilePath(cacheItem.fileName)).exists()));
									if (previouslyDeleted) {
										audioCacheService.setItemFlag(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record is confirmed only when online and its
									// file exists; otherwise its status is reset to NONE. Either
									// outcome counts as a change.
									boolean previouslyDownloaded = (hasConnectivity && (audioCacheService != null && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
											new File(audioCacheService.getItemFilePath(cacheItem.fileName)).exists()));
									if (previouslyDownloaded) {
										// check for cached file and adjust status if needed
										audioCacheService.setItemFlag(fileName, true);
									} else {
										audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only when the network is available
								// and the item is remote and not a live stream.
								if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.sourceType.isLiveStream()) {
											audioCacheService.download(item.uri, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track of this list is set to STOPPED, so the row
									// stops showing it as active.
									if (!currentList || !currentTrack) {
										audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED when paused. A
							// stopped service leaves the record unchanged.
							if (currentList && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same deletion and download checks as above, without any play-state
					// mirroring.
					final int itemCount = playlist.size();
					for (int i = 0, n = itemCount; i < n && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
								if (cacheItem.pendingDelete) {
									// file has been queued for deletion - verify it still exists before deleting record!
									boolean previouslyDeleted = (!hasConnectivity || (audioCacheService == null || 
											cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || 
											!new File(audioCacheService.getItemFilePath(cacheItem.fileName)).exists()));
									if (previouslyDeleted) {
										audioCacheService.setItemFlag(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean previouslyDownloaded = (hasConnectivity && (audioCacheService != null && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
											new File(audioCacheService.getItemFilePath(cacheItem.fileName)).exists()));
									if (previouslyDownloaded) {
										// check for cached file and adjust status if needed
										audioCacheService.setItemFlag(fileName, true);
									} else {
										audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(changed);
		}

		/**
		 * The adapter is redrawn only for a run that was not cancelled and changed at least one
		 * record.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Builds the row menu. The group id encodes the action and the item id carries the track
	 * index, which onContextItemSelected reads back. Remote, non-user files that are not
	 * downloaded get download and stream entries; all other items get play-state entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		// Out-of-range indices or a missing playlist produce an empty menu, without even a Share
		// entry.
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track); 
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service only the Share entry can be added, because every other
			// choice depends on cache state.
			if (audioCacheService != null) {
				boolean downloadable = (item != null && item.isRemote() && !item.isUserFile() && !audioCacheService.isDownloaded(item.uri));
				if (downloadable) {
					if (downloadEnabled) {
						CacheItem.CacheState status;
						// Download entries need a status other than QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. Example: status NONE gives both "download and
						// play" (11) and "download" (12); status STREAMING gives only 12.
						boolean preparable = (audioCacheService != null && (status = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING);
						if (preparable) {
							if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, track, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, track, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while the item is actually downloading.
					boolean downloading = (audioCacheService != null && audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if (downloading) {
						menu.add(13, track, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamStatus;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean streamable = (audioCacheService != null && (streamStatus = audioCacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING &&
							streamStatus != CacheItem.CacheState.DOWNLOADING &&
							streamStatus != CacheItem.CacheState.DOWNLOADED &&
							streamStatus != CacheItem.CacheState.PLAYING);
					if (streamable) {
						menu.add(14, track, Menu.NONE, R.string.audio_context_menu_stream);
					}
					// Pause and stop here follow the service's live state, and only for the
					// service's current index of this same list.
					boolean currentTrack = (audioService != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
					if (currentTrack && audioService.isPlaying()) {
						menu.add(16, track, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Rewind appears for the current track once its position is past 0; for any
					// other track it appears when the cache holds a saved position past 0.
					if (currentTrack && 
							(audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, track, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, track, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getItemPosition(item.uri) > 0) {
						menu.add(18, track, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// For local or downloaded items, the choices follow the playlist's recorded
					// playbackState rather than querying the service.
					boolean currentTrack = (audioService != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
					AudioService.PlaybackState currentState = playlist.playbackState;
					// Play is offered unless this row is the current track and is already Playing.
					if (!currentTrack || currentState != AudioService.PlaybackState.Playing) {
						menu.add(15, track, Menu.NONE, R.string.audio_context_menu_play);
					}
					// Pause is shown while Playing or Preparing, and stop whenever the state is
					// not Stopped.
					if (currentTrack) {
						if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
							menu.add(16, track, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (currentState != AudioService.PlaybackState.Stopped) {
							menu.add(17, track, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, track, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getItemPosition(item.uri) > 0) {
						menu.add(18, track, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items whose download is in the cache.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, track, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for every valid row when shareEnabled is set, whatever the cache
			// state.
			if (shareEnabled) {
				menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the options menu, pins Share as an always-visible action or removes it, and keeps
	 * the refresh item only for playlists that need it. A deferred refresh animation is started
	 * here once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		
		// refreshMenuItem is cached for startRefreshAnimation and stopRefreshAnimation; it is
		// nulled when the item is removed, so those calls then only toggle startProgressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Shows "go to current track" only when the service is playing this same list and a current
	 * index exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean currentList = playlist.isSameList(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean visible = (currentList && index != -1);
				currentTrackItem.setVisible(visible);
			} else {
				currentTrackItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Callback for ContextMenu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu, and -1 marks an item this
		// activity did not add. The group id chooses the action. Every listed group returns true
		// even when a guard skips the work.
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}
		final int group = item.getGroupId();
		switch (group) {
		// Ringtone-type actions first need write-settings access. With it, the flow goes straight
		// to the storage permission step; without it, the user is sent to the system settings
		// screen first.
		case 1: // set ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(RINGTONE_PERMISSION_REQUEST, track);
				} else {
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, track);
				}
			}
			break;
		case 2: // set notification
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, track);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, track);
				}
			}
			break;
		case 3: // set alarm
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(ALARM_PERMISSION_REQUEST, track);
				} else {
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, track);
				}
			}
			break;
		// Shares the selected row's text as plain text; a missing item or playlist shows an error
		// toast instead.
		case 4: // share
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null) {
						String shareText = buildShareText(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ActivityNavigation.getActivityTitle(this, themeColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		// Group 6 stores the item and shows the progress dialog; onPrepareDialog picks up
		// pendingTrackItem and starts the metadata lookup.
		case 6: // show file info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(track);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		// Downloads the episode and plays it when the download finishes, through a PendingIntent
		// to the play action. With no bound cache service the same request is sent as a DOWNLOAD
		// service intent. Live streams and local items are skipped.
		case 11: // prepare + play
			if (playlist != null) {
				AudioItem song = playlist.getItem(track);
				if (song != null && song.isRemote() && !song.sourceType.isLiveStream()) {
					// A fresh request code is used, so this PendingIntent does not replace one
					// created earlier for another track.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, track, song.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(song.uri, false, true, pendingIntent); // will fire pendingIntent when done downloading
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", song.uri);
							downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						
						analyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only, with no autoplay; the same bound-or-intent fallback as group 11.
		case 12: // prepare
			if (playlist != null) {
				AudioItem song = playlist.getItem(track);
				if (song != null && song.isRemote() && !song.sourceType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(song.uri, false);
					} else {
						Intent downloadIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", song.uri);
						downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Needs a bound cache service; without one the request is dropped.
		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem song = playlist.getItem(track);
				if (song != null) {
					audioCacheService.cancelDownload(song.uri);
				}
			}
			break;
		case 14: // stream
			playTrack(track);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 15: // play
			playTrack(track);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the service's current track of this same list,
		// so a stale menu cannot stop another player's track.
		case 16: // pause
			if (audioService != null && playlist != null) {
				boolean currentTrack = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
				if (currentTrack) {
					audioService.playerType = 2;
					audioService.refreshState(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean currentTrack = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
				if (currentTrack) {
					audioService.playerType = 2;
					audioService.refreshState(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		// For the current track, playback seeks to 0 and the saved cache position is cleared. For
		// any other track only the saved position is cleared, and that needs a bound cache
		// service. Rows are redrawn when either happened.
		case 18: // rewind
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				boolean currentTrack = (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
				if (currentTrack) {
					audioService.playerType = 2;
					audioService.refreshState(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getUri(track), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemPosition(playlist.getUri(track), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file, directly or through a DELETE intent when the cache service is
		// not bound.
		case 19: // clear cache
			if (playlist != null) {
				AudioItem song = playlist.getItem(track);
				if (song != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(song.uri);
					} else {
						Intent deleteIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", song.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builds "title (album, artist, date) uri", keeps only the parts present, and wraps the result
	 * in the listening_to string. Example: title "Ep 5", album "Show", artist "Host", no date
	 * gives "Ep 5 (Show, Host) " followed by the uri. Without a title only the uri is used.
	 */
	private String buildShareText(AudioItem selectedItem) {
		String shareText = "";
		if (selectedItem != null) {
			String title = selectedItem.title;
			if (title != null && title.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// A date is parsed by DateParser and printed as an abbreviated date; it follows
				// whichever of album or artist comes first in the parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + DateUtils.formatDateTime(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, 
									DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + DateUtils.formatDateTime(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, 
									DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear){
						title += DateUtils.formatDateTime(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, 
								DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				shareText = title;
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += selectedItem.uri;
			} else {
				String trackName = selectedItem.uri;
				if (trackName != null && trackName.length() > 0) {
					shareText = selectedItem.uri;
				}
			}
		}
		// The wrapping happens even when shareText is still empty, for example for an item with
		// neither title nor uri.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}
	
	/**
	 * Records the pending action, then either asks for storage access or, when access is already
	 * granted, sets the sound at once and clears the pending state.
	 */
	private void requestStoragePermission(int requestCode, int track) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirmation dialog runs first, and only its positive
			// button sends the system request. Declining or cancelling clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case Dialog.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode); // results returned via #onRequestPermissionsResult
			}

			// The grant arrives later in onRequestPermissionsResult, which reads the track from
			// pendingPermissionTrack.
			return;
		}
		
		// Maps the request code to the RingtoneManager type; unknown codes do nothing.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Shows a dialog built from the message, the click listener and the cancel listener. Callers
	 * pass one click listener that switches on the button value, so that listener tells the
	 * choices apart.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this)
			.b(message)
			.a(listener)
			.b(listener)
			.a(cancelListener)
			.b()
			.show();
	}

	/**
	 * Only the first grant result is checked, and the track comes from the state saved before the
	 * request. Unknown codes go to the base class. The pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Explains why write-settings access is needed; the positive button opens the system screen
	 * for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.ixlerel.dev11395.app108560"));
								startActivityForResult(settingsIntent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * From API 23 write access to system settings is a special permission checked at runtime;
	 * older versions always grant it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * After the write-settings screen closes, the flow continues to the storage permission step if
	 * access was granted and an action is still pending; otherwise the pending state is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist and a valid
	 * index, that the item is not a live stream, and that a ringtone is not being set on a device
	 * without telephony. It then asks SetRingtoneService to do the work, and the outcome comes
	 * back to SetRingtoneReceiver.
	 */
	private void setRingtone(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(track)) {
					selectedItem = playlist.getItem(track);
				}
				if (selectedItem != null) {
					// Each failed check shows a toast naming the sound type and returns without
					// starting the service.
					if (selectedItem.sourceType.isLiveStream()) {
						// user live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The playlist folder is sent along with the item and type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings.
	 */
	private String ringtoneTypeName(int type) {
		String ret = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			ret = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ret = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ret = getString(R.string.ringtone);
			break;
		// Any other type throws, so callers must pass only the ALARM, NOTIFICATION or RINGTONE
		// constants.
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return ret;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as usable; read-only or removed storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Handled items return true; anything left unhandled, including the two shuffle entries, goes
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
			break;
		case R.id.share:
			// The service's now-playing text is preferred over the local list, unless it is empty
			// or equals the no_track placeholder. The current item's uri is added to it.
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem selectedItem = audioService.getCurrentItem();
				if (selectedItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += selectedItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no service track, the playlist's current item is used through
				// buildShareText.
				shareText = buildShareText(playlist.getCurrentItem());
			}
			
			// The final fallback shares the activity title, found by the index stored in
			// themeColor.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityNavigation.getActivityTitle(this, themeColor));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			
			handled = true;
			break;
		case R.id.preferences:
			Intent preferenceIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferenceIntent);
			
			handled = true;
			break;
		// Opens the episode screen for the service's current track, only when the service is
		// playing this same list.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean currentList = playlist.isSameList(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (currentList && index != -1) {
					Intent lessonIntent = new Intent(this, Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode.class);
					lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // bring Activity to front of stack
					lessonIntent.putExtra("TRACK_INDEX", index);
					Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.setPlaylist(playlist);
					startActivity(lessonIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// These cases assign a local variable only; handled stays false, so the item goes on to
		// the base class.
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shufMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shufMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Saves the playback state first, because the expansion replaces the playlist object and
		// its current index.
		case R.id.refresh:
			savePlaybackState();
			launchPlaylistExpand();

			analyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			
			break;
		}
		
		if (handled) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles the playback buttons. Play, pause and stop act only with a bound service. Prev and
	 * next fall back to moving the local index when the service is not playing this list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int viewId = v.getId();
		
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);

				startService(playIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
		} else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE on the local playlist only; the service is
			// not told and the choice is not persisted.
			Playlist.ShuffleMode shufMode;
			String toast;
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shufMode = Playlist.ShuffleMode.SHUFFLE;
				toast = getString(R.string.audio_shuffle_is_on);
			} else {
				shufMode = Playlist.ShuffleMode.SEQUENTIAL;
				toast = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shufMode;
			}
			Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, persisting each step
			// through setRepeatMode. A null mode counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String toast = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, toast);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toast = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, toast);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toast = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, toast);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Holds the uri of the last live stream whose listener-stats lookup failed. isNewTrackInfo
	 * compares against it, so the same stream is not queried again. It is volatile and written
	 * from a handler post.
	 */
	volatile String lastBadHtml;
	private TextView trackTitleView;

	/**
	 * True while the track-info dialog is meant to be visible. It is saved across recreation and
	 * cleared when the dialog is dismissed or cancelled.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Whether the playlist comes from the PlaylistManager rather than from fixed arrays. It
	 * decides the refresh action, the restart reload and the save on stop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The text is stored in statusText so it survives recreation; the view is found lazily and
	 * cached until onStop clears it.
	 */
	private void showTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Content for DIALOG_TRACK_INFO. setTrackInfo fills these fields, they are saved and restored
	 * across recreation, and onPrepareDialog shows each section only when its text is non-empty.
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
	 * Called from the lookup callbacks. It clears the task and pending item, then posts the dialog
	 * work to uiHandler, which was created with the activity on the main thread.
	 */
	private void setTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// With listener stats, the title gains the stream title after two line breaks,
					// and a status block is built. Example: status 0 reads "offline", and any
					// other value reads "online".
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (listenerStats.getTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + listenerStats.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ((listenerStats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, listenerStats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so those sections are hidden; only the
					// title, the stats and the item description are shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	/**
	 * Returns true for a non-null uri that differs from lastBadHtml; a null uri returns false.
	 */
	private boolean isNewTrackInfo(String fileName) {
		boolean ret = false;
		
		if (fileName != null && !fileName.equals(lastBadHtml)) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for
	 * onPrepareDialog. Dismissing or cancelling it clears showingTrackInfo. DIALOG_PROGRESS is an
	 * indeterminate spinner whose cancel aborts the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_TRACK_INFO:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        dialog = new android.support.v7.app.c.a(this).a()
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
	        break;
	    case DIALOG_PROGRESS:
	    	ProgressDialog progress = new ProgressDialog(this);
	        dialog = progress;
	    	progress.setMessage(getString(R.string.getting_track_info));
	    	progress.setIndeterminate(true);
	    	// Cancelling only has an effect while a task exists; the dialog is removed so the next
	    	// showDialog creates it afresh.
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
	        break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	
	/*
	 * Updates dialog text because it may vary from the original creation
	 * text (for example: for internet stream sources).
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		// Runs every time a managed dialog is shown. For track info it fills each section from the
		// stored fields, and for progress it starts the metadata lookup for pendingTrackItem.
		super.onPrepareDialog(id, dialog);
		
		// Sections are filled only while showingTrackInfo is set and the view exists; otherwise
		// the dialog shows whatever it held before.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String titles = "";
					// An empty or null title shows the track_has_no_title string instead.
					if ((trackInfoTitle != null && trackInfoTitle.length() > 0)) {
						view.setText(trackInfoTitle);
					} else {
						titles = getString(R.string.track_has_no_title);
						view.setText(titles);
					}
				}
				// Each section's heading, divider and text are shown or hidden together, so empty
				// fields leave no stray headings.
				View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View line = (View)trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = (View)trackInfoView.findViewById(R.id.album_heading);
				line = (View)trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = (View)trackInfoView.findViewById(R.id.year_heading);
				line = (View)trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = (View)trackInfoView.findViewById(R.id.description_heading);
				line = (View)trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling earlier would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Starts exactly one lookup for pendingTrackItem, or closes the progress dialog with
			// an error when nothing is pending.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// For live streams, a fresh Downloader fetch runs unless this uri already failed;
				// a known failing uri goes straight to the info dialog with empty stats.
				if (trackItem.sourceType.isLiveStream()) {
					if (isNewTrackInfo(trackItem.uri)) {
						pendingTrackItem = trackItem;
						// A null result closes the dialog with a timeout toast and records the uri
						// in lastBadHtml, so the next request for this stream skips the network.
						Downloader downloader = new Downloader(new ITaskListener<ListenerStats>() {
							@Override
							public void onTaskCompleted(final ListenerStats result,
									boolean cancelled) {
								if (!cancelled) {
									if (result != null) {
										setTrackInfo(trackItem, result);
									} else {
										trackInfoTask = null;
										pendingTrackItem = null;
										
										if (uiHandler != null) {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_PROGRESS);
													Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, R.string.getting_track_info_timed_out, Toast.LENGTH_LONG).show();
													
													// remember the failing stream so it is not queried again
													lastBadHtml = trackItem.uri;
													showingTrackInfo = false;
												}
											});
										}
									}
								}
							}
						});
						trackInfoTask = downloader;
						downloader.execute(trackItem.uri);
					} else {
						setTrackInfo(trackItem, ListenerStats.empty());
					}
				} else {
					// Files use a shared listener: a result fills the dialog, and a null result
					// closes it with a timeout toast.
					pendingTrackItem = trackItem;
					ITaskListener<ListenerStats> infoListener = new ITaskListener<ListenerStats>() {
						@Override
						public void onTaskCompleted(ListenerStats result,
								boolean cancelled) {
							if (!cancelled) {
								if (result != null) {
									setTrackInfo(trackItem, result);
								} else {
									trackInfoTask = null;
									pendingTrackItem = null;
									
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_PROGRESS);
												Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, R.string.getting_track_info_timed_out, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
						}
					};
					// Bundled assets are opened as file descriptors for AssetInfoTask; other uris
					// go to MetadataLoadTask.
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String url = trackItem.uri;
							String folderName = playlist.folder;
							
							String args1 = url;
							
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
							// null or empty folder opens the uri alone.
							if (folderName != null &&
									!"".equals(folderName)) {
								args1 = folderName + "/" + url;
							}
							
							assetInfoTask.execute(getAssets().openFd(args1));
						} catch (IOException e) {
							// A missing asset clears the lookup state and closes the dialog with
							// the no-file error.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, R.string.error_no_audio_file_supplied, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						MetadataLoadTask metadataLoadTask = new MetadataLoadTask(infoListener);
						trackInfoTask = metadataLoadTask;
						metadataLoadTask.execute(trackItem.uri);
					}
				}
			} else {
				// Reached when the dialog is shown with no pending item, for example after the
				// lookup state was cleared.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, R.string.error_no_audio_file_supplied, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	private String statusText;
	/**
	 * The shared cache file every screen uses; AudioCacheServiceReceiver restarts the check when
	 * this file or the playlist's own cache file finishes loading.
	 */
	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	private static final String PLAYLIST_CACHE_FILE = "Podcast_1578748237_7d4c5e5356_b7a6b0fac9_cache.dat";
	private static final String PLAYLIST_FILE_PREFIX = "Podcast_1578748237_7d4c5e5356_b7a6b0fac9_";
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Expands to the prefix followed by "playlist.json". Loading, expanding, saving and the play
	 * intent's load request all use this name.
	 */
	private static final String PLAYLIST_FILENAME = PLAYLIST_FILE_PREFIX + "playlist.json";
	private Playlist playlist;
	/**
	 * Dialog ids for showDialog and onCreateDialog; they only need to differ from each other and
	 * from the base class's ids.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * The item whose info is being fetched. Non-null means a lookup is in progress, and
	 * onSaveInstanceState stores it so onCreate can resume the dialog.
	 */
	AudioItem pendingTrackItem; 
	/**
	 * The running metadata lookup, kept so it can be cancelled from the progress dialog or in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * -1 when no autoplay is requested; set from the launch intent in onCreate.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
	 * onReceive only compares the action string.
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
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and is pushed to the service. A missing saved file triggers an expansion, and expansion
	 * errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			
			if ("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// By operator precedence this reads: no service, or a service holding a different
				// non-null list. Either way updateService becomes false and the service's list is
				// left alone.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist gets repeat OFF and the current shuffle mode, is synced
					// with the service, and is shown.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// It is saved right away, so the manager's stored copy carries the settings
					// applied here.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// No usable saved file, so the playlist is rebuilt from the resource arrays.
			if ("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				launchPlaylistExpand();
				return;
			}
			// Same handling as PLAYLIST_LOADED, without the save, because launchPlaylistExpand
			// already asked the manager to save after expanding.
			if ("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Ends the spinner started by launchPlaylistExpand.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action reaches the status switch. A status string that is not a
			// PlaylistStatus name makes valueOf throw IllegalArgumentException.
			if (!"com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the refresh animation; save and load errors
					// return without any UI change.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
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
    	
	/**
	 * Reacts to playback broadcasts only while the service is playing this activity's playlist, so
	 * another player's events do not redraw this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// ignore Intent if we are not the owner
			if (!isPlaybackActive()) {
				return;
			}
			
			// Any state change redraws every row, so play and pause indicators follow the service.
			if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and elapsed time to the broadcast position, defaulting to 0;
				// nothing happens while there is no seek bar.
				if (progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(ByteSizeFormatter.formatDurationMillis(seekPosition));
					}
				}
			} else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the track title view through showTrackTitle, so they
				// are also saved across recreation.
				String error = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
				if (error != null) {
					showTrackTitle(error);
				}
			}
		}
	}
	
	/**
	 * Reacts to cache service broadcasts: it redraws rows on status changes, confirms deletions of
	 * this list's items, restarts the cache check after a cache file loads, and shows cache
	 * errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Unlike AudioServiceReceiver, this receiver is not filtered by isPlaybackActive,
			// because cache state matters whether or not this list is playing.
			if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					    "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted uri belongs to this playlist.
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && 
						playlist != null && playlist.indexOf(fromUri) != -1) {
					Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
				// A LOADED broadcast for either cache file used here means the records may have
				// changed, so the running check is replaced and the rows are redrawn.
				String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
				if (filename != null) {
					if (filename.equals(AUDIO_CACHE_FILE) || filename.equals(PLAYLIST_CACHE_FILE)) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
				    	cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
				return;
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
				// Empty messages are dropped; others are shown as a long toast.
				String error = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
    private SeekBar progressSeekBar;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed with playlist load requests.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	private static final long ONE_SECOND_MILLIS = 1000L;
	private static final String ANALYTICS_EVENT = "_event";
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flips on every tick, so each blink timer run toggles the elapsed-time view between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Starts the refresh animation if the menu item exists. Otherwise startProgressWhenReady is
	 * set, which onCreateOptionsMenu checks and onSaveInstanceState preserves.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			 android.support.v4.view.g.b(refreshMenuItem);
			 startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred flag in every case, so a stop that comes before the menu exists also
	 * cancels a pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			 android.support.v4.view.g.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Asks the manager to load the saved playlist file. It accepts a file no older than
	 * maxAgeMillis, and 0 is passed when the dialog flow needs it. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.action.LOAD",
				null, this, Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}
	
	/**
	 * The manager saves whatever playlist it holds, so the current one is handed over through the
	 * static setter before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.action.SAVE",
				null, this, Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.setPlaylist(playlist); // hand over the playlist so it can be saved
		startService(playlistIntent);
	}
	
	// keeps the service's playlist and current track in step with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands the new playlist to the service. When the service already plays the same list, the
		// service's current track and playback state are carried over into the new object first. A
		// service holding a different list is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist there is nothing to carry over, and the new list is simply
			// handed over below.
			if (servicePlaylist != null) {
				// Called before any comparison of the service's list.
				Playlist.prepare();
				// The comparison is against the field; both call sites assign the field to
				// newPlaylist just before calling.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is searched in the new list, first by item and then
					// by uri. Example: the current item moved from index 3 to 5, so 5 is chosen.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found stays -1 and is not applied, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied, so the context menu and the rows show
				// the right play and pause options.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Wraps the play intent in a service PendingIntent. streamId is the request code, so different
	 * callers' codes give separate PendingIntents.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String radioName, int streamId) {
		PendingIntent ret;
		
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, radioName);
		ret = PendingIntent.getService(context, streamId, playIntent, 0);
		
		return ret;
	}
	
	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * and the manager prefix. It also carries a pending request to load the playlist file, created
	 * with the manager's createLoadIntent.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String radioName) {
		Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPrefix());
		// The title extra is added only for a non-null, non-empty name.
		if (radioName != null && !radioName.isEmpty()) {
			playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TITLE", radioName);
		}
		
		// The nested load request gets its own request code from RequestCodes, so it does not
		// overwrite the outer PendingIntent.
		Intent playlistIntent = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
		
		return playIntent;
	}
	
}
