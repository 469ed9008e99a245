/*
 * Runs the screen for a single podcast episode from a playlist, where the user can play, pause,
 * rewind, download, cancel, delete cached audio and share the episode. onStart takes the current
 * playlist from the playlist manager and loads the track chosen by saved state or the TRACK_INDEX
 * extra. It then binds AudioService for playback and AudioCacheService for offline copies, and
 * registers three local broadcast receivers; onStop undoes all of this. The service connections,
 * the receivers and a one-second progress runnable all feed the same view helpers (setCacheStatus,
 * setupSeekBar, updatePlayButtons, updateDownloadItems). The shared fields playlist and trackIndex
 * decide whether an incoming event concerns the episode on screen. Commands go to a service by
 * direct call when it is bound, or by a start intent when it is not.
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
 * Activity for episode page
 */

public class Podcast_1578746630_55002c3925_85fcf7bb53_Episode
		extends AndromoActivity 
{
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	// Source Activity id
	int sourceId = -1;
	// Track in episode page
	private int trackIndex = -1;
	// Current playlist
	private Playlist playlist;
	// Share menu item
	private boolean showShare = true;
	/**
	 * Set in onCreateOptionsMenu and null until the menu first exists, so every helper that
	 * toggles it checks for null first.
	 */
	private MenuItem gotoItem;
	/**
	 * Visibility is recomputed in onPrepareOptionsMenu and again in updateDownloadItems whenever
	 * cache or download events arrive for the shown episode.
	 */
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * Static and set to true; when false, onPrepareOptionsMenu hides all three download items and
	 * the context menu never offers download entries.
	 */
	private static boolean offlineEnabled = true;
	// Audio cache service
	private boolean cacheBound, cacheStarted;
	/**
	 * Null until cacheConnection connects; every caller checks for null and falls back to start
	 * intents or does nothing. cacheStarted stops onStart from issuing a second start/bind before
	 * the connection arrives, and onStop clears both flags so the next onStart binds again.
	 */
	private AudioCacheService cacheService;
	/**
	 * Non-null exactly while registered; onStop unregisters it and sets it to null so onStart
	 * registers a fresh one.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Looked up lazily by the receivers and by hideDownloadProgress; it shows only while a
	 * download's byte count is below its known total.
	 */
	private ProgressBar downloadProgress;
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
    
    // Whether the audio service is bound
    private boolean audioBound, audioBinding;
    // The playback service
    private AudioService audioService;
    /**
     * Same registration rule as cacheReceiver: non-null means registered with the local broadcast
     * manager.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart and removed in onStop, together with the other two receivers.
     */
    private FileDownloaderReceiver downloadReceiver;
	// Playback mode
	private PlaybackMode playMode = PlaybackMode.STREAM;
	// Handler for delayed status updates
	private final Handler handler = new Handler();

	/**
	 * Default tint until applyThemeColor replaces it with a contrast colour derived from the
	 * toolbar theme or with a swatch title colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Only written when a toolbar swatch arrives with a background other than -1; it paints the
	 * controls bar and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Cached view reference; onStop sets it to null, which also ends the progressUpdater loop
	 * because that runnable quits when the field is null.
	 */
	private SeekBar seekBar;
	/**
	 * statusView is nulled in onStop and found again on demand; the two time views are looked up
	 * lazily by setCurrentTime and setTotalTime.
	 */
	private TextView statusView, currentTimeView, totalTimeView;
	/**
	 * Only one of the two is visible at a time; updatePlayButtons swaps them according to the
	 * playing state.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * Clicking this container runs either playListener or pauseListener, whichever
	 * updatePlayButtons last assigned.
	 */
	private View buttonsView;
		
    /**
     * Single instances so that updatePlayButtons can swap the container's click handler without
     * allocating a new listener each time.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		// Class names the base class treats as possible parents of this screen, read from a
		// string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Uses the same string resource as the toolbar title set in onCreate.
		return getString(R.string.Podcast_1578746630_55002c3925_85fcf7bb53_activity_title);
	}

	@Override
	protected void setContentView() {
		// Called by the base class to install this screen's layout, which holds the music_controls
		// stub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected boolean isDetailActivity() {
		// Marks this screen as a detail page for the base class.
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed label reported as the screen type to analytics.
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Leaves window colouring to the base class; this screen tints its own controls in
		// applyThemeColor and onToolbarSwatchReady.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// The toolbar must stay enabled because onCreate sets its title and onToolbarSwatchReady
		// reads its colours.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first, so the layout is in place before the stub and button lookups
		// below.
		super.onCreate(savedInstanceState);

		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Same title resource that getActivityTitleForAnalytics reports.
		setToolbarTitle(R.string.Podcast_1578746630_55002c3925_85fcf7bb53_activity_title);
		
		// The controls stub is inflated before the play, pause and buttons lookups so those
		// lookups can reach any views the inflated layout adds.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id it has in episode_controls instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();	    
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
		    }
		}
		// The null checks let these lookups be skipped when the fields are already set;
		// updatePlayButtons uses the same lazy pattern.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing the play button, the pause button or the buttons container opens the
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Index of the episode-list activity, resolved by class name and later passed to
		// ActivityNavigation.getActivityTitle in loadTrack.
		if (sourceId == -1) {
			sourceId = ActivityNavigation.getActivityIndexByName(this, "com.ixlerel.dev11395.app108560.Podcast_1578746630_55002c3925_85fcf7bb53");
		}		
		// Restores the index written under "Track" by onSaveInstanceState, so onStart reloads that
		// track rather than the one in the intent extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}		
		if (playlist != null && trackIndex == -1) {
	    	Intent intent = getIntent();
	    	if (intent != null) {
	    		// This local shadows the field; loadTrack writes the field only when the index
	    		// resolves to an item.
	    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
	    	}
		}
		
		// Fills the contentAdLayout container with a banner; onDelayedAdLoad repeats the same call
		// later.
		LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, mLinearLayout);
    	// Set default hardware volume control to music
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// Apply initial theme color to controls
    	applyThemeColor(-1);
	}

	/**
	 * -1 is the sentinel for deriving the tint from the toolbar_theme attribute through
	 * ThemeUtils' contrast colour; any other value is used directly. If the attribute resolves to
	 * 0, tintColor keeps its previous value. An opaque white passed in, whose int value is also
	 * -1, goes down the theme path as well.
	 */
	@SuppressWarnings("deprecation")
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int tc = ThemeUtils.getThemeColor(this, toolbarTheme);
				int tintColor = ThemeUtils.getContrastColor(tc);
				this.tintColor = tintColor;
			}
		} else {
			tintColor = color;
		}
		ImageView iv;
		TextView tv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			// SRC_IN recolours only the icon's opaque pixels, so the glyph shape stays and takes
			// the tint colour.
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		// Track position, date and time labels all get the same tint, so they stay readable on the
		// toolbar-coloured background set in onToolbarSwatchReady.
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}
	
	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    	// -1 means no background colour was extracted; the backgrounds then stay as they are, but
    	// the tint is still reapplied below.
    	if (backgroundColor != -1) {
        	toolbarColor = backgroundColor;
        	// This lookup uses the stub's id; because the stub was inflated with NO_ID, it finds a
        	// view only if the inflated layout itself uses that id.
        	LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
        	if (ll != null) {
        		ll.setBackgroundColor(toolbarColor);
        	}
        	ll = (LinearLayout) findViewById(R.id.episode_header);
        	if (ll != null) {
        		ll.setBackgroundColor(toolbarColor);
        	}
    	}
    	// If titleColor is -1 as well, this falls back to the theme-derived contrast colour.
    	applyThemeColor(titleColor);
	}
	
	@Override
    public void onStart() {
    	// Steps run in order: pick the playlist and load the track, read the play mode, bind both
    	// services, register receivers, then prepare the seek bar.
    	super.onStart();		
		// onStop does not clear playlist, so after a restart the one already adopted (possibly the
		// service's instance) is kept.
		if (playlist == null) {
			playlist = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A known trackIndex, from saved state or an earlier load, takes precedence over the
			// intent extra; reloading refreshes every view, since status and progress may have
			// changed while stopped.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
		    	Intent intent = getIntent();
		    	if (intent != null) {
		    		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    		if (trackIndex != -1) {
						loadTrack(trackIndex);
		    		}
		    	}
			}
		}
		
        // Reread on every start so a change made in PodcastPreferences takes effect on return;
        // PlayClickListener and context item 15 use this value.
        playMode = PodcastPreferences.getPlaybackMode(this);
    	// audioBinding is raised before bindService so a repeated onStart cannot bind twice while
    	// the connection is pending; onStop unbinds if either flag is set.
    	if (!audioBound && !audioBinding) {
    		audioBinding = true;
	    	Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	// PLAYER_TYPE 2 is the value that AudioServiceReceiver and audioConnection later
	    	// compare against to recognise this kind of player.
	    	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
	        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
         
    	// The cache service is both started and bound, so it keeps running after onStop unbinds;
    	// BIND_IMPORTANT is added to the usual auto-create flag.
    	if (!cacheBound && !cacheStarted) {
    		cacheStarted = true;
	    	Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	startService(cacheIntent);
	    	bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    	} else if (cacheBound && cacheService != null) {
    		cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast_1578746630_55002c3925_85fcf7bb53_cache.dat");
    	}
    	
    	// LocalBroadcastManager delivers only in-process broadcasts, so these receivers hear only
    	// this app's services.
    	if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev11395.app108560.broadcast.ERROR");
            // CATEGORY_DEFAULT is required by the filter, so a matching broadcast must carry it or
            // have no categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	broadcastManager.registerReceiver(audioReceiver, filter);
            }
    	}
           	
    	if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
            	broadcastManager.registerReceiver(downloadReceiver, filter);
            }
    	}
    	
    	if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING");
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

    	// Until audioConnection connects, this only looks up the seek bar; the connection calls it
    	// again once the service reference exists.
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
			Playlist playlist = Podcast_1578746630_55002c3925_85fcf7bb53_PlaylistManager.getCurrentPlaylist();
    		if (playlist != null) {
    			this.playlist = playlist;
    		}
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
    	// Runs before the unbind below, while cacheService still refers to the bound service (or
    	// is null if it never connected).
    	AudioCacheService.requestSave(this, cacheService);
    	// Unbinds while a bind is only pending as well, because bindService was already called;
    	// clearing both flags lets onStart bind again.
    	if (audioBound || audioBinding) {
    		unbindService(audioConnection);
    		audioBound = false;
    		audioBinding = false;
    		audioService = null;
    	}
    	// Only an established binding is released here; cacheStarted is reset too, so onStart
    	// starts and binds the cache service again.
    	if (cacheBound) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheStarted = false;
    		cacheService = null;
    	}
    	if (audioReceiver != null) {
    		broadcastManager.unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	if (downloadReceiver != null) {
    		broadcastManager.unregisterReceiver(downloadReceiver);
    		downloadReceiver = null;
    	}
    	if (cacheReceiver != null) {
    		broadcastManager.unregisterReceiver(cacheReceiver);
    		cacheReceiver = null;
    	}
    	// Nulling seekBar stops progressUpdater at its next run, and both views are looked up
    	// fresh after the restart.
    	statusView = null;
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
    	LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, mLinearLayout);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) { 
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }
 
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);  
        if (showShare) {
        	MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
    	// Finishes through the base class's three-argument variant.
    	return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
        
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean fromSamePlaylist = playlist.isSame(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
		        gotoItem.setVisible(fromSamePlaylist && current != -1 && current != trackIndex);
			} else {
				gotoItem.setVisible(false);
			}
    	}
    	
    	// Download needs a remote, uncached item that canDownload accepts; Cancel needs the same
    	// plus a QUEUED or DOWNLOADING state; Delete needs only a cached copy. Example: a remote
    	// uncached item in QUEUED shows Cancel but not Download.
    	if (offlineEnabled && cacheService != null && playlist != null) {
        	String uri = getCurrentUri();
        	AudioItem item = playlist.getItem(trackIndex);
    		boolean isStreamable = false;
    		if (item != null) {
    			isStreamable = item.isRemote() && !cacheService.isCached(uri);
    		}  		    		
            if (downloadItem != null) {
            	downloadItem.setVisible(isStreamable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(isStreamable && isDownloadPending(uri));
            }
            if (deleteItem != null) {
            	deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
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
    	switch (item.getItemId()) {
    	case R.id.download:
    		// Bound: direct call with autoplay off. Unbound: the same request is sent as a
    		// DOWNLOAD start intent carrying the uri and AUTOPLAY false.
    		if (cacheService != null) {
    			cacheService.download(getCurrentUri(), false);
    		} else {
            	Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
    			cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
            	startService(cacheIntent);
    		}
    		return true;
    		
    	case R.id.cancel_download:
    		// Cancelling needs the bound service; when unbound the selection is consumed and
    		// nothing happens.
    		if (cacheService != null) {
    			cacheService.cancelDownload(getCurrentUri());
    		}
    		return true;
    		
    	case R.id.delete:
    		if (cacheService != null) {
    			cacheService.delete(getCurrentUri());
    		} else {
            	Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
            	startService(cacheIntent);
        	}
    		return true;	
    		
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;        
            
        case R.id.goto_current_track:	
        	// Jumps to the playlist's current index; -1 means nothing is current and shows a toast
        	// instead.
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
        	
        case R.id.stop:
        	// STOP is sent only when the service holds this playlist, so playback of another
        	// playlist is not stopped from here.
        	if (isPlaylistActive()) {
	        	Intent stopIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        	startService(stopIntent);
        	}
        	return true;

        case R.id.rewind:
        	// isPlaylistActive guarantees audioService is non-null for the seek below.
        	if (isPlaylistActive()) {
        		// Seek to the start
        		audioService.seekTo(0);
        		// Update cache
        		if (cacheService != null && playlist != null) {
                	// The stored position reset goes to the playlist's current item, which can
                	// differ from the shown track; the seek bar is reset only when the shown track
                	// is the one loaded in the service.
                	AudioItem audioItem = playlist.getCurrentItem();
                	if (audioItem != null) {
                		cacheService.setPosition(audioItem.uri, 0);
                	}
        		}
    			// Rewind UI if track is playing
    			if (getSeekBar() != null && isTrackPlaying()) {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
        	}
        	return true;

        // Builds "title (artist, album, date) uri", skipping empty parts. Example: artist A, empty
        // album and a parsable date give "T (A, <date>) uri"; a date alone is written without a
        // leading comma; a date that fails to parse is left out.
        case R.id.share:
        	String shareText = "";
			String title = getTitle().toString();
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(trackIndex);
            	if (audioItem != null) {
            		String stitle = audioItem.title;
            		String artist = audioItem.artist;
            		String album = audioItem.album;
            		String date = audioItem.date;
					int flags;
            		
            		boolean addArtist = false;
            		if (artist != null && artist.length() > 0) addArtist = true;
            		
            		boolean addAlbum = false;
            		if (album != null && album.length() > 0) addAlbum = true;
            		            		
            		boolean addDate = false;
            		if (date != null && date.length() > 0) addDate = true;
            		
            		if (addArtist || addAlbum || addDate) {
            			stitle += " (";
            			if (addArtist) {
            				stitle += artist;
	            			if (addAlbum) {
	            				stitle += ", " + album;
	            			}
	            			if (addDate) {
	            				Date dateValue = DateParser.parse(date);
	            				if (dateValue != null) {
	            					flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
	            					stitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), flags);
	            				}
	            			}
            			} else if (addAlbum) {
            				stitle += album;
	            			if (addDate) {
	            				Date dateValue = DateParser.parse(date);
	            				if (dateValue != null) {
	            					flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
	            					stitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), flags);
	            				}
	            			}
            			} else if (addDate) {
            				Date dateValue = DateParser.parse(date);
            				if (dateValue != null) {
            					flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            					stitle += DateUtils.formatDateTime(this, dateValue.getTime(), flags);
            				}
            			}
            			stitle += ")";
            		}
            		stitle += " ";
            		stitle += audioItem.uri;
            		shareText = stitle;
            	}
            	// When the playlist exists but the index has no item, the title becomes the empty
            	// shareText; the window title is kept only when there is no playlist.
            	title = shareText;
            }
    		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		// The text is wrapped by the listening_to format string and handed to any app that
    		// accepts ACTION_SEND with text/plain.
    		intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
    		startActivity(intent);
            return true;
            
	    default:
	    	return super.onOptionsItemSelected(item);	
    	}    
    }
    
    /**
     * Adds the entry only if no item with that id exists, so one id is never listed twice,
     * whatever super or an earlier step already added.
     */
    private static void addMenuItemOnce(ContextMenu menu, int itemId, int titleResId) {
    	if (menu.findItem(itemId) == null) {
    		menu.add(0, itemId, 0, titleResId);
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	
    	if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not cached: offers download choices, cancel, stream, pause and stop
			// according to cache and playback state. Local or cached items fall to the branches
			// below.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {    		    		
	    		if (offlineEnabled && canDownload(getCurrentUri())) {
	    			addMenuItemOnce(menu, 11, R.string.audio_context_menu_download_and_play);
	    			addMenuItemOnce(menu, 12, R.string.audio_context_menu_download);
	    		}
	        	if (isDownloadPending(getCurrentUri())) {
	    			addMenuItemOnce(menu, 13, R.string.audio_context_menu_cancel_download);
	        	}
	        	String uri = getCurrentUri();
	        	CacheItem.CacheState cacheState;
	    		boolean isStreamable = false;
				if (cacheService != null) {
					cacheState = cacheService.getState(uri);
					// Stream is offered only when the cache state is none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
					isStreamable = cacheState != CacheItem.CacheState.STREAMING
    					&& cacheState != CacheItem.CacheState.DOWNLOADING
	    				&& cacheState != CacheItem.CacheState.DOWNLOADED
	    				&& cacheState != CacheItem.CacheState.PLAYING
	    				&& cacheState != CacheItem.CacheState.PAUSED;
				}
	        	if (isStreamable) {
	        		addMenuItemOnce(menu, 14, R.string.audio_context_menu_stream);
	        	}		    		
	    		// isTrackPlaying is true only when audioService is non-null, so the isPlaying and
	    		// isPaused calls after it run on a connected service.
	    		if (isTrackPlaying() && audioService.isPlaying()) {
	    			addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
	    		}		    		
			} else if (audioService != null) {
				// Play is offered unless this very track is playing; Pause needs it playing, and
				// Stop needs it playing or paused.
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
				}
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Here audioService is null, so isTrackPlaying is false and the condition
				// short-circuits before touching the service, always adding Play.
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
				}
			}
    		// Rewind is offered only once the seek bar has moved past zero.
    		if (seekBar != null && seekBar.getProgress() > 0) {
    			addMenuItemOnce(menu, 18, R.string.audio_context_menu_rewind);
    		}
    		if (cacheService.isCached(getCurrentUri())) {
    			addMenuItemOnce(menu, 19, R.string.audio_context_menu_delete);
    		}
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code from RequestCodes.next keeps this PendingIntent from
					// matching an earlier one built on the same intent.
					int requestCode = RequestCodes.next();
					PendingIntent play = Podcast_1578746630_55002c3925_85fcf7bb53.createPlayPendingIntent(this,
							playlist, 
							trackIndex, 
							audioItem.title, 
							requestCode);
					if (cacheService != null) {
						// Bound: the pending play intent is handed straight to the service.
						// Unbound: it travels in the DOWNLOAD start intent with AUTOPLAY true.
						cacheService.downloadWithIntent(getCurrentUri(), false, true, play);
					} else {
		    			Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
		    			cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", true);
 		    			cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY_INTENT", play);
		    			startService(cacheIntent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
			
		case 12:
			if (cacheService != null) {
				// Same plain download as the options menu's download item, with autoplay off.
				cacheService.download(getCurrentUri(), false);
			} else {
    			Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
    			cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.AUTOPLAY", false);
    			startService(cacheIntent);
			}
			return true;

		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;    		
			
		case 14:			
			// Forces streaming whatever the playback preference says.
			startPlayback(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
    	
		case 15:
			// Uses the mode read from preferences in onStart.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			return true;
			
		case 16:
			// pausePlayback repeats this same track check internally.
			if (isTrackPlaying()) {
				pausePlayback();
			}
			return true;

		case 17:
			// Same stop rule as the options menu: only when the service holds this playlist.
			if (isPlaylistActive()) {
	        	Intent stopIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	        	startService(stopIntent);
			}
			return true;
			
		case 18:
        	// Same rewind steps as the options menu: seek the service to zero, reset the stored
        	// position of the playlist's current item, and reset the UI if this track is loaded.
        	if (isPlaylistActive()) {
        		// Seek to the start
        		audioService.seekTo(0);
        		// Update cache
        		if (cacheService != null && playlist != null) {
                	AudioItem audioItem = playlist.getCurrentItem();
                	if (audioItem != null) {
                		cacheService.setPosition(audioItem.uri, 0);
                	}
        		}
    			// Rewind UI if track is playing
    			if (getSeekBar() != null && isTrackPlaying()) {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
        	}
        	return true;

		case 19:
	    	// Bound: direct delete. Unbound: a DELETE start intent carrying the uri.
	    	if (cacheService != null) {
	    		cacheService.delete(getCurrentUri());
	    	} else {
            	Intent cacheIntent = new Intent("com.ixlerel.dev11395.app108560.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            	cacheIntent.putExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI", getCurrentUri());
            	startService(cacheIntent);
        	}
	    	return true;
    	
    	default:	
    		return super.onContextItemSelected(item);   	
    	}		
    }

    /**
     * Lazily looks up the seek bar; callers then use the seekBar field directly once this returns
     * non-null.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /**
     * True when the service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
    	return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * True when the service is on this playlist and on the shown track index, whether it is
     * playing, paused or stopped.
     */
    private boolean isTrackPlaying() {
    	return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
    }
    
    /**
     * False while unbound. Otherwise true for any state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING; for example NONE, STREAMING, PAUSED, CANCELLED or ERROR all allow a download.
     */
    private boolean canDownload(String uri) {
    	if (cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState cacheState = cacheService.getState(uri);
    	return cacheState != CacheItem.CacheState.QUEUED
        	&& cacheState != CacheItem.CacheState.DOWNLOADING
    		&& cacheState != CacheItem.CacheState.DOWNLOADED
    		&& cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Narrower than isDownloadPending: a QUEUED item does not count.
     */
    private boolean isDownloading(String uri) {
    	if (cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState cacheState = cacheService.getState(uri);
    	return cacheState == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Counts QUEUED as pending so the cancel entry appears before the transfer actually starts.
     */
    private boolean isDownloadPending(String uri) {
    	if (cacheService == null) {
    		return false;
    	}
    	CacheItem.CacheState cacheState = cacheService.getState(uri);
    	return cacheState == CacheItem.CacheState.QUEUED
        	|| cacheState == CacheItem.CacheState.DOWNLOADING;
    }
    
	/**
	 * Applies the same test as isTrackPlaying. The cache entry is marked PAUSED before the PAUSE
	 * intent goes out, so the stored state is already set when the service's state broadcast
	 * arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
			// Mark the cached item as paused
	    	if (cacheService != null) {
	    		cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
	    	}
			Intent pauseIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Seek bar progress, in milliseconds, that becomes the PLAY intent's SEEK_TO; 0 when the seek
	 * bar view is missing.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Needs a valid index. The service is given this playlist with repeatMode 2 and continuous
	 * play. Local files and resources play at once, cached remote items play from the cache, and
	 * uncached remote items either stream or start a download, depending on the mode.
	 */
	private void startPlayback(PlaybackMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.repeatMode = 2;
				audioService.setContinuousPlay(true);
			}
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		// Local or bundled audio needs no cache copy: PLAY starts at the seek bar's
        		// position, and that position is also stored in the cache.
        		if (item.isLocalFile() || item.isResource()) {
		        	Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
		        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
		        	int seek = getSeekProgress();
		        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seek);
		        	if (cacheService != null) {
						cacheService.setPosition(item.uri, seek);
		        	}
		        	setCacheStatus(CacheItem.CacheState.PLAYING);
		        	startAndBind(playIntent);
    		   		return;
        		}
        		
        		// Remote items other than live streams go through the cache checks below.
        		if (!item.isLiveStream() && item.isRemote()) {
	        		if (cacheService != null) {
	        			if (cacheService.isCached(item.uri)) {
    			        	Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    						playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
    			        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
    			        	int seek = getSeekProgress();
    			        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seek);
    						cacheService.setPosition(item.uri, seek);
    						// Keeps the STREAMING label when the service is already streaming this
    						// same file; otherwise the status reads PLAYING.
    						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
    							setCacheStatus(CacheItem.CacheState.STREAMING);
					        } else {
					        	setCacheStatus(CacheItem.CacheState.PLAYING);
					        }
    			        	startAndBind(playIntent);
        		   			return;
    		   			}
        				
        				// Streaming an uncached item: PLAY is sent, and the status shows PLAYING
        				// only when the service is already on this file playing a cached copy.
        				if (playMode == PlaybackMode.STREAM) {
				        	Intent playIntent = new Intent("com.ixlerel.dev11395.app108560.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", trackIndex);
				        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 2);
				        	int seek = getSeekProgress();
				        	playIntent.putExtra("com.ixlerel.dev11395.app108560.extra.SEEK_TO", seek);
							cacheService.setPosition(item.uri, seek);
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached()) {
								setCacheStatus(CacheItem.CacheState.PLAYING);
					        } else {
					        	setCacheStatus(CacheItem.CacheState.STREAMING);
					        }
				        	startAndBind(playIntent);
				        	return;
        				}
    
			        	// Download mode: the seek position is stored first so the service can seek
			        	// there when it plays; a false return from download shows a toast.
			        	if (canDownload(item.uri)) {
				        	String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								// Downloads need external storage; without it only a toast
								// appears.
								if (ConnectivityCheck.isStorageAvailable()) {
									// Make sure the service knows where to seek
									cacheService.setPosition(item.uri, getSeekProgress());
									if (!cacheService.download(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
			        	}
	        		} else {
						// A remote item cannot be played or downloaded while the cache service is
						// unbound; the user is told so.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}		        	
        		}
        	}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or the index has no item. Broadcast handlers reject
	 * empty uris before comparing against this, so an unloaded track matches nothing.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
		    	uri = item.uri;
	    	}
		}
		return uri;		
	}
	
	/**
	 * Null or empty uris never match, even when no track is loaded and getCurrentUri is also "".
	 */
	private boolean isCurrentFile(String uri) {
		if (uri != null && uri.length() > 0) {
			if (uri.equals(getCurrentUri())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates only the status label, never the cache store. STOPPED and READY clear the label; any
	 * other state shows its own getLabel text.
	 */
	private void setCacheStatus(CacheItem.CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED 
			|| cacheState == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				String status = cacheState.getLabel(this);
				statusView.setText(status);
			}
		}
	}
	
	/**
	 * NONE while the cache service is unbound, which loadTrack treats as "not downloading".
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getState(uri);
		}
		return cacheState;
	}
	
	/**
	 * Shows raw text such as buffering, byte progress or error messages, bypassing the state
	 * labels.
	 */
	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}
	
	/**
	 * Hidden after a download completes, is cancelled or fails, and when loadTrack shows an item
	 * that is not downloading.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
    /**
     * Plays with the preference-derived mode; updatePlayButtons also attaches it to the buttons
     * container.
     */
    final class PlayClickListener implements View.OnClickListener {   	
    	@Override
        public final void onClick(View v) {
        	startPlayback(playMode);
    		getActivityTitleForAnalytics();
        }
    }
    
    /**
     * The pause side of the container click handler.
     */
    final class PauseClickListener implements View.OnClickListener {
    	@Override
        public final void onClick(View v) {
    		pausePlayback();
        }
    }
    
    /**
     * The binder is a WeakBinder, so the service reference can be empty; then the method returns
     * without marking the service bound. Once bound, the playlists are reconciled, the menu is
     * refreshed, and blinking starts if this track is paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	audioService = (AudioService) ((WeakBinder) binder).reference.get();
        	if (audioService == null) return;
            audioBound = true;   
            setupSeekBar();
            // An empty service playlist receives this one. An identical playlist is adopted so
            // both share one object. A different playlist is replaced only when the service is not
            // preparing, playing or paused, so other audio is not cut off.
            if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();				
        		if ((serviceList == null || (serviceList.size() == 0))) {
        			// Update service if there is no current playlist
        			audioService.setPlaylist(playlist);
					audioService.repeatMode = 2;
				} else {
					if (playlist.isSame(serviceList)) {
						playlist = serviceList;
					} else {
						if (!(serviceList.state == AudioService.PlaybackState.Preparing
						|| serviceList.state == AudioService.PlaybackState.Playing
						|| serviceList.state == AudioService.PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.repeatMode = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
			
				// A paused service on the shown track makes the current time blink, signalling the
				// paused state.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {				
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.matches(audioService.getCurrentItem())) {
						startBlink();
					}
				}
            } else {
				// No playlist here yet: the service's playlist is adopted only if it came from
				// this player type and was created by this class, or by a class whose name
				// contains its package name; the current track is then loaded.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// Check if it's the same playlist using Activity and package names
	        			String activity = Podcast_1578746630_55002c3925_85fcf7bb53_Episode.this.getClass().getName();
	        			String packageName = serviceList.packageName;   			
	        			if (activity.equals(serviceList.activityName) || activity.contains(packageName)) {
	        				// Sync playlist
	            			playlist = serviceList;
	            			loadTrack(playlist.getCurrentIndex());
	        			}
					}
				}
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };   
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            // Marked bound even if the weak reference is empty, so onStop still unbinds.
            cacheBound = true;
            if (cacheService != null) {
            	cacheService.setCurrentFile("audio_cache.dat");
            	cacheService.mergeCacheFile("Podcast_1578746630_55002c3925_85fcf7bb53_cache.dat");
                if (playlist != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null) {
                		String uri = item.uri;
                		updateStatusFromCache(uri);
                		boolean isCurrentItem = false;
                		if (audioService != null) {
                    		if (playlist.isSame(audioService.getPlaylist())
                    		&& audioService.currentIndex == trackIndex) {
                    			isCurrentItem = true;
                    		}
                		}
                		// The stored position is shown only when the service is not on this track;
                		// otherwise setupSeekBar already shows the live position.
                		if (!isCurrentItem) {
                			restoreCachedProgress(uri);
                		}
	            	}
                	updateDownloadItems();
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };   
    
	/**
	 * Listens for playback broadcasts from AudioService on the local broadcast manager.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.ixlerel.dev11395.app108560.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATE");
	        	int playerType = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.PLAYER_TYPE", 0);
	        	AudioItem serviceItem = intent.getParcelableExtra("com.ixlerel.dev11395.app108560.extra.CURRENT_ITEM");
	        	// A state broadcast applies here only when it comes from player type 2, the
	        	// playlist's current index is the shown track, and the item in the broadcast
	        	// matches that current item. Anything else puts the UI into a not-playing state.
	        	if (playerType != 2 
	        	|| playlist == null
	        	|| serviceItem == null
	        	|| playlist.getCurrentIndex() != trackIndex
	        	|| !serviceItem.matches(playlist.getCurrentItem())) {
	        		// State not for this activity
	        		resetSeekBar();
	        		updatePlayButtons(false);
	        		stopBlink();
	        		return;
	        	}
	        	// state must be a PlaybackState constant name; a missing or unknown name makes
	        	// valueOf throw.
	        	AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
	        	updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
	        	
	    		if (playbackState == AudioService.PlaybackState.Playing) {
			        setupSeekBar();
			        stopBlink();
			        setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
	        	} else if (playbackState == AudioService.PlaybackState.Paused) {
			        startBlink();
			        setCacheStatus(CacheItem.CacheState.PAUSED);
        		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			        resetSeekBar();
        			stopBlink();
			        setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
        		} else if (playbackState == AudioService.PlaybackState.Preparing) {
        			stopBlink();
        			// While preparing, "buffering" appears only for remote items with no cached
        			// copy, because cached audio needs no network wait.
        			if (playlist != null) {
	        			AudioItem item = playlist.getItem(trackIndex);
	        	    	if (item != null) {
	        	    		if (item.isRemote()) {
	        	    			if (cacheService == null || !cacheService.isCached(item.uri)) {       			
		        	    			setStatusText(getString(R.string.buffering));
	        	    			}
	        	    		}
	        	    	}
        			}
        		}
        		// Goto can change only once playback is running, so its visibility is refreshed on
        		// Playing.
        		if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
        			updateGotoItem();
        		}
	        } else if ("com.ixlerel.dev11395.app108560.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates refresh the seek bar and time text and also store the position
	        	// in the cache, so it is restored when the track is reopened.
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
        		if (isCurrentFile(uri)) {
					int serviceSeek = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.SEEK_POSITION", 0);
        			if (getSeekBar() != null) {
        	            seekBar.setProgress(serviceSeek);
        	            // Update current time
        	            setCurrentTime(ByteSizeFormatter.formatDurationMillis(serviceSeek));
        	        }
        			if (cacheService != null) {
						cacheService.setPosition(uri, serviceSeek);
        			}
        		}
	        } else if ("com.ixlerel.dev11395.app108560.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// Nothing to update
	        } else if ("com.ixlerel.dev11395.app108560.broadcast.TRACK_CHANGED".equals(action)) {
	        	// This local shadows the field; the qualified field below is the shown track. The
	        	// screen follows the service to a new track only when the service plays this
	        	// playlist with player type 2.
	        	int trackIndex = intent.getIntExtra("com.ixlerel.dev11395.app108560.extra.TRACK_INDEX", -1);
	        	if (audioService != null && audioService.getPlayerType() == 2 && isPlaylistActive()
	        	&& trackIndex != Podcast_1578746630_55002c3925_85fcf7bb53_Episode.this.trackIndex) {
	        		loadTrack(trackIndex);
	        	}
	        } else if ("com.ixlerel.dev11395.app108560.broadcast.ERROR".equals(action)) {
            	// An error is shown only while the audio service is bound.
            	if (audioService != null) {
        			setCacheStatus(CacheItem.CacheState.ERROR);
            	}	        
	        }
	    }
	}
	
	/**
	 * Receives progress, cancellation and error broadcasts from the file downloader; only events
	 * for the shown episode's uri are applied.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		if (uri.equals(getCurrentUri())) {
		        		long progress = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES", 0L);
		        		long totalLength = intent.getLongExtra("com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES", 0L);
		        		// With a known total, the label shows "x of y" and the bar takes both
		        		// values as ints, visible only while incomplete. Example: 500 of 2000
		        		// bytes shows the bar at 500/2000, and 2000 of 2000 hides it. With total
		        		// 0, only the byte count is shown.
		        		if (totalLength > 0L) {
		        			setStatusText(ByteSizeFormatter.formatByteProgress(context, 
		        					progress, 
		        					totalLength,
		        					context.getString(R.string.downloading_x_of_y_bytesize)));
		            		int progressValue = ByteSizeFormatter.toIntExact(progress);
		            		int totalLengthValue = ByteSizeFormatter.toIntExact(totalLength);
		                    if (downloadProgress == null) {
		                    	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		                    }
		                    if (downloadProgress != null) {
		                    	downloadProgress.setMax(totalLengthValue);
		            			downloadProgress.setProgress(progressValue);
		            			if (progressValue < totalLengthValue) {
		            				downloadProgress.setVisibility(View.VISIBLE);
		            			} else {
		            				downloadProgress.setVisibility(View.GONE);
		            			}
			                }
		        		} else {
		        			setStatusText(ByteSizeFormatter.formatByteSize(context, 
		        					progress,
		        					context.getString(R.string.downloading_x_bytesize)));
		        		}
		        		updateDownloadItems();	        		
	        		}
	        	}
	    	} else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		if (uri.equals(getCurrentUri())) {
	        			// Cancellation shows the CANCELLED label, hides the bar and recomputes the
	        			// menu items.
	        			setCacheStatus(CacheItem.CacheState.CANCELLED);
	        			hideDownloadProgress();
	        			updateDownloadItems();
	        		}
	        	} 
	        } else if ("com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        		if (uri.equals(getCurrentUri())) {
		        		String message = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
		        		// A non-empty message is shown through the error_message format; otherwise
		        		// the generic ERROR label is used.
		        		if (message != null && message.length() > 0) {
		        			setStatusText(context.getString(R.string.error_message, message));
		        		} else {
		    				setCacheStatus(CacheItem.CacheState.ERROR);
		        		}
		        		hideDownloadProgress();
		        		updateDownloadItems();
	        		}
	        	} 
	        }	        
	    }
	}
	
	// Audio cache download update broadcast receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // Refreshes menu items only when one of the two cache files this screen selects has
	        // finished loading.
	        if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.LOADED".equals(action)) {
	        	// Figure if files were loaded that we use
	        	String filename = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILENAME");
	        	if (filename != null) {
			        if (filename.equals("audio_cache.dat")
			        || filename.equals("Podcast_1578746630_55002c3925_85fcf7bb53_cache.dat")) {
			        	updateDownloadItems();
			        }
	        	}
		    } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        	   	if (uri.equals(getCurrentUri())) {
		        		updateDownloadItems();
        			}       		
	        	}
	        } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev11395.app108560.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {	
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        	   	if (uri.equals(getCurrentUri())) {
	        			hideDownloadProgress();
	        			updateDownloadItems();
	        			setCacheStatus(CacheItem.CacheState.DOWNLOADED);
	        			if (cacheService != null && playlist != null) {
	        				// -1 marks "service not on this episode"; then only the state is
	        				// stored and the saved position is left alone.
	        				int seekPosition = -1;
	        				if (audioService != null && isTrackPlaying()) {
		        				seekPosition = audioService.getCurrentPosition();
	        				}
		        			// -1 means the service is not on this episode. In that case
		        			// only the DOWNLOADED state is recorded and the stored position is
		        			// left untouched.
		        			if (seekPosition != -1) {
			        			cacheService.setPositionAndState(uri, 
			        					seekPosition, 
			        					CacheItem.CacheState.DOWNLOADED);
		        			} else {
			        			cacheService.setState(uri, 
			        					CacheItem.CacheState.DOWNLOADED);
		        			}
	        			}
			        }
	        	}
	        } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.DELETED".equals(action)) {	
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        	   	if (uri.equals(getCurrentUri())) {
	        	   		// Show deleted status
	        	   		setStatusText(context.getString(R.string.status_deleted));
	        	   		
	        	   		// After a few seconds check if the audio is being
	        	   		// streamed and set that as status if it is
	        			if (handler != null) {
			        		// The runnable runs even if the activity stopped in the meantime, when
			        		// both services may be null; it then does nothing apart from
			        		// updateDownloadItems, which hides the items while unbound.
			        		handler.postDelayed(new Runnable() {
			        			@Override
			        			public void run() {
			        				if (audioService != null) {
			        					if (audioService.isPlaying()) {
			        						setCacheStatus(CacheItem.CacheState.PLAYING);
			        					} else if (audioService.isPaused()) {
			        						setCacheStatus(CacheItem.CacheState.PAUSED);
			        					} else {
			        						if (cacheService !=  null) {
			        							setCacheStatus(cacheService.getState(getCurrentUri()));
			        						}
			        					}
			        				} else {
			        					if (cacheService != null) {
			        						setCacheStatus(cacheService.getState(getCurrentUri()));
			        					}
			        				}
			        				updateDownloadItems();
			        			}		        			
			            	}, 4500L);
	        			}
	        	   		// Shown at once, while the delayed status recheck is still pending.
	        	   		Toast.makeText(Podcast_1578746630_55002c3925_85fcf7bb53_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();		        	   
		        	}
	        	}
	        } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        	   	if (uri.equals(getCurrentUri())) {
	        	   		setCacheStatus(CacheItem.CacheState.CANCELLED);
	        			updateDownloadItems();
		        	}
	        	}
	        } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.ERROR".equals(action)) {
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FROM_URI");
	        	if (uri != null && uri.length() > 0) {
	        	   	if (uri.equals(getCurrentUri())) {
	        	   		String message = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE");
		        		if (message != null && message.length() > 0) {
		        			setStatusText(context.getString(R.string.error_message, message));
		        		} else {
		    				setCacheStatus(CacheItem.CacheState.ERROR);
		        		}
	        			updateDownloadItems();
		        	}
	        	}	        	
	        } else if ("com.ixlerel.dev11395.app108560.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	// STATUS_CHANGE carries its uri in the FILE extra, not FROM_URI; STATUS must be a
	        	// CacheState name for valueOf.
	        	String uri = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.FILE");
	        	if (uri != null && uri.length() > 0) {
	        		if (uri.equals(getCurrentUri())) {
	        		    String statusName = intent.getStringExtra("com.ixlerel.dev11395.app108560.extra.STATUS");
	        		    if (statusName != null) {
	        		    	CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
		     		    	setCacheStatus(status);
		     		    	updateDownloadItems();
	        		    }
	        		}
	        	}
	        }
	    }	    
	}
	
	/**
	 * Refresh loop for the seek bar and current time. It quits when the seek bar or service is
	 * gone, or when the service is neither playing nor paused. It reposts itself every 1000 ms
	 * only while playing, so a pause ends it until setupSeekBar restarts it on Playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null 
			|| audioService == null) return;
			if (!audioService.isPlaying() && !audioService.isPaused()) return;
			
			// Progress is shown only when the service is on this playlist and this track;
			// otherwise the bar is left alone, though the loop keeps going while something plays.
			boolean isPlaying = (playlist != null && playlist.isSame(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
			
			if (isPlaying) {
                // Update seek bar progress
	    		int serviceSeek = audioService.getCurrentPosition();
	            if (serviceSeek > 0) {
	                seekBar.setProgress(serviceSeek);
	                // Update current time
	                setCurrentTime(ByteSizeFormatter.formatDurationMillis(serviceSeek));
	            } else {
	                seekBar.setProgress(0);
	                setCurrentTime("0:00");
	            }	            
			}
			if (audioService.isPlaying()) {
				// Repeat refresh
                seekBar.postDelayed(progressUpdater, 1000L);              
			}
		}
	};
	
	/**
	 * An index with no item leaves everything, trackIndex included, unchanged. Otherwise the text
	 * views are filled, status and progress come from the cache, and the menu and playback UI are
	 * synced with the services.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		this.trackIndex = trackIndex;
        		String title = item.title;
        		String description = item.description;
        		String publishDate = "";
        		if (item.date != null && item.date.length() > 0) {
        			Date date = DateParser.parse(item.date);
        			Date now = new Date();
        			if (date != null) {
        				// Relative age with minute resolution and abbreviations; an unparsable
        				// date is shown as the raw string.
        				CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(date.getTime(),
        						now.getTime(), 
        						DateUtils.MINUTE_IN_MILLIS,
        						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        				publishDate = timeSpan.toString();
        			} else {
        				publishDate = item.date;
        			}    			
        		}
        		TextView tv = (TextView) findViewById(R.id.title_text);
            	if (tv != null) {
        			tv.setText(title);
	            }        
        		tv = (TextView) findViewById(R.id.track_text);
            	if (trackIndex != -1 && playlist != null) {	            	
            		// Position is 1-based: index 2 in a 10-item playlist is passed as 3 and 10 to
            		// the x_of_y format.
            		String position = getString(R.string.x_of_y, 
            				Integer.valueOf(trackIndex + 1), 
            				Integer.valueOf(playlist.size()));
            		if (tv != null) {
            			tv.setText(position);
            			tv.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
            	}    
            	tv = (TextView) findViewById(R.id.date_text);
            	if (publishDate == null || publishDate.length() <= 0) {
            		if (tv != null) {
            			tv.setVisibility(View.GONE);
            		}
            	} else {
            		if (tv != null) {
            			tv.setText(publishDate);
            			tv.setVisibility(View.VISIBLE);
            		}
            	}
        		tv = (TextView) findViewById(R.id.description_text);
            	if (tv != null) {
            		// A null description falls back to the no_description string; an empty one is
            		// shown as is.
            		if (description != null) { 
            			tv.setText(description);
            		} else {
            			tv.setText(getString(R.string.no_description));
            		}
            	}                   	
        		// The artist heading, separator line and text are shown or hidden together, based
        		// on the artist string below.
        		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        		View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                	if (artistHeading != null) {
                		artistHeading.setVisibility(View.VISIBLE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.VISIBLE);
                	}
                    if (artistView != null) {
                    	artistView.setText(artist);
                    	artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (artistHeading != null) {
                		artistHeading.setVisibility(View.GONE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.GONE);
                	}
                    if (artistView != null) {
                    	artistView.setVisibility(View.GONE);
                    }
                }                                 
                String uri = item.uri;
                updateStatusFromCache(uri);
                // The progress bar stays only while the cache reports DOWNLOADING; when unbound
                // the state reads NONE, so it is hidden.
                if (getCacheStatus(uri) != CacheItem.CacheState.DOWNLOADING) {
                	hideDownloadProgress();
                }
                restoreCachedProgress(uri);
                // item.duration is in seconds and the seek bar works in milliseconds: 90 s gives a
                // max of 90000. A duration of 0 or less leaves the previous total and max.
                if (item.duration > 0) {
	                setTotalTime(ByteSizeFormatter.formatDuration(item.duration));
	                if (getSeekBar() != null) {
	                	seekBar.setMax(item.duration * 1000);
	                }
                }
                updateGotoItem();
                updateDownloadItems();
                // Applies the service's current playback state last, after the cache-based status
                // set above.
                syncWithService();
                getActivityTitleForAnalytics();
                final String screenName = "Podcast (" + ActivityNavigation.getActivityTitle(this, sourceId) + ")";
            }
        }
	}
	
	/**
	 * Goto is visible only with a bound service, a loaded track, the service on this playlist, and
	 * the playlist's current index differing from the shown track. The menu is invalidated only
	 * when visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoItem != null) {
			boolean shouldShow = gotoItem.isVisible();				
			boolean toShow = true;
			if (audioService != null) {
				if (trackIndex == -1) {
			        toShow = false;
				} else if (!isPlaylistActive()) {
					toShow = false;
				} else if (isCurrentTrack()) {
					toShow = false;
				}		        
			} else {
				toShow = false;
			}
	        if (shouldShow != toShow) {
	        	gotoItem.setVisible(toShow);
	        	supportInvalidateOptionsMenu();
	        }
		}
	}
	
	/**
	 * Same rules as onPrepareOptionsMenu, except that Cancel requires DOWNLOADING rather than
	 * QUEUED or DOWNLOADING. Without the cache service or playlist all three items are hidden; the
	 * menu reloads only if something changed.
	 */
	private void updateDownloadItems() {
        boolean reload = false;		
		// Reads the field once into a local so every check below uses the same reference.
		AudioCacheService cacheService = this.cacheService;
		if (cacheService != null && playlist != null) {
        	String uri = getCurrentUri();
        	AudioItem item = playlist.getItem(trackIndex);
    		boolean isStreamable = false;
    		if (item != null) {
    			isStreamable = item.isRemote() && !cacheService.isCached(uri);
    		}   	  
            if (downloadItem != null) {
                boolean shouldShow = downloadItem.isVisible();
            	boolean toShow = isStreamable 
            		&& canDownload(uri);
	            if (shouldShow != toShow) {
	            	downloadItem.setVisible(toShow);
		            reload = true;
	            }
            }
            if (cancelDownloadItem != null) {
                boolean shouldShow = cancelDownloadItem.isVisible();
            	boolean toShow = isStreamable && isDownloading(uri);
	            if (shouldShow != toShow) {
	            	cancelDownloadItem.setVisible(toShow);
		            reload = true;
	            }
            }
            if (deleteItem != null) {
                boolean shouldShow = deleteItem.isVisible();
            	boolean toShow = cacheService.isCached(getCurrentUri());
	            if (shouldShow != toShow) {
	            	deleteItem.setVisible(toShow);
		            reload = true;
	            }
            }
    	} else {
    		boolean wereVisible = false;		
            if (downloadItem != null && downloadItem.isVisible()) {
            	downloadItem.setVisible(false);
            	wereVisible = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            	cancelDownloadItem.setVisible(false);
            	wereVisible = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
            	deleteItem.setVisible(false);
            	wereVisible = true;
            }
            reload = wereVisible;
    	}
        
        if (reload) {
        	supportInvalidateOptionsMenu();
        }
	}
	
	/**
	 * Prefers the cache's state and falls back to the default when unbound or when the cache
	 * reports NONE. Example: unbound while playing gives PLAYING; a DOWNLOADED item while playing
	 * keeps DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultValue) {
		CacheItem.CacheState s = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			s = cacheService.getState(uri);
		}
		if (s == CacheItem.CacheState.NONE) {
			s = defaultValue;
		}
		return s;		
	}
	
	/**
	 * Applies the same state-to-UI mapping as AudioServiceReceiver, but from the service's current
	 * state, without checking which track the service holds.
	 */
	private void syncWithService() {
	    if (audioService != null) {
	    	updatePlayButtons(audioService.isPlaying());
	    	AudioService.PlaybackState state = audioService.getPlaybackState();
    		if (state == AudioService.PlaybackState.Playing) {
		        setupSeekBar();
			    stopBlink();
		        setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
	        } else if (state == AudioService.PlaybackState.Paused) {
		        startBlink();
		        setCacheStatus(CacheItem.CacheState.PAUSED);
		    } else if (state == AudioService.PlaybackState.Stopped) {
		        resetSeekBar();
		        stopBlink();
		        setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
		    } else if (state == AudioService.PlaybackState.Preparing) {
        		stopBlink();
        		if (playlist != null) {
        			AudioItem item = playlist.getItem(trackIndex);
        	    	if (item != null) {
        	    		if (item.isRemote()) {
        	    			if (cacheService == null || !cacheService.isCached(item.uri)) {  
			        			setStatusText(getString(R.string.buffering));
        	    			}
        	    		}
        	    	}
        		}
    		}
	    }
	}
	
	/**
	 * Does nothing while the cache service is unbound, so the previous label stays.
	 */
	private void updateStatusFromCache(String uri) {
		if (cacheService != null) {
			setCacheStatus(cacheService.getState(uri));
		}
	}
	
	/**
	 * Only a positive stored position moves the bar; 0 leaves it where it was.
	 */
	private void restoreCachedProgress(String uri) {
		if (cacheService != null) {
			int cachedProgress = cacheService.getPosition(uri);
			if (cachedProgress > 0) {
		        // Update seek bar
		        if (getSeekBar() != null) {
		            seekBar.setProgress(cachedProgress);
		            // Update current time
		            setCurrentTime(ByteSizeFormatter.formatDurationMillis(cachedProgress));
		        }   
			}
		}
	}
	
	/**
	 * Resets both the bar and the time text even when the seek bar view is missing.
	 */
	private void resetSeekBar() {
	    if (seekBar == null) {
	        seekBar = (SeekBar) findViewById(R.id.seekbar);
	    }
	    if (seekBar != null) {
	        seekBar.setProgress(0);
	    }
        setCurrentTime("0:00");
	}
	 
	/**
	 * Looks the seek bar up again each time. With the service prepared on this track, max,
	 * progress and total come from the service in milliseconds and the refresh loop starts if
	 * playing; otherwise the cache's stored position is shown. Without a service only the lookup
	 * happens.
	 */
	private void setupSeekBar() {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null) {
                boolean isPlaying = (playlist != null && playlist.isSame(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
                
                if (audioService.isPrepared() && isPlaying) {
                    seekBar.setMax(audioService.getDuration());
                
                    // Update seek bar progress 
		    		int serviceSeek = audioService.getCurrentPosition();
                    if (serviceSeek > 0) {
                        seekBar.setProgress(serviceSeek);
                        // Update current time
                        setCurrentTime(ByteSizeFormatter.formatDurationMillis(serviceSeek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int duration = audioService.getDuration();
	    			if (duration > 0) {
	    				setTotalTime(ByteSizeFormatter.formatDurationMillis(duration));
	        		} else {
	        			setTotalTime("0:00");		            	
	    			}
	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000L);
	    			}
	            } else {
	            	AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
	            	if (cacheService != null && item != null) {
						int cachedProgress = cacheService.getPosition(item.uri);	            		
						if (cachedProgress > 0) {
		                    seekBar.setProgress(cachedProgress);
		                    setCurrentTime(ByteSizeFormatter.formatDurationMillis(cachedProgress));
	            		} else {
	            			seekBar.setProgress(0);
	            			setCurrentTime("0:00");
	            		}
	            	} else {
	            		// Without cache data the bar goes to 0 but the time text is left
	            		// unchanged.
	            		seekBar.setProgress(0);
	            	}
	            }
                
                // Seek bar progress listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // A user drag seeks the service only when this track is loaded there. The
	                    // time text and stored cache position always follow, so a later play
	                    // starts there through getSeekProgress.
	                    if (fromUser) {
	                    	if (audioService != null) {
	        	                boolean isPlaying = (playlist != null && playlist.isSame(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
	        	                if (isPlaying) {
	    	                        audioService.seekTo(progress);
	        	                }
                                setCurrentTime(ByteSizeFormatter.formatDurationMillis(progress));
	        	                if (cacheService != null) {
		                        	cacheService.setPosition(getCurrentUri(), progress);
		                        }
	                    	}
	                    }
	                }
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
                });  
                
	    		// Update view for play/pause depending on playing state
	    		updatePlayButtons(audioService.isPlaying() && isPlaying);
            }
        }
    }
	
	/**
	 * true shows Pause and makes the container click pause; false shows Play and makes it start
	 * playback.
	 */
	private void updatePlayButtons(boolean toPlayState) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	buttonsView.setOnClickListener(toPlayState ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(toPlayState ? View.GONE : View.VISIBLE);
		}
        if (pauseButton != null) {
        	pauseButton.setVisibility(toPlayState ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * Lazily looks up the total time label and sets its text.
	 */
	private void setTotalTime(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
        }
	}

	/**
	 * Lazily looks up the current time label; the blink timer toggles the same view's visibility.
	 */
	private void setCurrentTime(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
        }
	}
	
	/**
	 * Starting the service keeps it alive after the activity unbinds. It binds only when not yet
	 * bound; if already bound, the seek bar is refreshed at once, because no connection callback
	 * will come.
	 */
	private void startAndBind(Intent startIntent) {
		startService(startIntent);        
		if (!audioBound) {
        	audioBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	setupSeekBar();
        }
	}
	
	/**
	 * Each tick flips the current time view between visible and invisible, giving the paused-state
	 * blink; ticks do nothing before that view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	/**
	 * Visibility to apply on the next blink tick; it is flipped after each tick.
	 */
	private boolean blinkVisible;
	
	/**
	 * Called on Paused states from the receiver, the connection and syncWithService.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlink() {
		// The timer is stopped only when the current time view exists; it is then forced visible
		// so a stop during an invisible phase cannot leave it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);	// Always make sure time is visible when blinking is stopped
		}
	}
}
