/*
 * Shows a podcast playlist in a RecyclerView and controls playback and downloads through two bound
 * services, an audio player service and an audio cache service. The playlist is built straight
 * from resource arrays, or, when the resources mark it expandable, a playlist manager service
 * loads, expands and saves it as a JSON file and replies with local broadcasts. onStart binds both
 * services and registers four local broadcast receivers, and onStop unbinds and unregisters them,
 * so the service fields are only dependable between those two calls. Context-menu entries carry
 * the track position as the item id and the action as the group id. A background task compares
 * cache entries with the playlist and player state and redraws the list when it changes anything.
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

public class Podcast_1578746630_55002c3925_85fcf7bb53 extends AndromoActivity
		implements View.OnClickListener,
				   PodcastListAdapter.ItemClickListener,
				   PodcastListAdapter.ItemContextListener {

	/**
	 * Starts at -1 to mean "not resolved yet"; onCreate fills it from ActivityNavigation, and the
	 * share code uses it to look up the activity title when no track text is available.
	 */
	int themeIndex = -1;

	/**
	 * Ringtone request held across the permission dialog, the system permission prompt and the
	 * write-settings screen; -1 means none is pending, and every path that ends a request resets
	 * it together with pendingTrackIndex.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Playlist position of the track for the pending ringtone request; -1 when none.
	 * onRequestPermissionsResult passes it to setRingtone, which rejects -1 through isValidIndex.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the write-settings screen; onActivityResult matches on it to continue the
	 * ringtone request.
	 */
	private static final int MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it or
	 * starts the metadata fetch every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Each context-menu action has its own group id, and onItemContextMenu uses the playlist
	 * position as the item id, so onContextItemSelected reads the action from getGroupId and the
	 * track from getItemId.
	 */
	private final static int kDownloadPendingContextGroupId     = 0x000B;
	private final static int kDownloadContextGroupId     = 0x000C;
	private final static int kCancelDownloadContextGroupId     = 0x000D;
	private final static int kStreamContextGroupId       = 0x000E;
	private final static int kPlayContextGroupId         = 0x000F;
	private final static int kPauseContextGroupId        = 0x0010;
	private final static int kStopContextGroupId         = 0x0011;
	private final static int kRewindContextGroupId       = 0x0012;
	private final static int kRemoveContextGroupId       = 0x0013;
	/**
	 * The ringtone, notification and alarm group ids double as the permission request codes in
	 * requestStoragePermission, so onRequestPermissionsResult switches on the same values; any
	 * other request code falls through to the superclass.
	 */
	private final static int kRingtoneContextGroupId     = 0x0001;
	private final static int kNotificationContextGroupId = 0x0002;
	private final static int kAlarmContextGroupId        = 0x0003;
	private final static int kShareContextGroupId        = 0x0004;
	private final static int kTrackInfoContextGroupId    = 0x0006;

	/**
	 * When false, the download and download-and-play entries are left out of the context menu,
	 * while cancel, stream and playback entries still appear.
	 */
	private static boolean allowDownloadOption = true;

	/**
	 * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences
	 * screen is picked up when this screen comes back.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * True when the resource arrays say the playlist must go through the playlist manager; it
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
	 * and it is kept in the saved instance state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the first chance to play (service connection or updateList with a bound service)
	 * starts track 0; onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retaining;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	/**
	 * Created on the main thread with the activity, so runnables posted to it from task callbacks
	 * run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int pendingRequestCode = -536870913;
	private int pendingRequestCodeSaved = -536870913;
	/**
	 * Together with cacheBound this keeps onStart from binding twice while a bind request waits
	 * for its connection callback; onStop clears both.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheSnapshot audioCacheRef;
	/**
	 * Same request/bound pair for the audio service; onServiceDisconnected clears only the bound
	 * flag and leaves audioService set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * Feature switches for the ringtone, notification, alarm and share context-menu actions;
	 * onContextItemSelected ignores an action whose switch is off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Asks for the refresh animation to start once the refresh menu item exists, because expansion
	 * can begin in onCreate before the options menu is created; onCreateOptionsMenu consumes it
	 * and it is kept across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The track info fields are written to the saved instance state so an open info dialog comes
	 * back with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingInfoItem;
	/**
	 * The metadata task currently running for the progress dialog; it is cancelled from onDestroy
	 * or when the user cancels the progress dialog.
	 */
	TrackInfoTask pendingInfoTask;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private MenuItem refreshItem;
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Display rotation captured at creation; -1 when no display was returned.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used so a track is auto-played at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Marked volatile because it can be read off the main thread; it is saved and restored with
	 * the instance state and compared to track uris by differsFromLastBadUrl.
	 */
	volatile String lastErrorHtml;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Each run flips the time label: blinkOn starts false, so the first run hides the label and
	 * the second shows it again, and so on.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and a fixed key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1578746630_55002c3925_85fcf7bb53_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to cache service broadcasts: status changes redraw the list, a load of either cache
	 * file used by this screen starts a new reconciliation pass, a deletion shows a toast only for
	 * tracks of this playlist, and an error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(uri);
					}
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// indexOf returns -1 for uris not in this playlist, so deletions made on
					// behalf of other screens stay silent.
					if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast_1578746630_55002c3925_85fcf7bb53.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}

				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
				if (fileName != null) {
					// These are the two names this screen gives the cache service: the shared
					// current file and this screen's own file merged into it.
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast_1578746630_55002c3925_85fcf7bb53_cache.dat")) {
						// Starts a fresh pass and stores it in cacheStatusTask, which onStop
						// cancels.
						startCacheStatusTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1578746630_55002c3925_85fcf7bb53.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Updates the list, seek bar and status line from player broadcasts, but only while the player
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Checked before looking at the action, so every broadcast from a player busy with
			// another playlist is dropped.
			if (!isPlaylistActive()) return;
			if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds; it drives both the seek bar and the
					// formatted time label, and is skipped while the seek bar reference is null
					// (it is cleared in onStop).
					int position = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(ByteSizeFormatter.formatDurationMillis(position));
				}
			} else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
	 * one, a failed load falls back to expanding, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the new playlist is pushed to
				// the player only when the player has no playlist or already holds the one this
				// screen had, so a player busy with another screen's playlist is left alone.
				boolean isConnected = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Read before the playlist field is replaced, because getShuffleMode takes the
				// shuffle mode from the old playlist first.
				final Playlist.RepeatMode repeatMode = RepeatModeOff();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					// A loaded playlist is saved again here; the expanded case below does not
					// save, because expandPlaylist already asked the manager to save after
					// expanding.
					savePlaylist();
					if (isConnected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is fetched and expanded instead.
				expandPlaylist();
			} else if ("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isConnected = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = RepeatModeOff();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					if (isConnected) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Runs even when the manager returned no playlist, so the spinner started by
				// expandPlaylist always stops.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException when the extra is not a
					// PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error ends the refresh animation; saving and
							// loading errors leave the screen as it is.
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static String getEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Loaded and expanded playlists always start with repeat turned off through this helper.
	 */
	private static Playlist.RepeatMode RepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1578746630_55002c3925_85fcf7bb53_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, so a value already set is kept.
		if (themeIndex == -1) {
			themeIndex = ActivityNavigation.getActivityIndex(this);
		}
		boolean restoreInfo = false;
		// Restores what onSaveInstanceState wrote; a saved pendingInfoItem means a metadata fetch
		// was interrupted, and restoreInfo then makes the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) restoreInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status line back into the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent fromIntent = getIntent();
		if (fromIntent != null) {
			autoPlayTrack = fromIntent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = fromIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is idle, the resources decide the source: an expandable playlist is
		// loaded from its JSON file, otherwise it is built directly from the resource arrays.
		if (!Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.loadFromResources(this,
					R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_types,
					R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The max age is 0 while a track info dialog is showing or being restored, and
				// otherwise 86,400,000 ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || restoreInfo ? 0 : 86400000L);
			} else {
				// Built from the files, titles, descriptions and types arrays with manual advance
				// and repeat off. On a fresh start both playlist and audioService are still null,
				// so getShuffleMode falls back to SEQUENTIAL.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast_1578746630_55002c3925_85fcf7bb53/podcast_playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_files,
						R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_titles,
						R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_descriptions,
						R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_types);
				resourceBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.episodeClassName = "com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53_Episode";
				playlist = resourceBuilder.build();
				updateList();
			}
		} else {
			// The manager is busy, so the playlist field stays null until it broadcasts; the flags
			// are recomputed only on a fresh start, because on recreation they came from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.loadFromResources(this,
						R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_types,
						R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_files);
			}
			// An expansion is already running, so the spinner is started or deferred until the
			// menu exists.
			if (Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		// Binds with BIND_AUTO_CREATE; the connection callback sets audioService and the bound
		// flag later, so the field is null until then.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			final Intent bindIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START",
					null, this, AudioService.class);
			// The player type value 2 is the same one this screen assigns to
			// audioService.playerType everywhere.
			bindIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection,
					BIND_IMPORTANT | BIND_AUTO_CREATE);

		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast_1578746630_55002c3925_85fcf7bb53_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so every start registers exactly one of each.
		if (audioCacheReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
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
			IntentFilter filter;
			filter = new IntentFilter("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev11395.app108560.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.broadcast.ERROR");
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
		// Only expandable playlists are refreshed here: an already expanded result is expanded
		// again, and a saved one is reloaded if not older than 24 hours (86,400,000 ms).
		if (playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus status = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getStatus(this);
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
		super.onPause();
		// The scroll position and playback state are written on every pause, so
		// restoreListPosition finds them after the screen is recreated.
		saveListPosition();
		retaining = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so a second save does not overlap its
		// work.
		if (playlistIsExpandable && !Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			// Cancelling lets the loop in doInBackground stop at its next isCancelled check and
			// keeps onPostExecute from redrawing.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter drops its cache reference before the cache service is unbound below.
			adapter.setCacheService((CacheSnapshot) null);
		}
		// Asks the cache to persist while the service reference is still set; it is cleared a few
		// steps later.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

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
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared view references are looked up again by setStatusText and the position broadcast
		// handler the next time they are needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled before super.onDestroy so its listener does not show a
		// dialog on a destroyed activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is in progress; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the keys onCreate reads back; the dialog's scroll offset is read from its scroll
		// view only while the info dialog is showing.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView =
					trackInfoView.findViewById(
							R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order of precedence: the screen's playlist, then the player service, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Registers an empty playlist built with this screen's folder, modes and episode class as the
	 * manager's current playlist, then sends the resource ids, output file name and
	 * save-after-expanding flag in an EXPAND request. The manager answers with PLAYLIST_EXPANDED
	 * or ERROR, which stop the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1578746630_55002c3925_85fcf7bb53/podcast_playlist_0";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53_Episode";
		Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_files);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_titles);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_descriptions);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1578746630_55002c3925_85fcf7bb53_track_types);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME",
				"Podcast_1578746630_55002c3925_85fcf7bb53_playlist.json");
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as its three listeners; later calls
	 * give the existing adapter the current playlist and, when bound, the cache service. The
	 * scroll position is then restored and any auto-play request is carried out.
	 */
	private void updateList() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PodcastListAdapter(
					this, this, this,
					playlist,
					audioCacheService, R.layout.podcast_list_row_podcast_1578746630_55002c3925_85fcf7bb53);
			recyclerView.setAdapter(adapter);
		} else {
			PodcastListAdapter podcastAdapter = (PodcastListAdapter) adapter;
			if (podcastAdapter != null) {
				podcastAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					podcastAdapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreListPosition();
		// Auto-play needs both a playlist and a bound player; otherwise the service connection
		// callback handles it later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A track is started only if the player is stopped, or paused on another playlist.
				// Example: autoPlayTrack 3 with the player paused on this playlist plays nothing,
				// yet autoPlayTrack still becomes -1 below.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					// Returning here leaves autoPlayFirst unchanged.
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public final void onEpisodeSelected(int index) {
		// Negative positions are ignored.
		if (index < 0) return;
		Intent episodeIntent = new Intent(this, Podcast_1578746630_55002c3925_85fcf7bb53_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", index);
		// The episode screen gets the playlist through the manager's static current playlist, and
		// CLEAR_TOP reuses an episode screen already on the stack; the launch runs after
		// AdManager's showThenRun step.
		Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showThenRun(this, new ActivityLaunchAction(this, episodeIntent));
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index moves even when nothing can be played below.
			playlist.setCurrentIndex(index);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// Needs an adapter item and a player; the playlist, player type and play-when-ready flag
		// are set on the service before the PLAY request is sent.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
			final Intent audioIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A saved resume position of 0 or more from the cache is passed as SEEK_TO; a
				// negative value means none.
				int startPosition = audioCacheService.getItemPosition(track.uri);
				if (startPosition >= 0) {
					audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO",
							startPosition);
				}
			}
			startService(audioIntent);
			trackTitleView = null;
			// audioService can still be set after a disconnect, which clears only the bound flag;
			// binding with the same intent reconnects.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(audioIntent,
						audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE with a
	 * synchronous commit. One toast object is reused, so quick repeated taps replace its text
	 * instead of queueing toasts; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getSharedPreferences(
				"com.ixlerel.dev11395.app108560.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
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
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to 0, the top of the list, when no position has been saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is completely visible, is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The playback state name and current index are saved only when a playlist
						// exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon, or removed entirely.
		if (shareActionVisible) {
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
		// The refresh item is kept only for expandable playlists; if a spinner was requested
		// before the menu existed, it starts now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after each supportInvalidateOptionsMenu: "go to current track" shows only while the
		// player holds this playlist and it has a current index.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isActive = playlist != null &&
					audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
			int currentIndex = playlist != null ?
					playlist.getCurrentIndex() : -1;
			gotoItem.setVisible(isActive && currentIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat entries are ignored without a playlist, and setRepeatMode gets no message, so
			// these menu changes show no toast.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			// Opens the episode screen directly for the current index, passing the playlist
			// through the manager; otherwise a "no current track" toast is shown.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isActive && currentIndex != -1) {
						final Intent episodeIntent = new Intent(this, Podcast_1578746630_55002c3925_85fcf7bb53_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
						handled = true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						handled = true;
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// With a live track, the text is the listening_to string for its title (unless
				// that title is the no_track text) followed by a space and the uri. Example: title
				// "Ep 5" and uri "ep5.mp3" give the listening_to text for "Ep 5" plus " ep5.mp3".
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				// Falls back to the listening_to text for the activity title.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ActivityNavigation.getActivityTitle(this, themeIndex));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is replaced by the expansion.
				saveListPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		// Items not handled here go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the player service holds the same playlist as this screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				(playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds a track's context menu. Entries that depend on the cache appear only while the cache
	 * service is bound; share is added regardless. Downloadable tracks get download, cancel,
	 * stream, pause, stop and rewind choices from the cache and player state; other tracks get
	 * play, pause, stop, rewind and delete from the playlist's playback state.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem track = playlist.getItem(pos);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Downloadable means cacheable, not a local file and not already in the cache.
				boolean downloadableTrack = track != null &&
						track.isCacheable() &&
						!track.isLocal() &&
						!audioCacheService.isEntryPresent(track.uri);
				// True when the player holds this playlist and this position is the one playing.
				boolean isActive =
						(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isPlayingIndex(pos);
				if (downloadableTrack) {
					if (allowDownloadOption) {
						String trackUri = track.uri;
						boolean notDownloadingTrack =
								audioCacheService != null && isNotDownloading(audioCacheService.getItemStatus(trackUri));
						if (notDownloadingTrack) {
							String testUri = track.uri;
							CacheItem.CacheState cacheState = audioCacheService.getItemStatus(testUri);
							// Download-and-play is left out while the track is streaming; a plain
							// download is still offered.
							if (cacheState != CacheItem.CacheState.STREAMING) {
								menu.add(kDownloadPendingContextGroupId, pos, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(kDownloadContextGroupId, pos, 0,
									R.string.audio_context_menu_download);
						}
					}
					String downloadingUri = track.uri;
					boolean activeDownload =
							audioCacheService != null && audioCacheService.getItemStatus(downloadingUri) == CacheItem.CacheState.DOWNLOADING;
					if (activeDownload) {
						menu.add(kCancelDownloadContextGroupId, pos, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String trackUriForCacheState = track.uri;
					// Stream is offered only when the track is not streaming, downloading,
					// downloaded or playing.
					boolean isStreamAllowed =
							audioCacheService != null && isNotStreaming(audioCacheService.getItemStatus(trackUriForCacheState));
					if (isStreamAllowed) {
						menu.add(kStreamContextGroupId, pos, 0,
								R.string.audio_context_menu_stream);
					}
					if (isActive && audioService.isPlaying()) {
						menu.add(kPauseContextGroupId, pos, 0,
								R.string.audio_context_menu_pause);
					}
					if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(kStopContextGroupId, pos, 0,
								R.string.audio_context_menu_stop);
						// For the live track the player's position decides rewind; for others the
						// position saved in the cache does.
						if (audioService.getPosition() > 0) {
							menu.add(kRewindContextGroupId, pos, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int position = audioCacheService.getItemPosition(track.uri);
						if (position > 0) {
							menu.add(kRewindContextGroupId, pos, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isAudioPlaylistActive =
							(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
									playlist.isPlayingIndex(pos);
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this is the live track and it is already playing.
					if (!isAudioPlaylistActive || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(kPlayContextGroupId, pos, 0,
								R.string.audio_context_menu_play);
					}
					if (isAudioPlaylistActive) {
						// Pause is offered while playing or preparing, and stop for any state
						// except Stopped.
						if (playbackState == AudioService.PlaybackState.Playing ||
								playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(kPauseContextGroupId, pos, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(kStopContextGroupId, pos, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService.getPosition() > 0) {
							menu.add(kRewindContextGroupId, pos, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int position = audioCacheService.getItemPosition(track.uri);
						if (position > 0) {
							menu.add(kRewindContextGroupId, pos, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only when the cache has an entry for the track.
					if (track != null && audioCacheService.isEntryPresent(track.uri)) {
						menu.add(kRemoveContextGroupId, pos, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(kShareContextGroupId, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set by onItemContextMenu.
		final int pos = item.getItemId();
		if (pos != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case kRingtoneContextGroupId:
					// On Android M and later, write-settings access is obtained first, and storage
					// permission is requested after that.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(kRingtoneContextGroupId, pos);
						} else {
							requestSettingsPermission(kRingtoneContextGroupId, pos);
						}
					}
					break;
				case kNotificationContextGroupId:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(kNotificationContextGroupId, pos);
						} else {
							requestSettingsPermission(kNotificationContextGroupId, pos);
						}
					}
					break;
				case kAlarmContextGroupId:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(kAlarmContextGroupId, pos);
						} else {
							requestSettingsPermission(kAlarmContextGroupId, pos);
						}
					}
					break;
				case kShareContextGroupId:
					if (shareEnabled) {
						Intent shareIntent = null;
						String text;
						if (playlist != null) {
							AudioItem track = playlist.getItem(pos);
							if (track != null) {
								text = buildShareText(track);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											ActivityNavigation.getActivityTitle(this, themeIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case kTrackInfoContextGroupId:
					if (playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if (track != null) {
							// The item is stored first, because onPrepareDialog for the progress
							// dialog reads it to start the metadata fetch.
							pendingInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case kDownloadPendingContextGroupId:
					if (playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if (track != null && track.isCacheable() &&
								!track.source.isStream()) {
							// A fresh request code for every download keeps its PendingIntent
							// distinct from earlier ones, so a later download does not reuse an
							// earlier track's play request.
							int requestCode = RequestCodes.nextId();
							PendingIntent playPendingIntent =
									createPlayPendingIntent(this, playlist, pos, track.title, requestCode);
							if (playPendingIntent != null) {
								// With the cache bound the download starts directly; otherwise the
								// same uri, autoplay flag and play PendingIntent travel in a
								// DOWNLOAD intent to the cache service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri,
											false, true, playPendingIntent);
								} else {
									final Intent audioIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", track.uri);
									audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
									audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(audioIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case kDownloadContextGroupId:
					if (playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if (track != null && track.isCacheable() &&
								!track.source.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false);
							} else {
								final Intent audioIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", track.uri);
								audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
								startService(audioIntent);
							}
						}
					}
					break;
				case kCancelDownloadContextGroupId:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(pos);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				case kStreamContextGroupId:
					// Stream and play both go through playTrack.
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case kPlayContextGroupId:
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case kPauseContextGroupId:
					// Pause and stop are sent only when this position is the one playing from this
					// playlist; other positions do nothing.
					if (audioService != null &&
							playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isPlayingIndex(pos))) {
						audioService.playerType = 2;
						audioService.setPlayWhenReady(true);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				case kStopContextGroupId:
					if (audioService != null &&
							playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isPlayingIndex(pos))) {
						audioService.playerType = 2;
						audioService.setPlayWhenReady(true);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				case kRemoveContextGroupId:
					if (playlist != null) {
						AudioItem track = playlist.getItem(pos);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(track.uri);
							} else {
								final Intent audioIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", track.uri);
								startService(audioIntent);
							}
						}
					}
					break;
				case kRewindContextGroupId:
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						boolean isActive =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isPlayingIndex(pos);
						// For the live track the player seeks to 0 and the saved cache position is
						// also reset; for other tracks only the saved position is reset. The list
						// redraws only if one of these happened.
						if (isActive) {
							audioService.playerType = 2;
							audioService.setPlayWhenReady(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.uriAt(pos), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.uriAt(pos), 0);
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
				default:
					// Unknown groups go to the superclass; every handled group returns true.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist,
												 int index,
												 String title,
												 int requestCode) {
		// A service PendingIntent for the play request, created with flags 0; callers pass a
		// unique request code to keep each one separate.
		return PendingIntent.getService(context,
				requestCode, createPlayIntent(
						context, playlist, index, title),
				0);
	}

	private static Intent createPlayIntent(Context context,
										   Playlist playlist,
										   int index,
										   String title) {
		// Carries the index, player type 2, the playlist id when there is a playlist, the
		// manager's action prefix, the title when non-empty, and a PendingIntent for the manager's
		// load request on the playlist file, made with its own fresh request code.
		final Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY",
				null, context, AudioService.class);
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TITLE", title);
		}
		final Intent loadIntent = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.createLoadIntent(context,
				"Podcast_1578746630_55002c3925_85fcf7bb53_playlist.json");
		playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.nextId(), loadIntent, 0));
		return playIntent;
	}

	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		// Stored first so the dialog and permission callbacks can finish the request later.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType is the group id passed in, so it acts as the
								// request code that onRequestPermissionsResult matches on.
								ActivityCompat.requestPermissions(Podcast_1578746630_55002c3925_85fcf7bb53.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				// Maps the group id to the RingtoneManager type; other values set nothing, but the
				// pending fields are still cleared.
				case kRingtoneContextGroupId:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case kNotificationContextGroupId:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case kAlarmContextGroupId:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows the message with the caller's listeners; those listeners clear the pending ringtone
	 * fields unless the positive choice carries the request on.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.c.a builder =
				new android.support.v7.app.c.a(this);
		builder.b(message)
				.a(clickListener)
				.b(clickListener)
				.a(cancelListener).b().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case kRingtoneContextGroupId: {
				// A single permission was requested, so only the first result counts; an empty
				// result array, as when the request is interrupted, sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case kNotificationContextGroupId: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case kAlarmContextGroupId: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared for every request code, including those handed to the superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings permission, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void onTrackInfoReady(final AudioItem track, final StreamMetadata metadata) {
		// Cleared at once so a new request can begin; the dialog work is posted to the main-thread
		// handler, because the listener may run off the UI thread.
		pendingInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(track, metadata);
					// A new info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadUrl(track.uri);
				}
			});
		}
	}

	private boolean differsFromLastBadUrl(String url) {
		// False for a null url; otherwise true unless the url equals the stored value, so a null
		// stored value makes every non-null url differ.
		return url != null && !url.equals(lastErrorHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Both the click and cancel listeners clear showingTrackInfo, so a closed
						// dialog is not reopened after recreation.
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).b();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog builds a new one.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The info view is filled only while showingTrackInfo is set; each section's heading,
			// divider and text are hidden together when its text is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the layout has been done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Showing the progress dialog starts the fetch: streams use StreamInfoTask, assets use
			// AssetInfoTask on the asset's file descriptor, and everything else uses
			// RemoteInfoTask. Each task reports through onTrackInfoReady.
			final AudioItem infoItem = this.pendingInfoItem;
			if (infoItem != null) {
				if (infoItem.source.isStream()) {
					// A stream whose uri equals lastErrorHtml is not fetched; the info dialog
					// opens at once with empty metadata.
					if (differsFromLastBadUrl(infoItem.uri)) {
						this.pendingInfoItem = infoItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamMetadata metadata) {
								onTrackInfoReady(infoItem, metadata);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						pendingInfoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
						return;
					}
					onTrackInfoReady(infoItem, StreamMetadata.empty());
					return;
				}
				this.pendingInfoItem = infoItem;
				TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamMetadata metadata) {
						onTrackInfoReady(infoItem, metadata);
					}
				};
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					pendingInfoTask = assetTask;
					try {
						String uri = infoItem.uri;
						String folder = playlist.folder;
						// The asset path joins the playlist folder and the uri: folder "f" with
						// uri "a.mp3" gives "f/a.mp3", and a null or empty folder gives the uri
						// alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the info dialog still opens, built from
						// the track alone without metadata.
						e.printStackTrace();
						pendingInfoTask = null;
						this.pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(infoItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
				pendingInfoTask = remoteTask;
				remoteTask.execute(new String[]{infoItem.uri});
				return;
			}
			// With no pending item (for example after the fetch was cancelled), the progress
			// dialog is removed in a posted runnable, after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; write access is checked again, and the storage step runs
		// only if both pending fields are still set.
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this app's package;
						// onActivityResult continues the request.
						Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						goToSettings.setData(Uri.parse("package:com.ixlerel.dev11395.app108560"));
						startActivityForResult(goToSettings, MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Conditionally retrieves the device telephone status.
	 *
	 * @return true if device has telephone capability (GSM or CDMA) or
	 *         false if Wi-Fi only.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// no telephony service available, so the device is treated as a phone
			return true;
		}

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid position, not a
		// stream, and telephony for ringtones only. The work is handed to SetRingtoneService with
		// the track, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (track != null) {
					if (!track.source.isStream()) {
						// Notification and alarm sounds can be set on devices without telephony;
						// only the ringtone type needs it.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent setRingtoneIntent =
									new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_ITEM", track);
							setRingtoneIntent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.ixlerel.dev11395.app108560.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Any value other than the three RingtoneManager types throws; the only callers
				// pass one of those three.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private static boolean isNotStreaming(CacheItem.CacheState state) {
		// Also true for QUEUED, NONE or a null state. Example: QUEUED gives true, so a queued
		// track can still be streamed.
		return state != CacheItem.CacheState.STREAMING &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	private static boolean isNotDownloading(CacheItem.CacheState state) {
		// STREAMING gives true, so download stays on offer while a track streams; the caller drops
		// only download-and-play in that case.
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount makes this false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds "title (details) uri" wrapped in listening_to. Details are artist, album and date in
	 * that order, comma-separated, with only the present ones, and the date is shown abbreviated.
	 * Example: title "T", artist "A" and a date give "T (A, <date>) " followed by the uri. Without
	 * a title, only the uri is used, or an empty string if the uri is empty too.
	 */
	private String buildShareText(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String date = track.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				text = (title.length() > 0 ? title + " " : title) + track.uri;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					text = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent audioIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the player when it holds this playlist; otherwise only
				// the local selection moves and the list redraws.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE on the local playlist and shows the new
				// state in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist or null mode as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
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
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item the request is deferred through startProgressWhenActionReady,
		// which onCreateOptionsMenu consumes.
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.g.a(refreshItem);
		}
		// Cleared either way, so a deferred start that has not run yet is dropped.
		startProgressWhenActionReady = false;
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the playlist file within the given max age; the reply is
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent playlistIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.action.LOAD",
				null, this, Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME",
				"Podcast_1578746630_55002c3925_85fcf7bb53_playlist.json");
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	private void savePlaylist() {
		final Intent playlistIntent = new Intent("com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53.PlaylistManager.action.SAVE",
				null, this, Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.class);
		playlistIntent.putExtra("com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME",
				"Podcast_1578746630_55002c3925_85fcf7bb53_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed over first
		// through the manager's static current playlist.
		Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void setStatusText(String statusText) {
		// Stored so onSaveInstanceState can restore it; the view is looked up again after onStop
		// clears the reference.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color, and the previous value is kept.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}

	private boolean hasCachedFile(String uri) {
		// Read into a local once, because this runs on the reconciliation task's background thread
		// while the connection callback may change the field. False when unbound or for a null or
		// empty uri.
		final AudioCacheService service = audioCacheService;
		return service != null && uri != null && uri.length() > 0 &&
				new File(service.getItemFilePath(uri)).exists();
	}

	private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by reference, so only that exact instance counts as
		// "no metadata".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Example: track title "Ep" and song title "Song" give "Ep", two line separators,
				// then "Song".
				trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private void setTimeText(final String time) {
		// Looked up once and reused.
		if (timeCurrentView == null) {
			timeCurrentView =
					(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void startCacheStatusTask() {
		// The field is overwritten with the new task, and onStop cancels whichever one it holds.
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute(new Void[0]);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a WeakBinder whose serviceReference gives the service instance.
			audioService = (AudioService) ((WeakBinder) service).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the player already has a non-empty playlist that isSamePlaylist with ours,
				// the player's instance is adopted so the list shows its live state; if the player
				// has none or an empty one, ours is given to it; a different playlist is left
				// alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlayWhenReady(true);
						PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (podcastAdapter != null) {
							podcastAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayWhenReady(true);
				}
				startCacheStatusTask();
				// An explicit auto-play track wins over autoPlayFirst, and both are used up here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Refreshes the options menu so the go-to-current-track item matches the new
			// connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays set, and playTrack rebinds when it sees
			// the flag false.
			audioServiceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((WeakBinder) service).serviceReference.get();
			cacheBound = true;
			// The same setup onStart does when already bound: the shared cache file becomes
			// current and this screen's file is merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1578746630_55002c3925_85fcf7bb53_cache.dat");
			if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlayWhenReady(true);
			}
			// The adapter gets the cache service so rows can show download state, and a
			// reconciliation pass starts.
			PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (podcastAdapter != null) {
				podcastAdapter.setCacheService(audioCacheService);
			}
			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The adapter loses its cache reference; audioCacheService itself stays set until
			// onStop.
			audioCacheRef = null;
			PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (podcastAdapter != null) {
				podcastAdapter.setCacheService((CacheSnapshot) null);
			}
		}
	};

	/**
	 * doInBackground returns a Boolean telling whether any cache entry changed, and onPostExecute
	 * on the main thread redraws the list unless the task was cancelled. With the player bound,
	 * entries are also matched against the player's current track; without it, only pinned and
	 * downloaded entries are checked.
	 */
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean reloadList = false;
			// Read into a local once, because the connection callbacks can change the field from
			// the main thread during the loop.
			final AudioCacheService cacheService = audioCacheService;
			if (playlist != null && cacheService != null) {
				final boolean checkFiles = CachePreferences.verifyFiles();
				final boolean autoDownload = CachePreferences.autoDownload();
				if (audioService != null) {
					final boolean isSelectedPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentTrack = isSelectedPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					AudioItem track;
					// The loop checks isCancelled on every pass, so onStop's cancel ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isSameTrack = track.isSameAs(currentTrack);
							if (cacheService.containsItem(uri)) {
								CacheItem entry =
										cacheService.getCacheItem(uri);
								// a pinned item is unpinned unless its file is checked and present;
								// a downloaded item is pinned if its file is checked and present, else reset;
								// then the state follows the queue and playback
								if (entry.pinned) {
									if (!(checkFiles && hasCachedFile(entry.key))) {
										cacheService.setItemFlag(uri, false);
										reloadList = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkFiles && hasCachedFile(entry.key)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									reloadList = true;
								}
								CacheItem.CacheState state = entry.state;
								// With auto-download on, queued cacheable non-stream tracks start
								// downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.source.isStream()) {
										cacheService.download(track.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the player's
									// current track becomes STOPPED. Example: the player moved to
									// another playlist, so isSelectedPlaylist is false and the
									// entry is stopped.
									if (!isSelectedPlaylist || !isSameTrack) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										reloadList = true;
									}
								}
							}
							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isSelectedPlaylist && isSameTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									reloadList = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									reloadList = true;
								}
							}
						}
					}
				} else {
					final int size = playlist.size();
					AudioItem track;
					for (int i = 0; i < size && !isCancelled(); i++) {
						track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (cacheService.containsItem(uri)) {
								CacheItem entry = cacheService.getCacheItem(uri);
								if (entry.pinned) {
									if (checkFiles && hasCachedFile(entry.key)) {
										// Entries that need no change continue here and do not set
										// reloadList.
										continue;
									}
									cacheService.setItemFlag(uri, false);
								} else if (entry.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								} else {
									if (checkFiles && hasCachedFile(entry.key)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								reloadList = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
			}
			return reloadList;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast works because doInBackground always returns a boxed boolean.
			boolean reloadList = (Boolean) result;
			if (!isCancelled() && reloadList) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Shows the player position on the seek bar and time label; -1 shows "0:00". It
			// reposts itself every 1000 ms while playing, and stops once playback stops or the
			// seek bar reference is null.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(ByteSizeFormatter.formatDurationMillis(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Aligns a newly loaded playlist with the player. It compares against the playlist field,
	 * which callers set to newPlaylist before calling. When the player holds a different playlist,
	 * nothing changes; when it has none, the new playlist is simply handed over.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (servicePlaylist.isEqualTo((Object) playlist)) {
				} else if (servicePlaylist.isSamePlaylist(newPlaylist)) {
					// Keeps the player's index only if it still points at the player's current
					// item; otherwise the item is looked up in the new list, first as an item and
					// then by uri. Example: index 4 holds X but the player is on Y, and Y sits at
					// 2 in the new list, so the current index becomes 2.
					int selected = servicePlaylist.getCurrentIndex();
					if (selected == -1 ||
							!AudioItem.isSameItem(
									servicePlaylist.getItem(selected),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						selected = currentItem != null ?
								newPlaylist.indexOf(currentItem) : -1;
						if (selected == -1 && currentItem != null) {
							selected = newPlaylist.indexOf(currentItem.uri);
						}
					}
					if (newPlaylist.isValidIndex(selected)) {
						newPlaylist.setCurrentIndex(selected);
					}
				} else {
					return;
				}
				// The new playlist takes the player's playback state before it replaces the
				// player's playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
}
