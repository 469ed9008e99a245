/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete it. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop undoes all of it, so the screen only
 * listens while it is visible. Service connections, menu actions and broadcasts all lead into
 * loadTrack, syncWithService and refreshPlaybackUi. Those methods redraw the header, status line,
 * seek bar and play/pause buttons for the episode at trackIndex. The playlist, trackIndex,
 * audioService and audioCacheService fields are shared by every path, and any of them may be null
 * or -1 at a given moment, so nearly every method checks them before use.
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

import com.ixlerel.dev11395.app108560.AudioService.PlaybackState;
import com.ixlerel.dev11395.app108560.CacheItem.CacheState;

import java.util.Date;

/**
 * Each short override below returns a fixed answer for this screen (layout, toolbar, detail flag,
 * analytics labels, parent classes); the rest of the class wires the episode view to the two
 * services.
 */
public class Podcast_1578748622_946b7750e0_0b2406dbf5_Episode extends AndromoActivity {
	/**
	 * Index of the episode-list activity, looked up by class name in onCreate and passed to
	 * ActivityNavigation.getActivityTitle in loadTrack; -1 means it has not been looked up yet.
	 */
	int analyticsId = -1;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set from the playlist manager in onStart or onNewIntent, or replaced by the service's own
	 * playlist in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * True only after onServiceConnected received a live service; onServiceDisconnected and onStop
	 * clear it.
	 */
	private boolean audioServiceBound;
	/**
	 * Set as soon as bindService is called, so a second onStart or startAndBind does not bind
	 * again while the first connection is still pending.
	 */
	private boolean audioServiceStarting;
	/**
	 * Playlist position of the episode on screen; -1 until loadTrack accepts an index. Saved under
	 * "Track" by onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * Options-menu items kept after inflation so update methods can change their visibility
	 * without a Menu argument; they stay null until onCreateOptionsMenu runs.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Default mode, overwritten in onStart from PodcastPreferences; the Play button and the Play
     * context item pass it to startPlayback, while the Stream context item always passes STREAM.
     */
    private PodcastPlayMode streamSource = PodcastPlayMode.STREAM;
	/**
	 * Tint for the control icons and header texts until applyColors replaces it with a theme or
	 * swatch color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView statusText;
	private AudioCacheService audioCacheService;
	/**
	 * cacheStarted marks that startService/bindService was issued for the cache service;
	 * cacheBound marks that its connection arrived. onStop clears both only when the connection
	 * had arrived.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	/**
	 * Static switch shared by all instances; when false, the options menu hides all three download
	 * items and the context menu omits Download and Download-and-play.
	 */
	private static boolean downloadEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Phase of the blinking elapsed-time label; each blink tick shows the label when true, hides
	 * it when false, then flips.
	 */
	private boolean blinkOn;
	
    /**
     * Created when the activity is constructed, so it runs posted work on that thread; used to
     * restore the status line after a deletion notice.
     */
    private final Handler handler = new Handler();

    @Override
	protected boolean isParentReachable() {
		// The shared static checker answers for this activity using the fixed key "material".
		return Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1578748622_946b7750e0_0b2406dbf5_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the views once; the playlist and services are attached later in onStart, which runs
	 * every time the screen becomes visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1578748622_946b7750e0_0b2406dbf5_activity_title);

		// The controls come from a ViewStub; with NO_ID as the inflated id, the inflated root
		// keeps the id from episode_controls. If inflation yields nothing, the stub is hidden.
		ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
	    if (audioStub != null) {
	    	audioStub.setLayoutResource(R.layout.episode_controls);
	        audioStub.setInflatedId(View.NO_ID);
	        View inflated = audioStub.inflate();
	        if (inflated == null) {
	        	audioStub.setVisibility(View.GONE);
	        }
	    }
	    
