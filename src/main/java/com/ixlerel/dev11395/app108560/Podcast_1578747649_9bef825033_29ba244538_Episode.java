/*
 * Shows one podcast episode from the playlist held by the playlist manager, and lets the user
 * play, pause, rewind, stream, download, cancel or delete it. onStart binds AudioService for
 * playback and AudioCacheService for download and cache state, and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of it. The field trackIndex is the shared key:
 * getCurrentUri, the menus, the seek bar and every receiver compare the service's playlist, track
 * index or broadcast URI against it. Menu visibility and the status line are recomputed from the
 * cache state whenever a track loads, a service connects or a broadcast about the shown URI
 * arrives.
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

import com.ixlerel.dev11395.app108560.AndromoActivity.ParentReachabilityChecker;
import com.ixlerel.dev11395.app108560.AudioService.PlaybackState;
import com.ixlerel.dev11395.app108560.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1578747649_9bef825033_29ba244538_Episode extends AndromoActivity {

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Navigation index of the podcast list activity. It is looked up once in onCreate and stays -1
     * until then.
     */
    int activityId = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static and never changed in this class, so the download items are always allowed here. The
	 * menus still hide them when no cache service is bound.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Playlist position of the episode on screen, or -1 before any track is loaded.
	 * onSaveInstanceState saves it and onStart reloads it.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Preferred play mode, read from PodcastPreferences on every onStart. The play button and
	 * context item 15 use it; context item 14 always streams.
	 */
	private PodcastPlayMode playbackMode = PodcastPlayMode.STREAM;
	/**
	 * Taken from the playlist manager in onStart or onNewIntent. When the service's playlist
	 * counts as the same one, the connection callback replaces it with the service's own instance
	 * so both see one current index.
	 */
	private Playlist playlist;
	/**
	 * The four option items are captured in onCreateOptionsMenu and stay null until the menu is
	 * built. Every helper checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The connected and requested flags are kept apart so onStart does not call bindService again
	 * while a bind is still waiting for its callback.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Toggled by the blink timer's runnable to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private int toolbarColor;

	/**
	 * Used only to post the delayed status restore after a cache deletion. It runs on the thread
	 * that created the activity.
	 */
	final private Handler handler = new Handler();

	/**
	 * Default tint for the controls until applyTintColor reads the toolbar theme or gets a swatch
	 * color.
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * The play and pause listeners are created once and swapped onto the buttons container by
	 * updatePlayPauseButtons.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1578747649_9bef825033_29ba244538_activity_title);
	}

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}


	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the controls, hooks the buttons and restores trackIndex. Loading the episode is left
     * to onStart, which runs once the playlist has been fetched.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1578747649_9bef825033_29ba244538_activity_title);

        // inflate episode controls UI
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The controls layout is picked at runtime. With an inflated id of View.NO_ID, the
			// inflated root keeps its own id instead of taking the stub's id.
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}
		// setup listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing either button or the container opens the episode context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (activityId == -1)
			activityId = ActivityNavigation.getActivityIndexByName(this, "com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538");

		// Restores the saved track so that onStart reloads the same episode after the activity is
		// recreated.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Only runs when a playlist already exists and no track was restored. It then takes the
		// TRACK_INDEX extra and the manager's current playlist.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndexFromIntent);
			}
		}

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to take the tint from the toolbar theme.
		applyTintColor(-1);

	}

	/**
	 * color -1 means "use the theme": it reads the toolbar theme's color. If the theme attribute
	 * resolves to 0, iconColor keeps its previous value. The chosen color tints both buttons
	 * through SRC_IN and colors the time, status, track and date texts.
	 */
	private void applyTintColor(final int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final int themeStyle = ThemeUtils.getThemeStyle(this, toolbarTheme);
				iconColor = ThemeUtils.getToolbarColor(themeStyle);
			}
		} else {
			iconColor = color;
		}

		ImageView play_button = (ImageView) findViewById(R.id.play);
		if (play_button != null)
			play_button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause_button = (ImageView) findViewById(R.id.pause);
		if (pause_button != null)
			pause_button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		final TextView current_time_text = (TextView) findViewById(R.id.time_current);
		if (current_time_text != null)
			current_time_text.setTextColor(iconColor);
		final TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null)
			status_text.setTextColor(iconColor);
		final TextView total_time_text = (TextView) findViewById(R.id.time_total);
		if (total_time_text != null)
			total_time_text.setTextColor(iconColor);

		final TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null)
			track_text.setTextColor(iconColor);
		final TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null)
			date_text.setTextColor(iconColor);
	}
	
	@Override
	protected void onToolbarSwatchReady(final int color, final int tintColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyTintColor(tintColor);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			// A restored or previously loaded trackIndex wins over the intent extra. A missing
			// extra (-1) loads nothing.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// The audio service is bound but not started here. It asks for player type 2, the same
		// value the rest of this class compares against.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. If it is already bound, only the two cache files are set again.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1578747649_9bef825033_29ba244538_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop sets them back to null,
		// so every onStart registers once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Runs before either service has connected on a first start, so it only finds the seek bar
		// then. Each connection callback calls it again.
		setupSeekBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist intentPlaylist = Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
				playlist = intentPlaylist;
			
			int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIdx != -1)
				loadTrack(trackIdx);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// The cache is saved before unbinding because audioCacheService is nulled right after.
		// Both request flags are reset so the next onStart binds again.
		super.onStop();
		
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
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
		
		// Cached view references are dropped so the helpers look them up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed() {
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
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isServicePlaying && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download needs a podcast item that is not cached and whose status allows a start. Cancel
		// needs it QUEUED or DOWNLOADING. Delete needs a cached podcast. With no cache service or
		// no playlist, all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean isPodcast = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isPodcast())
				isPodcast = true;
			
			isPodcast = isPodcast && !audioCacheService.isInCache(uri);
			
			if (downloadItem != null)
				downloadItem.setVisible(isPodcast && canStartDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isPodcast && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isPodcast() && audioCacheService.isInCache(getCurrentUri()));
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
			case R.id.preferences:
				Intent intent = new Intent(Podcast_1578747649_9bef825033_29ba244538_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
					// AUTOPLAY false: the file is only stored and is not played when the download
					// ends.
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.stop:
				// Stop is sent only when the service holds this playlist, whatever track it is on.
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Rewind seeks the service to 0 and stores position 0 for the playlist's current
				// item, which is the one playing. The seek bar and the time text are reset only
				// when that item is the shown track.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setItemPosition(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current track, or shows a toast when there is
				// no current track or no playlist.
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri", leaving out empty parts and dates that
				// do not parse. Example: title "Ep", artist "A", no album, a parseable date gives
				// "Ep (A, <short date>) <uri>". The result is wrapped in the listening_to string
				// and sent as plain text.
				String message = "";
				String text = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String datestr = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = datestr != null && datestr.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate) {
									Date date = DateParser.parse(datestr);
									if (date != null) {
										title += ", ";
										String dateText = DateUtils
												.formatDateTime(Podcast_1578747649_9bef825033_29ba244538_Episode.this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										title += dateText;
									}
								}
							} else {
								if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date date = DateParser.parse(datestr);
										if (date != null) {
											title += ", ";
											String dateText = DateUtils
													.formatDateTime(Podcast_1578747649_9bef825033_29ba244538_Episode.this, date.getTime(),
															DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											title += dateText;
										}
									}
								} else if (hasDate) {
									Date date = DateParser.parse(datestr);
									if (date != null) {
										String dateText = DateUtils.formatDateTime(
												Podcast_1578747649_9bef825033_29ba244538_Episode.this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										title += dateText;
									}
								}
							}
							title += ")";
						}
						message += title + " ";
						message += audioItem.uri;
					}
					// When a playlist exists, the share text becomes the built message and no
					// longer uses the activity title.
					text = message;
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(sendIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Adds the item only if no item with that id is already in the menu, so a branch cannot add
	 * the same id twice.
	 */
	private static void addContextItem(final ContextMenu menu, final int firstItem, final int titleStringResId) {
		final MenuItem menu_item = menu.findItem(firstItem);
		if (menu_item == null)
			menu.add(Menu.NONE, firstItem, 0, titleStringResId);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// A podcast not yet cached offers download choices, cancel and stream. A cached or
			// non-podcast item falls to the play, pause and stop branches below.
			if (item != null && item.isPodcast() && !audioCacheService.isInCache(getCurrentUri())) {
				if (downloadsEnabled && canStartDownload(getCurrentUri())) {
					addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
					addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
				CacheState cacheState = getCacheState(getCurrentUri());
				// Stream is offered only when the cache status is none of streaming, downloading,
				// downloaded, playing or paused.
				if (cacheState != CacheState.STREAMING &&
						cacheState != CacheState.DOWNLOADING &&
						cacheState != CacheState.DOWNLOADED &&
						cacheState != CacheState.PLAYING &&
						cacheState != CacheState.PAUSED)
					addContextItem(menu, 14, R.string.audio_context_menu_stream);
				// isPlayingCurrentTrack is false when audioService is null, so the && stops before
				// audioService is used.
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addContextItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addContextItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService != null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addContextItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addContextItem(menu, 17, R.string.audio_context_menu_stop);
			} else {
				// With no audio service, isPlayingCurrentTrack is false, so the || returns true
				// before audioService.isPlaying is reached and Play is always added.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addContextItem(menu, 15, R.string.audio_context_menu_play);
			}
			// Rewind appears only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.isInCache(getCurrentUri()))
				addContextItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Download-and-play: the pending intent built here plays this track once
						// the download completes. It goes straight to startDownload when bound, or
						// as the AUTOPLAY_INTENT extra otherwise.
						int pendingIntentId = PendingIntentIds.nextId();
						PendingIntent pi = Podcast_1578747649_9bef825033_29ba244538.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, pi);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);	
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
			case 14: {
				// Forces streaming even when the preferred mode would download first.
				playEpisode(PodcastPlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case 15: {
				playEpisode(playbackMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				// Same stop rule as the options menu: the service must hold this playlist.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setItemPosition(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Lazy lookup. setupSeekBar replaces the cached reference, and onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private boolean isServicePlayingPlaylist() {
		// True when the service holds this playlist, whatever track it is on.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			return true;
		else
			return false;
	}

	private boolean isCurrentTrackIndex() {
		// Compares the playlist's own current index, not the service's, with the shown track.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlayingCurrentTrack() {
		// Stricter than isServicePlayingPlaylist: the service's currentTrackIndex must also equal
		// trackIndex.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * False without a cache service. Otherwise a start is allowed for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all allow a new download.
	 */
	private boolean canStartDownload(final String uri) {
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getItemStatus(uri);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}
	
	private boolean isDownloading(final String uri) {
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getItemStatus(uri);
		return status == CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(final String uri) {
		if (audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getItemStatus(uri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}
	
	/**
	 * Pauses only when the service is on this exact track. The cache status is set to PAUSED
	 * before the PAUSE action is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null)
				audioCacheService.setItemStatus(getCurrentUri(), CacheState.PAUSED);
			Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when the bar is missing. It is sent as SEEK_TO so
	 * playback resumes where the bar stands.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Does nothing unless the playlist accepts trackIndex as its current index. The bound service
	 * then gets the playlist, and the play path is chosen by item kind.
	 */
	private void playEpisode(PodcastPlayMode mode) {
		if (playlist != null && playlist.setCurrentIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Progressive and RTSP streams play at once, with the bar position stored in the
				// cache and shown as PLAYING.
				if (audioItem.isProgressiveStream() || audioItem.isRtspStream()) {
					Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekProgress();
					intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPos);
					if (audioCacheService != null)
						audioCacheService.setItemPosition(audioItem.uri, seekPos);
					setStatusState(CacheState.PLAYING);
					startAndBindPlayback(intent);
				} else if (!audioItem.isLiveStream() && audioItem.isPodcast()) {
					if (audioCacheService != null) {
						if (audioCacheService.isInCache(audioItem.uri)) {
							Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPos);
							audioCacheService.setItemPosition(audioItem.uri, seekPos);
							// Already cached. The status says STREAMING only when the service is
							// already streaming this same URI, otherwise PLAYING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming())
								setStatusState(CacheState.STREAMING);
							else
								setStatusState(CacheState.PLAYING);
							startAndBindPlayback(intent);
						} else if (mode == PodcastPlayMode.STREAM) {
							Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPos);
							audioCacheService.setItemPosition(audioItem.uri, seekPos);
							// Not cached and streaming. The status says PLAYING only if the
							// service is already playing a local file for this URI, otherwise
							// STREAMING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
								setStatusState(CacheState.PLAYING);
							else
								setStatusState(CacheState.STREAMING);
							startAndBindPlayback(intent);
						} else if (canStartDownload(audioItem.uri)) {
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0) {
								if(ConnectivityCheck.isStorageAvailable()) {
									audioCacheService.setItemPosition(audioItem.uri, getSeekProgress());
									if (!audioCacheService.download(uri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();	
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	 
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentUri rejects empty
	 * strings, so "" never counts as a match.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Falls back to NONE when the cache service is not bound.
	 */
	private CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(uri);
		}
		return CacheState.NONE;
	}

	private void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An index with no item changes nothing. trackIndex is set first because getCurrentUri and the
	 * status, menu and seek bar helpers called below all read it.
	 */
	private void loadTrack(final int i) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				trackIndex = i;
				
				final String title = audioItem.title;
				final String description = audioItem.description;
				String datestr = "";
				// A parseable date is shown relative to now with abbreviated units. An unparseable
				// one is shown as the raw string, and an empty one hides the date view.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse(audioItem.date);
					final Date now = new Date();
					if (date != null)
						datestr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						datestr = audioItem.date;
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based. Example: trackIndex 2 in a 10-item playlist passes 3 and 10
					// to the x_of_y string.
					String x_of_y = getString(R.string.x_of_y, trackIndex + 1, playlist.getCount());
					if (trackText != null) {
						trackText.setText(x_of_y);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (datestr != null && datestr.length() > 0) {
					if (dateText != null) {
						dateText.setText(datestr);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				
				final TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistTextStr = "";

				if (artistTextStr.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistTextStr);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The status and saved position come from the cache. The download bar stays
				// visible only while the item is DOWNLOADING.
				refreshCacheStatus(audioItem.uri);
				if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();
				updateProgressFromCache(audioItem.uri);
				// The item's duration is in seconds, and the bar works in milliseconds. Example:
				// 90 shows as the formatted 90 seconds with a max of 90000.
				if (audioItem.duration > 0) {
					setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				// Menus and playback controls are resynced for the new track, because the service
				// may be on a different track.
				updateGotoTrackItem();
				updateDownloadMenu();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityNavigation.getActivityTitle(this, activityId)).append(")");
			}			
		}
	}

	/**
	 * Calls supportInvalidateOptionsMenu only when visibility actually changes, which avoids
	 * needless menu rebuilds.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			final boolean visible = gotoTrackItem.isVisible();
			final boolean gotoItem = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrackIndex();
			if (visible != gotoItem) {
				gotoTrackItem.setVisible(gotoItem);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Uses the same rules as onPrepareOptionsMenu, except the cancel item is shown only while
	 * DOWNLOADING. The menu is invalidated only if one of the three items changed.
	 */
	private void updateDownloadMenu() {
		boolean updateMenu = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean isPodcast = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isPodcast())
				isPodcast = true;

			isPodcast = isPodcast && !audioCacheService.isInCache(uri);
			
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean shouldShow = isPodcast && canStartDownload(uri);
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean shouldShow = isPodcast && isDownloading(uri);
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean shouldShow = item != null && item.isPodcast() && audioCacheService.isInCache(getCurrentUri());
				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					updateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}
		
		if (updateMenu)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Returns the cache status unless it is NONE or there is no cache service, then uses
	 * defaultState. Example: a URI marked DOWNLOADED stays DOWNLOADED during playback; an unknown
	 * one shows PLAYING.
	 */
	private CacheState resolveState(final String uri, final CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getItemStatus(uri);
		return state != CacheState.NONE ? state : defaultState;
	}
	
	/**
	 * Applies the service's current state to the buttons, seek bar, blinking and status line, the
	 * same way the STATE_CHANGED broadcast does. Preparing shows "buffering" only for podcasts
	 * that are not cached.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				setStatusState(resolveState(getCurrentUri(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				setStatusState(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusState(resolveState(getCurrentUri(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isPodcast() && !(audioCacheService != null && audioCacheService.isInCache(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null)
			setStatusState(audioCacheService.getItemStatus(uri));
	}
	
	/**
	 * Only a positive saved position moves the bar. Zero or a missing position leaves it as it is.
	 */
	private void updateProgressFromCache(String uri) {
		if (audioCacheService != null) {
			int seekTo = audioCacheService.getItemPosition(uri);
			if (seekTo > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekTo);
				setCurrentTime(FormatUtils.formatMillis(seekTo));
			}
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * With the service prepared and on this track, the bar uses the service's duration and
	 * position, and progressUpdater runs every second while playing. Otherwise it shows the
	 * position saved in the cache, or 0.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isServicePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean isServicePlayingCurrentTrack = isServicePlaying && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isServicePlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(FormatUtils.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(FormatUtils.formatMillis(duration));
				else
					setTotalTime("0:00");
				
				if (audioService.isPlaying()) {
					// monitor progress if service is playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && audioItem != null) {
					int seekPos = audioCacheService.getItemPosition(audioItem.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				// only user-initiated changes seek the player and store the position
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				    // Seeks the service only when it is on this track. The new position is still
				    // shown and stored, so a later play starts from it.
				    if (fromUser) {
				    	if (audioService != null) {
							boolean isServicePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isServicePlayingCurrentTrack = isServicePlaying && audioService.currentTrackIndex == trackIndex;
				    		if (isServicePlayingCurrentTrack)
				    			audioService.seekTo(progress);
				    		setCurrentTime(FormatUtils.formatMillis(progress));
							if (audioCacheService != null)
								audioCacheService.setItemPosition(getCurrentUri(), progress);
				    	}
				    }
				}
			});
			// The pause button shows only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isServicePlayingCurrentTrack);
		}
	}
	
	/**
	 * Shows exactly one of play or pause. The container's click goes to pause while playing and to
	 * play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void setTotalTime(final String timeString) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(timeString);
	}
	
	private void setCurrentTime(final String timeString) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(timeString);
	}
	
	/**
	 * Starts the service first so playback outlives the binding. It binds if not yet connected;
	 * when connected, it only refreshes the seek bar.
	 */
	private void startAndBindPlayback(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service. If that reference yields null, the
			// callback returns before marking the service connected.
			audioService = (AudioService) ((WeakBinder) service).serviceRef.get();
			if (audioService == null)
				return;

			audioServiceConnected = true;
			
			setupSeekBar();

			// Reconciles playlists. The same playlist adopts the service's instance. A different
			// one replaces the service's playlist only when the service is not preparing, playing
			// or paused. An empty service playlist is always replaced.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Starts blinking when the shown track is the paused item, so the paused state is
				// visible on arrival.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.currentState == PlaybackState.Paused) {
						AudioItem playingAudioItem = playlist.getCurrentItem();
						if (playingAudioItem != null) {
							if (playingAudioItem.isSameItem(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, it takes the service's playlist if it is for player
				// type 2 and belongs to this activity by class name. It then loads the service's
				// current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getCount() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast_1578747649_9bef825033_29ba244538_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sets up the cache files, refreshes the shown item's status and rebuilds the download
			// menu.
			audioCacheService = (AudioCacheService) ((WeakBinder) service).serviceRef.get();
			cacheServiceConnected = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast_1578747649_9bef825033_29ba244538_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshCacheStatus(audioItem.uri);
						// The cached position is applied only when the service is not on this
						// track, so it does not overwrite the live position set by setupSeekBar.
						boolean isServicePlayingCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!isServicePlayingCurrentTrack)
							updateProgressFromCache(audioItem.uri);
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	// toggles the current time text on every tick while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so the time text alternates
			// between visible and invisible.
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until currentTimeText has been found. Otherwise it stops the timer and leaves
	 * the text visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plays in the preferred mode, the same as context item 15.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Runs once a second and reschedules itself only while the service is playing. A paused
	 * service gets one last update and then the loop stops. A position of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isServicePlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isServicePlayingCurrentTrack = isServicePlaying && audioService.currentTrackIndex == trackIndex;
				if (isServicePlayingCurrentTrack) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// monitor progress if service is playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Applies the new state only when the broadcast is for player type 2, for this
			// playlist's current track, and that track is the shown one. Any other state change
			// resets the view to stopped.
			if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.ixlerel.dev11395.app108560.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null &&
						audioItem != null && 
						playlist.getCurrentIndex() == trackIndex &&
						audioItem.isSameItem(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws for any other string or for null.
					PlaybackState state = PlaybackState.valueOf(playerState);
					
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						stopBlinking();
						setStatusState(resolveState(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						setStatusState(resolveState(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isPodcast() && !(audioCacheService != null && audioCacheService.isInCache(item.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}

					// Goto-track is re-evaluated only when playback starts.
					if (PlaybackState.valueOf(playerState) == PlaybackState.Playing)
						updateGotoTrackItem();
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other URIs are ignored. A matching one moves the bar and is
				// stored in the cache.
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
				if (isCurrentUri(fromUri)) {
					int seekPos = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatMillis(seekPos));
					}
					if (audioCacheService != null)
						audioCacheService.setItemPosition(fromUri, seekPos);
				}
			} else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
				// Reloads only when the service moved to a track other than the shown one.
				int trackIndex = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1578747649_9bef825033_29ba244538_Episode.this.trackIndex)
					loadTrack(trackIndex);
			} else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every branch acts only for the URI on screen. With a known total, the text shows "x
			// of y" and the bar fills. Example: 5 MB of 10 keeps the bar visible, 10 of 10 hides
			// it. With no total, only the size so far is shown.
			if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long total = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						String status = FormatUtils.formatProgress(context, total, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);
						int bytesProgress = FormatUtils.toProgressValue(total);
						int bytesTotal = FormatUtils.toProgressValue(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(bytesTotal);
							downloadProgress.setProgress(bytesProgress);
							downloadProgress.setVisibility(bytesProgress < bytesTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						String status = FormatUtils.formatSize(context, total, context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}
					updateDownloadMenu();
				}
			} else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorText = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
					// The sender's message is shown when it has one; otherwise the generic ERROR
					// label is used.
					if (errorText != null && errorText.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorText));
					else
						setStatusState(CacheState.ERROR);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished or already-cached download marks the shown item DOWNLOADED and hides the
			// progress bar.
			if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenu();
					setStatusState(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 stands for "service not playing this track". In that case only the
						// DOWNLOADED status is stored; otherwise the service's current position is
						// stored along with it.
						int seekPos;
						if (isPlayingCurrentTrack())
							seekPos = audioService.getCurrentPosition();
						else
							seekPos = -1;
						// seekPos is -1 when the service is not playing this track.
						if (seekPos != -1)
							audioCacheService.setItemStatusAt(fromUri, seekPos, CacheState.DOWNLOADED);
						else
							audioCacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The "deleted" text stays for 4500 ms. The status is then restored from the
					// service (playing or paused) or else from the cache.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getItemStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getItemStatus(getCurrentUri()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1578747649_9bef825033_29ba244538_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorText = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
					if (errorText != null && errorText.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorText));
					else
						setStatusState(CacheState.ERROR);
					updateDownloadMenu();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URI in FILE, not FROM_URI, and the new status as a
				// CacheState constant name.
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String statusText = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATUS");
					if (statusText != null) {
						CacheState status = CacheState.valueOf(statusText);
						setStatusState(status);
						updateDownloadMenu();
					}
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
				// The menu is refreshed only when one of the two cache files this activity uses
				// has loaded.
				String cacheFile = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
				if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || 
						cacheFile.equals("Podcast_1578747649_9bef825033_29ba244538_cache.dat")))
					updateDownloadMenu();
			}
		}
	}
}
