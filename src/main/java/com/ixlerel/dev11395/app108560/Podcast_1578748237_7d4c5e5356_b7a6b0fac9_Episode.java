/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, rewind, stream,
 * download, cancel a download or delete the cached copy. In onStart the activity binds to
 * AudioService for playback and to AudioCacheService for cached files, and registers three local
 * broadcast receivers; onStop undoes all of these. Broadcasts from the services drive the status
 * text, seek bar, play/pause buttons and options-menu visibility, and most handlers act only on
 * events whose URI matches the shown episode. The shown episode is held as trackIndex into
 * playlist, and showTrack is the single place that changes it and refreshes the views. Most
 * helpers compare playlist and trackIndex with the audio service's playlist and currentTrackIndex
 * to decide whether this episode is the one the service holds.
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

public class Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode extends AndromoActivity {
	/**
	 * When false, every download, cancel and delete item in the options menu stays hidden, and the
	 * context menu omits its download entries; it is static, so one value covers every instance of
	 * this screen.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" key on each call.
	 */
	private static AndromoActivity.ParentReachabilityChecker helper = new AndromoActivity.ParentReachabilityChecker();
	
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 are matched in onContextItemSelected, and any other id falls through to the
	 * superclass, so a new entry needs a distinct value and a matching case there.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	@Override
	protected boolean isParentReachable() {
        // Delegates entirely to the shared checker; nothing here caches the answer.
        return helper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
	            return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * -1 means the index has not been looked up yet; onCreate fills it once, and showTrack uses it
	 * to build the analytics title.
	 */
	int activityTitleRes = -1;
    /**
     * Index into playlist of the shown episode, or -1 when none is shown; only showTrack sets it,
     * and only after the playlist yields an item at that index. It is saved under the "Track" key.
     */
    private int trackIndex = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be assigned before onStart registers the receivers; Android always calls onCreate
		// before onStart, so this order holds.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_activity_title);
		
		// The stub is inflated only once; on a later lookup findViewById returns null and this
		// block is skipped.
		ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
		if (layout != null) {
			layout.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
			// instead of taking one from the stub.
			layout.setInflatedId(-1);
			if (layout.inflate() == null) {
				layout.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up lazily here and again in updateButtons. A click runs play or
		// pause, and registering for a context menu lets a long press open the episode menu built
		// in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		// The wrapper around both buttons also gets the context menu; updateButtons later sets its
		// click listener to play or pause.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (activityTitleRes == -1) {
			activityTitleRes = ActivityNavigation.getActivityIndexByName(this, "com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9");
		}
		

		// The restored index is kept even when the track cannot be shown yet, so onStart can show
		// it once the playlist has been fetched.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}
		
		// Falls back to the TRACK_INDEX extra when no index was restored from saved state.
		if (playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPlaylist();
				
				showTrack(trackIndex);
			}
		}
		
		// Loads the content ad into its container; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyColors to take the text color from the toolbar theme.
		applyColors(-1);
	}
	
	/**
	 * -1 is a sentinel meaning "read the toolbar theme". Because -1 is also opaque white
	 * (0xFFFFFFFF) as an ARGB int, pure white cannot be passed in directly. If the theme attribute
	 * resolves to 0, toolbarTextColor keeps its earlier value, which starts as 0xDFFFFFFF. SRC_IN
	 * tints only the opaque pixels of the play and pause icons.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarTextColor = textColor;
		}
		
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background swatch; the text color is still applied, including a -1 that
		// makes applyColors fall back to the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			// The music_controls id is looked up after inflation, so this finds the inflated root
			// only when that layout's root carries the same id.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The playlist is fetched here when onCreate could not fetch one. A remembered trackIndex
		// wins over the intent extra, so a rotation keeps the episode the user was viewing.
		if (playlist == null) {
			playlist = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Re-read on every start, so a change made on the preferences screen applies on return.
		playMode = PodcastPreferences.getPlayMode(this);
		
		// serviceStarting covers the gap between bindService and onServiceConnected, so a second
		// onStart does not bind twice; onStop clears both flags. PLAYER_TYPE 2 is the value the
		// receivers and audioConnection compare against.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after this screen
		// unbinds. When it is already bound, the same two calls that cacheConnection makes on
		// first connect run again to select the shared cache file and merge this podcast's file.
		if (!cacheBound && !cacheStarting) {
			cacheStarting = true;
			Intent i = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, 
					Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else {
			if (cacheBound && cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast_1578748237_7d4c5e5356_b7a6b0fac9_cache.dat");
			}
		}
		
		// The receivers go through the local broadcast manager, so only broadcasts sent inside
		// this process reach them. The null check registers each receiver once per start, and
		// onStop unregisters it and resets it to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// If the audio service is not bound yet, this only looks up the seek bar; audioConnection
		// calls updateSeekBar again once the service connects.
		updateSeekBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
		// The playlist is replaced only when the manager returns one, and a missing TRACK_INDEX
		// (-1) leaves the shown track unchanged.
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.getPlaylist();
			if (p != null) {
				playlist = p;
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
		
		// Runs before the unbind below, because cacheService is set to null once the cache is
		// unbound.
		AudioCacheService.requestSave(this, cacheService);
		
		// Unbinds even while only starting, because bindService was already called and the
		// connection is still registered.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing these cached views makes setStatus, getSeekBar and updateSeekBar look them up
		// again after the next start.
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 when no track is shown, which onCreate treats as nothing restored.
		outState.putInt("Track", this.trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * When false, the share item is removed from the options menu.
	 */
	private  boolean shareEnabled = true;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every updater checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When enabled, the share action is always shown in the toolbar with the share icon.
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
		
