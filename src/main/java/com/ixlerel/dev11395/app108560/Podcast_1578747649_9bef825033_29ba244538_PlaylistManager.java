/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Load reads
 * a file through Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and
 * caches the parsed result in the static currentPlaylist. Expand builds a larger playlist from
 * that cache plus string-array resources, and can save it afterwards; save writes the cached
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Cancel requests skip the queue in onStartCommand and flag the running loader or builder.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1578747649_9bef825033_29ba244538_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlerel.dev11395.app108560.Podcast_1578747649_9bef825033_29ba244538.PlaylistManager.";

	/**
	 * Drops the final character, the trailing dot, so the preferences file is named after the
	 * prefix without it: "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Single preferences key holding the name of the last status; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Set in onCreate, and every broadcast goes through it, so broadcasts reach only receivers
	 * registered in this app's process.
	 */
	private LocalBroadcastManager mgr;

	/**
	 * Loader of the current load or save; savePlaylist replaces it, so after a save it holds the
	 * saving loader. Volatile because onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builder of the current expand job, also read from the main thread so it can be cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel request; the load path checks it after loading, the expand path before
	 * building.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status passed to setStatus; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist shared by every instance and by callers in the package; a successful load or expand
	 * replaces it, and save writes it out.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Podcast_1578747649_9bef825033_29ba244538_PlaylistManager() {
		super("Podcast_1578747649_9bef825033_29ba244538_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the local broadcast manager
		mgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the saving loader created by savePlaylist, so it is not told
		// to stop; a pending or running load is.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			// Stop loading the current playlist
			loader.action = Playlist.PlaylistLoader.Action.STOP;
		}

		// Both branches cancel; a builder that is neither pending nor running is left alone.
		if (expander != null && expander.isPending()) {
			expander.cancel();
		} else if (expander != null && expander.isRunning()) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
			// takes intents one at a time on the worker thread; handling cancel here lets it reach
			// a load or expand already in progress instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Set the flag cancelled to signal cancellation
				cancelled = true;

				if (loader != null) {
					// Set the loader action code to stop
					loader.action = Playlist.PlaylistLoader.Action.STOP;
				}

				if (expander != null) {
					expander.cancel();
				}
				// Stop this service
				stopSelf();
			}
		}

	    // The cancel intent is still queued, and onHandleIntent does nothing for it.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Retrieve extras needed for loading the playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms (24 × 60 × 60 × 1000, one
				// day); 0 or less accepts a file of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename gives ERROR_LOADING and an error broadcast, and no load
				// is attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a result: even a parsed playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the newly loaded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// Set the cached playlist right here
							currentPlaylist = playlist;
							final String playlistId = playlist.id;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							// Receivers get the filename and id; they read the playlist itself
							// from the static cache set above.
							mgr.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// tells why, e.g. NOT_FOUND, STALE or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						mgr.sendBroadcast(broadcastIntent);
					}		    	
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy of the static cache, so the whole expand works on one playlist even
				// if the cache is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				
				String playlistId = null;
				
				// With nothing cached, the job ends with ERROR_EXPANDING and an error broadcast
				// that has no playlist id, since it is still null here.
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				// Retrieve needed expander properties
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				// Expand the current playlist
				Playlist expandedPlaylist = null;
				
				// A cancel that arrived before this job started ends it here, before any building.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder keeps the source id and title, copies the author, link,
						// description and image URL below, then adds tracks from the four arrays.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] fileNames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResIds);

							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expandedPlaylist = expander
									.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result, so a builder cancelled mid-build never publishes its
				// playlist.
				if (expander != null && expander.isCancelled()) {
					// The expander was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told of the expanded playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// Set the cached playlist right here
						currentPlaylist = expandedPlaylist;
						final String expandedPlaylistId = expandedPlaylist.id;
						// The broadcast carries only the id; receivers read the playlist from the
						// cache, which now holds the expanded one that a later ACTION_SAVE also
						// writes.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
						mgr.sendBroadcast(broadcastIntent);
					}

					// Runs on this worker thread right after expanding, so the status moves from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the cache holds; a null cache or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the parsed playlist only when the file loads and is fresh enough. Otherwise it
	 * returns null and sets the status to ERROR_LOADING, STALE or NOT_FOUND; after a plain cancel
	 * the status stays at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading, so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// The loader was canceled or exception occured
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Test for playlist up-to-date
					final long dateMillis = loader.dateMillis;
					boolean upToDate = maxAgeMillis <= 0;
			    	// Example: with maxAgeMillis 86400000 and a file dated 3600000 ms ago, the age
			    	// is 3600000, within range, so the file is parsed; a future date gives a
			    	// negative age and counts as stale.
			    	if (maxAgeMillis > 0) {
			    		// Check date of playlist against maximum allowed age
				    	final long ageMillis = now - dateMillis;
			    		if (ageMillis >= 0 && ageMillis <= maxAgeMillis) {
			    			upToDate = true;
			    		}
			    	}
			    	if (!upToDate) {
						setStatus(PlaylistStatus.STALE);
			    	} else {
			    		// Parse
				        playlist = loader.parse(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
			    	}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Writes through a loader wrapping the playlist. Success sets SAVED, sends a saved broadcast
	 * and returns early; invalid input or any I/O failure falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy does not stop it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Saving done, no errors occured
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Error occured
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field and the preferences are updated together, so readStatus in other components
	 * matches the service's own status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(String prefsKey, PlaylistStatus status) {
		final SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// Commit the edits!
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, so the new status is stored before the service goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so a file of any date is loaded.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, ctx, Podcast_1578747649_9bef825033_29ba244538_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	private void sendSavedBroadcast(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mgr.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mgr.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets receivers build the broadcast action names, e.g. the prefix plus "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