	    // Both buttons and the surrounding buttons view open the episode context menu on long
	    // press, which is why each is registered for a context menu as well as given a click
	    // listener.
	    if (this.playButton == null)
	    	this.playButton = (ImageButton) findViewById(R.id.play);
	    if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playListener);
			registerForContextMenu(this.playButton);
	    }
	    if (this.pauseButton == null)
	    	this.pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseListener);
			registerForContextMenu(this.pauseButton);
	    }
	    if (this.buttonsView == null) {
	    	this.buttonsView = findViewById(R.id.buttons);
	    }
	    if (this.buttonsView != null) {
	    	registerForContextMenu(this.buttonsView);
	    }

	    // activity id
		if (analyticsId == -1) {
			// Looked up only while analyticsId is still -1, so a recreated instance does the
			// lookup again but a reused one does not.
			analyticsId = ActivityNavigation.getActivityIndexByName(this, "com.ixlerel.dev11395.app108560.Podcast_1578748622_946b7750e0_0b2406dbf5");
		}

		// Only the index is restored here; onStart later fetches the playlist and calls loadTrack
		// with this index because it is no longer -1.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			
            if (this.playlist != null && this.trackIndex != -1) {
            	loadTrack(this.trackIndex);
            }
		}
		
		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				this.playlist = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getPlaylist();
				
				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		// Makes the hardware volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyColors to take the tint from the toolbar theme; onToolbarSwatchReady may
		// later override it with a swatch color.
		applyColors(-1);
	}
	
	/**
	 * Picks the tint and paints it onto the play and pause icons and the five header/time texts.
	 * With -1 the color comes from the theme referenced by R.attr.toolbar_theme; if that attribute
	 * resolves to 0, the previous toolbarTextColor is kept. Views absent from the current layout
	 * are skipped.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.toolbarTextColor = textColor;
		}
		
		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.toolbarTextColor);
		TextView statusText = (TextView) this.findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(this.toolbarTextColor);
		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(this.toolbarTextColor);
		TextView trackText = (TextView) this.findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(this.toolbarTextColor);
		TextView dateText = (TextView) this.findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(this.toolbarTextColor);
	}
	
	/**
	 * Callback with colors taken from a swatch. A backgroundColor of -1 leaves the player and
	 * header backgrounds untouched. The text color is always forwarded, and -1 there again means
	 * use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
	    	this.toolbarColor = backgroundColor;
	    	
	    	LinearLayout playerControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
	    	if (playerControlsLayout != null)
	    		playerControlsLayout.setBackgroundColor(this.toolbarColor);
	    	LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
	    	if (headerLayout != null)
	    		headerLayout.setBackgroundColor(this.toolbarColor);
		}
		
		applyColors(textColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist manager holds the playlist the list screen built. It is only fetched when
		// this instance has none, so a playlist adopted from the service is kept.
		if (this.playlist == null)
			this.playlist = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getPlaylist();
		
		// Track choice: an index already held (restored state or an earlier loadTrack) wins;
		// otherwise the launching intent's TRACK_INDEX is used. Example: the intent carries 3 and
		// trackIndex is -1, so loadTrack(3) runs.
		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}
		
		this.streamSource = PodcastPreferences.getPlayMode(this);
		
		// bind to audio service
		if (!this.audioServiceBound && !this.audioServiceStarting) {
			this.audioServiceStarting = true;
			
			Intent serviceIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, 
					this.getApplicationContext(), AudioService.class);
			// The same player type value 2 is sent with every play intent and is required by the
			// STATE_CHANGED handler and by the restore path in onServiceConnected.
			serviceIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// bind to audio cache service
		if (!this.cacheBound && !this.cacheStarted) {
			// startService before bindService keeps the cache service running after this screen
			// unbinds in onStop, which standard Android service lifetime rules guarantee for
			// started services.
			this.cacheStarted = true;
			
			Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, 
					this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheBound && this.audioCacheService != null) {
    		this.audioCacheService.setCurrentFile("audio_cache.dat");
    		this.audioCacheService.mergeCacheFile("Podcast_1578748622_946b7750e0_0b2406dbf5_cache.dat");
		}
		
		// register local broadcast receiver
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		
		// register local file downloader receiver
		if (this.fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
			}
		}
		
		// register local audio cache service receiver
		if (this.cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
			}
		}
		
		// Draws the seek bar from the service if it is already bound; otherwise only the listener
		// wiring is skipped until onServiceConnected calls this again.
		refreshPlaybackUi();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			
			Playlist playlist = Podcast_1578748622_946b7750e0_0b2406dbf5_PlaylistManager.getPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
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
		
        AudioCacheService.requestSave(this, this.audioCacheService);
        
		// unbind from audio service
		if (this.audioServiceBound || this.audioServiceStarting) {
			unbindService(audioConnection);
			this.audioServiceBound = false;
			this.audioServiceStarting = false;
			this.audioService = null;
		}
		
		// unbind from audio cache service
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheStarted = false;
			this.audioCacheService = null;
		}
		
		// unregister receiver
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		// unregister receiver
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		
		// unregister receiver
		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		// Drops the cached view references so setStatus and getSeekBar look the views up again
		// next time.
		this.statusText = null;
		this.seekBar = null;
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
        // Finishes explicitly before the default back handling, so this screen closes instead of
        // relying on the base class's back behavior.
        this.finish();
        super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// Read back in onCreate; -1 is saved when no episode was loaded, which keeps onStart on
		// the intent path.
		state.putInt("Track", this.trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Inflates the episode menu and keeps references to the items whose visibility depends on
	 * service state. When share is enabled it is shown as a toolbar action with a share icon;
	 * otherwise it is removed from the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		this.goToCurrentItem = menu.findItem(R.id.goto_current_track);
		
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
		if (this.showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.goToCurrentItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isServicePlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
				this.goToCurrentItem.setVisible(isServicePlayingPlaylist && currentTrack != -1 && currentTrack != this.trackIndex);
			} else {
				this.goToCurrentItem.setVisible(false);
			}
		}
		
		// Without the cache service or the playlist, none of the cache questions can be answered,
		// so all three download items are hidden.
		if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentItem = this.playlist.getItem((this.trackIndex));
			boolean isCacheable = currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(uri);
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(isCacheable && canDownload(uri));
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(uri));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(currentItem != null && currentItem.isRemote() && this.audioCacheService.isCached(uri));
			}
		} else {
			if (this.downloadItem != null)
				this.downloadItem.setVisible(false);
			if (this.cancelDownloadItem != null)
				this.cancelDownloadItem.setVisible(false);
			if (this.deleteItem != null)
				this.deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.share: {
        	// Builds "title (artist, album, date) uri" from the parts that are present. Example:
        	// artist "A", no album, a parseable date gives "Title (A, <date>) uri". An unparseable
        	// date is dropped but the parentheses remain. With no playlist the activity title
        	// alone is shared.
        	String itemText = "";
        	
        	String title = this.getTitle().toString();
        	String uri = "";
	    	if (this.playlist != null) {
	    		AudioItem currentItem = this.playlist.getItem(this.trackIndex);
	    		if (currentItem != null) {
	    			title = currentItem.title;
	    			String artist = currentItem.artist;
	    			String album = currentItem.album;
	    			String pubDate = currentItem.pubDate;
	    			boolean hasArtist = artist != null && artist.length() > 0;
	    			boolean hasAlbum = album != null && album.length() > 0;
	    			boolean hasPubDate = pubDate != null && pubDate.length() > 0;
	    			if (hasArtist || hasAlbum || hasPubDate) {
	    				title += " (";
	    				if (hasArtist) {
		    				title += artist;
		    				if (hasAlbum) {
		    					title += ", " + album;
		    				}
		    				if (hasPubDate) {
		    					Date date = DateParser.parse(pubDate);
		    					if (date != null) {
		    						title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    					}
		    				}
	    				} else if (hasAlbum) {
		    				title += album;
		    				if (hasPubDate) {
		    					Date date = DateParser.parse(pubDate);
		    					if (date != null) {
		    						title += ", " + DateUtils.formatDateTime(this, date.getTime(),
		    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    					}
		    				}
	    				} else if (hasPubDate) {
	    					Date date = DateParser.parse(pubDate);
	    					if (date != null) {
	    						title += DateUtils.formatDateTime(this, date.getTime(),
	    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    					}
	    				}
	    				
	    				title += ")";
	    			}
	    			uri = currentItem.uri;
	    			itemText += title + " " + uri;
	    		}
	    		// Inside this block, title becomes the assembled text; it stays empty when the
	    		// track index has no item, so the listening_to string then receives an empty
	    		// argument.
	    		title = itemText;
	    	}
	        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	        startActivity(intent);
            break;
		}
		case R.id.goto_current_track: {
			if (this.playlist != null) {
				int currentTrack = this.playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
					
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.download: {
			if (this.audioCacheService != null) {
				// When the cache service is not bound yet, the same request goes as a DOWNLOAD
				// intent with AUTOPLAY false, which also starts the service.
				this.audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
				cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			break;
		}
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.delete:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteCache(getCurrentUri());
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
				startService(cacheIntent);
			}
			break;
		case R.id.stop: {
			// Stop is only sent when the service is playing this playlist, so an unrelated
			// playlist in the service is not interrupted.
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		}
		case R.id.rewind: {
			if (isServicePlayingPlaylist()) {
				// Rewind seeks the service to 0 and stores 0 as the saved position for the
				// playlist's current item. The on-screen bar is reset only when the displayed
				// episode is the one playing.
				this.audioService.seekTo(0);
				
				if (this.audioCacheService != null && this.playlist != null) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setSeekPosition(currentItem.uri, 0);
					}
				}
				
				if (this.getSeekBar() != null && isPlayingCurrentTrack()) {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (this.audioCacheService == null || this.playlist == null)
			return;
		
		// These ids must match the constants in onContextItemSelected, which dispatches on the
		// same numbers.
		final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
		final int MENU_ITEM_DOWNLOAD = 12;
		final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
		final int MENU_ITEM_STREAM = 14;
		final int MENU_ITEM_PLAY = 15;
		final int MENU_ITEM_PAUSE = 16;
		final int MENU_ITEM_STOP = 17;
		final int MENU_ITEM_REWIND = 18;
		final int MENU_ITEM_DELETE = 19;
		
		AudioItem currentItem = this.playlist.getItem((this.trackIndex));
		boolean isCacheable = currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(getCurrentUri());
		if (isCacheable) {
			if (downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
		}
		
		if (isCacheable) {
			CacheState status = getCacheStatus(getCurrentUri());
			// Stream is offered only while the episode is in none of the active or finished cache
			// states, so it does not show up while streaming, downloading, playing or paused, or
			// after the download completed.
			boolean showStreamOption = this.audioCacheService != null ?
					(status != CacheState.STREAMING && status != CacheState.DOWNLOADING
					&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING
					&& status != CacheState.PAUSED) : false;
					
			if (showStreamOption) {
				addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			}
			
			// isPlayingCurrentTrack is checked first, which guarantees audioService is non-null
			// before isPlaying is called.
			if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
				addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
				addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			if (this.audioService != null) {
				if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isPlayingCurrentTrack is false, so the negated test
				// short-circuits before audioService is touched and Play is always offered.
				if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
			}
		}
		SeekBar seekBar = this.seekBar;
		// Rewind is offered only when the bar has moved past 0, so an episode at its start shows
		// no rewind item.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
		}
		
		if (this.audioCacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
		final int MENU_ITEM_DOWNLOAD = 12;
		final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
		final int MENU_ITEM_STREAM = 14;
		final int MENU_ITEM_PLAY = 15;
		final int MENU_ITEM_PAUSE = 16;
		final int MENU_ITEM_STOP = 17;
		final int MENU_ITEM_REWIND = 18;
		final int MENU_ITEM_DELETE = 19;
		switch (item.getItemId()) {
		case MENU_ITEM_CANCEL_DOWNLOAD:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case MENU_ITEM_DOWNLOAD: {
			if (this.audioCacheService != null) {
				this.audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
				cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			break;
		}
		case MENU_ITEM_DOWNLOAD_AND_PLAY: {
			if (this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				if (currentItem != null) {
					// A fresh request code gives this pending intent its own identity, so it does
					// not replace another pending intent built for a different episode.
					int MY_REQ_ID = RequestCodes.next();
					PendingIntent intent = Podcast_1578748622_946b7750e0_0b2406dbf5.createPlayPendingIntent(this,
							this.playlist, this.trackIndex, currentItem.title, MY_REQ_ID);
					if (this.audioCacheService != null) {
						// The pending intent is handed over so the episode can be started once the
						// download completes; the intent fallback carries it under AUTOPLAY_INTENT
						// with AUTOPLAY true.
						this.audioCacheService.download(getCurrentUri(), false, true, intent);
					} else {
						Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
						cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", intent);
						startService(cacheIntent);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;
		}
		case MENU_ITEM_STREAM:
	    	this.startPlayback(PodcastPlayMode.STREAM);
	    	getActivityTitleForAnalytics();
			break;
		case MENU_ITEM_PLAY:
	    	this.startPlayback(this.streamSource);
	    	getActivityTitleForAnalytics();
			break;
		case MENU_ITEM_PAUSE:
			// Pause is only acted on when the service is on this episode; pausePlayback repeats
			// the check itself.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case MENU_ITEM_STOP:
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case MENU_ITEM_REWIND: {
			if (isServicePlayingPlaylist()) {
				this.audioService.seekTo(0);
				
				if (this.audioCacheService != null && this.playlist != null) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setSeekPosition(currentItem.uri, 0);
					}
				}
				
				if (this.getSeekBar() != null && isPlayingCurrentTrack()) {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}
		case MENU_ITEM_DELETE:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteCache(getCurrentUri());
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
				startService(cacheIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Adds an item only if its id is not present yet, so repeated calls for the same id leave a
	 * single entry. The group and order are both 0, so items appear in the order added.
	 */
	private static void addMenuItem(ContextMenu menu, int arg1, int arg2) {
		MenuItem mi = menu.findItem(arg1);
		if (mi == null)
			menu.add(0, arg1, 0, arg2);
	}
	
	/**
	 * Click handler for the play button, and for the buttons view while paused or stopped; plays
	 * with the preferred source.
	 */
	final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	startPlayback(streamSource);
    		getActivityTitleForAnalytics();
        }
	}

	/**
	 * Click handler for the pause button, and for the buttons view while playing;
	 * updatePlayPauseButtons swaps the buttons view between the two listeners.
	 */
	final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		pausePlayback();
        }
	}

	/**
	 * Single instances, so updatePlayPauseButtons can swap the buttons view's listener without
	 * creating new objects.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Finds the seek bar lazily and caches it until onStop clears the field; returns null if the
	 * layout has no seekbar.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * True when the service's playlist is this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null ?
				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
	}

	/**
	 * Compares the playlist's own current index with the displayed track, without asking the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null ? this.playlist.getCurrentIndex() == this.trackIndex : false;
	}

	/**
	 * Stricter than isServicePlayingPlaylist: the service must also be on the displayed track
	 * index. Example: same playlist, service at 4, screen at 4 gives true; screen at 5 gives
	 * false.
	 */
	private boolean isPlayingCurrentTrack() {
		return this.audioService != null && this.playlist != null ?
				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex : false;
	}

	/**
	 * A download may start unless the episode is queued, downloading, downloaded or playing; other
	 * states, such as NONE, CANCELLED or ERROR, allow it. Without the cache service nothing can be
	 * downloaded.
	 */
	private boolean canDownload(String fromUri) {
    	if (this.audioCacheService == null)
    		return false;
    	
    	CacheState cacheStatus = this.audioCacheService.getStatus(fromUri);
    	
		return (cacheStatus != CacheState.QUEUED
			&& cacheStatus != CacheState.DOWNLOADING
			&& cacheStatus != CacheState.DOWNLOADED
			&& cacheStatus != CacheState.PLAYING);
	}

	/**
	 * Only the active DOWNLOADING state counts here; a QUEUED episode returns false.
	 */
	private boolean isDownloading(String fromUri) {
    	if (this.audioCacheService == null)
    		return false;
		
    	CacheState cacheStatus = this.audioCacheService.getStatus(fromUri);
    	
		return cacheStatus == CacheState.DOWNLOADING;
	}

	/**
	 * Counts waiting downloads too, for cancel items that must also appear before the transfer
	 * begins.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
    	if (this.audioCacheService == null)
    		return false;
		
    	CacheState cacheStatus = this.audioCacheService.getStatus(fromUri);
    	
		return cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING;
	}

	/**
	 * Pauses only when the service plays this playlist at the displayed index. The cache entry is
	 * marked PAUSED before the PAUSE intent is sent, so a later status read shows the paused
	 * state.
	 */
	private void pausePlayback() {
    	boolean isServicePlayingPlaylist = this.audioService != null && this.playlist != null ?
    			this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    	boolean isPlayingCurrentTrack = isServicePlayingPlaylist ? this.audioService.currentTrackIndex == this.trackIndex : false;
    	
    	if (isPlayingCurrentTrack) {
    		if (this.audioCacheService != null) {
    			this.audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
    		}
    		Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PAUSE", null,
	    			getApplicationContext(), AudioService.class);
    		startService(intent);
    	}
	}

	/**
	 * Current seek bar position in milliseconds, or 0 without a seek bar; sent as the start
	 * position when playback begins.
	 */
	private int getSeekProgress() {
	    
		return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
	}

	/**
	 * Starts the displayed episode. It proceeds only if the playlist accepts trackIndex as
	 * current. Local and resource files play directly. Remote non-live files play if cached,
	 * stream in STREAM mode, or else are downloaded when canDownload allows. Live streams are not
	 * handled in this method. Each play path sends the seek bar position as SEEK_TO and stores it
	 * in the cache.
	 */
	private void startPlayback(PodcastPlayMode streamSource) {
		if (this.playlist != null) {
	    	if (this.playlist.setCurrentIndex(this.trackIndex)) {
		    	// Hands the playlist to a bound service before the play intent, so the service's
		    	// track index refers to the same list; without a bound service only the intent
		    	// carries the index.
		    	if (this.audioService != null) {
		    		this.audioService.setPlaylist(this.playlist);
			    	this.audioService.repeatMode = 2;
			    	this.audioService.setAutoPlay(true);
		    	}
		    	
		    	AudioItem currentItem = this.playlist.getItem(this.trackIndex);
		    	if (currentItem != null) {
					if (currentItem.isLocalFile() || currentItem.isResource()) { // local file
				    	Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, 
				    			getApplicationContext(), AudioService.class);
				    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", this.trackIndex);
				    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
				    	int seekTo = getSeekProgress();
				    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekTo);
				    	if (this.audioCacheService != null)
				    		this.audioCacheService.setSeekPosition(currentItem.uri, seekTo);
	    				// Status is set before the intent is sent, so the label shows at once
	    				// instead of waiting for the service's state broadcast.
	    				setStatus(CacheState.PLAYING);

				    	startAndBind(intent);
					} else if (!currentItem.isLiveStream() && currentItem.isRemote()) { // remote file
						if (this.audioCacheService != null) {
					    	if (this.audioCacheService.isCached(currentItem.uri)) { // file cached
						    	Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, 
						    			getApplicationContext(), AudioService.class);
						    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", this.trackIndex);
						    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
						    	int seekTo = getSeekProgress();
						    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekTo);
						    	this.audioCacheService.setSeekPosition(currentItem.uri, seekTo);
					    		// A cached file the service is already streaming for this same
					    		// episode is labelled STREAMING; otherwise PLAYING.
					    		if (this.audioService != null && isCurrentUri(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
					    			setStatus(CacheState.STREAMING);
					    		} else {
					    			setStatus(CacheState.PLAYING);
					    		}
					    		
						    	startAndBind(intent);
				            
					    	} else { // file not cached
					    		if (streamSource == PodcastPlayMode.STREAM) {
							    	Intent intent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null,
							    			getApplicationContext(), AudioService.class);
							    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", this.trackIndex);
							    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
							    	int seekTo = getSeekProgress();
							    	intent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seekTo);
							    	this.audioCacheService.setSeekPosition(currentItem.uri, seekTo);
							    	
							    	// In stream mode the label is PLAYING only when the service is
							    	// already playing this episode from a local file; otherwise
							    	// STREAMING.
							    	if (this.audioService != null && isCurrentUri(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
										setStatus(CacheState.PLAYING);
							    	}
							    	else {
										setStatus(CacheState.STREAMING);
							    	}

					            	startAndBind(intent);
					    		} else if (canDownload(currentItem.uri)) {
                                    if (currentItem.uri != null && currentItem.uri.length() > 0) {
                                        if (!ConnectivityCheck.isExternalStorageAvailable()) {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        } else {
                                        	this.audioCacheService.setSeekPosition(currentItem.uri, getSeekProgress());
                                        	
                                        	boolean downloading =
                                        			this.audioCacheService.download(currentItem.uri, true);
                                        	if (!downloading) {
                        	                    Toast.makeText(this, R.string.error_unable_to_start_download,
                        	                            Toast.LENGTH_LONG).show();
                                        	}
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
	}

	/**
	 * Uri of the displayed episode, or an empty string when there is no playlist or trackIndex has
	 * no item; download, cache and delete calls use this value.
	 */
	private String getCurrentUri() {
		AudioItem currentItem;
		if (this.playlist != null &&
				(currentItem = this.playlist.getItem(this.trackIndex)) != null) {
			return currentItem.uri;
		}
		return "";
	}

	/**
	 * Null or empty input never matches, so broadcasts without a file extra are ignored even when
	 * no episode is loaded.
	 */
	private boolean isCurrentUri(String URI) {
		return URI != null && URI.length() > 0 ? URI.equals(getCurrentUri()) : false;
	}

	// status, cache status
	private void setStatus(CacheState status) {
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Returns NONE without the cache service, so callers compare against a known value instead of
	 * null.
	 */
	private CacheState getCacheStatus(String fromUri) {
    	return this.audioCacheService != null ?
    			this.audioCacheService.getStatus(fromUri) : CacheState.NONE;
	}

	/**
	 * Writes free text such as "buffering", byte progress or error messages into the same line
	 * setStatus uses, so whichever call comes last wins.
	 */
	private void setStatusText(String text) {
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}

	private void hideDownloadProgress() {
    	if (this.downloadProgress == null)
    		this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
    	}
	}

	/**
	 * Shows the download bar while progress is below max and hides it once complete. Example: 500
	 * of 1000 bytes shows it half filled; 1000 of 1000 hides it.
	 */
	private void setProgress(int progress, int max) {
    	if (this.downloadProgress == null)
    		this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	if (this.downloadProgress != null) {
    		this.downloadProgress.setMax(max);
    		this.downloadProgress.setProgress(progress);
			this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    	}
	}

	/**
	 * Makes the given index the displayed episode and redraws the header, status, progress and
	 * menus. An index with no item (e.g. -1 or past the end) changes nothing, trackIndex included.
	 * Ends by syncing with the service so the buttons and seek bar reflect its state.
	 */
	private void loadTrack(int trackIndex) {
		if (this.playlist != null) {
			AudioItem currentItem = this.playlist.getItem(trackIndex);
			if (currentItem != null) {
				this.trackIndex = trackIndex;
				
				String title = currentItem.title;
				String description = currentItem.description;
				
				String pubDate = "";
				// A parseable date is shown relative to now with minute resolution and abbreviated
				// units; an unparseable one is shown as the raw feed text, and an empty one hides
				// the date view.
				if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
					Date date = DateParser.parse(currentItem.pubDate);
					Date currentDate = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
								currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

					} else {
						pubDate = currentItem.pubDate;
					}
				}
				
				String artistFrom = "";
				
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				
	    		TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && this.playlist != null) {
		    		// The index is zero-based, so display adds 1. Example: index 0 in a 12-item
		    		// playlist passes 1 and 12 to x_of_y.
		    		String trackNumber = getString(R.string.x_of_y, this.trackIndex+1, this.playlist.size());
		    		if (trackText != null) {
		    			trackText.setText(trackNumber);
		    			trackText.setVisibility(View.VISIBLE);
		    		}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null)
						descriptionText.setText(description);
					else
						descriptionText.setText(getString(R.string.no_description));
				}
				
	    		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artistFrom is set to an empty string above and not changed, so this method hides
				// the artist heading, line and text.
				if (artistFrom.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistFrom);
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
				
				updateStatusFor(currentItem.uri);
				// The download bar stays up only while this episode is downloading; otherwise a
				// bar left over from another episode is hidden.
				if (getCacheStatus(currentItem.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
		    	updateProgressFor(currentItem.uri);
		    	
				// The duration is in seconds and the seek bar works in milliseconds. Example: 1800
				// s gives a max of 1,800,000. A zero or negative duration leaves the total time
				// and max as they were.
				if (currentItem.duration > 0) {
					setTotalTime(ByteSizeFormatter.formatDuration(currentItem.duration));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(currentItem.duration * 1000); // to ms
					}
				}
				
				updateGotoMenuItem();
				updateDownloadMenuItems();
				syncWithService();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityNavigation.getActivityTitle(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Shows "go to current" when the service plays this playlist and its current index differs
	 * from the displayed track. The menu is invalidated only when the visibility changes, so
	 * repeated calls while nothing changes do not rebuild it.
	 */
	private void updateGotoMenuItem() {
		if (goToCurrentItem != null) {
			boolean oldVisible = goToCurrentItem.isVisible();
			boolean isServicePlayingPlaylist = audioService != null &&
					this.trackIndex != -1 ? (isServicePlayingPlaylist() && !isCurrentTrack()) : false;
			
			if (oldVisible != isServicePlayingPlaylist) {
				this.goToCurrentItem.setVisible(isServicePlayingPlaylist);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same idea for the three download items: each visibility is recomputed, and the menu is
	 * invalidated once at the end only if at least one item changed. Without the cache service or
	 * playlist every visible item is hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean needInvalidate = false;
		if (this.audioCacheService != null && this.playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentItem = this.playlist.getItem((this.trackIndex));
			boolean isCacheable = currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(uri);
			
			if (this.downloadItem != null) {
				boolean oldVisible = this.downloadItem.isVisible();
				boolean newVisible = isCacheable && canDownload(uri);
				if (oldVisible != newVisible) {
					this.downloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean oldVisible = this.cancelDownloadItem.isVisible();
				boolean newVisible = isCacheable && isDownloading(uri);
				if (oldVisible != newVisible) {
					this.cancelDownloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (this.deleteItem != null) {
				boolean oldVisible = this.deleteItem.isVisible();
				boolean newVisible = isCacheable && this.audioCacheService.isCached(getCurrentUri());
				if (oldVisible != newVisible) {
					this.deleteItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Copies the cache service's stored state for the uri into the status line; without the
	 * service the line is left as it is.
	 */
	private void updateStatusFor(String uri) {
    	if (this.audioCacheService != null) {
    		this.setStatus(this.audioCacheService.getStatus(uri));
    	}
	}

	/**
	 * Prefers the cache service's state and falls back to the given one only when the service
	 * reports NONE or is absent. Example: service says DOWNLOADED, fallback PLAYING, so DOWNLOADED
	 * is shown.
	 */
	private CacheState resolveStatus(String fromUri, CacheState status) {
    	CacheState newStatus = this.audioCacheService != null ?
    			this.audioCacheService.getStatus(fromUri) : CacheState.NONE;
    	return newStatus != CacheState.NONE ? newStatus : status;
	}

	/**
	 * Restores a remembered position from the cache service into the seek bar and elapsed time; a
	 * position of 0 or less leaves both unchanged.
	 */
	private void updateProgressFor(String uri) {
    	if (this.audioCacheService != null) {
    		int seekPosition = this.audioCacheService.getSeekPosition(uri);
    		if (seekPosition > 0 && this.getSeekBar() != null) {
    			this.seekBar.setProgress(seekPosition);

    			String currentTime = ByteSizeFormatter.formatDurationMillis(seekPosition);
    			this.setCurrentTime(currentTime);
    		}
    	}
	}

	/**
	 * Returns the bar and elapsed time to the start, used when playback stops.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null)
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
	    SeekBar seekBar = this.seekBar;
	    if (seekBar != null)
	    	seekBar.setProgress(0);
    	this.setCurrentTime("0:00");
	}

	/**
	 * Mirrors the service's current state onto the screen: buttons, blinking elapsed time while
	 * paused, seek bar reset on stop, and status label. While preparing a remote episode that is
	 * not cached, it shows "buffering"; a cached one keeps its label.
	 */
	private void syncWithService() {
	    if (this.audioService != null) {
	    	updatePlayPauseButtons(this.audioService.isPlaying());
	    	
			PlaybackState playbackState = this.audioService.getState();
			if (playbackState == PlaybackState.Playing) {
		        refreshPlaybackUi();
                stopBlink();
		        
		    	setStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
				
			} else if (playbackState == PlaybackState.Paused) {
		        startBlink();
		    	setStatus(CacheState.PAUSED);
			    	
			} else if (playbackState == PlaybackState.Stopped) {
			    resetSeekBar();
                stopBlink();
		    	
		    	setStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));

			} else if (playbackState == PlaybackState.Preparing) {
                stopBlink();
		    	
		        if (this.playlist != null) {
		        	AudioItem currentItem = this.playlist.getItem((this.trackIndex));
			        if (currentItem != null && currentItem.isRemote()) {
			        	if (this.audioCacheService != null &&
			        			this.audioCacheService.isCached(currentItem.uri)) {
			        		return;
			        	}
			            setStatusText(getString(R.string.buffering));
			        }
		        }
			}
		}
	}

	/**
	 * Redraws the seek bar and time labels, then reattaches the seek listener and sets the
	 * play/pause buttons. Nothing happens until both the seek bar and the service exist. When the
	 * prepared service is on this episode its position and duration are used; otherwise the
	 * position stored in the cache service is used.
	 */
	private void refreshPlaybackUi() {
        // Always looked up again, so a bar cleared in onStop or replaced in the layout is picked
        // up.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
	    SeekBar seekBar = this.seekBar;
	    if (seekBar != null && this.audioService != null) {
	        boolean isServicePlayingAlbum = this.playlist != null ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
	        boolean isPlayingCurrent = isServicePlayingAlbum ? this.audioService.currentTrackIndex == this.trackIndex : false;
	        if (this.audioService.isPrepared() && isPlayingCurrent) {
	            seekBar.setMax(this.audioService.getDuration());
	            int seekPosition = this.audioService.getCurrentPosition();
	            if (seekPosition > 0) {
	                seekBar.setProgress(seekPosition);

	                String currentTime = ByteSizeFormatter.formatDurationMillis(seekPosition);
	                setCurrentTime(currentTime);

	            } else {
	                seekBar.setProgress(0);
	                setCurrentTime("0:00");
	            }

	            int duration = this.audioService.getDuration();
	            if (duration > 0) {
	 
	            	String totalTime = ByteSizeFormatter.formatDurationMillis(duration);
	                setTotalTime(totalTime);
	            
	                
	            } else {
	                setTotalTime("0:00");
	            }

	            boolean isPlaying = this.audioService.isPlaying();
	            if (isPlaying) {
	                // Starts the one-second update loop only while actually playing;
	                // progressUpdater posts itself again while playback continues.
	                seekBar.postDelayed(progressUpdater, 1000);
	            }

	        } else {
	        	
	        	AudioItem currentItem = this.playlist != null ? this.playlist.getItem((this.trackIndex)) : null;
	    		if (this.audioCacheService != null && currentItem != null) {
	            	int seekPosition = this.audioCacheService.getSeekPosition(currentItem.uri);
	    		    if (seekPosition > 0) {
	    		    	seekBar.setProgress(seekPosition);

	    	            String currentTime = ByteSizeFormatter.formatDurationMillis(seekPosition);
	    	            setCurrentTime(currentTime);
	    		    } else {
	    		    	seekBar.setProgress(0);
	    		    	setCurrentTime("0:00");
	    		    }
	    		} else {
	    		    seekBar.setProgress(0);
	    		}
	        }

	        // A user drag seeks the service only when it is playing this episode, but always
	        // updates the elapsed text and stores the position in the cache, so a position chosen
	        // while stopped is used as SEEK_TO by the next startPlayback.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
	                if (fromTouch && audioService != null) {
	    		        boolean isServicePlayingAlbum = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	    		        boolean isPlayingCurrent = isServicePlayingAlbum ? audioService.currentTrackIndex == trackIndex : false;
	    		        if (isPlayingCurrent) {
	    		        	audioService.seekTo(progress);
	    		        }
	                    setCurrentTime(ByteSizeFormatter.formatDurationMillis(progress));
	                    if (audioCacheService != null)
	                    	audioCacheService.setSeekPosition(getCurrentUri(), progress);
	                }
	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	        });

	        // Shows pause only when the service is playing and on this episode; playing another
	        // episode shows play here.
	        boolean isPlaying = this.audioService.isPlaying() && isPlayingCurrent;
	        updatePlayPauseButtons(isPlaying);
	    }
	}

	/**
	 * Runs once a second through seekBar.postDelayed. It updates the bar while the service is
	 * playing or paused on this episode, and reschedules only while playing, so pausing ends the
	 * loop after one more tick. A null seek bar or service also stops it.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // update the seek bar while playing or paused
            if (seekBar != null && audioService != null) {
                boolean isPlaying = audioService.isPlaying() || audioService.isPaused();
                if (isPlaying) {
                    boolean isServicePlayingAlbum = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    boolean isPlayingCurrent = isServicePlayingAlbum ? audioService.currentTrackIndex == trackIndex : false;
                    if (isPlayingCurrent) {
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);

                            String currentTime = ByteSizeFormatter.formatDurationMillis(seekPosition);
                            setCurrentTime(currentTime);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // schedule this updater again afterwards
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
	
	/**
	 * Exactly one of the two buttons is visible. The buttons view gets the listener for the
	 * opposite action: while playing a tap pauses, otherwise it plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.buttonsView == null)
	    	this.buttonsView = findViewById(R.id.buttons);
		
		if (this.buttonsView != null)
			this.buttonsView.setOnClickListener(isPlaying ? this.pauseListener : this.playListener);
		
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// seek ui
	private void setTotalTime(String totalTime) {
		if (this.timeTotal == null)
			this.timeTotal = (TextView) findViewById(R.id.time_total);
		if (this.timeTotal != null) {
			this.timeTotal.setText(totalTime);
		}
	}

	/**
	 * Elapsed time text; blinking toggles this same view's visibility, so stopBlink makes it
	 * visible again.
	 */
	private void setCurrentTime(String currentTime) {
		if (this.timeCurrent == null)
			this.timeCurrent = (TextView) findViewById(R.id.time_current);
		if (this.timeCurrent != null) {
			this.timeCurrent.setText(currentTime);
		}
	}

	/**
	 * Starting the service keeps it alive after this screen unbinds; binding is added only if not
	 * bound yet. When already bound the UI is refreshed at once, since onServiceConnected will not
	 * fire again.
	 */
	private void startAndBind(Intent intent) {
    	startService(intent);
    	
	    if (!this.audioServiceBound) {
			this.audioServiceStarting = true;
			
	    	bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
	    } else {
	        refreshPlaybackUi();
	    }
	}
	    
	/**
	 * Receives the audio service through a WeakBinder. If the referenced service is gone, nothing
	 * is marked bound. Otherwise it redraws the UI and reconciles playlists: the service's
	 * playlist is adopted when it is the same one, and replaced with ours when it is empty, or is
	 * a different one and not preparing, playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			WeakBinder binder = (WeakBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;

			refreshPlaybackUi();
			
            if (Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist != null) {
            	final Playlist playlist = audioService.getPlaylist();
            	
                if (playlist != null && playlist.size() != 0) {
                    if (!Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist.isSamePlaylist(playlist)) {
                    	if (playlist.state != PlaybackState.Preparing &&
                    			playlist.state != PlaybackState.Playing &&
                    			playlist.state != PlaybackState.Paused) {
	                    	// service has stopped or has a different playlist, so reset it
	                    	audioService.setPlaylist(Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist);
	                    	audioService.repeatMode = 2;
                    	}
                    } else {
                    	// use the same playlist as the service uses
                    	Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist = playlist;
                    }
                } else {
                	// service has no playlist, so use this one
                    audioService.setPlaylist(Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist);
                    audioService.repeatMode = 2;
                }
                // The menu depends on which playlist the service holds, so it is rebuilt after
                // reconciliation.
                supportInvalidateOptionsMenu();
                
			    // If the service is paused on the displayed episode, the elapsed time starts
			    // blinking to mirror the paused state.
			    if (audioService != null &&
			    		Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist.getCurrentIndex() == Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.trackIndex) {
			    	if (audioService.currentState == PlaybackState.Paused) {
			    		AudioItem currentItem = Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist.getCurrentItem();
			    		if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
			    	        startBlink();
			    		}
			    	}
			    }
            } else {
            	// if playlist is null we will restore this activity
            	final Playlist playlist = audioService.getPlaylist();
            	// Without a playlist of our own, the service's playlist is adopted only when its
            	// player type is 2 and its activity class name or activity name matches this
            	// class; its current index then becomes the displayed track.
            	if (playlist != null && playlist.size() > 0) {
	            	if (audioService.getPlayerType() == 2) {
		            	String className2 = getClass().getName();
		            	if (className2.equals(playlist.activityClassName) || className2.contains(playlist.activityName)) {
		                	Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist = playlist;
		                	loadTrack(Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.playlist.getCurrentIndex());
		            	}
	            	}
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
        }
    };

    /**
     * Receives the cache service, selects the shared cache file and merges this podcast's file
     * into it. It then refreshes the displayed episode's status and download items. The saved seek
     * position is restored only when the service is not on this episode, because then the live
     * position from refreshPlaybackUi applies.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			WeakBinder binder = (WeakBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound before the null check, so onStop still unbinds even if the weak
			// reference was already cleared.
			cacheBound = true;
			
    		if (audioCacheService != null) {
	    		audioCacheService.setCurrentFile("audio_cache.dat");
	    		audioCacheService.mergeCacheFile("Podcast_1578748622_946b7750e0_0b2406dbf5_cache.dat");
	    		
	    		if (playlist != null) {
	    			AudioItem currentItem = playlist.getItem(trackIndex);
			    	if (currentItem != null) {
			    		updateStatusFor(currentItem.uri);
						
			    		boolean isServicePlayingPlaylist = audioService != null ?
			    				playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			    		boolean isPlayingCurrentTrack = isServicePlayingPlaylist ?
			    				audioService.currentTrackIndex == trackIndex : false;
			    		if (!isPlayingCurrentTrack) {
			    			updateProgressFor(currentItem.uri);
			    		}
			    	}
			    	updateDownloadMenuItems();
	    		}
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
        }
    };

    /**
     * The blink timer drives the elapsed time label while paused; without a timer nothing blinks.
     */
    private void startBlink() {
    	if (this.blinkTimer != null) {
        	this.blinkTimer.start();
    	}
    }
    
    /**
     * Stops only when the elapsed time view has been found, then forces it visible so it is not
     * left hidden mid-blink.
     */
    private void stopBlink() {
    	if (this.blinkTimer != null) {
	    	if (this.timeCurrent != null) {
	            this.blinkTimer.stop();
	        	this.timeCurrent.setVisibility(View.VISIBLE);
	    	}
    	}
    }

    /**
     * Each tick toggles the elapsed time between visible and invisible using blinkOn; without the
     * view nothing toggles.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                	timeCurrent.setVisibility(View.VISIBLE);
                } else {
                	timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
		}
    });

	/**
	 * Handles playback broadcasts from AudioService. A state change is applied only when the
	 * player type is 2, the playlist's current index equals the displayed track, and the broadcast
	 * item matches the playlist's current item. Any other state change resets the bar and shows
	 * play, so the screen does not show another episode's progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
        		String stateName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
        		int playerTypeOrdinal = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev11395.app108560.extra.CURRENT_ITEM");
				
        		boolean isPlayerType = playerTypeOrdinal == 2;
        		boolean isCurrentPlaylist = playlist != null && currentItem != null ?
        				playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()) : false;
        		if (isPlayerType && isCurrentPlaylist) {
					// A null or unrecognised state name makes valueOf throw, which the standard
					// enum lookup guarantees.
					PlaybackState audioState = PlaybackState.valueOf(stateName);
					
					updatePlayPauseButtons(audioState == PlaybackState.Playing);
					if (audioState == PlaybackState.Playing) {
			            refreshPlaybackUi();
		                stopBlink();
				    	setStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (audioState == PlaybackState.Paused) {
				        startBlink();
				    	setStatus(CacheState.PAUSED);
					} else if (audioState == PlaybackState.Stopped) {
				        resetSeekBar();
		                stopBlink();
				    	
				    	setStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (audioState == PlaybackState.Preparing) {
		                stopBlink();
				    	
				        if (playlist != null) {
				        	AudioItem currentItem2 = playlist.getItem((trackIndex));
					        if (currentItem2 != null && currentItem2.isRemote()) {
					        	if (audioCacheService != null &&
					        			audioCacheService.isCached(currentItem2.uri)) {
					        		// A cached remote episode needs no buffering notice, so this
					        		// returns early and keeps its current label.
					        		return;
					        	}
					            setStatusText(getString(R.string.buffering));
					        }
				        }
					}
					// Only the Playing state can move the service onto a track that differs from
					// the one on screen, so the goto item is refreshed then.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
        		} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
			        stopBlink();
        		}
        	} else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)){
        		// Position updates for other files are ignored. Matching ones move the bar, update
        		// the time and store the position in the cache, so it can be restored after the
        		// screen is recreated.
        		String fileAudio = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
        		if (isCurrentUri(fileAudio)) {
        			int seekPosition = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
        			if (getSeekBar() != null) {
		                seekBar.setProgress(seekPosition);

		                String currentTime = ByteSizeFormatter.formatDurationMillis(seekPosition);
		                setCurrentTime(currentTime);
        			}
				    if (audioCacheService != null) {
				    	audioCacheService.setSeekPosition(fileAudio, seekPosition);
				    }
        		}
        	} else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		
        	} else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
        		// The service moved to another track; loadTrack follows it unless it is already
        		// displayed, and ignores an index with no item (default -1).
        		int trackIndex = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", -1);
        		if (trackIndex != Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this.trackIndex) {
            		loadTrack(trackIndex);
        		}
        	} else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
        		// Errors are shown only while the service is bound.
        		if (audioService != null) {
                	setStatus(CacheState.ERROR);
        		}
        	}
        }
	}
	
	/**
	 * Handles FileDownloader broadcasts for the displayed episode's uri. Progress, cancellation
	 * and errors update the status line, the download bar and the download menu items. Broadcasts
	 * for other uris or without a uri are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
         	if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
        			long progressBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0);
        			long totalBytes = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0);
        			
        			// A known total shows "x of y" text and the progress bar; an unknown total (0)
        			// shows only the bytes received and leaves the bar as it was.
        			if (totalBytes > 0) {
            			String byteProgress = ByteSizeFormatter.formatByteProgress(context,
            					progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
            			setStatusText(byteProgress);

    					setProgress(ByteSizeFormatter.toIntExact(progressBytes), ByteSizeFormatter.toIntExact(totalBytes));
        			} else {
            			String byteSize = ByteSizeFormatter.formatByteSize(context,
            					progressBytes, context.getString(R.string.downloading_x_bytesize));
            			setStatusText(byteSize);
        			}
        			updateDownloadMenuItems();
        		}
         	} else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                	setStatus(CacheState.CANCELLED);
    				hideDownloadProgress();
        			updateDownloadMenuItems();
        		}
        	} else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
        			// A non-empty message from the downloader is shown formatted; otherwise the
        			// generic ERROR label is used.
        			String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
        			if (errorMessage != null && errorMessage.length() > 0) {
    	            	String status = context.getString(R.string.error_message, errorMessage);
    	            	setStatusText(status);
        			} else {
    	            	setStatus(CacheState.ERROR);
        			}
    				hideDownloadProgress();
        			updateDownloadMenuItems();
        		}
        	}
    	}
    }

	/**
	 * Handles AudioCacheService broadcasts for the displayed episode: status changes, finished or
	 * already-cached downloads, deletions, cancellations and errors. Each updates the status line
	 * and the download menu items. Broadcasts about other uris are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
        		if (filename != null && (filename.equals("audio_cache.dat")
        				|| filename.equals("Podcast_1578748622_946b7750e0_0b2406dbf5_cache.dat"))) {
        			updateDownloadMenuItems();
        		}
        	} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		String fileCache = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
        		if (fileCache != null && fileCache.length() > 0 && fileCache.equals(getCurrentUri())) {
	        		String statusStr = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATUS");
	        		if (statusStr != null) {
		        		// Like the playback state, an unrecognised status name makes valueOf
		        		// throw.
		        		CacheState status = CacheState.valueOf(statusStr);
		        		setStatus(status);
	        			updateDownloadMenuItems();
	        		}
        		}
        	} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
        			updateDownloadMenuItems();
        		}
        	} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        			"com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    				hideDownloadProgress();
        			updateDownloadMenuItems();
	        		// The label shows DOWNLOADED at once, and the cache service records the same
	        		// state, with the live position only when this episode is playing.
	        		setStatus(CacheState.DOWNLOADED);
	        		if (audioCacheService != null && playlist != null) {
	        			// -1 marks "service not playing this episode". The status is then stored without a
	        			// seek position, leaving the cached position untouched.
	        			int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
	        			if (seekPosition != -1) {
	        				audioCacheService.setStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
	        			} else {
	        				audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
	        			}
	        		}
        		}
        	} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
        			// The deletion notice stays in the status line for 4.5 s. After that, the line
        			// shows PLAYING or PAUSED if the service is in that state, else the cache
        			// service's state for the episode, and the download items are refreshed since
        			// delete and download swap.
        			setStatusText(context.getString(R.string.status_deleted));
        			if (handler != null) {
        		        handler.postDelayed(new Runnable()
        		            {
        		            @Override
        		            public void run()
        		                {
        		    		    	if (audioService != null) {
        		    		    		if (audioService.isPlaying()) {
        		                    		setStatus(CacheState.PLAYING);
        		    		    		} else if (audioService.isPaused()) {
        		                    		setStatus(CacheState.PAUSED);
        		    		    		} else {
        		    		    			if (audioCacheService != null) {
            		                    		setStatus(audioCacheService.getStatus(getCurrentUri()));
        		    		    			}
        		    		    		}
        		    		    	} else {
        		    		    		if (audioCacheService != null) {
        		                		setStatus(audioCacheService.getStatus(getCurrentUri()));
        		    		    		}
        		    		    	}
        		        			updateDownloadMenuItems();
        		                }
        		            }, 4500);
        			}
                    Toast.makeText(Podcast_1578748622_946b7750e0_0b2406dbf5_Episode.this,
                    		context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        		}
        	} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                	setStatus(CacheState.CANCELLED);
        			updateDownloadMenuItems();
        		}
        	} else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
        			// Same formatting rule as the downloader error: a non-empty message is shown,
        			// otherwise the ERROR label.
        			String errorMessage = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
        			if (errorMessage != null && errorMessage.length() > 0) {
    	            	String status = context.getString(R.string.error_message, errorMessage);
    	            	setStatusText(status);
        			} else {
    	            	setStatus(CacheState.ERROR);
        			}
        			updateDownloadMenuItems();
        		}
        	}
    	}
	}
}