		// The item is visible only when the service holds this playlist, the playlist has a
		// current index, and that index differs from the shown one. Example: current 3 and shown 5
		// makes it visible; shown 3 hides it.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlayingPlaylist && currentTrackIndex != -1 && 
						currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// A track can be downloaded when it is remote and not cached. Download also requires a
		// cache state other than queued, downloading, downloaded or playing. Cancel requires
		// queued or downloading, and delete requires a remote track that is cached.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean canDownload = currentTrack != null && currentTrack.isRemote() && 
					!cacheService.isCached(uri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && cacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Jumps to the playlist's current index, or shows a toast when there is no current track
		// or no playlist; the item is consumed in every case.
		case R.id.goto_current_track: {
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			return true;
		}
		// Builds "title (artist, album, date) uri". Example: title T, artist A, album B and an
		// unparsable date give "T (A, B) " followed by the URI. With no playlist the text is just
		// the activity title; with no item at trackIndex it is empty. The result is wrapped in the
		// listening_to string.
		case R.id.share: {
			String uriString = "";
			String description = getTitle().toString();
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null) {
					description = item1.title;
					
					String artist = item1.artist;
					String album = item1.album;
					String date = item1.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						description += " (";
						if (hasArtist) {
							description += artist;
							if (hasAlbum) {
								description += ", " + album;
							}
		        			if (hasDate) {
		        				// The date is shown only if DateParser returns a Date; it is
		        				// formatted abbreviated, without the time.
		        				Date d = DateParser.parse(date);   
		        				if (d != null) {
		        					description += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}
						} else if (hasAlbum) {
							description += album;
							if (hasDate) {
		        				Date d = DateParser.parse(date);   
		        				if (d != null) {
		        					description += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}
						} else if (hasDate) {
	        				Date d = DateParser.parse(date);   
	        				if (d != null) {
	        					description += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        				}
	        			}
						description += ")";
					}
					
					description += " ";
					uriString = item1.uri;
					description += uriString;
				} else {
					description = "";
				}
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, description));
			startActivity(shareIntent);
			
