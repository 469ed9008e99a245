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

/**
 * <p>A service that handles background processing of loading, saving and expanding of playlists.
 *
 * <p>Each action of a PlaylistManager reads and writes its status in {@link SharedPreferences}
 * named SHARED_PREFS_NAME which can be read from other components to check if there's a PlaylistManager
 * processing particular playlist type (loading, expanding, saving or whatever).
 */
public class Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager extends IntentService {

	/**
	 * Other components open preferences under this same name to read the status, so changing it
	 * breaks the isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks.
	 */
	private static final String SHARED_PREFS_NAME = "com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager";

	// Key of the status inside SHARED_PREFS_NAME
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_BASE = "com.ixlerel.dev11395.app108560.Podcast_1578748237_7d4c5e5356_b7a6b0fac9.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	// For LOAD action - absolute path to a file to load the playlist from
	// For SAVE action - absolute path to a file to save the playlist to
	private static final String EXTRA_FILENAME = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILENAME";

	// For EXPAND action - optional. If has true value - the expanded playlist will be saved to EXTRA_FILENAME
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.PLAYLIST_ID";

	// For LOAD action - if MAX_AGE is zero or less, no age check will be performed.
	// Otherwise, a file older than MAX_AGE is treated as stale and not loaded.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev11395.app108560.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it is shared by all instances and outside callers. This class replaces it only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread, so these fields are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set by CANCEL and never cleared, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * <p>This constructor is there just as a default.
	 */
	public Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager() {
		super("Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * <p>Check if an instance of PlaylistManager is currently expanding some playlist.
	 * @param cw to get SharedPreferences from
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING.equals(readStatus(cw));
	}

	/**
	 * <p>Check if an instance of PlaylistManager is currently processing some playlist.
	 * @param cw to get SharedPreferences from
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * Check if an instance of PlaylistManager is currently processing some playlist.
     *
	 * @param cw to get SharedPreferences from
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}


	// FOR EXTERNAL USE

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * <p>Returns a reference to the currently loaded playlist.
	 *
	 * <p>Use {@link #isLoadingOrExpanding(ContextWrapper)} to check if it's safe to use the object.
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	public static String getActionPrefix() {
        return ACTION_BASE;
    }


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off halfway. Only loads and builds
		// are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isBuilding()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents reach onHandleIntent one at a time, so a queued CANCEL would arrive only
			// after the current job ends. It is acted on here instead, then still passed on and
			// ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms, which is 24 hours. buildLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name ends as ERROR_LOADING. The error broadcast then carries no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel flags are checked after loading, so a cancelled load is never
					// published even if it produced a playlist.
					if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (builder == null || !builder.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								final Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
								loaded.putExtra(EXTRA_FILENAME, filename);
								loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loaded);
                            }
						} else {
							// The status extra is whatever loadPlaylist left, for example STALE or
							// NOT_FOUND.
							final Intent not_loaded = new Intent();
							not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							not_loaded.putExtra(EXTRA_STATUS, status.name());
							not_loaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(not_loaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken because setCurrentPlaylist may replace the static field
				// while this runs.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;

					// All four ids must name real string arrays. With the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
                    } else if (playlistToExpand != null) {
                        playlist = null;

						final Resources resources = getResources();
						if (resources != null) {
							// It is kept in a field so CANCEL or onDestroy can cancel the build
							// while it runs.
							builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStrs = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder expandingBuilder = builder;
								expandingBuilder.author = playlistToExpand.author;
								expandingBuilder.imageUrl = playlistToExpand.imageUrl;
								expandingBuilder.description = playlistToExpand.description;
								expandingBuilder.link = playlistToExpand.link;
								final Playlist builderResult = expandingBuilder
										.addTracks(files, titles, descriptions, trackTypesStrs).build();
								playlist = builderResult;
							}
						}
					} else
                        playlist = null;

					// Cancellation wins over a result, so a cancelled build reports
					// CANCELLED_EXPANDING even when build() returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before any build was started.
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded result.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is replaced before the broadcast, so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    /**
     * Return a playlist from a filesystem file.
     *
     * @param filename for reading
     * @param maxAgeMillisecs can be equaled to zero to indicate that this check should be skipped
     * @return loaded playlist
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean ageFlag = false;
					if (maxAgeMillisecs > 0) {
						// A timestamp in the future (negative age) is also treated as stale.
						// Example: with a limit of 86400000, a 25-hour-old file has age 90000000,
						// which is over the limit, so it is STALE.
						final long age = now - loader.timestamp;
						ageFlag = (age < 0 || age > maxAgeMillisecs);
					}
					if (ageFlag) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path except a successful save falls through to ERROR_SAVING plus an error broadcast: a
	 * null playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load loader in the field. onDestroy skips cancelling it because
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, so a broadcastError right after reports this status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

    /**
     * <p>Saves the status in {@link SharedPreferences}
	 * named SHARED_PREFS_NAME
     *
     * @param extra string - name of the preference which should be changed
     * @param status status of the PlaylistManager
     */
	private void saveStatus(String extra, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(extra, status.name());
				// commit is synchronous, so other components reading right after see the new
				// status. It blocks only the worker thread.
				editor.commit();
			}
		}
	}

	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1578748237_7d4c5e5356_b7a6b0fac9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the instance's status at the moment of the call, not a value passed in.
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(statusIntent);
	}
}
