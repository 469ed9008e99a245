/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile status field and in a private preferences file, so the static helpers such as
 * readStatus can tell other components whether work is in progress. A load stores its result in
 * the static currentPlaylist, an expand builds a new playlist from that current one plus
 * string-array resources and may then save it, and a save writes the current playlist to a file.
 * Cancel requests are acted on in onStartCommand on the main thread, because queued intents only
 * reach onHandleIntent after the running job ends.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev11395.app108560.Playlist.PlaylistBuilder;
import com.ixlerel.dev11395.app108560.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast string below; senders and receivers must use the full
     * prefixed strings exactly.
     */
    public static String getActionPrefix() {
    	return "com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager.";
    }
    
	/**
	 * Preferences file holding the latest status under PREF_STATUS, written by putStatusPref and
	 * read by readStatus, so code outside the worker thread can check progress.
	 */
	private final static String STATPREFS_NAME = "com.ixlerel.dev11395.app108560.Podcast_1578747423_2d8996f922_5bc6c223ca.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
	 * status name in EXTRA_STATUS.
	 */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Extras use a shorter prefix than the actions and broadcasts.
	private final static String EXTRA_PREFIX = "com.ixlerel.dev11395.app108560.PlaylistManager.";
	
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * 24*60*60*1000 = 86,400,000 ms, used only when a load intent has no EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent always sets 0, which turns the age check off.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 24 Hours

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it, so once set it affects every later request this instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load, save or expand, so onDestroy and onStartCommand can cancel whichever
     * one is active.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Copied into broadcasts as EXTRA_STATUS, so it must be updated before broadcastError is
	 * called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; expand and save both start from it.
     */
    private static Playlist currentPlaylist;
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager() {
        super("Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader still reading or writing is cancelled unless a save is in progress, so a save
        // is left to finish; the expander is cancelled whenever it is running or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
        	loader.state = PlaylistLoader.State.CANCELLED;	// Cancel the active loader.
        }
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();	// Cancel the active expander.
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check whether a cancellation was signalled via the intent.
        if (intent != null) {
        	final String action = intent.getAction();
        	// The running job sees this through cancelled or the cancelled loader or expander
        	// state and then reports CANCELLED_LOADING or CANCELLED_EXPANDING.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;

        		// If we're currently loading a playlist, cancel it:
        		if (loader != null) {
        			loader.state = PlaylistLoader.State.CANCELLED;	// Cancel the active loader.
        		}

        		// If currently expanding a playlist, cancel it:
        		if (expander != null) {
        			expander.cancel();	// Cancel the active expander.
        		}

        		// Stop this service!!:
        		stopSelf();
        	}
        }

        // Cancel intents are still passed on and queued; in onHandleIntent they reach the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist read the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent =
    		new Intent(ACTION_LOAD, null, context, Podcast_1578747423_2d8996f922_5bc6c223ca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);	// Accept files of any age.
    	return intent;
    }

    /**
     * Determines whether a playlist is currently loading or expanding.
     * @param ctxWrapper The ContextWrapper to be used for opening the preferences.
     * @return boolean If a playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
    	// Reads the stored status rather than a field, so callers need no reference to the running
    	// service.
    	PlaylistStatus status = readStatus(ctxWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether a playlist is currently saving or expanding.
     * @param ctxWrapper The ContextWrapper to be used for opening the preferences.
     * @return boolean If a playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = readStatus(ctxWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether a playlist is currently expanding.
     * @param ctxWrapper The ContextWrapper to be used for opening the preferences.
     * @return boolean If a playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
    	return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the current status of the PlaylistManager - via a preference.
     * @param ctxWrapper The ContextWrapper to be used for opening the preferences.
     * @return PlaylistStatus The current status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
    	// UNKNOWN is returned when the key has never been written, as before the first request.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctxWrapper.getSharedPreferences(STATPREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(PREF_STATUS)) {
    		// The stored value is the constant's name as written by putStatusPref, turned back
    		// into the constant by name.
    		result = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before any check so isLoadingOrExpanding reports true for the
            	// whole request.
            	updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created.
                if ((filename == null) || "".equals(filename)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a playlist returned just before a
                // cancel is discarded; the expander test also covers an expander left from an
                // earlier expand.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (playlist != null) {
                	// Playlist was loaded successfully.
                	if (playlist != null) {
                		// Broadcast that the playlist was loaded successfully.
                    	final String msg = filename;
                    	Intent playlistLoaded = new Intent();
                    	playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    	playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The playlist becomes current before the broadcast, so a receiver calling
                    	// getCurrentPlaylist sees it.
                    	setCurrentPlaylist(playlist);
                    	playlistLoaded.putExtra(EXTRA_FILENAME, msg);
                    	playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcastManager.sendBroadcast(playlistLoaded);
                	}
                } else {
                	// Playlist failed to load.
                    final String msg = filename;
                	Intent playlistNotLoaded = new Intent();
                	playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                	// Here status is whatever loadPlaylist last set, such as NOT_FOUND, STALE or
                	// ERROR_LOADING, telling receivers why nothing loaded.
                	playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                	playlistNotLoaded.putExtra(EXTRA_FILENAME, msg);
                	broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist the expand fails at once with ERROR_EXPANDING and no
                // filename or id.
                final Playlist currentPlaylistModel = getCurrentPlaylist();
                if (currentPlaylistModel == null) {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                final String playlistId = currentPlaylistModel.id;	// For error reporting purposes.
                // Absent ids default to 0 and are passed to getStringArray as they are.
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both the flag and a non-empty filename; a null filename passes this test
                // and then ends in ERROR_SAVING inside savePlaylist.
                final boolean saveAfterExpanding = ( (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
                Playlist playlist = null;
                if (cancelled) {
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	// playlist remains null here.
                } else {
                	final Resources resources = getResources();
                	if (resources != null) {
                		// Prepare playlist expansion input parameters:
                		expander = new PlaylistBuilder(currentPlaylistModel.id, currentPlaylistModel.name);
                		if (expander != null) {
                			final String[] files = resources.getStringArray(resIdFiles);
                			final String[] titles = resources.getStringArray(resIdTitles);
                			final String[] descriptions = resources.getStringArray(resIdDescriptions);
                			final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                			expander.mode = currentPlaylistModel.mode;
                			expander.flags = currentPlaylistModel.flags;
                			expander.options = currentPlaylistModel.options;
                			expander.settings = currentPlaylistModel.settings;
                			// When build() returns null, playlist stays null and the request ends
                			// with ERROR_EXPANDING.
                			Playlist temp = expander.setTracks(files, titles, descriptions, trackTypes).build();
                			if (temp != null) {
                				playlist = temp;
                			}
                		}
                	}
                }
            	// A cancelled expander wins over a built playlist.
            	if ((expander != null) && expander.isCancelled()) { // Check if the expansion was cancelled.
                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                } else if (playlist != null) {
                	updateStatus(PlaylistStatus.EXPANDED);
                	// The old playlist is released only after a successful build, so on failure or
                	// cancellation it stays current.
                	AudioService.releasePlaylist(currentPlaylistModel); // Release the old playlist in the AudioService.
                	if (playlist != null) {
                		// Broadcast that the playlist was expanded successfully.
                    	Intent playlistExpanded = new Intent();
                    	playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                		setCurrentPlaylist(playlist);
                    	playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	broadcastManager.sendBroadcast(playlistExpanded);
                	}
                	// Runs on this worker thread after the expanded broadcast and moves the status
                	// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
                	}
                } else {
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	// A null current playlist or missing filename ends in ERROR_SAVING.
            	final Playlist model = getCurrentPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(model, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Opens the file, checks its age, and reads it only when fresh; every exit except cancellation
     * leaves a status for the caller's broadcast, and null is returned unless the file was read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    	Playlist result = null;
    	loader = new PlaylistLoader();
        if (loader != null) {
	        try {
	            // The time is taken before open, so time spent opening does not count toward the
	            // file's age.
	            final long now = System.currentTimeMillis();
	            loader.open(this, filename); // Pass the filename as a parameter.
	            if (loader.isCancelled() || loader.hasFailed()) { // Check if loading was cancelled or failed.
	                // A cancellation is reported by the caller; a failure is recorded here.
	                if (!loader.isCancelled()) {
	                    updateStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } else {
	                // Playlist file has been opened successfully:
	                final long modTime = loader.lastModified;
	                final long millisecsSinceModified = (now - modTime);
	                // With the 24-hour limit, a file modified 3,600,000 ms ago passes, one
	                // modified 90,000,000 ms ago is STALE, and a future modification time gives a
	                // negative age and is STALE too; a limit of 0 or less skips the check.
	                if ((maxAgeMilliSecs <= 0) || ( (millisecsSinceModified >= 0) && (millisecsSinceModified <= maxAgeMilliSecs)) ) {
	                    result = loader.readPlaylist(this);
	                    updateStatus(PlaylistStatus.FRESH);
	                    // Request that the AudioService retain the new playlist.
		            	AudioService.retainPlaylist(result);
	                } else {
	                	updateStatus(PlaylistStatus.STALE);
	                }
	            }
	        } catch (FileNotFoundException e) {
	        	// A missing file is reported as NOT_FOUND rather than as a general read error.
	        	updateStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }

    /**
     * Success stores SAVED and sends PLAYLIST_SAVED; a null model, empty filename or IOException
     * falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist model, String filename) {
    	if ((model != null) && (filename != null) && !"".equals(filename)) {
        	// Set here as well because the expand path calls this directly, and onDestroy relies
        	// on SAVING to leave a writing loader alone.
        	updateStatus(PlaylistStatus.SAVING);
    		loader = new PlaylistLoader(model);
    		if (loader == null) {
    			return;
    		}
	        try {
				loader.save(this, filename);
            	updateStatus(PlaylistStatus.SAVED);
            	// Broadcast that we've successfully saved the playlist to the specified file.
            	broadcastPlaylistSaved(filename);
            	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field feeds broadcasts and onDestroy, the preference feeds readStatus; both must change
     * together.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatusPref(PREF_STATUS, status);
    }
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows.
		editor.commit();
    }
	
    private void broadcastPlaylistSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
    	error.setAction(BROADCAST_ERROR);
    	error.addCategory(Intent.CATEGORY_DEFAULT);
    	error.putExtra(EXTRA_STATUS, status.name());
    	// The following parameters are optional:
    	if (filename != null) {
    		error.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(error);
    }
    
}