			return true;
		}
		// Acts only when the service holds this playlist. It seeks the service to 0 and clears the
		// saved position of the playlist's current item, which may differ from the shown one; the
		// seek bar is reset only when the shown track is the service's track.
		case R.id.rewind: {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem trackItem = playlist.getCurrentItem();
					if (trackItem != null) {
						cacheService.setItemPosition(trackItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		// Stop is sent as a STOP action intent rather than a direct call, so it reaches the
		// service by the same path as the other actions.
		case R.id.stop: {
			if (isPlaylistPlaying()) {
				Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			return true;
		}
		// A direct call is used when bound; otherwise a DOWNLOAD intent with FROM_URI and
		// AUTOPLAY=false lets the action work before the binding completes.
		case R.id.download: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
			} else {
				Intent i = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
				startService(i);
			}
			
			return true;
		}
		// Cancel has no intent fallback, so it does nothing while the cache service is unbound.
		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			
			return true;
		}
		// Mirrors download: a direct call when bound, otherwise a DELETE action intent carrying
		// the URI.
		case R.id.delete: {
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
			} else {
				Intent i = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			
			return true;
		}
		case R.id.preferences:
			Intent settingsActivity = new Intent(this, PodcastPreferences.class);
			startActivity(settingsActivity);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Skips ids already in the menu, so calls that might repeat an entry never create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// With no bound cache service or no playlist, the menu has only its header. The first
		// branch covers a remote track that is not cached; the next covers local or cached tracks
		// while the audio service is bound.
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				String uri = getCurrentUri();
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheState cacheState = cacheService.getStatus(uri);
					// Streaming is offered only when the cache is in none of the five listed
					// states; NONE or QUEUED, for example, allow it. An unbound cache service
					// leaves canStream false.
					canStream = cacheState != CacheItem.CacheState.STREAMING && 
							cacheState != CacheItem.CacheState.DOWNLOADING && 
							cacheState != CacheItem.CacheState.DOWNLOADED && 
							cacheState != CacheItem.CacheState.PLAYING && 
							cacheState != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				// Pause needs the shown track to be the service's track and the service to be
				// playing; stop also accepts paused.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			
			// Rewind is offered only once the seek bar has moved past 0, and delete only for a
			// cached URI.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Builds a PendingIntent that can reopen playback of this track when the download
		// finishes. A fresh request code keeps it from being merged with earlier PendingIntents
		// that match it. The intent fallback carries AUTOPLAY=true and the PendingIntent.
		case MENU_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast_1578748237_7d4c5e5356_b7a6b0fac9.createPlayIntent(this, playlist, 
							trackIndex, trackItem.title, requestCode);
					if (cacheService != null) {
						cacheService.downloadAndPlay(getCurrentUri(), false, true, playIntent);
					} else {
						Intent i = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
						i.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
						i.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", playIntent);
						startService(i);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;
		}
		case MENU_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
				break;
			}
			Intent i = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, 
					getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
			i.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
			startService(i);
			break;
		}
		case MENU_CANCEL_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
		}
		case MENU_STREAM: {
			// Streams regardless of the play-mode preference; MENU_PLAY below uses the preference.
			play(PodcastPlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		}
		case MENU_PLAY: {
			play(playMode);
			getActivityTitleForAnalytics();
			break;
		}
		case MENU_PAUSE: {
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		}
		case MENU_STOP: {
			if (isPlaylistPlaying()) {
				Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;
		}
		case MENU_REWIND: {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem trackItem = playlist.getCurrentItem();
					if (trackItem != null) {
						cacheService.setItemPosition(trackItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}
		case MENU_DELETE: {
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
				break;
			}
			Intent i = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, 
					getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
			startService(i);
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * audioService is non-null only while bound. serviceBound is set in onServiceConnected, and
	 * serviceStarting marks a bind that is still pending.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceStarting;
	
	/**
	 * Same lifecycle as the audio fields; cacheConnection fills these, and onStop or
	 * onServiceDisconnected clears them.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheStarting;
	
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * May be swapped for the audio service's own Playlist instance in audioConnection when both
     * describe the same list, so this screen and the service share the current index.
     */
    private Playlist playlist;
    
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
            	String stateText = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
            	int playerType = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev11395.app108560.extra.CURRENT_ITEM");
            	// Updates playback state only when the broadcast comes from player type 2, the
            	// shown track is the playlist's current index, and the broadcast item matches the
            	// current item; any other STATE_CHANGED resets the UI to not playing. valueOf
            	// throws on a null or unknown state name.
            	if (playerType == 2 && playlist != null 
            			&& currentItem != null && playlist.getCurrentIndex() == trackIndex && 
            			currentItem.isSameAs(playlist.getCurrentItem())) {
            		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
            		updateButtons(state == AudioService.PlaybackState.Playing);
            		if (state == AudioService.PlaybackState.Playing) {
            			updateSeekBar();
            			startStatusBlink();
            			// While playing, the cache status (for example DOWNLOADING) is shown when
            			// known; a NONE status falls back to PLAYING through resolveCacheStatus.
            			setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            		} else if (state == AudioService.PlaybackState.Paused) {
            			stopStatusBlink();
            			setStatus(CacheItem.CacheState.PAUSED);
            		} else if (state == AudioService.PlaybackState.Stopped) {
            			resetProgress();
            			startStatusBlink();
            			setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            		} else if (state == AudioService.PlaybackState.Preparing) {
            			startStatusBlink();
            			if (playlist != null) {
            				AudioItem item = playlist.getItem(trackIndex);
            				if (item != null && item.isRemote() && 
            						(cacheService == null || !cacheService.isCached(item.uri))) {
            					// Buffering is shown only for a remote track without a cached
            					// copy; a cached file goes straight to Playing.
            					setStatusMessage(getString(R.string.buffering));
            				}
            			}
            		}
            		if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
            			updateGotoItem();
            		}
            	} else {
            		resetProgress();
            		updateButtons(false);
            		startStatusBlink();
            	}
            } else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
            	// Positions are in milliseconds, the same unit the seek bar max uses. Each one is
            	// also stored in the cache service so restoreProgress can put the bar back later.
            	if (isCurrentUri(fileName)) {
            		int seekPosition = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
            		if (getSeekBar() != null) {
                		seekBar.setProgress(seekPosition);
                		setCurrentTime(ByteSizeFormatter.formatDurationMillis(seekPosition));
                	}
                	if (cacheService != null) {
                		cacheService.setItemPosition(fileName, seekPosition);
                	}
            	}
            } else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Ignore
            } else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
            	// This local shadows the field, so the comparison names the outer instance
            	// explicitly; a change makes the screen follow the service to the new track.
            	int trackIndex = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", -1);
            	if (trackIndex != Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode.this.trackIndex) {
            		showTrack(trackIndex);
            	}
            } else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
            	// The error status is shown only while the audio service is bound.
            	if (audioService != null) {
            		setStatus(CacheItem.CacheState.ERROR);
            	}
            }
		}
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // With a known total, the text reads "x of y" and the bar tracks the bytes. Example:
            // 500 of 1000 sets max 1000, progress 500, visible; 1000 of 1000 hides the bar. With
            // an unknown total (0) only the bytes so far are shown.
            if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
            			long downloadProgressBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0);
	                	long downloadTotalBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0);
	                	if (downloadTotalBytes > 0) {
		                	setStatusMessage(ByteSizeFormatter.formatByteProgress(context, downloadProgressBytes, downloadTotalBytes, 
		                			context.getString(R.string.downloading_x_of_y_bytesize)));
		                	if (downloadProgress == null) {
		    	        		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		    	        	}
		                	if (downloadProgress != null) {
		    	        		downloadProgress.setMax(ByteSizeFormatter.toIntExact(downloadTotalBytes));
		    	        		downloadProgress.setProgress (ByteSizeFormatter.toIntExact(downloadProgressBytes));
	    	    				downloadProgress.setVisibility(ByteSizeFormatter.toIntExact(downloadProgressBytes) < ByteSizeFormatter.toIntExact(downloadTotalBytes) ? View.VISIBLE : View.GONE);
		    	        	}
	                	} else {
	                		setStatusMessage(ByteSizeFormatter.formatByteSize(context, downloadProgressBytes, 
		                			context.getString(R.string.downloading_x_bytesize)));
	                		
	                	}
	                	updateDownloadMenuItems();
            		}
            	}
            } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	// A cancelled download clears the progress bar and refreshes the menu items for
            	// the shown URI only.
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
            			setStatus(CacheItem.CacheState.CANCELLED);
	                	hideDownloadProgress();
	                	updateDownloadMenuItems();
           			}
            	}
            } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
            			// A non-empty service message is shown verbatim through the error_message
            			// format; otherwise the generic ERROR status text is used.
            			String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
		                if (errorMessage != null && errorMessage.length() > 0) {
		                	setStatusMessage(context.getString(R.string.error_message, errorMessage));
		                } else {
		                	setStatus(CacheItem.CacheState.ERROR);
		                }
		                hideDownloadProgress();
		                updateDownloadMenuItems();
            		}
            	}
            }
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // A loaded cache file can change which items count as cached, so the menu is refreshed
            // when either of the two files this screen uses is loaded.
            if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
            	if (fileName != null) {
            		if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1578748237_7d4c5e5356_b7a6b0fac9_cache.dat")) {
            			updateDownloadMenuItems();
            		}
            	}
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
            			updateDownloadMenuItems();
           			}
            	}
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) || 
            		"com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	// The file is now local: the progress bar is hidden and the status becomes
            	// DOWNLOADED. When the audio service is bound, its current position is recorded
            	// with the status so playback can resume there; otherwise only the status is
            	// stored.
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
	                	hideDownloadProgress();
            			updateDownloadMenuItems();
                		
	                	setStatus(CacheItem.CacheState.DOWNLOADED);
	                	if (fileName != null) {
	                		if (cacheService != null && playlist != null)
			            	{
			                	int seekPosition = -1;
			                	if (audioService != null) {
			                		seekPosition = audioService.getCurrentPosition();
			                	}
			                	if (seekPosition != -1) {
			                		cacheService.setItemStatusAt(fileName, seekPosition, CacheItem.CacheState.DOWNLOADED);
			                	} else {
			                		cacheService.setItemStatus(fileName, CacheItem.CacheState.DOWNLOADED);
			                	}
			                }
	                	}
           			}
            	}
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
            	// The "deleted" message stays for 4500 ms before the runnable restores a status.
            	// The runnable reads the services when it runs, so it uses whatever is bound at
            	// that moment, and if neither service is bound the message stays.
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
            			setStatusMessage(context.getString(R.string.status_deleted));
            			if (handler != null) {
	        				handler.postDelayed(new Runnable() {
	        					@Override
	        					public void run() {
	        						if (audioService != null) {
	        							if (audioService.isPlaying()) {
	        								setStatus(CacheItem.CacheState.PLAYING);
	        							} else if (audioService.isPaused()) {
	        								setStatus(CacheItem.CacheState.PAUSED);
	        							} else {
	        								if (cacheService != null) {
	        				            		setStatus(cacheService.getStatus(getCurrentUri()));
	        				            	}
	        							}
	        						} else {
	        							if (cacheService != null) {
			    		            		setStatus(cacheService.getStatus(getCurrentUri()));
			    		            	}
	        						}
	        						updateDownloadMenuItems();
	        					}
	        				}, 4500);
	        			}
            			
	                	Toast.makeText(Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode.this, 
	                			context.getString(R.string.downloaded_file_deleted), 
	                			Toast.LENGTH_LONG).show();
            		}
            	}
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
            	// Same handling as the downloader's cancel broadcast, minus hiding the progress
            	// bar.
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
            			setStatus(CacheItem.CacheState.CANCELLED);
                		updateDownloadMenuItems();
           			}
            	}
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
	                	String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
		                if (errorMessage != null && errorMessage.length() > 0) {
		                	setStatusMessage(context.getString(R.string.error_message, errorMessage));
		                } else {
		                	setStatus(CacheItem.CacheState.ERROR);
		                }
		                
		                updateDownloadMenuItems();
           			}
            	}
            } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// This broadcast names the file in the FILE extra, not FROM_URI. valueOf throws on
            	// an unknown state name, and a null name is ignored.
            	String fileName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
            	if (fileName != null && fileName.length() > 0) {
            		if (fileName.equals(getCurrentUri())) {
	                	String stateName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATUS");
		                if (stateName != null) {
		                	CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
		                	setStatus(state);
		                	
		                	updateDownloadMenuItems();
		                }
           			}
            	}
            }
		}
    }
    
    /**
     * The binder carries a reference to the service. A null reference returns before serviceBound
     * is set, so no syncing happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	WeakBinder binder = (WeakBinder) service;
        	audioService = (AudioService) binder.reference.get();
        	if (audioService == null) {
        		return;
        	}
            serviceBound = true;
            
            updateSeekBar();
            
            // If the service holds a non-empty list, a matching list makes this screen adopt the
            // service's instance. A different list is left alone while the service is preparing,
            // playing or paused, and otherwise replaced with ours; an empty service list is always
            // replaced.
            if (playlist != null) {
            	Playlist serviceList = audioService.getPlaylist();
            	if (serviceList != null && serviceList.size() != 0) {
            		boolean same = playlist.isSame(serviceList);
            		if (same) {
            			playlist = serviceList;
            		} else {
            			if (serviceList.playbackState == AudioService.PlaybackState.Preparing || 
                				serviceList.playbackState == AudioService.PlaybackState.Playing || 
                				serviceList.playbackState == AudioService.PlaybackState.Paused) {
                			// Does nothing
                			
                		} else {
	                		audioService.setPlaylist(playlist);
	                    	// Player type 2 marks the service as driven by this screen type; the
	                    	// receiver and the branch below compare against it.
	                    	audioService.playerType = 2;
                		}
            		}
            	} else {
            		audioService.setPlaylist(playlist);
                	audioService.playerType = 2;
            	}
            	
            	// Rebuilds the options menu now that playback state is known, so
            	// onPrepareOptionsMenu can recompute the goto and download items.
            	supportInvalidateOptionsMenu();
            	
            	if (audioService != null && 
            			playlist.getCurrentIndex() == trackIndex && 
            			audioService.playbackState == AudioService.PlaybackState.Paused) {
            		AudioItem currentItem = playlist.getCurrentItem();
            		if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                		stopStatusBlink();
                	}
            	}
	        } else {
	        	// With no playlist of its own, the screen adopts the service's list only when it
	        	// was set by player type 2 and names this class, or contains targetClassPart, then
	        	// shows the service's current track.
	        	Playlist serviceList = audioService.getPlaylist();
	        	if (serviceList != null && serviceList.size() > 0) {
	        		if (audioService.getPlayerType() == 2) {
	        			String currentClassName = Podcast_1578748237_7d4c5e5356_b7a6b0fac9_Episode.this.getClass().getName();
		        		if (currentClassName.equals(serviceList.targetClassName) || 
		        				currentClassName.contains(serviceList.targetClassPart)) {
		                	// Connect us with this playlist
		                	playlist = serviceList;
		                	showTrack(playlist.getCurrentIndex());
		        		}
	        		}
	        	}
			}
        }
        
        @Override
		public void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
            audioService = null;
        }
    };
    
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	WeakBinder binder = (WeakBinder) service;
        	cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            
            if (cacheService != null) {
            	cacheService.setCurrentFile("audio_cache.dat");
            	cacheService.mergeCacheFile("Podcast_1578748237_7d4c5e5356_b7a6b0fac9_cache.dat");

            	if (playlist != null) {
            		AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
            			updateStatusFor(item.uri);
            			boolean positionRestored = false;
            			if (audioService != null) {
            				if (playlist.isSame(audioService.getPlaylist()) && 
                					audioService.currentTrackIndex == trackIndex) {
            					positionRestored = true;
            				}
            				
            			}
            			if (!positionRestored) {
            				restoreProgress(item.uri);
            			}
            		}

            		// Refreshes menu visibility now that cached and downloading states can be
            		// read.
            		updateDownloadMenuItems();
            	}
            }
        }
        
        @Override
		public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
            cacheService = null;
        }
        
        
    };
    
    /**
     * Each tick flips statusVisible and shows or hides the current-time label; until timeCurrent
     * has been looked up, the runnable does nothing.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
    		if (timeCurrent != null) {
	            if (statusVisible) {
	            	timeCurrent.setVisibility(View.VISIBLE);
	            } else {
	            	timeCurrent.setVisibility(View.INVISIBLE);
	            }
	            statusVisible = !statusVisible;
    		}
    	}
    });
    
    private boolean statusVisible;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as the DELETED status restore, run on the main thread.
     */
    private final Handler handler = new Handler();
    
    
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    
    private ProgressBar downloadProgress;
    
    private int toolbarColor;
    /**
     * Default text and icon color until applyColors resolves one from the theme or a toolbar
     * swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Replaced in onStart by the stored preference; PlayClickListener and MENU_PLAY use it.
     */
    private PodcastPlayMode playMode = PodcastPlayMode.STREAM;
    
    private View.OnClickListener playListener = new PlayClickListener();
    private View.OnClickListener pauseListener = new PauseClickListener();
    final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			play(playMode);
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
     * Reposts itself every 1000 ms on the seek bar only while the service is playing, so pausing
     * stops the loop. The position is written only when the shown track is the service's track.
     * Example: 65000 ms sets progress 65000 and a formatted time label; 0 or less shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean same = false;
					if (playlist != null) {
						same = playlist.isSame(audioService.getPlaylist());
						if (same) {
							same = audioService.currentTrackIndex == trackIndex;
						}
					}
					
					if (same) {
		 				int position = audioService.getCurrentPosition();
		 				if (position > 0) {
		 					seekBar.setProgress(position);
		 					setCurrentTime(ByteSizeFormatter.formatDurationMillis(position));
		 				} else {
		 					seekBar.setProgress(0);
		 					setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
 	 	 				seekBar.postDelayed(progressUpdater, 1000);
 	 	 			}
				}
			}
		}
	};
    
    /**
     * Looks the seek bar up lazily, since onStop clears the cached reference.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /**
     * True whenever the bound service holds the same playlist, whatever its playback state or
     * current track.
     */
    private boolean isPlaylistPlaying() {
    	if (audioService != null && playlist != null) {
    		return playlist.isSame(audioService.getPlaylist());
    	} 
    	return false;
    }
    
    /**
     * Uses only the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * True when the service holds this playlist and its currentTrackIndex is the shown index; it
     * does not check that audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
    	if (audioService != null) {
			if (playlist != null) {
	    		return playlist.isSame(audioService.getPlaylist()) &&
	    				audioService.currentTrackIndex == trackIndex;
			} 
		}
    	return false;
    }
    
    /**
     * False while unbound. Otherwise any state other than the four listed, such as NONE, CANCELLED
     * or ERROR, allows a new download.
     */
    private boolean canDownload(String uri) {
    	if (cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState cacheState = cacheService.getStatus(uri);
    	return !(cacheState == CacheItem.CacheState.QUEUED || 
    			cacheState == CacheItem.CacheState.DOWNLOADING || 
    			cacheState == CacheItem.CacheState.DOWNLOADED || 
    			cacheState == CacheItem.CacheState.PLAYING);
    }
    private boolean isDownloading(String uri) {
    	if (cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState cacheState = cacheService.getStatus(uri);
    	return cacheState == CacheItem.CacheState.DOWNLOADING;
    }
    /**
     * Queued counts as well as active; onPrepareOptionsMenu and the context menu use this for
     * cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
    	if (cacheService == null) {
    		return false;
    	}
    	
    	CacheItem.CacheState cacheState = cacheService.getStatus(uri);
    	return cacheState == CacheItem.CacheState.QUEUED || 
    			cacheState == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Acts only when the shown track is the service's track. The cache status is set to PAUSED
     * before the PAUSE intent goes out, so the stored state is updated even before the service
     * reacts.
     */
    private void pausePlayback() {
    	boolean same = false;
		if (audioService != null) {
			if (playlist != null) {
	    		same = playlist.isSame(audioService.getPlaylist()) &&
	    				audioService.currentTrackIndex == trackIndex;
			} 
		}
    	if (audioService != null && playlist != null && same) {
    		if (cacheService != null) {
    			cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
    		}
    		
    		Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
			startService(i);
    	}
    }
    
    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) {
    		return seekBar.getProgress();
    	}
    	return 0;
    }
    
    /**
     * Needs a valid trackIndex. Local and asset files play at once. A remote, non-live track plays
     * from the cache, streams in STREAM mode, or else is downloaded when allowed and storage is
     * available. Live streams do nothing here. Every play intent carries the seek bar position so
     * playback resumes where the bar shows.
     */
    private void play(PodcastPlayMode mode) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			
	    			audioService.playerType = 2;
	
					audioService.setActive(true);
	    		}
			}
    		
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			if (item.isLocalFile() || item.isAsset()) {
    				Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, 
        			    	getApplicationContext(), AudioService.class);
        			i.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
        			i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
        			int seekPosition = getSeekPosition();
        			i.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
	        		
	        		if (cacheService != null) {
	        			cacheService.setItemPosition(item.uri, seekPosition);
	        		}
	        		
        			setStatus(CacheItem.CacheState.PLAYING);
        			
        			startPlayback(i);
        			return;
    			} else if (!item.isLiveStream() && item.isRemote()) {
    				if (cacheService != null) {
    					if (cacheService.isCached(item.uri)) {
	    	        		Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, 
	        			    	getApplicationContext(), AudioService.class);
	        			    i.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
	        			    i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
	        			    int seekPosition = getSeekPosition();
	        			    i.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
	        			    cacheService.setItemPosition(item.uri, seekPosition);
	        			    
	        			    // The status shows STREAMING when the service is already streaming
	        			    // this same URI, otherwise PLAYING.
	        			    if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && 
	        			    		audioService.isStreaming()) {
	        			    	setStatus(CacheItem.CacheState.STREAMING);
	        			    } else {
	        			    	setStatus(CacheItem.CacheState.PLAYING);
	        			    }
	        			    startPlayback(i);
	        			    return;
    					} else if (mode == PodcastPlayMode.STREAM) {
    						Intent i = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, 
	        			    	getApplicationContext(), AudioService.class);
	        			    i.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
	        			    i.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
	        			    int seekPosition = getSeekPosition();
	        			    i.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekPosition);
	        			    cacheService.setItemPosition(item.uri, seekPosition);
	        			    
	        			    // STREAM mode shows PLAYING when the service is already playing a
	        			    // cached file for this URI, otherwise STREAMING.
	        			    if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && 
	        			    		audioService.isPlayingCachedFile()) {
	        			    	setStatus(CacheItem.CacheState.PLAYING);
	        			    } else {
	        			    	setStatus(CacheItem.CacheState.STREAMING);
	        			    }
	        			    startPlayback(i);
	        			    return;
    					} else {
	    					// Download mode: when canDownload refuses, for example because the
	    					// track is already queued, nothing happens and no toast is shown.
	    					if (canDownload(item.uri)) {
	    						String uriString = item.uri;
    		                	if (uriString != null && uriString.length() > 0) {
    		                		if (ConnectivityCheck.isStorageAvailable()) {
    		                			cacheService.setItemPosition(item.uri, getSeekPosition());
    		                			
    		                			// The seek position is saved first so the finished
    		                			// download can resume there. A false result shows a toast,
    		                			// and the method returns either way.
    		                			boolean downloadStarted = cacheService.download(uriString, true);
    		                			if (!downloadStarted) {
									    	Toast.makeText(this, 
									    			R.string.error_unable_to_start_download, 
									    			Toast.LENGTH_LONG).show();
				                			
				                		}
				                		return;
								    } else {
								    	Toast.makeText(this, 
								    			R.string.error_external_storage_not_available, 
								    			Toast.LENGTH_LONG).show();
								    }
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
     * Returns "" when there is no playlist or no item at trackIndex; isCurrentUri rejects empty
     * strings, so "" never matches a broadcast.
     */
    private String getCurrentUri() {
    	String uri = "";
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex );
    		if (item != null) {
    			uri = item.uri;
    		}
		}
    	return uri;
    }
    private boolean isCurrentUri(String uri) {
    	if (uri != null && uri.length() > 0) {
    		if (uri.equals(getCurrentUri())) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own text from getText.
     */
    private void setStatus(CacheItem.CacheState state) {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if (state == CacheItem.CacheState.STOPPED || 
    				state == CacheItem.CacheState.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(state.getText(this));
    		}
    	}
    }
	
    /**
     * Example: with the cache service unbound, getCacheStatus returns NONE, so
     * resolveCacheStatus(uri, PLAYING) yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = getCacheStatus(uri);
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}
    
    private CacheItem.CacheState getCacheStatus(String uri) {
    	if (cacheService != null) {
    		return cacheService.getStatus(uri);
    	}
    	return CacheItem.CacheState.NONE;
    }
    
    private void setStatusMessage(String message) {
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
	 * An index with no item is ignored and the previous track stays. A parsable date becomes
	 * relative text such as "3 days ago" at minute resolution, and an unparsable one is shown raw.
	 * The track text uses a 1-based number: index 0 of 12 items gives x_of_y with 1 and 12.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				
				String title = item.title;
				String m_description = item.description;
				String dateString = "";
    			if (item.date != null && item.date.length() > 0) {
    				Date d = DateParser.parse(item.date);   
    				Date now = new Date();
    				if (d != null) {
    					dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 
    							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
    					dateString = item.date;
    				}
    			}
				
				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}
				
				text = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					String trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1, 
							playlist.size());
					
					if (text != null) {
						text.setText(trackNumberText);
						text.setVisibility(View.VISIBLE);
					}
                    
                } else {
                	if (text != null) {
                		text.setVisibility(View.GONE);
                	}
                }
				
				text = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (text != null) {
						text.setText(dateString);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					if (m_description != null) {
						text.setText(m_description);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}
				
				String artist = "";
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				text = (TextView) findViewById(R.id.artist_text);
		        
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(artist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				updateStatusFor(item.uri);
				
				// The download bar stays only while this URI is downloading; the PROGRESS
				// broadcast shows it again.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
		        	hideDownloadProgress();
		        }
		        
		        // Restores the saved millisecond position. The seek bar max is then set from the
		        // item's duration in seconds, for example 90 becomes 90000, to match.
		        restoreProgress(item.uri);
		        
		        if (item.duration > 0) {
		        	setTotalTime(ByteSizeFormatter.formatDuration(item.duration));
		        	if (getSeekBar() != null) {
		        		seekBar.setMax(item.duration * 1000);
		        	}
		        }
		        
		        updateGotoItem();
		        
		        updateDownloadMenuItems();
		        
		        // Brings buttons and status in line with the service for the newly shown track.
		        syncWithService();
			
		        getActivityTitleForAnalytics();
		        String analyticsTitle = "Podcast (" + ActivityNavigation.getActivityTitle(this, activityTitleRes) + ")";
			}
		}
	}
	
	/**
	 * Compares before changing, so the menu is invalidated only when visibility actually flips.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean pref = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
	        if (visible != pref) {
	        	gotoCurrentTrackItem.setVisible(pref);
	        	supportInvalidateOptionsMenu();
	        }
		}
	}
	
	/**
	 * Uses the same rules as onPrepareOptionsMenu, except that cancel here requires an active
	 * download rather than queued or downloading. It invalidates the menu only if some item's
	 * visibility changed, which avoids a rebuild on every progress broadcast.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean canDownload = currentTrack != null && currentTrack.isRemote() && 
					!cacheService.isCached(uri);
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean pref = canDownload && canDownload(uri);
				if (visible != pref) {
					downloadItem.setVisible(pref);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean pref = canDownload && isDownloading(uri);
				if (visible != pref) {
					cancelDownloadItem.setVisible(pref);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean pref = currentTrack != null && currentTrack.isRemote() && cacheService.isCached(getCurrentUri());
				if (visible != pref) {
					deleteItem.setVisible(pref);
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
	
	private void updateStatusFor(String uri) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);
	    	setStatus(state);
		}
	}
	
	/**
	 * A saved position of 0 or less leaves the seek bar as it is.
	 */
	private void restoreProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getItemPosition(uri);
	        if (position > 0 && getSeekBar() != null) {
	        	seekBar.setProgress(position);
	        	setCurrentTime(ByteSizeFormatter.formatDurationMillis(position));
	        }
		}
	}
    
	/**
	 * Mirrors the STATE_CHANGED branch of AudioServiceReceiver but reads the state directly from
	 * the service, without the player-type or track checks.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updateButtons(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				
				startStatusBlink();
				setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopStatusBlink();
				setStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startStatusBlink();
				setStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startStatusBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && 
							(cacheService == null || !cacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again. When the service is prepared on the shown track, the bar
	 * takes the live duration and position and the updater starts. Otherwise it shows the cache's
	 * saved position, or 0 when the cache or item is missing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
        	boolean same = false;
    		if (playlist != null) {
	    		same = playlist.isSame(audioService.getPlaylist()) &&
	    				audioService.currentTrackIndex == trackIndex;
    		} 
        	if (audioService.isPrepared() && same) {
        		seekBar.setMax(audioService.getDuration());
	        	
	        	int position = audioService.getCurrentPosition();
 				if (position > 0) {
 					seekBar.setProgress(position);
 					setCurrentTime(ByteSizeFormatter.formatDurationMillis(position));
 				} else {
 					seekBar.setProgress(0);
 					setCurrentTime("0:00");
				}
				
	        	int totalTime = audioService.getDuration();
	        	if (totalTime > 0) {
	        		setTotalTime(ByteSizeFormatter.formatDurationMillis(totalTime));
	        	} else {
	        		setTotalTime("0:00");
	        	}
	 	 			
	 			if (audioService.isPlaying()) {
 	 				seekBar.postDelayed(progressUpdater, 1000);
 	 			}
        	} else {
        		AudioItem item = null;
        		if (playlist != null) {
        			item = playlist.getItem(trackIndex);
        		}
        		if (cacheService != null && item != null) {
				    int position = cacheService.getItemPosition(item.uri);
				    if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(ByteSizeFormatter.formatDurationMillis(position));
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
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it holds the shown track,
					// but the time label and saved position update in any case, so a drag on an
					// idle track sets where play will start.
					if (fromUser) {
						if (audioService != null) {
							boolean same = false;
							if (playlist != null) {
					    		same = playlist.isSame(audioService.getPlaylist()) && 
					    				audioService.currentTrackIndex == trackIndex;
							}
							if (same) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(ByteSizeFormatter.formatDurationMillis(progress));
							
							if (cacheService != null) {
		        				cacheService.setItemPosition(getCurrentUri(), progress);
		        			}
						}
					}
				}
        		
        	});
        	
        	// Shows pause only when the service is playing the shown track.
        	updateButtons(audioService.isPlaying() && same);
        }
	}
    
    /**
     * The whole buttons area is rewired too, so a tap anywhere on it pauses while playing and
     * plays otherwise.
     */
    private void updateButtons(boolean isPlaying) {
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
    	}
    	if (playButton != null) {
	        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	    }
    }
    
    
	
	private void setTotalTime(String timeString) {
    	if (timeTotal == null) {
    		timeTotal = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotal != null) {
    		timeTotal.setText(timeString);
    	}
    }
    
    private void setCurrentTime(String timeString) {
    	if (timeCurrent == null) {
    		timeCurrent = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrent != null) {
    		timeCurrent.setText(timeString);
    	}
    }

    /**
     * The service is started before any bind so the play intent is delivered. Without a binding
     * the seek bar is refreshed later by audioConnection; with one it is refreshed now.
     */
    private void startPlayback(Intent i) {
        startService(i);
        if (!serviceBound) {
        	serviceStarting = true;
        	bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updateSeekBar();
        }
    }
    
	/**
	 * Starts statusBlinker, whose runnable toggles the current-time label on each tick.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}
	
	/**
	 * Stops statusBlinker and leaves the current-time label visible; it does nothing until
	 * timeCurrent has been looked up.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && timeCurrent != null) {
			statusBlinker.stop();

			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label; getActivityTitleForAnalytics below supplies the title.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1578748237_7d4c5e5356_b7a6b0fac9_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
